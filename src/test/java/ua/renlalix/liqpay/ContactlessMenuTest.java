/*
 * Drives the two contactless option screens and checks which rows they show, what their rows
 * start, and how the QR sign-in row treats scanned codes. Helpers turn a menu's rows into one
 * string, tap a row and return the intent it starts, and carry the scanner screen's result back
 * into the menu. The host card emulation feature is switched on the shadow package manager, and
 * the tests open a fresh screen after each switch. The QR test runs against the ApiServer from
 * Phone.setUp and signs a phone in between scans.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ua.renlalix.liqpay.tools.Http;
import ua.renlalix.stubs.ApiServer;

/** Issue 6: the two contactless menus, their device checks and the QR sign-in row. */
@RunWith(RobolectricTestRunner.class)
public class ContactlessMenuTest {

	/**
	 * Sets or clears host card emulation on the shadow package manager; the tests open a new
	 * screen after each call so that screen sees the value.
	 */
	static void nfc(boolean on) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, on);
	}

	/** The rows of a menu: label, "+logo" where the PayPass logo shows, "(off)" for a disabled icon. */
	static String rows(Activity menu) {
		// Each row is built with getView(i, null, list), so every adapter position gets a fresh
		// view whatever the layout; a row reading "X+logo(off)|" means label X with the logo
		// visible and the icon disabled.
		ListView list = (ListView) menu.findViewById(R.id.lvContactless);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.append(((TextView) row.findViewById(R.id.tvContactlessItem)).getText())
					.append(row.findViewById(R.id.ivPayPassLogo).getVisibility() == View.VISIBLE ? "+logo" : "")
					.append(row.findViewById(R.id.ivContactlessItem).isEnabled() ? "" : "(off)").append('|');
		}
		return out.toString();
	}

	/** Taps a menu row and gives the intent it starts. */
	static Intent tap(Activity menu, int position) {
		ListView list = (ListView) menu.findViewById(R.id.lvContactless);
		// performItemClick needs a row view, so a freshly built one is passed with the position
		// used as both position and id; the listener's started intent is then taken from
		// Phone.nextStarted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return Phone.nextStarted();
	}

	@Test
	public void menusListTheirRowsByDevice() {
		Phone.setUp(true);
		// Without host card emulation, neither menu has the how-it-works row, and the active
		// menu's top-up icon is disabled.
		nfc(false);
		assertEquals("Авторизация и оплата+logo|Активировать NFC+logo|",
				rows(Phone.open(ContactlessOptionsActivityNfcNotActive.class)));
		assertEquals("Авторизация и оплата+logo|Получить новый PIN+logo|Пополнить PayPass карту+logo(off)|",
				rows(Phone.open(ContactlessOptionsActivityNfcActive.class)));
		// With the feature on, each menu gains a row, but at different positions (2 and 3), so
		// each tap uses its own menu's index.
		nfc(true);
		Activity notActive = Phone.open(ContactlessOptionsActivityNfcNotActive.class);
		assertEquals("Авторизация и оплата+logo|Активировать NFC+logo|Как работает NFC|", rows(notActive));
		assertEquals("vnd.youtube:DTrM5YxLWJw", tap(notActive, 2).getDataString());
		Activity active = Phone.open(ContactlessOptionsActivityNfcActive.class);
		assertEquals("Авторизация и оплата+logo|Получить новый PIN+logo|Пополнить PayPass карту|Как работает NFC+logo|", rows(active));
		assertEquals("vnd.youtube:DTrM5YxLWJw", tap(active, 3).getDataString());
		// Once the vnd.youtube link no longer resolves, the same rows must start the https page
		// instead.
		noVideoApp();
		assertEquals(VIDEO_PAGE, tap(notActive, 2).getDataString());
		assertEquals(VIDEO_PAGE, tap(active, 3).getDataString());
	}

	/**
	 * Address the menus and the light main screen fall back to when nothing handles the
	 * vnd.youtube link.
	 */
	static final String VIDEO_PAGE = "https://www.youtube.com/watch?v=DTrM5YxLWJw";

	/** From here on the phone has a browser but no app for the vnd.youtube link. */
	static void noVideoApp() {
		// checkActivities(true) makes the shadow application throw ActivityNotFoundException for
		// intents that nothing resolves; registering a browser only for the https page leaves the
		// vnd.youtube intent unresolved.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(VIDEO_PAGE)), ShadowResolveInfo.newResolveInfo("Браузер", "browser"));
	}

	/** Taps "Активировать NFC" on a device and gives the text of the screen that explains why not. */
	static String why(boolean hasNfc, int sdk) {
		nfc(hasNfc);
		Activity menu = Phone.open(ContactlessOptionsActivityNfcNotActive.class);
		// SDK_INT is overridden by reflection only around the tap, because the tap is where the
		// check runs; the finally block restores the real value even if the tap throws, so later
		// tests see the true level.
		int real = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		Intent next;
		try {
			next = tap(menu, 1);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
		}
		// Every refusal lands on CardIsCreatedActivity with its reason in the "flag" extra; the
		// returned text joins that flag to the shown message, e.g. "oldsdk: ...".
		assertEquals(CardIsCreatedActivity.class.getName(), next.getComponent().getClassName());
		// The menu shows a wait dialog while it checks, and that dialog must be closed once the
		// next screen is started.
		assertFalse("the menu's wait dialog is closed", ShadowDialog.getLatestDialog().isShowing());
		Activity screen = Phone.open(next);
		String text = next.getStringExtra("flag") + ": "
				+ ((TextView) screen.findViewById(R.id.tvTextForClient)).getText();
		// The button must finish the explanation screen, taking the user back to the menu.
		NfcActivationTest.click(screen, "В меню");
		assertTrue(screen.isFinishing());
		return text;
	}

	@Test
	public void activationExplainsWhatTheDeviceLacks() {
		Phone.setUp(true);
		// Three devices map to three flags: no NFC on SDK 35 gives nonfc, NFC on SDK 17 gives
		// oldsdk, and neither feature gives nothing.
		assertEquals("nonfc: В вашем устройстве отсутствует NFC модуль. Для оплаты по NFC вам необходимо устройство "
				+ "со встроенным NFC модулем (например, Google Nexus 5)", why(false, 35));
		assertEquals("oldsdk: На вашем устройстве установлена версия Android 4.2.1. Для оплаты по NFC вам необходимо "
				+ "обновить версию Android до 4.4", why(true, 17));
		assertEquals("nothing: Для оплаты по NFC вам необходимо устройство со встроенным NFC модулем и версией "
				+ "Android не ниже 4.4 (например, Google Nexus 5)", why(false, 17));
	}

	/** Scans a code through the scanner stand-in; gives the prompt shown, or null. */
	static AlertDialog scan(Activity menu, String code, String prompt) {
		// Row 0 starts the scanner for a result; the helper relies on the scanner's first content
		// child holding an EditText, then a button that finishes it with the typed code.
		Intent scan = tap(menu, 0);
		CaptureActivity scanner = (CaptureActivity) Phone.open(scan);
		ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) root.getChildAt(0)).setText(code);
		root.getChildAt(1).performClick();
		// Dialogs and toasts are cleared before the result is delivered, so the latest ones
		// afterwards come only from this scan; a null prompt means the code raised no dialog.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		// receiveResult hands the scanner's result code and intent to the menu as if the scanner
		// had returned normally.
		shadowOf(menu).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prompt, dialog == null ? null : shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void qrSignInConfirmsAndChecksTheCode() throws Exception {
		ApiServer server = Phone.setUp(true);
		Activity menu = Phone.open(ContactlessOptionsActivityNfcNotActive.class);
		// HTTP 444: this device is linked to no phone, back to the start
		scan(menu, "ATM_55", "Войти в банкомат по этому коду?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = Phone.nextStarted();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		assertNull(ShadowToast.getLatestToast());
		assertNull(server.qrSession("ATM_55"));

		Phone.signIn(server, "+380501112233");
		// After sign-in, the site code is recorded under the signed-in phone, declining the ATM
		// prompt records nothing, and a pay_ code gets no prompt and ends in a failure toast.
		scan(menu, "login_7f3a", "Войти на сайт по этому коду?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Операция выполнена", Phone.toast());
		assertEquals("+380501112233", server.qrSession("login_7f3a"));
		scan(menu, "ATM_55", "Войти в банкомат по этому коду?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(server.qrSession("ATM_55"));
		scan(menu, "pay_123", null);
		assertEquals("Операция не выполнена", Phone.toast());
		// the answer counts only from a host that the server's certificate names
		try {
			// Any exception passes as long as its message is "http_error"; reaching fail means the
			// request to localhost was answered.
			Http.Request("https://localhost/qrapi/check_qrapi?code=login_7f3a", false);
			fail("a certificate of other hosts was accepted");
		} catch (Exception e) {
			assertEquals("http_error", e.getMessage());
		}
	}
}
