/*
 * Runs the fuel purchase flow against ApiServer. Each test signs a phone in, loads the card list,
 * turns the GPS provider on or off, then opens FuelGeneralActivity with a simulated fix that
 * decides which station, if any, the screen finds. The screen fills its spinners in the
 * background, so helpers wait for the pump adapter before choosing, and every choice idles the
 * main looper so selection listeners run before the next step. refuel answers the password dialog,
 * receipt follows the checker screen to the success screen, and the server's balances and payment
 * log confirm what was debited. Other tests cover refusals: empty input, too little money, no
 * station nearby, GPS off and a failed pump.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FuelConstants;
import ua.renlalix.stubs.ApiServer;

/** Issue 8: buying fuel at the nearest station, waiting for the pump, the receipt. */
@RunWith(RobolectricTestRunner.class)
public class FuelTest {

	private static final String PHONE = "+380501112233";
	/**
	 * Address the server writes at the end of every payment line for the station found at 50.4501,
	 * 30.5234.
	 */
	private static final String AZS1 = "Киев, ул. Крещатик, 1";

	/** Signed in with the card list the main screen loads; the device's GPS on or off. */
	private static ApiServer signedIn(boolean gps) throws Exception {
		ApiServer server = Phone.setUp(true);
		Phone.signIn(server, PHONE);
		// The card list is loaded through ApiConnector before any screen opens, so App already
		// holds the cards the card spinner shows.
		ApiConnector.updateCardList(RuntimeEnvironment.getApplication(), true);
		// The provider flag decides whether the fuel screen looks for a fix or asks to open
		// location settings.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		return server;
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The fuel screen, opened from its launcher entry, given a GPS fix at lat, lon. */
	private static FuelGeneralActivity openAt(double lat, double lon) {
		// The fix is stamped with the current time and pushed to every listener registered with
		// the shadow location manager.
		FuelGeneralActivity fuel = Phone.launch(FuelGeneralActivity.class);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(here);
		return fuel;
	}

	private static FuelGeneralActivity atStation(double lat, double lon) {
		FuelGeneralActivity fuel = openAt(lat, lon);
		// Waits until the pump spinner has an adapter, which the tests take as the station's data
		// having arrived.
		Phone.await("the station's pumps", () -> spinner(fuel, R.id.columnSpinner).getAdapter() != null);
		return fuel;
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static void choose(Activity a, int id, int position) {
		// setSelection(position, false) selects without animation; idling the main looper then
		// delivers the posted onItemSelected, so dependent fields update before the helper
		// returns.
		spinner(a, id).setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idle();
	}


	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps refuel and answers the password dialog. */
	private static void refuel(FuelGeneralActivity fuel, String password) {
		fuel.findViewById(R.id.refuelBtn).performClick();
		// The dialog is awaited because it can appear after background work, and it is recognised
		// by its depcET field rather than by being the latest dialog.
		Phone.await("the password dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.depcET) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Введите пароль", ((TextView) dialog.findViewById(R.id.depcTV)).getText().toString());
		((EditText) dialog.findViewById(R.id.depcET)).setText(password);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The waiting screen after the commit, then the receipt it opens when the pump is done. */
	private static Activity receipt() {
		// Phone.follow opens each next started screen in turn: the checker first, then the success
		// screen it starts once the pump is done.
		Activity checker = Phone.follow();
		assertEquals(FuelCheckerActivity.class, checker.getClass());
		Activity success = Phone.follow();
		assertEquals(FuelSuccessActivity.class, success.getClass());
		return success;
	}

	@Test
	public void buyByAmountReachesReceipt() throws Exception {
		ApiServer server = signedIn(true);
		// This fix finds the station with two fuels and four pumps; the test picks the second pump
		// and pays a sum of 1000.
		FuelGeneralActivity fuel = atStation(50.4501, 30.5234);
		assertEquals(Arrays.asList("А-95", "ДТ"), items(spinner(fuel, R.id.fuelSpinner)));
		assertEquals(Arrays.asList("1", "2", "3", "4"), items(spinner(fuel, R.id.columnSpinner)));
		choose(fuel, R.id.columnSpinner, 1);
		choose(fuel, R.id.buySpinner, FuelConstants.BUY_AMOUNT);
		((EditText) fuel.findViewById(R.id.cashAmount)).setText("1000");
		refuel(fuel, Phone.password("+380501112233"));

		Activity success = receipt();
		assertEquals("А-95", Phone.text(success, R.id.gasName));
		assertEquals("18.87 л", Phone.text(success, R.id.litres));
		assertEquals("1000.00 грн", Phone.text(success, R.id.amount));
		assertEquals("414949******7811", Phone.text(success, R.id.maskedCardС));
		// 12500.00, the card's balance before the purchase, minus 1000.00 gives 11500.00.
		assertEquals("11500.00", server.balance("c1001"));
		// Each payment line holds card, amount, currency, a status letter and the station address;
		// the letter is c here and e in the refused test.
		assertEquals(Collections.singletonList("c1001 1000.00 UAH c " + AZS1), server.payments(PHONE));

		success.findViewById(R.id.buttonMainMenuFuel).performClick();
		assertEquals(MainActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
	}

	@Test
	public void buyByLitresAtOtherStation() throws Exception {
		ApiServer server = signedIn(true);
		// This fix finds the other station, with different fuels and six pumps; the test picks the
		// second fuel, the last pump and a volume of 20.5 litres.
		FuelGeneralActivity fuel = atStation(50.4547, 30.4470);
		assertEquals(Arrays.asList("А-92", "Газ"), items(spinner(fuel, R.id.fuelSpinner)));
		assertEquals(6, spinner(fuel, R.id.columnSpinner).getCount());
		choose(fuel, R.id.fuelSpinner, 1);
		choose(fuel, R.id.columnSpinner, 5);
		choose(fuel, R.id.buySpinner, FuelConstants.BUY_LITRES);
		((EditText) fuel.findViewById(R.id.litreAmount)).setText("20.5");
		refuel(fuel, Phone.password("+380501112233"));

		Activity success = receipt();
		assertEquals("Газ", Phone.text(success, R.id.gasName));
		assertEquals("20.50 л", Phone.text(success, R.id.litres));
		assertEquals("571.95 грн", Phone.text(success, R.id.amount));
		// 20.50 litres at 27.90 each is 571.95, and 12500.00 minus 571.95 gives 11928.05.
		assertEquals("11928.05", server.balance("c1001"));
	}

	/** A full tank (the stand-in's 40 l) from a card with too little money: refused, nothing debited. */
	@Test
	public void fullTankBeyondBalanceIsRefused() throws Exception {
		ApiServer server = signedIn(true);
		// As in MoneyTest: the opening set_card of the card spinner is waited for before choosing.
		ApiConnector.setDefCard(RuntimeEnvironment.getApplication(), "c1005");
		FuelGeneralActivity fuel = atStation(50.4501, 30.5234);
		Phone.await("the opening set_card", () -> !"6762801234098768".equals(server.defaultCard(PHONE)));
		Phone.awaitCall("setDefCard");
		// The card spinner follows App's card-list order, so c1005's position is searched for; the
		// loop expects c1005 to be in the list.
		int low = 0;
		while (!App.getCardlist().get(low).getId().equals("c1005"))
			low++;
		choose(fuel, R.id.spCardPay, low);
		Phone.await("the card chosen", () -> "6762801234098768".equals(server.defaultCard(PHONE)));
		Phone.awaitCall("setDefCard");
		assertEquals("c1005", App.getDefaultCard().getId());
		// With the default buy type, no manual input shows, so the order is for a full tank.
		assertFalse(shown(fuel, R.id.manualInputCnt));
		refuel(fuel, Phone.password("+380501112233"));

		assertEquals("Ошибка", Phone.toast());
		assertTrue(fuel.isFinishing());
		// 40 litres at 52.99 is 2119.60, far above the card's 150.00, so the order is logged with
		// e and the balance is left unchanged.
		assertEquals(Collections.singletonList("c1005 2119.60 UAH e " + AZS1), server.payments(PHONE));
		assertEquals("150.00", server.balance("c1005"));
	}

	@Test
	public void buyTypeShowsItsFieldAndEmptyOneIsRefused() throws Exception {
		ApiServer server = signedIn(true);
		FuelGeneralActivity fuel = atStation(50.4501, 30.5234);
		choose(fuel, R.id.buySpinner, FuelConstants.BUY_AMOUNT);
		assertTrue(shown(fuel, R.id.trAmount));
		assertFalse(shown(fuel, R.id.trLitre));
		fuel.findViewById(R.id.refuelBtn).performClick();
		// A lone "." counts as no sum, just like an empty field; the toast is reset between taps
		// so each assertion reads a new toast.
		assertEquals("Введите сумму", Phone.toast());
		ShadowToast.reset();
		((EditText) fuel.findViewById(R.id.cashAmount)).setText(".");
		fuel.findViewById(R.id.refuelBtn).performClick();
		assertEquals("Введите сумму", Phone.toast());

		ShadowToast.reset();
		choose(fuel, R.id.buySpinner, FuelConstants.BUY_LITRES);
		// Switching to litres shows the manual input and swaps the visible row; an empty litre
		// field is refused the same way, so no payment reaches the server and the screen stays
		// open.
		assertTrue(shown(fuel, R.id.manualInputCnt));
		assertFalse(shown(fuel, R.id.trAmount));
		assertTrue(shown(fuel, R.id.trLitre));
		fuel.findViewById(R.id.refuelBtn).performClick();
		assertEquals("Введите количество литров", Phone.toast());
		assertTrue(server.payments(PHONE).isEmpty());
		assertFalse(fuel.isFinishing());
	}

	@Test
	public void positionFarFromStationsIsRefused() throws Exception {
		signedIn(true);
		// This fix is far from both stations, so the screen shows a toast and finishes on its own,
		// which is awaited rather than checked at once.
		FuelGeneralActivity fuel = openAt(48.4647, 35.0462);
		assertEquals("Рядом нет АЗС", Phone.toast());
		Phone.await("the screen to close", fuel::isFinishing);
	}

	@Test
	public void gpsOffOffersLocationSettings() throws Exception {
		signedIn(false);
		// Phone.open is enough here: with GPS off, the dialog appears without any fix.
		FuelGeneralActivity fuel = Phone.open(FuelGeneralActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS выключен. Открыть настройки?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowActivity.IntentForResult[] settings = new ShadowActivity.IntentForResult[1];
		// The settings intent may be started after the click is handled, so the loop stores the
		// first started-for-result intent in a one-slot array that the lambda can assign.
		Phone.await("the settings", () -> (settings[0] = shadowOf(fuel).getNextStartedActivityForResult()) != null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings[0].intent.getAction());
		assertEquals(1, settings[0].requestCode);

		// back from the settings the screen starts anew to look at GPS again
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The result for request code 1 comes back as RESULT_CANCELED; the screen ignores the
		// result, starts itself anew and finishes the old instance.
		shadowOf(fuel).receiveResult(settings[0].intent, Activity.RESULT_CANCELED, null);
		assertEquals(FuelGeneralActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
		assertTrue(fuel.isFinishing());
	}

	/** An order whose pump failed: the poll gives "er", the help message and the main screen. */
	@Test
	public void failedOrderPollEndsOnMainScreen() throws Exception {
		signedIn(true);
		Application app = RuntimeEnvironment.getApplication();
		App.setDefCard("c1005");
		// The order is driven through ApiConnector without the screen: check the station, prepare,
		// then commit, which fails for c1005 and returns false.
		String order = ApiConnector.checkAGassStation(app, "azs1", 1, 1, 0, 1000);
		assertNotNull(order);
		ApiConnector.sendFullAGassPaymentPrpRequest(app, order);
		assertFalse(ApiConnector.sendFullAGassPaymentCmtRequest(app, order, Phone.password("+380501112233")));

		// The checker screen gets only the order id, so it learns the failure by polling the
		// server.
		Intent intent = new Intent(app, FuelCheckerActivity.class).putExtra(FuelConstants.PARAM_ORDER_ID, order);
		Phone.open(intent);
		assertEquals(MainActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
		assertEquals("Заправка не удалась, обратитесь к оператору АЗС", Phone.toast());
	}

	private static List<String> items(Spinner spinner) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			r.add(String.valueOf(spinner.getItemAtPosition(i)));
		return r;
	}
}
