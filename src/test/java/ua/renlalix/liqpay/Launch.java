package ua.renlalix.liqpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.renlalix.stubs.ConsoleServer;

/**
 * The start: runs the app as its host does. It starts the stand-in servers, gives the phone a
 * network, opens the app's launcher entry (the splash screen) and follows each activity the app
 * starts, printing every screen it reaches. It types and taps nothing; each line on its standard
 * input is the chat operator's. Run it with {@code mvn -B test-compile exec:exec@start}; the plain
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Phone.setUp(true);
		// The console is started before the app, so the banner and the operator's input are ready
		// when the first screen asks for them.
		ConsoleServer console = ConsoleServer.start();
		console.setBanner(App.CONSOLE_ID, "Есть вопрос? Спросите оператора", "Здравствуйте! Чем помочь?");
		console.readOperatorInput(System.in);

		Activity screen = Phone.launch(SplashActivity.class);
		while (screen != null) {
			print(screen);
			Intent next = following();
			screen = next == null ? null : Phone.open(next);
		}
	}

	private static Intent following() {
		// Each screen gets 5 s to start the next one; if none starts within that time, the walk
		// ends.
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
