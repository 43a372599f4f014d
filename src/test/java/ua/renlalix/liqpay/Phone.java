package ua.renlalix.liqpay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.example.ConsoleSingleton;
import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.stubs.ApiServer;

/**
 * The device that tests and the start run the app on: Robolectric's phone with what a real one
 * has (a connected network, the phone-state permission), the API stand-in behind it, and waits
 * for the app's worker threads.
 */
public final class Phone {

	private Phone() {
	}

	/** A fresh phone: the stand-in at its seed, the app's session state cleared. */
	public static ApiServer setUp(boolean online) {
		ApiServer server = ApiServer.start();
		// The server is put back to its seed data, whatever earlier tests did to it.
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online is a connected Wi-Fi network; offline is no active network at all.
		shadowOf(cm).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		ShadowToast.reset();
		// App keeps its session in static fields; each is set back to the value these tests start
		// from.
		App.keepRefreshing = true;
		App.phone = "+";
		App.cookie = "";
		App.client = false;
		App.staticData = null;
		App.isNfcCardsForActivation = "";
		App.nfcProcess = false;
		App.setCardlist(new ArrayList<Card>());
		// The console is one per process: a main screen of an earlier test may hold it registered.
		ConsoleSingleton.getInstance().unregister();
		return server;
	}

	/** An account's password, from the stand-in's seed data file. */
	public static String password(String phone) {
		return seed("phone", phone, "password");
	}

	/** An own card's CVV (card number or id), from the stand-in's seed data file. */
	public static String cvv(String card) {
		// Card ids begin with "c" and card numbers with digits, so the first character picks the
		// key to match.
		return seed(card.startsWith("c") ? "id" : "number", card, "cvv");
	}

	private static String seed(String key, String value, String field) {
		try {
			// The seed file is named by the stub.data system property and is read again on every
			// call.
			JSONArray accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), "UTF-8")).getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				if (value.equals(account.optString(key)))
					return account.getString(field);
				// Every account needs a "cards" array; without one, getJSONArray throws and the
				// call fails.
				JSONArray cards = account.getJSONArray("cards");
				for (int j = 0; j < cards.length(); j++)
					if (value.equals(cards.getJSONObject(j).optString(key)))
						return cards.getJSONObject(j).getString(field);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(value + " is not in the seed");
	}

	/**
	 * Links this device to a seed phone and signs in as LinkPhonePrpActivity and
	 * LinkPhoneCmtActivity do, with the code from the stand-in's SMS.
	 */
	public static void signIn(ApiServer server, String phone) throws LiqpayException {
		Application app = RuntimeEnvironment.getApplication();
		if (!ApiConnector.linkPhonePrp(app, phone))
			fail("link_phone_prp refused " + phone);
		// Every non-digit is stripped, so the SMS must carry no digits other than the code.
		String code = server.lastSms(phone).replaceAll("\\D", "");
		if (!ApiConnector.linkPhoneCmt(app, phone, code))
			fail("link_phone_cmt refused " + code);
		App.phone = phone;
		// These load the banks and country data that the screens rely on after sign-in.
		ApiConnector.banks(app);
		ApiConnector.checkCountry(app, phone);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper runs the handlers that worker threads posted, so their
			// effects become visible.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is tried again before the deadline is checked, so it always gets a
			// final chance. fail throws, which ends the loop.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				// The pause gives worker threads time to run between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity that the app starts, waiting for its worker threads. */
	public static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		await("a started activity", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits until no thread runs code that the frame test picks out, such as a worker thread's call. */
	public static void awaitThreads(String what, Predicate<StackTraceElement> inside) {
		// This holds at once if no thread has entered the code yet. Callers first wait for a sign
		// that the call began.
		await(what, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(inside));
	}

	/** Waits until no worker thread is inside the ApiConnector method, its answer handled. */
	public static void awaitCall(String method) {
		awaitThreads(method + " calls", frame -> frame.getClassName().equals(ApiConnector.class.getName())
				&& frame.getMethodName().equals(method));
	}

	/** Creates the activity that an intent names, as the system would. */
	public static Activity open(Intent intent) {
		try {
			// The intent must name its component; an implicit intent has none, and getComponent
			// returns null.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs the activity through create, start and resume, as a shown screen would
			// be.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens an activity as a user does, from its entry in the phone's launcher. */
	public static <T extends Activity> T launch(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		// An activity absent from the launcher entries fails here instead of being opened.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0))
			if (entry.activityInfo.name.equals(cls.getName()))
				return open(cls);
		throw new AssertionError(cls.getName() + " has no launcher entry");
	}

	public static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/** Follows the next started activity. */
	public static Activity follow() {
		return open(nextStarted());
	}

	/** Waits for a toast and gives its text. */
	public static String toast() {
		// This can return a toast shown before the action, so callers reset the toasts first.
		await("a toast", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types into a screen's text field. */
	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The text of a screen's view. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The texts that a screen shows, in view order. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		// trim drops the newline after the last text.
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not visible is skipped along with its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
