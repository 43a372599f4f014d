/*
 * Wraps the app's HTTP JSON API in static blocking calls. Most methods build a query URL on
 * API_HOST carrying the device imei, APP_KEY and usually the session App.cookie, fetch it through
 * MyHttp (Http in sendPayInvoiceCmt and sendLoginCode), parse the reply as a JSONObject and test
 * its "st" field, where "ok" means success and "err" carries the server message. State is shared
 * through static App fields: checkPass and banks store the cookie that later requests send, props
 * and banks store the phone, and the card-list methods replace the list through App.setCardlist.
 * Many operations are split into a *_prp call, which returns an id and a confirm type, and a *_cmt
 * call, which sends that id with the user's confirmation. Failures surface differently per method:
 * a false, null or empty result, an Object[] tuple, a LiqpayException, or a toast from isOk.
 * Values not passed through URLEncoder or Uri.encode go into the query exactly as given.
 */
package ua.renlalix.liqpay.tools;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.liqpay.App;
import ua.renlalix.liqpay.model.Azs;
import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.model.ConfirmType;
import ua.renlalix.liqpay.model.LinkCardResp;
import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.model.MerchantPrpResp;
import ua.renlalix.liqpay.model.NfcSetRuCardResp;
import ua.renlalix.liqpay.model.Operation;
import ua.renlalix.liqpay.model.PayPrpResp;
import ua.renlalix.liqpay.model.StaticData;

public class ApiConnector {

	public static final String	API_TEST					= "http://10.1.96.109:9080/iapi2/";
	public static final String	API_PRE_RELEASE				= "http://10.1.214.139:9080/iapi2/";

	public static final String	API_REAL_HOST				= "https://napi.bank.example/iapi2/";
	/**
	 * Base prefix for every request except sendLoginCode; it is set to API_REAL_HOST, so pointing
	 * the app at API_TEST or API_PRE_RELEASE means changing only this assignment.
	 */
	public static final String	API_HOST					= API_REAL_HOST;
	public static final String	APP_KEY						= "YOUR_APP_KEY";

