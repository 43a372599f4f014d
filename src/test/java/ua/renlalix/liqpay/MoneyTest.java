/*
 * Drives the send-money and take-money screens in Robolectric against the ApiServer that Phone
 * sets up, then checks the toasts shown and the server's balances, payments and invoices. Each
 * test starts from a fresh Phone.setUp, usually through signedIn, which also loads the card list.
 * The helpers tap buttons and hand the started activities' results (contact picker, scanner) back
 * to the screen, then answer the confirmation dialog. Toast checks rely on resetting ShadowToast
 * before each expected toast, because Phone.toast returns the latest toast as soon as any exists.
 * The refusal tests show the seed balances: c1001 at 12500.00 and c2001 at 1000.00.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.stubs.ApiServer;

/** Issue 5: sending and taking money, the recipient filled from a contact, a QR code or a card. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
	/**
	 * MAIN is the signed-in account; payments to RECEIVER land on card c2001, as the balance
	 * checks below show.
	 */
	private static final String MAIN = "+380501112233", RECEIVER = "+380672223344";
	/**
	 * The exact toast texts the screens show for a completed payment and for a refused one.
	 */
	private static final String OK = "Операция успешно завершена", FAILED = "Ошибка, попробуйте позже";

	/** The main client signed in with the card list loaded, as the main screen leaves it. */
	private static ApiServer signedIn() throws Exception {
		ApiServer server = Phone.setUp(true);
		Phone.signIn(server, MAIN);
		// Loads the cards up front, so screens opened afterwards find them in App.getCardlist();
		// payingCardChosenBecomesDefaultAndPays depends on this when it walks that list.
		ApiConnector.updateCardList(RuntimeEnvironment.getApplication(), false);
		return server;
	}

	private static <T extends Activity> T screen(Class<T> cls) {
		// Clears old toasts first, because Phone.toast returns the latest toast once any exists
		// and would otherwise read an earlier screen's toast.
		ShadowToast.reset();
		return Phone.open(cls);
	}


	private static String field(Activity a) {
		// Reads etFromCard, the recipient field that every picker writes into; the expected values
		// show phones normalised to the +380 form and card numbers stripped of spaces.
		return ((EditText) a.findViewById(R.id.etFromCard)).getText().toString();
	}

	/** Taps a button that starts another app's screen and gives that screen's result back. */
	private static void result(Activity a, int button, Intent data) {
		a.findViewById(button).performClick();
		// Hands the intent that the tap started back as an OK result, as if the other app had
		// returned this data.
		shadowOf(a).receiveResult(Phone.nextStarted(), Activity.RESULT_OK, data);
	}

	/** Taps a button that opens a scanner stand-in, types what its camera would read, gives its result back. */
	private static void scan(Activity a, int button, String text) {
		a.findViewById(button).performClick();
		Intent request = Phone.nextStarted();
		Activity scanner = Phone.open(request);
		// Reads the scanner's layout by position: the first child of its content root holds the
		// text field at index 0 and the confirm button at index 1, so a layout change there breaks
		// this helper.
		ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) root.getChildAt(0)).setText(text);
		root.getChildAt(1).performClick();
		// Passes back whatever result code and intent the scanner set, so a cancelled scan would
		// also reach the screen.
		shadowOf(a).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** Taps send with this amount and answers the confirmation dialog with the secret. */
	private static void send(Activity a, String amount, String title, String secret) {
		Phone.type(a, R.id.etAmount, amount);
		a.findViewById(R.id.bSendReceive).performClick();
		final AlertDialog[] d = new AlertDialog[1];
		// While a request runs, the latest dialog may be a ProgressDialog, so the wait skips those
		// and needs a dialog that is showing.
		Phone.await("the confirmation dialog", () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
				&& !(d[0] instanceof ProgressDialog) && d[0].isShowing());
		// The title says which secret is asked for: the password for a phone recipient and the CVV
		// for a card, as the tests' pairs show.
		assertEquals(title, shadowOf(d[0]).getTitle().toString());
		// the field asks the keyboard for its kind of text (the CVV digits, the password letters)
		assertTrue((((EditText) shadowOf(d[0]).getView()).getInputType() & InputType.TYPE_MASK_CLASS) != InputType.TYPE_NULL);
		((EditText) shadowOf(d[0]).getView()).setText(secret);
		d[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String toast() {
		String text = Phone.toast();
		// Resetting after reading makes the next call wait for a new toast instead of returning
		// this one again.
		ShadowToast.reset();
		return text;
	}

	@Test
	public void sendFromMainScreenToContactAndScannedCard() throws Exception {
		ApiServer server = Phone.setUp(true);
		Phone.signIn(server, MAIN);
		Activity main = Phone.open(MainActivity.class);
		// The progress bar hides when the main screen's card refresh ends, and the test waits for
		// that before tapping send.
		Phone.await("the card list", () -> main.findViewById(R.id.pbNonBlocking).getVisibility() == View.GONE);

		main.findViewById(R.id.bSendMainWindow).performClick();
		Activity send = Phone.follow();
		assertEquals(SendMoneyActivity.class, send.getClass());
		// The picker's answer carries only a "phone" extra; the screen turns "067 222-33-44" into
		// RECEIVER.
		result(send, R.id.selectuser, new Intent().putExtra("phone", "067 222-33-44"));
		assertEquals(RECEIVER, field(send));
		send(send, "100", "Введите пароль", Phone.password(MAIN));
		assertEquals(OK, toast());
		assertTrue(send.isFinishing());

		main.findViewById(R.id.bSendMainWindow).performClick();
		send = Phone.follow();
		scan(send, R.id.scanDetector, "5168 7400 9988 7760");
		assertEquals("5168740099887760", field(send));
		send(send, "50", "Введите CVV", Phone.cvv("c1001"));
		assertEquals(OK, toast());

		// Worked: c1001 starts at 12500.00 and pays 100 + 50, leaving 12350.00; c2001 starts at
		// 1000.00 and receives both, reaching 1150.00, so the scanned card is on RECEIVER's
		// account too.
		assertEquals("12350.00", server.balance("c1001"));
		assertEquals("1150.00", server.balance("c2001"));
		// Each payment is listed in order as: card, amount with two decimals, currency, a status
		// letter, and the recipient as it stood in the field.
		assertEquals(Arrays.asList("c1001 100.00 UAH c " + RECEIVER, "c1001 50.00 UAH c 5168740099887760"), server.payments(MAIN));
	}

	@Test
	public void takeMoneyByInvoiceToPhoneAndFromCard() throws Exception {
		ApiServer server = signedIn();
		ShadowToast.reset();
		// Phone.launch also asserts that TakeMoneyActivity has a launcher entry.
		Activity take = Phone.launch(TakeMoneyActivity.class);
		View expd = take.findViewById(R.id.expdRow);
		Phone.type(take, R.id.etFromCard, RECEIVER);
		// A phone number keeps the expiry row hidden; a card number makes it visible, as checked
		// below.
		assertEquals(View.GONE, expd.getVisibility());
		Phone.type(take, R.id.etAmount, "200");
		Phone.type(take, R.id.etDescription, "За обед");
		take.findViewById(R.id.bSendReceive).performClick();
		// Taking money from a phone issues an invoice right away, with no confirmation dialog.
		assertEquals("Операция выполнена", toast());
		assertEquals(Collections.singletonList("200.00 UAH e " + RECEIVER), server.invoices(MAIN));

		// from a card of another account: it pays, beyond its balance it is refused
		take = Phone.launch(TakeMoneyActivity.class);
		Phone.type(take, R.id.etFromCard, "5168740099887760");
		assertEquals(View.VISIBLE, take.findViewById(R.id.expdRow).getVisibility());
		Phone.type(take, R.id.etExpDateMonth, "12");
		Phone.type(take, R.id.etExpDateYear, "30");
		Phone.type(take, R.id.etDescription, "За обед & чай");
		send(take, "333.33", "Введите CVV", Phone.cvv("c2001"));
		assertEquals(OK, toast());
		assertTrue(take.isFinishing());
		// Worked: c1001 rises to 12500.00 + 333.33 = 12833.33, and c2001 falls to 1000.00 − 333.33
		// = 666.67.
		assertEquals("12833.33", server.balance("c1001"));
		assertEquals("666.67", server.balance("c2001"));

		take = Phone.launch(TakeMoneyActivity.class);
		Phone.type(take, R.id.etFromCard, "5168740099887760");
		Phone.type(take, R.id.etExpDateMonth, "12");
		Phone.type(take, R.id.etExpDateYear, "30");
		// 1000 is more than c2001's remaining 666.67, so the server refuses the payment and both
		// balances stay as they were.
		send(take, "1000", "Введите CVV", Phone.cvv("c2001"));
		assertEquals("Недостаточно средств", toast());
		assertEquals("12833.33", server.balance("c1001"));
		assertEquals("666.67", server.balance("c2001"));
		// Both takes are listed under MAIN with the other account's card masked to its first six
		// and last four digits; the refused one is still listed, marked e.
		assertEquals(Arrays.asList("c1001 333.33 UAH c 516874******7760", "c1001 1000.00 UAH e 516874******7760"), server.payments(MAIN));
	}

	/** The host's contacts app: a picked entry's number, under the column that was asked for. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Builds the cursor on the requested columns and adds a one-value row, so a query must
			// ask for exactly one column or MatrixCursor.addRow throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "050 111 22 33" });
			return cursor;
		}

		/**
		 * Only query is exercised; the remaining overrides just make the provider constructible.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void recipientFromContactQrAndCardOnBothScreens() throws Exception {
		signedIn();
		// Both screens share the same recipient pickers, so every step runs on each of them.
		for (Class<? extends Activity> cls : Arrays.asList(SendMoneyActivity.class, TakeMoneyActivity.class)) {
			Activity a = screen(cls);
			a.findViewById(R.id.selectuser).performClick();
			Intent pick = Phone.nextStarted();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// This first answer carries the number in a "phone" extra, before any contacts
			// provider is registered.
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("phone", "0672223344"));
			assertEquals(RECEIVER, field(a));

			// Registers Contacts under the contacts authority, so the data URI returned next
			// resolves to its single row, "050 111 22 33".
			Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
			result(a, R.id.selectuser, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
			assertEquals("+380501112233", field(a));

			// An empty result gives no number: the screen shows a toast and the field keeps MAIN
			// from the step before.
			result(a, R.id.selectuser, new Intent());
			assertEquals("Не удалось получить номер контакта", toast());
			assertEquals(MAIN, field(a));

			scan(a, R.id.selectqr, "4149498765432109");
			assertEquals("4149498765432109", field(a));

			// The card scanner's spaced number ends up in the field without its spaces.
			scan(a, R.id.scanDetector, "4111 1111 1111 1111");
			assertEquals("4111111111111111", field(a));
		}
	}

	@Test
	public void payingCardChosenBecomesDefaultAndPays() throws Exception {
		ApiServer server = signedIn();
		// The spinner makes its first card the default as the screen opens, on a worker thread:
		// the chosen card is the default before, so that this first set_card can be waited for.
		ApiConnector.setDefCard(RuntimeEnvironment.getApplication(), "c1002");
		SendMoneyActivity send = screen(SendMoneyActivity.class);
		// Waits until the server's default card moves off c1002's number, the value awaited below;
		// that change shows the spinner's opening set_card has reached the server.
		Phone.await("the opening set_card", () -> !"5168740011223342".equals(server.defaultCard(MAIN)));
		// Also waits until no thread is still inside ApiConnector.setDefCard, so the opening
		// call's answer is handled before the next choice is made.
		Phone.awaitCall("setDefCard");
		// Finds c1002's spinner position by its index in App.getCardlist(), which assumes the
		// spinner lists the cards in that order; if c1002 were absent, the loop would run past the
		// end of the list.
		int position = 0;
		while (!App.getCardlist().get(position).getId().equals("c1002"))
			position++;
		((Spinner) send.findViewById(R.id.spCardPay)).setSelection(position);
		Phone.await("set_card", () -> "5168740011223342".equals(server.defaultCard(MAIN)));
		Phone.awaitCall("setDefCard");
		assertEquals("c1002", App.getDefaultCard().getId());

		Phone.type(send, R.id.etFromCard, "5424180000111127");
		send(send, "10", "Введите CVV", Phone.cvv("c1002"));
		assertEquals(OK, toast());
		// Worked: 3200.50 − 10 = 3190.50, so the chosen c1002 paid rather than the first card.
		assertEquals("3190.50", server.balance("c1002"));
		assertEquals(Collections.singletonList("c1002 10.00 UAH c 5424180000111127"), server.payments(MAIN));
	}

	@Test
	public void sendRefusals() throws Exception {
		ApiServer server = signedIn();
		SendMoneyActivity send = screen(SendMoneyActivity.class);
		// "1234" is neither a phone nor a card number: it gets the generic error toast, and the
		// screen stays open.
		Phone.type(send, R.id.etFromCard, "1234");
		Phone.type(send, R.id.etAmount, "10");
		send.findViewById(R.id.bSendReceive).performClick();
		assertEquals("Ошибка", toast());
		assertFalse(send.isFinishing());

		Phone.type(send, R.id.etFromCard, "5168740099887760");
		// The server refuses a wrong CVV: FAILED toast, the screen still closes, and no payment is
		// recorded.
		send(send, "10", "Введите CVV", "000");
		assertEquals(FAILED, toast());
		assertTrue(send.isFinishing());
		assertEquals(Collections.emptyList(), server.payments(MAIN));

		send = screen(SendMoneyActivity.class);
		Phone.type(send, R.id.etFromCard, RECEIVER);
		// 20000 is more than c1001's 12500.00: refused with FAILED and balances unchanged, yet the
		// attempt is listed, marked e.
		send(send, "20000", "Введите пароль", Phone.password(MAIN));
		assertEquals(FAILED, toast());
		assertEquals("12500.00", server.balance("c1001"));
		assertEquals("1000.00", server.balance("c2001"));
		assertEquals(Collections.singletonList("c1001 20000.00 UAH e " + RECEIVER), server.payments(MAIN));
	}

	@Test
	public void takeRefusals() throws Exception {
		ApiServer server = signedIn();
		TakeMoneyActivity take = screen(TakeMoneyActivity.class);
		// "+12" fails the screen's phone check before any request is sent.
		Phone.type(take, R.id.etFromCard, "+12");
		Phone.type(take, R.id.etAmount, "10");
		take.findViewById(R.id.bSendReceive).performClick();
		assertEquals("Неверный номер телефона", toast());

		Phone.type(take, R.id.etFromCard, "4111111111111111");
		// An expiry of 01/20 is refused by the screen with the generic error.
		Phone.type(take, R.id.etExpDateMonth, "01");
		Phone.type(take, R.id.etExpDateYear, "20");
		take.findViewById(R.id.bSendReceive).performClick();
		assertEquals("Ошибка", toast());

		Phone.type(take, R.id.etExpDateYear, "30");
		// A two-digit CVV gets its own toast; the screen stays open, and neither the balance nor
		// the invoices change.
		send(take, "10", "Введите CVV", "12");
		assertEquals("Неверный CVV", toast());
		assertFalse(take.isFinishing());
		assertEquals("12500.00", server.balance("c1001"));
		assertEquals(Collections.emptyList(), server.invoices(MAIN));
	}
}
