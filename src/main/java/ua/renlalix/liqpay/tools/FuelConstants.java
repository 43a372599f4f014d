/*
 * Shared constants for a fuel purchase flow: three purchase-mode codes, a preferences file name
 * and key, request parameter names and two status codes.
 */
package ua.renlalix.liqpay.tools;

public class FuelConstants {
    /**
     * Purchase modes are compared as plain ints, so each of the three codes must stay distinct.
     */
    public static final int BUY_FULL_TANK = 0;
    public static final int BUY_AMOUNT = 1;
    public static final int BUY_LITRES = 2;
    public static String PREFS_NAME = "FuelPreferences";
    public static String PREF_BUY_TYPE = "buy_type";
    public static String PARAM_CARD = "card";
    public static String PARAM_FUEL_TYPE = "fuel";
    public static String PARAM_LITRES = "litres";
    public static String PARAM_CASH = "cash";
    public static String PARAM_ORDER_ID = "order_id";
    public static String PARAM_AZS_ID = "azs_id";
    public static String PARAM_AZS_ADDR = "azs_addr";
    public static String PARAM_AZS_RESP = "azs_resp";
    public static String STATUS_CLOSED = "fn";
    public static String STATUS_ERROR = "er";
}
