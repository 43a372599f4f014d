/*
 * Checks the three main screen variants for several seeded accounts. main signs a phone in, then
 * show opens the screen, waits for threads started from BaseActivity code and idles the main
 * looper, so list contents and visibilities are final when read. rows renders the card list
 * through its adapter, and tap reports either the started screen's short class name or, for an
 * implicit intent, its data. One test holds the server's monitor from another thread to show that
 * closing a screen does not wait on a pending refresh.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.stubs.ApiServer;

/** Issue 4: the three main screens list the account's cards and lead to the other screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	/** Opens a main screen for a signed-in phone and waits until both card refreshes and get_track are over. */
	static <T extends Activity> T main(Class<T> cls, String phone) throws Exception {
		ApiServer server = Phone.setUp(true);
		Phone.signIn(server, phone);
		return show(cls);
	}

	/** Opens a main screen for the phone signed in now. */
	static <T extends Activity> T show(Class<T> cls) {
		T screen = Phone.open(cls);
		// Threads are matched by any stack frame whose class name starts with BaseActivity's,
		// which also catches its inner and anonymous classes.
		Phone.awaitThreads("the card refreshes", frame -> frame.getClassName().startsWith(BaseActivity.class.getName()));
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** The rows of the main list: name, amount and currency word. */
	static String rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.lvMainOne);
		StringBuilder out = new StringBuilder();
		// The loop also checks for a missing adapter, so a list that was never filled gives ""
		// instead of throwing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.append(text(row, R.id.w_card_mw)).append(' ').append(text(row, R.id.w_balance_mw)).append(' ')
					.append(text(row, R.id.w_currency_mw)).append('|');
		}
		return out.toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void visible(Activity screen, int id, int visibility) {
		assertEquals(visibility, screen.findViewById(id).getVisibility());
	}

	/** The screen a tap on the view starts. */
	static String tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Intent next = Phone.nextStarted();
		// Intents with no component, such as the video link, are reported by their data; explicit
		// ones by short class name, e.g. ".HistoryActivity".
		return next.getComponent() == null ? next.getData().toString() : next.getComponent().getShortClassName();
	}

	@Test
	public void clientSeesThreeNewestCardsAndReachesEveryScreen() throws Exception {
		MainActivity main = main(MainActivity.class, "+380501112233");
		// five visible cards (c1006 is hidden), newest balance first; three listed, two behind the button
		assertEquals("Универсальная 12500.00 грн|Кредитка 3200.50 грн|Долларовая 850.00 usd|", rows(main));
		// Five visible cards minus the three listed leaves +2 on the button.
		assertEquals("Все карты +2", text(main.getWindow().getDecorView(), R.id.bAllCardsPlusFive));
		visible(main, R.id.rlAddCard, View.GONE);
		visible(main, R.id.tv_nocard, View.GONE);
		visible(main, R.id.pbNonBlocking, View.GONE);
		visible(main, R.id.bannerAction, View.GONE);
		assertEquals(".HistoryActivity", tap(main, R.id.bHistoryMainWindow));
		assertEquals(".SendMoneyActivity", tap(main, R.id.bSendMainWindow));
		// get_track refuses while the account has no contactless card
		assertNull(App.staticData);
		assertEquals(".ContactlessOptionsActivityNfcNotActive", tap(main, R.id.bNfcMainWindow));
		assertEquals(".CardListActivity", tap(main, R.id.bAllCardsPlusFive));
		assertEquals(".AddCardActivity", tap(main, R.id.bAddCard));
		ListView list = (ListView) main.findViewById(R.id.lvMainOne);
		// A null view at position 1 is enough for the row listener, which opens the card list.
		list.performItemClick(null, 1, 1);
		assertEquals(CardListActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
	}

	@Test
	public void noClientSeesAllItsCardsAndTheAddRow() throws Exception {
		MainActivityNoClient main = main(MainActivityNoClient.class, "+380933334455");
		assertEquals("Моя карта 2000.00 грн|Запасная 300.00 грн|", rows(main));
		visible(main, R.id.rlAddCard, View.VISIBLE);
		visible(main, R.id.tv_nocard, View.GONE);
		assertEquals(".HistoryActivity", tap(main, R.id.bHistoryMainWindowNoClient));
		assertEquals(".SendMoneyActivity", tap(main, R.id.bSendMainWindowNoClient));
		assertEquals(".ContactlessOptionsActivityNfcNotActive", tap(main, R.id.bNfcMainWindowNoClient));
		assertEquals(".AddCardActivity", tap(main, R.id.bAddCard));
		// a rouble card's balance shows its currency word too
		assertEquals("Рублёвая 15000.00 руб|", rows(main(MainActivityNoClient.class, "+79161234567")));
	}

	@Test
	public void foreignPhoneGetsTheLightScreenWithItsForeignCard() throws Exception {
		MainActivityLight main = main(MainActivityLight.class, "+447700900123");
		// The light screen lists exactly one card, the account's foreign one.
		assertEquals(1, ((ListView) main.findViewById(R.id.lvMainOne)).getAdapter().getCount());
		assertEquals("vnd.youtube:DTrM5YxLWJw", tap(main, R.id.bFAQMainWindowLight));
		assertEquals(".HistoryActivity", tap(main, R.id.bHistoryMainWindowLight));
		assertEquals(".ContactlessOptionsActivityNfcNotActive", tap(main, R.id.bNfcMainWindowLight));
		assertEquals(".AddCardActivity", tap(main, R.id.bAddCard));
		// After noVideoApp, the FAQ button falls back to the web page, just as the contactless
		// menus do.
		ContactlessMenuTest.noVideoApp();
		assertEquals(ContactlessMenuTest.VIDEO_PAGE, tap(main, R.id.bFAQMainWindowLight));
	}

	/** Leaving a main screen while its card refresh waits for the server does not wait with it. */
	@Test
	public void leavingWhileCardsLoadDoesNotWait() throws Exception {
		ApiServer server = Phone.setUp(true);
		Phone.signIn(server, "+447700900123");
		// busy signals that the helper thread holds the server's lock; left is counted down only
		// after the screen has been set up and destroyed, and inTime records whether that came
		// within five seconds.
		CountDownLatch busy = new CountDownLatch(1), left = new CountDownLatch(1);
		boolean[] inTime = new boolean[1];
		Thread slow = new Thread(() -> {
			synchronized (server) { // the stand-in answers nothing meanwhile
				busy.countDown();
				try {
					inTime[0] = left.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		slow.start();
		busy.await();
		// The whole lifecycle runs while the server cannot answer; if setup or destroy waited for
		// the card refresh, left would not be counted down in time.
		Robolectric.buildActivity(MainActivityLight.class).setup().pause().stop().destroy();
		left.countDown();
		slow.join();
		// The refresh threads are awaited after the lock is released, so none carries into the
		// next test.
		Phone.awaitThreads("the card refreshes", frame -> frame.getClassName().startsWith(BaseActivity.class.getName()));
		assertTrue(inTime[0]);
	}

	@Test
	public void newAccountShowsNoCardAndCannotSend() throws Exception {
		// This account has no cards: the list is empty, the no-card label shows, and send is
		// refused with a toast and no new screen.
		MainActivityNoClient main = main(MainActivityNoClient.class, "+380991234567");
		assertEquals("", rows(main));
		visible(main, R.id.tv_nocard, View.VISIBLE);
		ShadowToast.reset();
		main.findViewById(R.id.bSendMainWindowNoClient).performClick();
		assertEquals("Для того чтобы иметь возможность совершать данную операцию Вам нужно добавить карту", Phone.toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
