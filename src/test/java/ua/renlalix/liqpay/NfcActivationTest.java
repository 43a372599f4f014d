/*
 * Walks three kinds of account through NFC activation from the main screen (a client binding its
 * NFC card, an account with cards but no NFC card, and one with no cards), then uses the active
 * menu and checks refusals. The helpers sign in and show the main screen, open the menu that its
 * NFC button starts, tap the activation row, and follow each started activity with Phone.follow.
 * Labelled views are tapped by searching the view tree for their exact text. Results are checked
 * on the ApiServer (HCE card, balances, last SMS) and on App.staticData, which Phone.setUp clears
 * to null before each test.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.stubs.ApiServer;

/** Issue 6: NFC activation from the main screen for each kind of account, then the active menu. */
@RunWith(RobolectricTestRunner.class)
public class NfcActivationTest {

	/** Signs in and opens the main screen on an NFC device, its card and get_track refreshes over. */
	static Activity main(ApiServer server, Class<? extends Activity> cls, String phone) throws Exception {
		ContactlessMenuTest.nfc(true);
		Phone.signIn(server, phone);
		return MainScreensTest.show(cls);
	}

	/** Taps the main screen's NFC button and opens the menu it starts. */
	static Activity menu(Activity main, int button) {
		main.findViewById(button).performClick();
		return Phone.follow();
	}

	/** Taps "Активировать NFC" and opens the first step that the account gets. */
	static Activity activate(Activity menu) {
		// The activation row is expected on the not-yet-active menu, so the menu's type is checked
		// before row 1 is tapped.
		assertTrue(menu instanceof ContactlessOptionsActivityNfcNotActive);
		return Phone.open(ContactlessMenuTest.tap(menu, 1));
	}


	/** Taps the view that shows this text. */
	static void click(Activity screen, String text) {
		// The text doubles as the failure message, so a label that is missing, or present without
		// a click listener, is named in the failed assertion.
		assertTrue(text, click(screen.getWindow().getDecorView(), text));
	}

	private static boolean click(View view, String text) {
		// Matches the whole text exactly; performClick returns false when no listener is set, and
		// the search then moves on to the remaining siblings, so a later view with the same text
		// can still be clicked.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	static String toastAfter(Runnable tap) {
		// Resets before the tap so that Phone.toast, which returns as soon as any toast exists,
		// gives the toast this tap caused; it still waits up to ten seconds for it.
		ShadowToast.reset();
		tap.run();
		return Phone.toast();
	}

