package ua.renlalix.liqpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.renlalix.stubs.ConsoleServer;

/**
 * The start: runs the app as its host does. It starts the stand-in servers, gives the phone a
 * network, opens the launcher activity that the manifest names and follows each activity the app
 * starts, printing every screen it reaches. It types and taps nothing; each line on its standard
 * input is the chat operator's. Run it with {@code mvn -B test-compile exec:exec@start}; the plain
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Phone.setUp(true);
		ConsoleServer console = ConsoleServer.start();
		console.setBanner(App.CONSOLE_ID, "Есть вопрос? Спросите оператора", "Здравствуйте! Чем помочь?");
		console.readOperatorInput(System.in);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		Intent next = new Intent(launcher).setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		while (next != null) {
			Activity screen = Phone.open(next);
			print(screen);
			next = following();
		}
	}

	private static Intent following() {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				return next.getComponent() != null ? next : null;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	private static void print(Activity screen) {
		System.out.println("=== " + screen.getClass().getName());
		System.out.println(Phone.texts(screen));
	}
}
