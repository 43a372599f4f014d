/*
 * Process-wide state for the app is kept in static fields: session values, NFC flags and the
 * user's card list. The card helpers read and reorder that one shared list. setCardlist sorts it
 * by balance date. setDefCard, getDefaultCard and rearrangeDefCard mark and move the default card.
 * removeCard replaces the list with a filtered copy. On termination, an unlink call runs on a
 * background thread.
 */
package ua.renlalix.liqpay;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.model.StaticData;
import ua.renlalix.liqpay.tools.ApiConnector;

public class App extends Application {

	public static boolean keepRefreshing = true;
	public static String phone = "+";
	public static String cookie = "";
	public static boolean client = false;

	public static boolean USSR = false;
	public static String CONSOLE_ID = "408413";

	private static List<Card> cardlist = new ArrayList<Card>();
	public static String isNfcCardsForActivation = "";
	public static StaticData staticData;

	public static boolean nfcProcess = false;

	public static final String TAG = "~~";

	public static boolean getIsCreditCardInTheCardList(){
		for (Card card:cardlist){
			if(card.getIsCredit()){
				return true;
			}
		}
		return false;
	}

	public static void removeCard(String cardref){
		List<Card> newCardList = new ArrayList<Card>();
		for(Card c: cardlist){
			if(!c.getId().equals(cardref)){
				newCardList.add(c);
			}

		}
		// A new list takes the place of the old one, so a list returned earlier by getCardlist
		// still holds the removed card.
		cardlist =newCardList;
	}

	public static void setCardlist(List<Card> cardlist) {
		// The comparator puts rhs before lhs, so the newest balance date comes first. The caller's
		// own list is sorted in place and then stored.
		Collections.sort(cardlist, new Comparator<Card>() {
			@Override
			public int compare(Card lhs, Card rhs) {
			return	rhs.getBalDate().compareTo(lhs.getBalDate());
			}
		});
		App.cardlist = cardlist;
	}

	public static List<Card> getCardlist() {
		return cardlist;
	}

	public static List<Card> getCardlistNfc() {
		List<Card> rez = new ArrayList<Card>();
		for(Card c: cardlist)
			if(c.isNfc())
				rez.add(c);
		return rez;
	}

	public static List<Card> getCardlist(int howMany) {
		List<Card> rez = new ArrayList<Card>();
		for (int i = 0; i < howMany && i < cardlist.size(); i++)
			rez.add(cardlist.get(i));
		return rez;
	}

	public static void setDefCard(String cardref) {
		for (Card c : cardlist) {
			c.setDefalut(false);
			// Every card is cleared first, so at most the cards whose id matches stay default. If
			// no id matches, no card is default.
			if (c.getId().equals(cardref))
				c.setDefalut(true);
		}
	}

	public static Card getDefCard() {
		for (Card c : cardlist) {
			if (c.getDefault())
				return c;
		}
		return null;
	}

	public static void rearrangeDefCard() {
		// The default card swaps places with whatever card is at index 0. For example, [A, B, C]
		// with C as default becomes [C, B, A]. If the default is already first, both set calls
		// write the same card back.
		Card cardToRearrange = cardlist.get(0);
		for (int i = 0; i < cardlist.size(); i++) {
			if (cardlist.get(i).equals(App.getDefaultCard())) {
				cardlist.set(0, App.getDefaultCard());
				cardlist.set(i, cardToRearrange);
			}
		}

	}

	public static String getAttachedCardId(String cardNumber) {
		String cardref = "";
		String lastFourDigitOfCard = cardNumber.substring(cardNumber.length() - 4);
		for (Card c : App.getCardlist()) {
			if (c.getNumber().equals(lastFourDigitOfCard)) {
				// Cards are matched on the last four digits of the given number. The last matching
				// card wins, and "" is returned when none match.
				cardref = c.getId();
			}
		}
		return cardref;
	}

	public static String getDefCardNumber() {
		for (Card c : cardlist) {
			if (c.isDefalut())
				return c.getNumber();
		}
		return null;
	}

	public static Card getDefaultCard() {
		for (Card c : cardlist) {
			if (c.isDefalut())
				return c;
		}
		return null;
	}

	@Override
	public void onTerminate() {
		// The unlink call runs off the main thread, and nfcProcess is reset to false without
		// waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiConnector.unlink(getApplicationContext());
			}
		}).start();
		nfcProcess = false;
		super.onTerminate();
	}

}
