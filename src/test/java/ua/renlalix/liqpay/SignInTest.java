package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.stubs.ApiServer;

/** Issue 3: linking a phone by its SMS code, and signing in again with the password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** From the launcher of a new device to the code screen of the phone typed in. */
	private static Activity codeScreen(String phone) {
		// Phone.nextStarted must still hold the intent the splash started, so a caller opens
		// SplashActivity just before this; the assert stops a test that has landed on another
		// screen.
		Activity link = Phone.open(Phone.nextStarted());
		assertEquals(LinkPhonePrpActivity.class.getName(), link.getClass().getName());
		Phone.type(link, R.id.etPhone, phone);
		link.findViewById(R.id.ivNext).performClick();
		return Phone.follow();
	}


	private static void enterCode(Activity screen, String code) {
		int[] ids = {R.id.editOtp1, R.id.editOtp2, R.id.editOtp3, R.id.editOtp4};
		// One digit goes into each OTP field, so a code shorter than four characters throws
		// StringIndexOutOfBoundsException here.
		for (int i = 0; i < 4; i++)
			Phone.type(screen, ids[i], code.substring(i, i + 1));
		screen.findViewById(R.id.tvNext).performClick();
	}

	private static String code(ApiServer server, String phone) {
		return server.lastSms(phone).replaceAll("\\D", "");
	}

	private static String name(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void linkPhoneOpensCodeScreen() {
		ApiServer server = Phone.setUp(true);
		Phone.open(SplashActivity.class);
		Activity cmt = codeScreen("+380501112233");
		assertEquals(LinkPhoneCmtActivity.class, cmt.getClass());
		assertEquals("+380501112233", App.phone);
		// Exactly four digits, one for each of the four OTP fields that enterCode fills.
		assertEquals(4, code(server, "+380501112233").length());
		assertEquals("На номер +380501112233 отправлено SMS с паролем",
				((TextView) cmt.findViewById(R.id.tvPhone)).getText().toString());
	}

	@Test
	public void emptyPhoneIsRefused() {
		ApiServer server = Phone.setUp(true);
		Phone.open(SplashActivity.class);
		Activity link = Phone.follow();
		Phone.type(link, R.id.etPhone, "");
		// Even an emptied phone field keeps the leading plus.
		assertEquals("+", ((EditText) link.findViewById(R.id.etPhone)).getText().toString());
		link.findViewById(R.id.tvNext).performClick();
		assertEquals("Проверьте правильность ввода", Phone.toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(link.isFinishing());
	}

	@Test
	public void codeLeadsEachKindOfAccountToItsMainScreen() {
		String[][] cases = {
				{"+380501112233", MainActivity.class.getName()},          // client of a bank
				{"+79161234567", MainActivityNoClient.class.getName()},   // +7, no banks
				{"+447700900123", MainActivityLight.class.getName()},     // another country
		};
		for (String[] c : cases) {
			// Each row calls setUp and opens the splash anew, so every phone goes through the
			// whole link from the start.
			ApiServer server = Phone.setUp(true);
			Phone.open(SplashActivity.class);
			Activity cmt = codeScreen(c[0]);
			enterCode(cmt, code(server, c[0]));
			// Passing c[0] as the message names the phone whose row failed.
			assertEquals(c[0], c[1], name(Phone.nextStarted()));
			if (c[0].startsWith("+44"))
				assertEquals("Сервис недоступен для вашей страны", Phone.toast());
			// The code screen can finish after the next screen has started, which is why the test
			// waits here instead of asserting at once.
			Phone.await("the code screen to finish", cmt::isFinishing);
			assertFalse(c[0], App.cookie.isEmpty());
		}
	}

	@Test
	public void wrongCodeIsRefused() {
		ApiServer server = Phone.setUp(true);
		Phone.open(SplashActivity.class);
		Activity cmt = codeScreen("+380933334455");
		String right = code(server, "+380933334455");
		// Any code other than the right one will do: if the SMS held 0000 the test sends 1111,
		// otherwise it sends 0000.
		enterCode(cmt, right.equals("0000") ? "1111" : "0000");
		assertEquals("Неправильный SMS-пароль", Phone.toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(cmt.isFinishing());
		// The right code still links the device afterwards.
		enterCode(cmt, right);
		assertEquals(MainActivityNoClient.class.getName(), name(Phone.nextStarted()));
	}

	@Test
	public void endedSessionSignsInWithPasswordToItsMainScreen() throws Exception {
		String[][] cases = {
				{"+380501112233", MainActivity.class.getName()},          // client of a bank
				{"+380933334455", MainActivityNoClient.class.getName()},  // no bank client
		};
		for (String[] c : cases) {
			ApiServer server = Phone.setUp(true);
			// After signIn, the restarted splash is expected to open CheckPassActivity instead of
			// the phone link screen.
			Phone.signIn(server, c[0]);
			// A new start of the app: the device stays linked, the session and the process's state are gone.
			App.cookie = "";
			App.client = false;
			App.USSR = false;
			Phone.open(SplashActivity.class);
			Activity pass = Phone.follow();
			assertEquals(CheckPassActivity.class, pass.getClass());
			Phone.type(pass, R.id.etLoginChPass, c[0]);
			Phone.type(pass, R.id.etPasswordChPass, "wrong1");
			pass.findViewById(R.id.ivNext).performClick();
			assertEquals("Неверный пароль", Phone.toast());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// A refused password leaves the session empty, as it was cleared above.
			assertEquals("", App.cookie);

			// This types over the wrong password with the account's own one, and this time the
			// tvNext button sends it.
			Phone.type(pass, R.id.etPasswordChPass, Phone.password(c[0]));
			pass.findViewById(R.id.tvNext).performClick();
			assertEquals(c[0], c[1], name(Phone.nextStarted()));
			// props is read with the new session and must name the same phone.
			assertEquals(c[0], ApiConnector.props(pass, false).optString("phone"));
		}
	}
}