	/**
	 * Получаем настройки пользователя; при need_update, пока App.keepRefreshing,
	 * повторяем запрос
	 *
	 * @param ctx
	 * @return
	 */
	public static JSONObject props(Context ctx, boolean recursive) throws LiqpayException {
		// Returns the parsed reply or throws: LiqpayException("not response") when the request or
		// parsing fails, and LiqpayException with the server text when st is not "ok" and "err" is
		// present; a non-ok reply without "err" is returned as is. When recursive is true,
		// App.keepRefreshing is true and need_update is "1", it waits 100 ms and asks again,
		// returning the later reply; App.phone is set only from the reply that ends this loop.
		JSONObject jo = null;
		String req = API_HOST + "props?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;
		try {

			String resp = MyHttp.httpClientGet(req);
			jo = new JSONObject(resp);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jo == null) throw new LiqpayException("not response");
		if (!"ok".equals(jo.optString("st")) && jo.has("err")) {
			throw new LiqpayException(jo.optString("err"));
		}
		if (recursive && "1".equals(jo.optString("need_update")) && App.keepRefreshing) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			jo = props(ctx, recursive);
		} else {
			if (jo.has("phone")) App.phone = jo.optString("phone");
		}
		return jo;
	}

	/**
	 * Обновляем список nfc-карт пользователя
	 * 
	 * @param ctx
	 * @return Список nfc-карт
	 */
	public static List<Card> updateNfcCardList(Context ctx) throws LiqpayException {

        // Sends the same props request but keeps only cards whose is_nfc is "1". A need_update of
        // "1" makes it wait one second and start over, without consulting App.keepRefreshing.
        // Network and JSON failures are only logged, so App.setCardlist still runs with whatever
        // cards were collected, which may be none.
        List<Card> cardList = new ArrayList<Card>();

        String req = API_HOST + "props?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		try {
			String resp = MyHttp.httpClientGet(req);
			JSONObject jo = new JSONObject(resp);

		if (jo.optString("need_update").equals("1")) {
			Thread.sleep(1000);
			return updateNfcCardList(ctx);
		}

			JSONArray jsonArray = jo.getJSONArray("cards");

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jsonObjectCard = jsonArray.getJSONObject(i);

				if (jsonObjectCard.optString("is_nfc").equals("1")) {

					Card card = new Card(jsonObjectCard);
					cardList.add(card);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		App.setCardlist(cardList);
		
		return cardList;
	}

	/**
	 * Обновляем список карт
	 */
	public static void updateCardList(Context ctx, boolean recursive) {

		// Builds the list from two replies: props supplies the cards, and allcard_info supplies
		// fresher currency, balance, country, type, credit, hold and balance-date values, matched
		// where its cardid equals Card.getId(). Any failure, including a LiqpayException thrown by
		// props, returns early without calling App.setCardlist.
		List<Card> cardList = new ArrayList<Card>();
		
		try {

			JSONArray cardsArrayProps = props(ctx, recursive).getJSONArray("cards");

			/**
			 * Получаем всю инфу по доступным картам
			 */
			String req = API_HOST + "allcard_info?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

			String resp = MyHttp.httpClientGet(req);
			JSONArray jsonArrayAllCardInfo = new JSONObject(resp).getJSONArray("cards");

			// Only cards present in props can end up in the list; an allcard_info entry with no
			// matching cardid is ignored, and a props card with no match keeps the values Card
			// built from props.
			for (int i = 0; i < cardsArrayProps.length(); i++) {

				JSONObject jsonObjectCard = cardsArrayProps.getJSONObject(i);
				Card card = new Card(jsonObjectCard);

				/**
				 * со всех пришедших карт итерируем список всех доступных карт
				 */
				for (int j = 0; j < jsonArrayAllCardInfo.length(); j++) {

					/**
					 * ищем такую карту в списке доступных карт (по параметру id) и, если нашли, обновляем её данные на более актуальные
					 */
					if (jsonArrayAllCardInfo.getJSONObject(j).has("cardid") && jsonArrayAllCardInfo.getJSONObject(j).get("cardid").equals(card.getId())) {


						if (jsonArrayAllCardInfo.getJSONObject(j).has("ccy")) {
							card.setCurrency(jsonArrayAllCardInfo.getJSONObject(j).getString("ccy"));
						}

						if (jsonArrayAllCardInfo.getJSONObject(j).has("balance")) {
							card.setBalance(jsonArrayAllCardInfo.getJSONObject(j).getString("balance"));
						}

						if (jsonArrayAllCardInfo.getJSONObject(j).has("country")) {
							card.setCountry(jsonArrayAllCardInfo.getJSONObject(j).getString("country"));
						}

                        if (jsonArrayAllCardInfo.getJSONObject(j).has("can_pay")) {
                            card.setCanPay(jsonArrayAllCardInfo.getJSONObject(j).getString("can_pay"));
                        }

						if (jsonArrayAllCardInfo.getJSONObject(j).has("type")) {
							card.setType(jsonArrayAllCardInfo.getJSONObject(j).getString("type"));
						}

						if (jsonArrayAllCardInfo.getJSONObject(j).has("is_credit")) {
							card.setIsCredit(jsonArrayAllCardInfo.getJSONObject(j).getString("is_credit"));
						}

						if (jsonArrayAllCardInfo.getJSONObject(j).has("holded")) {
							card.setHolded(jsonArrayAllCardInfo.getJSONObject(j).getString("holded"));
						}

						if (jsonArrayAllCardInfo.getJSONObject(j).has("BAL_DATE")) {
							card.setBalDate(jsonArrayAllCardInfo.getJSONObject(j).getString("BAL_DATE"));
						}
					}
				}

				// Grouped as (country set and type visa, master or liqpay) or isForeign(), so a
				// foreign card passes even without a country, and hidden cards are dropped in
				// every case. Example: type "visa" with a null country and isForeign false is
				// skipped.
				if (card.getCountry() != null && ("visa".equals(card.getType()) || "master".equals(card.getType())|| "liqpay".equals(card.getType()))|| card.isForeign()) {
					if (!card.isHiden()) {
						cardList.add(card);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		App.setCardlist(cardList);
	}

	/**
	 * The server flag isNfcCards is stored raw in App.isNfcCardsForActivation before it is tested,
	 * and "needUpdate" triggers a one-second wait and a new request. The boolean only tells
	 * whether the request and parsing succeeded: any other flag value returns true, and any
	 * exception, including an interrupted sleep, returns false.
	 */
	public static boolean isNfcCardsForActivation(Context ctx) throws LiqpayException {

		boolean result = true;

		String req = API_HOST + "is_nfc_cards_for_activation?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;
		try {


			String resp = MyHttp.httpClientGet(req);
			JSONObject jo = new JSONObject(resp);
			App.isNfcCardsForActivation = jo.optString("isNfcCards");
			if (jo.optString("isNfcCards").equals("needUpdate")) {
				Thread.sleep(1000);
				return isNfcCardsForActivation(ctx);
			}




		} catch (Exception e) {

			result = false;
		}
		return result;
	}

			/**
			 * True only when the reply has st "ok"; network and parse errors are swallowed and
			 * give false.
			 */
			public static boolean getPin(Context ctx) {
				boolean re = false;
                        String req = API_HOST + "get_pin?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;
				try {

					String resp = MyHttp.httpClientGet(req);

				JSONObject jo = new JSONObject(resp);
                    if (jo.optString("st").equals("ok")) re = true;

                }catch(Exception ex){
                }
                return re;
            }

    /**
     * Отвязываем телефон
     *
     * @param ctx
     * @return результат
     */
    public static boolean unlink(Context ctx) {

        // Returns false both when no reply could be parsed and when st is not "ok"; the reason is
        // not passed on.
        JSONObject jo = null;

        String request = API_HOST + "unlink_phone?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

        try {

            String resp = MyHttp.httpClientGet(request);

            jo = new JSONObject(resp);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return jo != null && "ok".equals(jo.optString("st"));
    }


    /**
	 * Пытаемся выбрать карту для оплаты на NFC
	 * 
	 * @param ctx
	 * @return true в случае успеха
	 */
	public static boolean nfcSetCard(Context ctx, String cardId) throws LiqpayException {

		// Throws when no JSON reply arrives; otherwise success means st "ok" or no "err" key, so a
		// reply with neither key, such as {}, counts as success, while {"st":"fail","err":"x"}
		// returns false.
		JSONObject jo = null;
		String request = API_HOST + "nfc_set_card?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cardId=" + cardId + "&cookie=" + App.cookie;

		try {
			String resp = MyHttp.httpClientGet(request);
			jo = new JSONObject(resp);


		} catch (Exception e) {
			e.printStackTrace();
		}

		if (jo == null) throw new LiqpayException("not response");
		return "ok".equals(jo.optString("st")) || !jo.has("err");
	}

	/**
	 * Пытаемся добавить карту
	 * 
	 * @param ctx
	 * @return true в случае успеха
	 */
	public static boolean nfcSetRuCard(Context ctx, String fromCard, String expd, String sum, String cvv, String cardId) throws LiqpayException {

		// All arguments are appended to the query as given. Success follows the same rule as
		// nfcSetCard: st "ok" or no "err" key, and a missing reply throws.
		JSONObject jo = null;
		String request = API_HOST + "nfc_set_ru_card?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&fromCard=" + fromCard + "&expd=" + expd + "&sum=" + sum + "&cvv=" + cvv + "&cardId=" + cardId + "&cookie=" + App.cookie;

		try {
			String resp = MyHttp.httpClientGet(request);
			jo = new JSONObject(resp);

		} catch (Exception e) {
			e.printStackTrace();
		}

		NfcSetRuCardResp setCardResp = new NfcSetRuCardResp();
		if (jo == null) throw new LiqpayException("not response");

		boolean result = false;
		if ("ok".equals(jo.optString("st")) || !jo.has("err")) {
			result = true;

			if (jo.has("fee")) {
				setCardResp.fee = jo.optString("fee");
			}
			if (jo.has("confirm")) {
				setCardResp.confirmType = jo.optString("confirm");
			}
			if (jo.has("id")) {
				setCardResp.id = jo.optString("id");
			}
		}

		return result;
	}

	/**
	 * Пытаемся подтвердить оплату на NFC
	 * 
	 * @param ctx
	 * @return true в случае успеха
	 */
	public static boolean nfcPaymentCmt(Context ctx, String id, String confirm) throws LiqpayException {

		// id and confirm are sent as given; the result is true only for st "ok", and any exception
		// leaves it false without logging.
		boolean rez = false;
		String request = API_HOST + "nfc_payment_cmt?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&id=" + id + "&confirm=" + confirm + "&cookie=" + App.cookie;

		try {
			String resp = MyHttp.httpClientGet(request);
            JSONObject jo = new JSONObject(resp);
			rez = jo.optString("st").equals("ok");

        } catch (Exception ex) {
        }

		return rez;
	}

	/**
	 * получаем список банков
	 *
	 * @param ctx
	 * @return
	 */
	public static JSONObject banks(Context ctx) throws LiqpayException {
		// Uses the same throw rules as props. Besides returning the reply it updates App.phone and
		// App.cookie when present, and sets App.client true only when "banks" is a non-empty
		// array; a missing or empty array sets it false.
		String req = API_HOST + "banks?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		JSONObject jo = null;

		try {

			String resp = MyHttp.httpClientGet(req);

			jo = new JSONObject(resp);
		} catch (Exception e) {

			e.printStackTrace();
		}
		if (jo == null) throw new LiqpayException("not response");
		if (!"ok".equals(jo.optString("st")) && jo.has("err")) {

			throw new LiqpayException(jo.optString("err"));
		}
		if (jo.has("phone")) {
			App.phone = jo.optString("phone");
		}
		if (jo.has("cookie")) {
			App.cookie = jo.optString("cookie");
		}
		JSONArray banks = jo.optJSONArray("banks");
		App.client = banks != null && banks.length() > 0;

		return jo;
	}

	/**
	 * Проверяем код доступа
	 *
	 * @param ctx
	 * @param phone
	 * @param password
	 * @return true в случае успеха
	 */
	public static boolean checkPass(Context ctx, String phone, String password) {
		// Sends no cookie, since this call is what obtains one: phone and password are
		// URL-encoded, and the reply's "cookie" becomes App.cookie for later requests. Success
		// means only that the reply held a cookie; a failed request leaves response as "", whose
		// parse throws JSONException and returns false, as does a reply without "cookie".
		String request = null;

		String response = "";

		try {
			request = API_HOST + "chpass?imei=" + Tool.getImei(ctx) + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8") + "&appkey=" + APP_KEY;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			response = MyHttp.httpClientGet(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			App.cookie = new JSONObject(response).getString("cookie");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Регистрируем телефон
	 *
	 * @param ctx
	 * @param phone
	 * @return
	 */
	public static boolean linkPhonePrp(Context ctx, String phone) {
		// First step of phone linking: sends the URL-encoded phone without a cookie and returns
		// true for st "ok"; linkPhoneCmt completes it with the one-time code.
		String req;
		boolean rez = false;
		try {
			req = API_HOST + "link_phone_prp?phone=" + URLEncoder.encode(phone, "UTF-8") + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return rez;
		}

		try {
			String resp = MyHttp.httpClientGet(req);
			JSONObject jsonObject = new JSONObject(resp);
			String res = jsonObject.optString("st");
			rez = "ok".equals(res);
		} catch (Exception e) {

			e.printStackTrace();
		}


		return rez;

	}

	/**
	 * Second step after linkPhonePrp: phone and otp are both URL-encoded, an encoding failure
	 * returns false before any request, and the result is true only for st "ok".
	 */
	public static boolean linkPhoneCmt(Context ctx, String phone, String otp) {

		String req;
		boolean rez = false;
		try {
			req = API_HOST + "link_phone_cmt?phone=" + URLEncoder.encode(phone, "UTF-8") + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&otp=" + URLEncoder.encode(otp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return rez;
		}

		try {
			String resp = MyHttp.httpClientGet(req);
			rez = "ok".equals(new JSONObject(resp).optString("st"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rez;
	}

	public static boolean setDefCard(Context ctx, String cardId) {

		// card_id_old is sent empty. App.setDefCard is called only after st "ok", so a failed
		// request does not change the local default card.
		String req = API_HOST + "set_card?card_id_old=&card_id=" + cardId + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		try {
			String resp = MyHttp.httpClientGet(req);

			if ("ok".equals(new JSONObject(resp).optString("st"))) {
				App.setDefCard(cardId);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static MerchantPrpResp merchantPrp(Context ctx, String fromCardNumber, String toCardId, String amount, String expd, String ccy, String description) {

		// Sends ireal from Tool.getRealImei beside imei, plus fixed lat, lon, device and version
		// values; only the description is encoded, with Uri.encode.
		String req = API_HOST + "merchant_prp?imei=" + Tool.getImei(ctx) + "&ireal=" + Tool.getRealImei(ctx) + "&appkey=" + APP_KEY + "&ccy=" + ccy + "&from=" + fromCardNumber + "&to=" + toCardId + "&amt=" + amount + "&expd=" + expd + "&ccy=" + ccy + "&desc=" + Uri.encode(description) + "&lat=0.0&lon=0.0&device=Nexus"
				+ "&version=4.12.1&cookie=" + App.cookie;

		MerchantPrpResp mpr = new MerchantPrpResp();

		try {
			String resp = MyHttp.httpClientGet(req);
			JSONObject jo = new JSONObject(resp);

			// A non-ok status becomes an Exception carrying the server err text, so the catch
			// fills message with it; a missing "confirm" also lands there through getString's
			// JSONException. Example: {"st":"fail","err":"limit"} gives status false and message
			// "limit".
			if (!"ok".equals(jo.optString("st"))) throw new Exception(jo.optString("err"));

			mpr.id = jo.optString("id");
			mpr.confirmType = ConfirmType.getType(jo.getString("confirm"));
			mpr.status = true;
		} catch (Exception e) {
			e.printStackTrace();
			mpr.status = false;
			mpr.message = e.getMessage();
		}

		return mpr;
	}

	/**
	 * Отправляем реквест на привязку карты
	 *
	 * @param ctx
	 * @param card
	 * @param name
	 * @param expd
	 * @param ccy
	 * @param cvv
	 * @return
	 */
	public static LinkCardResp linkCardPrp(Context ctx, String card, String name, String expd, String ccy, String cvv) {
		// Only name is URL-encoded. LinkCardResp carries no status flag: on failure linkId and
		// confirmType keep the values a fresh LinkCardResp has, and linkId is read with optString,
		// so a reply without "linkid" yields "" and still goes on to read confirm.
		String req = "";
		try {
			req = API_HOST + "link_card2_prp?cvv=" + cvv + "&card=" + card + "&expd=" + expd + "&name=" + URLEncoder.encode(name, "UTF-8") + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&ccy=" + ccy + "&cookie=" + App.cookie;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		LinkCardResp lcr = new LinkCardResp();

		try {
			String resp = MyHttp.httpClientGet(req);
			JSONObject jo = new JSONObject(resp);
			lcr.linkId = jo.optString("linkid");
			lcr.confirmType = ConfirmType.getType(jo.getString("confirm"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lcr;
	}

	public static boolean linkCardCmt(Context ctx, String linkid, String confirm) {
		// Finishes a card link with the linkid from linkCardPrp and the user's confirm value; true
		// only for st "ok".
		String req = API_HOST + "link_card2_cmt?confirm=" + confirm + "&linkid=" + linkid + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;
		boolean s;
		try {
			String resp = MyHttp.httpClientGet(req);
			s = "ok".equals(new JSONObject(resp).optString("st"));
		} catch (Exception e) {
			e.printStackTrace();
			s = false;
		}
		return s;
	}

	/**
	 * заружаем историю операций
	 *
	 * @param ctx
	 * @return
	 */
	public static Operation[] getHistory(Context ctx, String cardId) {
		// Makes two requests in order: arhive, for four weeks of payment and liqpay types (the
		// comma sent as %2C), parsed with the cardId filter by Operation.parse, then inv_list,
		// whose invoices Operation.mergeWithInvoicesAndReturnOperations merges in.
		String req = API_HOST + "arhive?types=payment%2Cliqpay&weeks=4&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;
		String resp = "";

		Operation[] respOperation = new Operation[0];

		try {
			resp = MyHttp.httpClientGet(req);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both steps share one try, so a failure at inv_list still returns the parsed arhive
		// result, while a failure in Operation.parse leaves the empty array.
		try {
			respOperation = Operation.parse(resp, cardId);

			req = API_HOST + "inv_list?&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

			resp = MyHttp.httpClientGet(req);
			respOperation = Operation.mergeWithInvoicesAndReturnOperations(respOperation, resp);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return respOperation;
	}

	public static PayPrpResp payPrp(Context ctx, String amt, String ccy, String toOrFrom, boolean isGet) {
		String oper = "payment_prp";
		PayPrpResp rez = new PayPrpResp();

		// A recipient starting with "+" switches the call to lqpay_prp and is URL-encoded so the
		// plus reaches the server instead of being read as a space; any other value selects
		// payment_prp and is sent as given.
		if (toOrFrom.startsWith("+")) {
			oper = "lqpay_prp";
			try {
				toOrFrom = URLEncoder.encode(toOrFrom, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				rez.status = false;
			}
		}
		// Needs App.getDefaultCard() to be set. Normally money goes from the default card to
		// toOrFrom; with isGet the direction flips, so toOrFrom is sent as from and card, and the
		// default card as to.
		String req = API_HOST + oper + "?from=" + App.getDefaultCard().getId() + "&card=" + App.getDefaultCard().getId() + "&to=" + toOrFrom + "&amt=" + amt + "&ccy=" + ccy + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		if (isGet) req = API_HOST + oper + "?from=" + toOrFrom + "&card=" + toOrFrom + "&to=" + App.getDefaultCard().getId() + "&amt=" + amt + "&ccy=" + ccy + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		try {
			String resp = MyHttp.httpClientGet(req);

			JSONObject jo = new JSONObject(resp);

			// status is true only when st is "ok"; confirm and id are optional, and rez.ref holds
			// the payment id that payCmt sends back.
			if (!"ok".equals(jo.optString("st"))) throw new Exception(jo.optString("err"));
			if (jo.has("confirm")) rez.confirmType = ConfirmType.getType(jo.getString("confirm"));
			if (jo.has("id")) rez.ref = jo.getString("id");
			rez.status = true;
		} catch (Exception e) {
			e.printStackTrace();
			rez.status = false;
		}

		return rez;
	}

	public static boolean payCmt(Context ctx, String confirm, String payId, String payTo) {

		// Chooses payment_cmt or lqpay_cmt by the same leading "+" test as payPrp, so payTo must
		// be the same recipient value that payPrp received for the two calls to hit matching
		// endpoints.
		String oper = "payment_cmt";
		if (payTo.startsWith("+")) {
			oper = "lqpay_cmt";
		}

		String req = API_HOST + oper + "?confirm=" + confirm + "&id=" + payId + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		boolean s;

		try {
			String resp = MyHttp.httpClientGet(req);
			s = "ok".equals(new JSONObject(resp).optString("st"));
		} catch (Exception e) {
			e.printStackTrace();
			s = false;
		}

		return s;
	}

	public static PayPrpResp sendPayInvoicePrp(Context ctx, String card) {

		// Request and parse failures are logged separately; either leaves status false and
		// confType null, and ConfirmType.getType is still called with that null.
		String resp = "";
		String confType = null;
		boolean status = false;
		String req = API_HOST + "inv_pay_prp?card=" + card + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;
		try {
			resp = MyHttp.httpClientGet(req);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject(resp);
			status = "ok".equals(jsonObject.optString("st"));
			if (jsonObject.has("confirm")) {
				confType = jsonObject.getString("confirm");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		PayPrpResp rez = new PayPrpResp();
		rez.confirmType = ConfirmType.getType(confType);
		rez.status = status;
		return rez;
	}

	public static boolean sendPayInvoiceCmt(Context ctx, String id, String card, String confirm) {

		// Unlike most methods here it goes through Http.Request rather than MyHttp; true only for
		// st "ok".
		String req = API_HOST + "inv_pay_cmt?id=" + id + "&card=" + card + "&confirm=" + confirm + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		boolean s;
		try {
			String resp = Http.Request(req, true);

			s = "ok".equals(new JSONObject(resp).optString("st"));

		} catch (Exception e) {
			e.printStackTrace();
			s = false;
		}
		return s;
	}

	public static boolean merchantCmt(Context ctx, String id, String confirm) throws LiqpayException {

		// Splits failures two ways: a network or parse error returns false, while a parsed reply
		// whose st is not "ok" throws LiqpayException with the server err text. isTemplate is
		// fixed at 0 and the device fields match merchantPrp.
		String req = API_HOST + "merchant_cmt?imei=" + Tool.getImei(ctx) + "&ireal=" + Tool.getRealImei(ctx) + "&appkey=" + APP_KEY + "&id=" + id + "&confirm=" + confirm + "&isTemplate=0&lat=0.0&lon=0.0&device=Nexus"
				+ "&version=4.12.1&cookie=" + App.cookie;

		JSONObject jo;
		try {
			String resp = MyHttp.httpClientGet(req);

			jo = new JSONObject(resp);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (!"ok".equals(jo.optString("st"))) throw new LiqpayException(jo.optString("err"));
		return true;
	}

	public static boolean sendInvoice(Context ctx, String amt, String ccy, String comment, String to, String card) throws LiqpayException {
		String req = "";
		boolean result = false;
		try {

			// to and comment are URL-encoded, the rest sent as given. Failures follow merchantCmt:
			// false for encoding, network or parse errors, LiqpayException with err for a non-ok
			// reply.
			req = API_HOST + "inv_create?to=" + URLEncoder.encode(to, "UTF-8") + "&amt=" + amt + "&ccy=" + ccy + "&comment=" + URLEncoder.encode(comment, "UTF-8") + "&card=" + card + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return result;
		}
		JSONObject jo;

		try {
			String resp = MyHttp.httpClientGet(req);

			jo = new JSONObject(resp);

		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		if (!"ok".equals(jo.optString("st"))) throw new LiqpayException(jo.optString("err"));
		return true;
	}

	/**
	 * Uses its own qrapi host instead of API_HOST and sends no cookie. Returns {Boolean, Integer,
	 * String}: the flag is true whenever Http.Request returned, whatever the HTTP code, with
	 * resp[0] taken as the code and resp[1] as the body; on any exception the tuple is {false, 0,
	 * null}.
	 */
	public static Object[] sendLoginCode(Activity act, String code) {
		boolean rez = false;
		String respText = null;
		int respCode = 0;
		try {
			String req = "https://qrapi.bank.example/qrapi/check_qrapi?code=" + code + "&imei=" + Tool.getImei(act) + "&appkey=" + APP_KEY;
			Object[] resp = Http.Request(req, "GET", "", "", "UTF-8", false, true, 0);
			respText = (String) resp[1];
			respCode = (Integer) resp[0];
			rez = true;
		} catch (Exception e) {e.printStackTrace();}

		return new Object[] { rez, respCode, respText };
	}

    /**
     * Returns {Boolean needUpdate, String status, JSONObject reply}. need_update is read with
     * optInt, so both 1 and "1" mean true; status is payment.ast when a payment object exists,
     * else null. A failed request leaves resp as "", which does not parse, so the tuple is {false,
     * null, null}.
     */
    public static Object[] getAGassPaymentStatus(Activity act, String orderId) {

        String req = API_HOST + "azs_pay_check?id=" + orderId + "&imei=" + Tool.getImei(act) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

        String resp = "";
        try {
            resp = MyHttp.httpClientGet(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isNeedUpdate = false;
        String status = null;

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(resp);
            if (1 == jsonObject.optInt("need_update")) {
                isNeedUpdate = true;
            } else {
                isNeedUpdate = false;
            }

            if (jsonObject.has("payment")) {
                status = jsonObject.getJSONObject("payment").optString("ast");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new Object[]{isNeedUpdate,status, jsonObject};
    }

	/**
	 * Returns {Boolean, Azs}. The flag follows st "ok", but Azs is built from the "azs" value
	 * whatever st says; a missing "azs" makes get throw JSONException, leaving azs null while the
	 * flag may already be true.
	 */
	public static Object[] loockForAGasStation(Activity act, String lat, String longtitude) {
		String req = API_HOST + "azs_prp?lat=" + lat + "&lon=" + longtitude + "&imei=" + Tool.getImei(act) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		String resp = "";
		try {
			resp = MyHttp.httpClientGet(req);
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean result = false;
		Azs azs = null;
		try {
			JSONObject jsonObject = new JSONObject(resp);

			if (jsonObject.has("st") && jsonObject.get("st").equals("ok")){
				result = true;
			}

			azs = new Azs(jsonObject.get("azs"));

		} catch (JSONException e) {
			e.printStackTrace();
		}


			return new Object[]{result,azs};
	}

    /**
     * Проверяет заправку на АЗС
     * @param ctx
     * @param id - id азс
     * @param fuelTypeId - id вида топлива
     * @param column - id колонки
     * @param litre - объем заправки в литрах
     * @param amt - сумма операции
     * @return String результат - id операции или null
     */
    public static String checkAGassStation(Context ctx, String id, int fuelTypeId, int column, double litre, double amt) {

        // litre and amt are appended with Java's double formatting, so 20 litres for 500 go out as
        // ltr=20.0 and amt=500.0. The id is returned only when st is "ok" and "id" exists; every
        // other outcome returns null.
        String req = API_HOST  + "azs_check?azs="+id+"&fuel="+fuelTypeId+"&col="+column+"&ltr="+litre+"&amt="+amt+"&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

        String resp = "";
        try {
            resp = MyHttp.httpClientGet(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String orderId = null;
        try {
            JSONObject jsonObject = new JSONObject(resp);

            if (jsonObject.has("st") && jsonObject.get("st").equals("ok")){

                if (jsonObject.has("id")) {

                    orderId = jsonObject.getString("id");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return orderId;
    }

	public static Object[] sendFullAGassPaymentPrpRequest(Context ctx, String orderId) {

        // Charges the default card, so App.getDefaultCard() must be set. Unlike the other tuples
        // the ConfirmType comes first, {ConfirmType or null, Boolean}, and confirm is read even
        // when st is not "ok".
        String req = API_HOST + "azs_pay_prp?card=" + App.getDefaultCard().getId() + "&id=" + orderId + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;


        ConfirmType confirmType = null;

        String resp = "";
        try {
            resp = MyHttp.httpClientGet(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

		boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject(resp);
			if (jsonObject.has("st") && jsonObject.get("st").equals("ok")){
				result = true;
			}

            if (jsonObject.has("confirm")) {
                confirmType = ConfirmType.getType(jsonObject.getString("confirm"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

		return new Object[] {confirmType,result};
	}

	public static boolean sendFullAGassPaymentCmtRequest(Context ctx, String orderId,String confirm) {
		boolean result = false;
        // Sends the default card again with the order id and the user's confirm value; true only
        // for st "ok".
        String req = API_HOST + "azs_pay_cmt?card=" + App.getDefaultCard().getId() + "&id=" + orderId + "&confirm=" + confirm + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

		try {
			String resp = MyHttp.httpClientGet(req);
			result  = "ok".equals(new JSONObject(resp).optString("st"));
		} catch (Exception e) {
			e.printStackTrace();
            result = false;
		}
		return result;
    }

	/**
	 * получаем static data
	 *
	 * @param ctx
	 */
	public static void getStaticData(Context ctx) {
		// Fills App.staticData from a get_track reply: byte fields are Base64-decoded with NO_WRAP
		// and natc is parsed as a Java byte. Any non-ok reply or exception sets App.staticData to
		// null, so an older value never survives a failed call. Example: natc "5" gives 5, while
		// "200" lies outside -128..127, so Byte.valueOf throws and staticData becomes null.
		String req = API_HOST + "get_track?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;
		try {
			String resp = MyHttp.httpClientGet(req);
			JSONObject jo = new JSONObject(resp);
			if ("ok".equals(jo.optString("st"))) {
				App.staticData = new StaticData( //
						Base64.decode(jo.optString("punatc"), Base64.NO_WRAP), //
						Base64.decode(jo.optString("pcvc3"), Base64.NO_WRAP), //
						Byte.valueOf(jo.optString("natc")), //
						Base64.decode(jo.optString("track2Data"), Base64.NO_WRAP), //
						jo.optString("avail"), //
						jo.optString("currency"), //
						jo.optString("id"), //
						jo.optString("cardName"), //
						Base64.decode(jo.optString("track1Data"), Base64.NO_WRAP), //
						jo.optString("cardNum") //
                );
			} else {
				App.staticData = null;
			}
		} catch (Exception e) {
			App.staticData = null;
            e.printStackTrace();
		}
    }

    /**
     * Проверяет страну для соответствующего номера телефона
     *
     * @param ctx
     * @param phone
     * @return true, если USSR
     */
    public static boolean checkCountry(Context ctx, String phone) {

        // App.USSR takes the isOk result, which may also post an error toast; the method returns
        // true only when st is "ok". On a network or parse exception App.USSR is left unchanged
        // and false is returned.
        String req = null;

        try {

            req = API_HOST + "check_phone_country?imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&phone=" + URLEncoder.encode(phone, "UTF-8") + "&cookie=" + App.cookie;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            String resp = MyHttp.httpClientGet(req);
             JSONObject jo = new JSONObject(resp);

            App.USSR = isOk(jo, ctx, FaultsUtil.errCodes);

            if (App.USSR) return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Returns true only for st "ok". Otherwise err is split on ":" and its first part taken as the
     * code, or LiqpayException.CODE_UNDEF when there is no colon. Example: "CODE12:text" gives
     * "CODE12", reduced to 12 for the errCodes lookup, whose value is a string resource id.
     * CODE_NOT_LINKED and CODE_NOT_AUTH return false silently; any other code shows its mapped
     * text, or a generic message when unmapped.
     */
    public static boolean isOk(JSONObject object, final Context context, HashMap<Integer, Integer> errCodes) {
        if (!"ok".equals(object.optString("st"))) {

            String[] parts = object.optString("err").split(":");
            String code;
            if (parts.length < 2) {
                code = LiqpayException.CODE_UNDEF;
            } else {
                code = parts[0];
            }
            if (code.equals(LiqpayException.CODE_NOT_LINKED) || code.equals(LiqpayException.CODE_NOT_AUTH)) {
            } else {

                final String text;
                if (errCodes.containsKey(Integer.parseInt(code.replace("CODE", "")))) {
                    text = context.getResources().getString(errCodes.get(Integer.parseInt(code.replace("CODE", ""))).intValue());
                } else {
                    text = "Ошибка выполнения запроса";
                }
                // Called from worker threads: the toast is shown on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return false;
        }

        return true;
    }

    /**
     * Receives the result of getNfcDynamicData on the thread that called it; onError is used only
     * for a reply whose st is not "ok".
     */
    public static interface NfcDynamicDataCallback {
        public void onReceiveData(int dcvv1, int dcvv2, int atc);

        public void onError(Exception e);
    }

    /**
     * Network and JSON errors are thrown to the caller rather than passed to onError. For dcvv1
     * and dcvv2, a value longer than three characters loses its first two before being parsed as
     * an int: "98765" becomes "765", i.e. 765, while "042" is kept and parses as 42; atc is parsed
     * whole.
     */
    public static void getNfcDynamicData(Context ctx, String un, NfcDynamicDataCallback callback) throws Exception {

        String req = API_HOST + "get_dcvv?un=" + un + "&imei=" + Tool.getImei(ctx) + "&appkey=" + APP_KEY + "&cookie=" + App.cookie;

        String resp = MyHttp.httpClientGet(req);

        JSONObject jo = new JSONObject(resp);
        if ("ok".equals(jo.optString("st"))) {

            int atc = Integer.valueOf(jo.optString("atc"));

            String value = jo.optString("dcvv1");
            if (value.length() > 3) {
                value = value.substring(2);
            }
            int dcvv1 = Integer.valueOf(value);

            value = jo.optString("dcvv2");
            if (value.length() > 3) {
                value = value.substring(2);
            }
            int dcvv2 = Integer.valueOf(value);

            callback.onReceiveData(dcvv1, dcvv2, atc);

        } else {
            callback.onError(new LiqpayException(jo.optString("err")));
        }
    }
}