	@Test
	public void clientBindsItsNfcCardThenUsesTheActiveMenu() throws Exception {
		ApiServer server = Phone.setUp(true);
		Activity main = main(server, MainActivity.class, "+380501112233");
		Activity first = activate(menu(main, R.id.bNfcMainWindow));
		assertTrue(first instanceof NfcCardActivationClientFirstStep);
		// only the NFC-capable, non-liqpay card is offered
		assertEquals(1, ((Spinner) first.findViewById(R.id.spinnerNfcCard)).getAdapter().getCount());
		// Binds the one offered card, starts the second step and closes the first.
		click(first, "Получить PIN");
		Activity done = Phone.follow();
		assertTrue(done instanceof NfcCardActivationClientSecondStep);
		assertTrue(first.isFinishing());
		// The server now holds 4149491234567811 as this phone's HCE card, and App.staticData
		// points at card c1001.
		assertEquals("4149491234567811", server.hceCard("+380501112233"));
		assertEquals("c1001", App.staticData.id);
		// The PIN arrives in the server's last SMS as four digits.
		assertTrue(server.lastSms("+380501112233").matches("PIN-код бесконтактной карты: \\d{4}"));
		click(done, "В меню");
		assertTrue(done.isFinishing());

		Activity active = menu(main, R.id.bNfcMainWindow);
		assertTrue(active instanceof ContactlessOptionsActivityNfcActive);
		ListView rows = (ListView) active.findViewById(R.id.lvContactless);
		assertEquals("На ваш телефон выслана смс с новым Pin кодом",
				toastAfter(() -> rows.performItemClick(null, 1, 1)));
		assertTrue(server.lastSms("+380501112233").matches("PIN-код бесконтактной карты: \\d{4}"));

		Activity topUp = Phone.open(ContactlessMenuTest.tap(active, 2));
		assertTrue(topUp instanceof CompletePayPassCardActivity);
		Phone.type(topUp, R.id.etCompletionSum, "300");
		Phone.type(topUp, R.id.card, "5424180000111127");
		Phone.type(topUp, R.id.expd_m, "11");
		Phone.type(topUp, R.id.expd_y, "29");
		Phone.type(topUp, R.id.etCvvAddCard, "321");
		click(topUp, "Пополнить");
		Activity thanks = Phone.follow();
		assertTrue(thanks instanceof NfcCardCompletionThanksActivity);
		assertEquals("300", ((TextView) thanks.findViewById(R.id.tvSum)).getText().toString());
		// The thanks screen shows the date as year-month-day followed by hours:minutes.
		assertTrue(((TextView) thanks.findViewById(R.id.tvDate)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// the new PayPass card now pays contactless, and App.staticData follows it
		assertEquals("300.00", server.balance(server.hceCard("+380501112233")));
		assertEquals("PayPass", App.staticData.cardName);
		click(thanks, "В меню");
		assertTrue(thanks.isFinishing());
	}

	@Test
	public void accountWithCardsButNoNfcCardTopsUpAPayPassCard() throws Exception {
		ApiServer server = Phone.setUp(true);
		Activity main = main(server, MainActivityNoClient.class, "+380933334455");
		Activity first = activate(menu(main, R.id.bNfcMainWindowNoClient));
		assertTrue(first instanceof NfcCardActivationFirstStepNoClientActivity);
		// Both cards of this account are offered.
		assertEquals(2, ((Spinner) first.findViewById(R.id.spCardPay)).getAdapter().getCount());
		Phone.type(first, R.id.etCvvAddCard, "36");
		// A two-digit CVV is refused with a toast, and no activity is started.
		assertEquals("Неверный cvv", toastAfter(() -> click(first, "Далее")));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Phone.type(first, R.id.etCvvAddCard, Phone.cvv("c3001"));
		click(first, "Далее");
		Intent next = Phone.nextStarted();
		// The next step receives the CVV and the card id in the "cvv" and "cardId" extras.
		assertEquals(Phone.cvv("c3001") + " c3001", next.getStringExtra("cvv") + " " + next.getStringExtra("cardId"));

		Activity second = Phone.open(next);
		Phone.type(second, R.id.etAmount, "15001");
		// 15001 is above the 15000 limit named in the message; the button stays enabled for
		// another try.
		assertEquals("Сумма пополнения должна быть не менее 1 и не более 15000 рублей",
				toastAfter(() -> click(second, "Оплатить")));
		assertTrue(second.findViewById(R.id.tvAdd).isEnabled());
		Phone.type(second, R.id.etAmount, "500");
		click(second, "Оплатить");
		Activity third = Phone.follow();
		assertTrue(third instanceof NfcCardActivationThirdStepNoClientActivity);
		// Worked: c3001 is charged 500, leaving 1500.00, and App.staticData records 500.00 RUR for
		// the new card.
		assertEquals("1500.00", server.balance("c3001"));
		assertEquals("500.00 RUR", App.staticData.avail + " " + App.staticData.currency);
		assertTrue(server.lastSms("+380933334455").matches("PIN-код бесконтактной карты: \\d{4}"));
		click(third, "Как работает NFC — видео");
		// With a video app present, the link opens a vnd.youtube URI; after
		// ContactlessMenuTest.noVideoApp, the same tap opens ContactlessMenuTest.VIDEO_PAGE
		// instead.
		assertEquals("vnd.youtube:DTrM5YxLWJw", Phone.nextStarted().getDataString());
		ContactlessMenuTest.noVideoApp();
		click(third, "Как работает NFC — видео");
		assertEquals(ContactlessMenuTest.VIDEO_PAGE, Phone.nextStarted().getDataString());
		third.findViewById(R.id.ivToMenu).performClick();
		assertTrue(third.isFinishing());
	}

	@Test
	public void newAccountWithoutCardsPaysFromAnOutsideCard() throws Exception {
		ApiServer server = Phone.setUp(true);
		Activity main = main(server, MainActivityNoClient.class, "+380991234567");
		Activity first = activate(menu(main, R.id.bNfcMainWindowNoClient));
		// With no cards, the first step asks for an outside card's number, expiry and CVV.
		assertTrue(first instanceof NfcCardActivationFirstStepNoClientActivityNoCards);
		Phone.type(first, R.id.etCardNumber, "4111111111111111");
		Phone.type(first, R.id.expd_m, "12");
		Phone.type(first, R.id.expd_y, "30");
		Phone.type(first, R.id.etCvvAddCard, "123");
		click(first, "Далее");
		Activity second = Phone.follow();
		Phone.type(second, R.id.etAmount, "250");
		click(second, "Оплатить");
		assertTrue(Phone.follow() instanceof NfcCardActivationThirdStepNoClientActivity);
		// The new HCE card is credited with the 250 paid, and App.staticData shows the same
		// amount.
		assertEquals("250.00", server.balance(server.hceCard("+380991234567")));
		assertEquals("250.00", App.staticData.avail);
	}

	@Test
	public void refusalsOfTheStandInAreShown() throws Exception {
		ApiServer server = Phone.setUp(true);
		// Signs in without opening a main screen, so the active menu opens for an account that has
		// no contactless card.
		Phone.signIn(server, "+79161234567");
		// no contactless card yet: no PIN to send
		Activity active = Phone.open(ContactlessOptionsActivityNfcActive.class);
		ListView rows = (ListView) active.findViewById(R.id.lvContactless);
		// The PIN resend is refused with a toast, and no PIN SMS is sent.
		assertEquals("Попробуйте позже", toastAfter(() -> rows.performItemClick(null, 1, 1)));
		assertFalse(server.lastSms("+79161234567").contains("PIN"));
		// an expired outside card passes the screen's checks but not the top-up
		CompletePayPassCardActivity topUp = Phone.open(CompletePayPassCardActivity.class);
		Phone.type(topUp, R.id.etCompletionSum, "100");
		Phone.type(topUp, R.id.card, "4111111111111111");
		Phone.type(topUp, R.id.expd_m, "01");
		Phone.type(topUp, R.id.expd_y, "20");
		Phone.type(topUp, R.id.etCvvAddCard, "123");
		// The refusal toast appears, the screen closes, and neither an HCE card nor App.staticData
		// gets set.
		assertEquals("Ошибка. Попробуйте позже.", toastAfter(() -> click(topUp, "Пополнить")));
		assertTrue(topUp.isFinishing());
		assertNull(server.hceCard("+79161234567"));
		assertNull(App.staticData);
	}
}
