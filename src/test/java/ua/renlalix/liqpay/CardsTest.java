/*
 * Robolectric tests of the card features against a local ApiServer. They cover choosing the
 * default card from the list, adding a card and confirming it with the password, field checks on
 * the add screen, the payment history of the default card, and the rules of App's card list and of
 * Operation parsing. Each test signs in through the Phone or MainScreensTest helpers and drives
 * the screens by clicks. Results are read from toasts, the server's stored state, App's card list
 * and the rows of lists.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.model.Operation;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.stubs.ApiServer;

/** Issue 4: the card list and default card, adding a card, the history. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	/**
	 * MAIN is used with MainActivity; NO_BANKS is used with MainActivityNoClient and the add-card
	 * screen.
	 */
	private static final String MAIN = "+380501112233", NO_BANKS = "+380933334455";

	/**
	 * Clicks each view whose text equals the given text exactly. With FIND_VIEWS_WITH_TEXT,
	 * findViewsWithText matches parts of a text and ignores case, hence the equality filter.
	 */
	private static void tapText(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (((TextView) view).getText().toString().equals(text))
				view.performClick();
	}

	/**
	 * Fills the five add-card fields, taps the button by its label and returns the text of the
	 * latest toast.
	 */
	private static String addCard(Activity screen, String name, String number, String month, String year, String cvv) {
		((EditText) screen.findViewById(R.id.cardName)).setText(name);
		((EditText) screen.findViewById(R.id.card)).setText(number);
		((EditText) screen.findViewById(R.id.expd_m)).setText(month);
		((EditText) screen.findViewById(R.id.expd_y)).setText(year);
		((EditText) screen.findViewById(R.id.etCvvAddCard)).setText(cvv);
		// Reset first, so a toast from an earlier call is not mistaken for this one's.
		ShadowToast.reset();
		tapText(screen, "Добавить");
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void tappedCardBecomesDefaultAndTopsTheMainList() throws Exception {
		MainActivity main = MainScreensTest.main(MainActivity.class, MAIN);
		main.findViewById(R.id.bAllCardsPlusFive).performClick();
		Activity list = Phone.follow();
		// The list screen shows all five cards of MAIN.
		assertEquals(5, ((ListView) list.findViewById(android.R.id.list)).getCount());
		ShadowToast.reset();
		((ListView) list.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
		assertEquals("Карта по умолчанию изменена", Phone.toast());
		assertTrue(list.isFinishing());
		ApiServer server = ApiServer.start();
		// The server now stores the tapped card's number as the account's default.
		assertEquals("5375410055667783", server.defaultCard(MAIN));
		// the app's own default is the tapped card too, the one that history and payments use
		assertEquals("c1004", App.getDefaultCard().getId());
		// Exactly one card in the app's list carries the default flag afterwards.
		assertEquals(1, App.getCardlist().stream().filter(Card::isDefalut).count());
		// After the change, the main screen lists these three rows in this order.
		assertEquals("Евро 420.00 eur|Кредитка 3200.50 грн|Долларовая 850.00 usd|", MainScreensTest.rows(main));
	}

	@Test
	public void linkedCardJoinsTheAccountAfterThePassword() throws Exception {
		// NO_BANKS starts on MainActivityNoClient, whose add-card button leads to the add screen.
		MainActivityNoClient main = MainScreensTest.main(MainActivityNoClient.class, NO_BANKS);
		main.findViewById(R.id.bAddCard).performClick();
		Activity add = Phone.follow();
		((Spinner) add.findViewById(R.id.ccySpAddCard)).setSelection(1);
		// Month 3 and year 30 pass the field checks, unlike month 13 or year 20 in the next test.
		addCard(add, "Новая", "4111111111111111", "3", "30", "555");
		// Waits for an AlertDialog that is not a ProgressDialog. ProgressDialog is itself an
		// AlertDialog, so it can also be the latest dialog.
		Phone.await("the password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(Phone.password("+380933334455"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The card is accepted, the toast asks the user to re-enter the app, and the add screen
		// closes.
		assertEquals("Перезайдите в приложение, чтобы карта отобразилась", Phone.toast());
		assertTrue(add.isFinishing());
		ApiServer server = ApiServer.start();
		// The server's card list gains the new number after the account's two earlier cards.
		assertEquals(Arrays.asList("5375410020203037", "4149112233445565", "4111111111111111"), server.cards(NO_BANKS));
		// props lists it: the next main screen shows it first, its balance being the newest
		ApiConnector.updateCardList(RuntimeEnvironment.getApplication(), false);
		// After the refresh, the new card is first in the app's list, with a zero balance.
		assertEquals("Новая", App.getCardlist().get(0).getName());
		assertEquals("0.00 USD", App.getCardlist().get(0).getBalanceStr());
	}

	@Test
	public void addCardRefusesEmptyAndBadFields() throws Exception {
		Phone.setUp(true);
		Phone.signIn(ApiServer.start(), NO_BANKS);
		Activity add = Phone.open(AddCardActivity.class);
		// An empty name fails first, with the fill-all-fields toast.
		assertEquals("Заполните все поля", addCard(add, "", "4111111111111111", "12", "30", "555"));
		// Each of the next cases spoils one field: a card number one digit off 4111111111111111,
		// month 13, year 20, and a letter in the CVV.
		String wrong = "Поля заполнены неверно";
		assertEquals(wrong, addCard(add, "Карта", "4111111111111112", "12", "30", "555"));
		assertEquals(wrong, addCard(add, "Карта", "4111111111111111", "13", "30", "555"));
		assertEquals(wrong, addCard(add, "Карта", "4111111111111111", "12", "20", "555"));
		assertEquals(wrong, addCard(add, "Карта", "4111111111111111", "12", "30", "5a5"));
		// nothing reached the stand-in: no dialog, the screen stays
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// None of the bad inputs led on, so the add screen stays open.
		assertFalse(add.isFinishing());
	}

	@Test
	public void historyShowsTheDefaultCardsPaymentsAndInvoicesNewestFirst() throws Exception {
		Phone.setUp(true);
		Phone.signIn(ApiServer.start(), MAIN);
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Loads the card list so the default card c1001 is known before paying.
		ApiConnector.updateCardList(app, false);
		// c1001 is the default: one paid, one refused for want of money, then an invoice
		String id = ApiConnector.payPrp(app, "10", "UAH", "5168740099887760", false).ref;
		assertTrue(ApiConnector.payCmt(app, Phone.cvv("c1001"), id, "5168740099887760"));
		// The operations are just over a second apart, so they carry different times at second
		// granularity and their newest-first order is fixed.
		Thread.sleep(1100);
		id = ApiConnector.payPrp(app, "99999", "UAH", "5168740099887760", false).ref;
		assertFalse(ApiConnector.payCmt(app, Phone.cvv("c1001"), id, "5168740099887760"));
		Thread.sleep(1100);
		// Sends a 25 UAH invoice to a phone, charged to c1001.
		ApiConnector.sendInvoice(app, "25", "UAH", "обед", "+380672223344", "c1001");
		// a payment from another card stays out
		ApiConnector.setDefCard(app, "c1002");
		id = ApiConnector.payPrp(app, "5", "UAH", "5168740099887760", false).ref;
		assertTrue(ApiConnector.payCmt(app, Phone.cvv("c1002"), id, "5168740099887760"));
		// Makes c1001 the default again, because the history shows only the default card's
		// operations.
		ApiConnector.setDefCard(app, "c1001");

		MainActivity main = MainScreensTest.show(MainActivity.class);
		main.findViewById(R.id.bHistoryMainWindow).performClick();
		Activity history = Phone.follow();
		ListView list = (ListView) history.findViewById(R.id.hist_list);
		// The history loads in the background, so the test waits until it has rows.
		Phone.await("the history", () -> list.getAdapter().getCount() > 0);
		StringBuilder rows = new StringBuilder();
		// Each row becomes "amount currency recipient colour|". The colour is green only for the
		// text colour #5B9B21; any other colour counts as red.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView amt = (TextView) row.findViewById(R.id.amt);
			rows.append(amt.getText()).append(' ').append(MainScreensTest.text(row, R.id.ccy)).append(' ')
					.append(MainScreensTest.text(row, R.id.to)).append(' ')
					.append(amt.getCurrentTextColor() == Color.parseColor("#5B9B21") ? "green" : "red").append('|');
		}
		// Newest first: the invoice, then the refused 99999 payment, then the paid 10. The c1002
		// payment is absent, and only the paid one is green.
		assertEquals("25.00 грн +380672223344 red|99999.00 грн 5168740099887760 red|10.00 грн 5168740099887760 green|",
				rows.toString());
	}

	@Test
	public void noHistoryClosesTheScreen() throws Exception {
		MainActivityNoClient main = MainScreensTest.main(MainActivityNoClient.class, NO_BANKS);
		ShadowToast.reset();
		main.findViewById(R.id.bHistoryMainWindowNoClient).performClick();
		Activity history = Phone.follow();
		// NO_BANKS has no operations, so the history screen toasts that there are none yet and
		// closes at once.
		assertEquals("Операций пока нет", Phone.toast());
		assertTrue(history.isFinishing());
	}

	@Test
	public void appCardListRules() throws Exception {
		// Sets up the phone without signing in, so the refresh below has no session.
		Phone.setUp(true);
		ArrayList<Card> cards = new ArrayList<>();
		// Card a is the only default, a and c share the last four digits 1111, and the balance
		// dates put b newest, c in the middle and a oldest.
		for (String[] c : new String[][] {{"a", "1111", "2026-01-01 00:00:00.000"}, {"b", "2222", "2026-03-01 00:00:00.000"},
				{"c", "1111", "2026-02-01 00:00:00.000"}}) {
			Card card = new Card(new JSONObject().put("card_id", c[0]).put("alias", c[0]).put("number", c[1]).put("is_default", "a".equals(c[0]) ? "1" : "0"));
			card.setBalDate(c[2]);
			cards.add(card);
		}
		// setCardlist orders the cards by balance date, newest first: b, c, a.
		App.setCardlist(cards);
		assertEquals("b c", App.getCardlist().get(0).getId() + " " + App.getCardlist().get(1).getId());
		// A limit of 2 gives the first two cards.
		assertEquals(2, App.getCardlist(2).size());
		// a refresh that fails, here for want of a session, leaves the list as it was
		ApiConnector.updateCardList(RuntimeEnvironment.getApplication(), false);
		assertEquals(3, App.getCardlist().size());
		// cards known from props alone, with no balance yet, are listed with an empty one
		ListView list = (ListView) Phone.open(CardListActivity.class).findViewById(android.R.id.list);
		assertEquals("", MainScreensTest.text(list.getAdapter().getView(0, null, list), R.id.w_balance_mw));
		// the default moves to the top in place of the first card
		App.rearrangeDefCard();
		// The default card a trades places with b: b c a becomes a c b, and c keeps its place.
		assertEquals("a c b", App.getCardlist().get(0).getId() + " " + App.getCardlist().get(1).getId() + " " + App.getCardlist().get(2).getId());
		// The default flag moves to c, so a, still first in the list, loses it.
		App.setDefCard("c");
		assertEquals("c", App.getDefCard().getId());
		assertFalse(App.getCardlist().get(0).isDefalut());
		// An id no card has leaves the list with no default card at all.
		App.setDefCard("x");
		assertNull(App.getDefaultCard());
		// the last card whose last four digits match wins
		assertEquals("c", App.getAttachedCardId("4149490000001111"));
		// No match gives an empty string, not null.
		assertEquals("", App.getAttachedCardId("4149490000009999"));
	}

	@Test
	public void operationsParseOnlyTheCardsPaymentsAndPutInvoicesFirst() throws Exception {
		// Parsing for c1 keeps two of the three payments and drops the c2 one.
		Operation[] payments = Operation.parse("{\"payments\":["
				+ "{\"card\":\"c1\",\"amt\":\"5.00\",\"ccy\":\"UAH\",\"to\":\"x\",\"st\":\"c\",\"date\":\"31.01.2026 12.30.00\"},"
				+ "{\"card\":\"c2\",\"amt\":\"6.00\",\"ccy\":\"UAH\",\"to\":\"y\",\"st\":\"c\",\"date\":\"31.01.2026 12.30.00\"},"
				+ "{\"card\":\"c1\",\"amt\":\"7.00\",\"ccy\":\"USD\",\"to\":\"z\",\"st\":\"e\",\"date\":\"bad\"}]}", "c1");
		assertEquals(2, payments.length);
		// A date in the form "dd.MM.yyyy HH.mm.ss" is shown as "HH:mm dd.MM.yy".
		assertEquals("12:30 31.01.26", payments[0].getTimestamp());
		assertEquals("e", payments[1].getStatus());
		// The unparseable date "bad" falls back to the current time, which is checked to within a
		// minute.
		assertTrue(System.currentTimeMillis() - payments[1].getDate().getTime() < 60000);
		// The invoices are merged ahead of the payments: 9.00 comes first, then 5.00 and 7.00 in
		// their parsed order.
		Operation[] all = Operation.mergeWithInvoicesAndReturnOperations(payments, "{\"invoices\":["
				+ "{\"amt\":\"9.00\",\"ccy\":\"EUR\",\"to\":\"+380672223344\",\"created_at\":\"2026-02-01 08:05:00\"}]}");
		assertEquals("9.00 5.00 7.00", all[0].getAmount() + " " + all[1].getAmount() + " " + all[2].getAmount());
		// A merged invoice gets the status "e".
		assertEquals("e", all[0].getStatus());
		// An invoice's created_at in the form "yyyy-MM-dd HH:mm:ss" is shown in the same "HH:mm
		// dd.MM.yy" form as payments.
		assertEquals("08:05 01.02.26", all[0].getTimestamp());
	}
}
