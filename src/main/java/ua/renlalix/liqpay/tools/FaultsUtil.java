/*
 * Maps numeric fault codes to string resource ids. The map is filled once when the class loads,
 * and any other code looks up as null.
 */
package ua.renlalix.liqpay.tools;

import java.util.HashMap;

import ua.renlalix.liqpay.R;

public class FaultsUtil {

    public static HashMap<Integer, Integer> errCodes = new HashMap<>();

    static {
        errCodes.put(1, R.string.code1);
        errCodes.put(2, R.string.code2);
        errCodes.put(179, R.string.code3);
    }
}
