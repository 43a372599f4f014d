/*
 * Checks where SplashActivity goes on launch. With Phone.setUp(true), a new device is sent on to
 * the phone link screen and the splash finishes. With setUp(false), the splash stays, shows the
 * no-internet text and starts nothing.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void newDeviceIsSentToPhoneLink() {
		Phone.setUp(true);
		SplashActivity splash = Phone.open(SplashActivity.class);
		Intent next = Phone.nextStarted();
		assertEquals(LinkPhonePrpActivity.class.getName(), next.getComponent().getClassName());
		Phone.await("the splash to finish", splash::isFinishing);
		// Opening the started intent checks that the link screen itself can be created.
		Phone.open(next);
	}

	@Test
	public void offlineStaysOnSplash() throws Exception {
		Phone.setUp(false);
		SplashActivity splash = Phone.open(SplashActivity.class);
		// Waits before draining the main looper, so a result posted from another thread during
		// that time is run by idle().
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Нет интернет соединения", ((TextView) splash.findViewById(R.id.tvNoInternet)).getText().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}
}
