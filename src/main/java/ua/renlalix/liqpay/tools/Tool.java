/*
 * Static helpers for input validation, device and network queries, phone-number normalisation and
 * small UI actions. Most validators that take a Context show a long toast and return false on bad
 * input, while sumIsValid, otpNumberIsValid, LuhnAlgorithm, isValidate and onlyDigits only return
 * a boolean. The class keeps no state. The card, cvv, year, month and sum checks call onlyDigits,
 * and getPhoneNumber relies on fillPhoneNumber.
 */
package ua.renlalix.liqpay.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.UUID;
import java.util.regex.Pattern;

import ua.renlalix.liqpay.R;

public class Tool {

    /**
     * Accepts only ASCII digit strings whose value lies in 1..1000 inclusive; "0050" passes as 50,
     * while "1.5" and "" fail the regex before any parsing.
     */
    public static boolean sumIsValid(String sum) {
        return (sum.matches("[0-9]+") && !(Double.parseDouble(sum) < 1) && !(Double.parseDouble(sum) > 1000));
    }

    public static boolean sumRusNfcIsValid(Context context, String sum) {
        // The range is 1..15000 inclusive and decimals are allowed; "" is caught first, but any
        // other non-numeric text makes Double.parseDouble throw NumberFormatException.
        if (sum.equals("") || Double.parseDouble(sum) < 1 || Double.parseDouble(sum) > 15000) {
            Toast.makeText(context, "Сумма пополнения должна быть не менее 1 и не более 15000 рублей", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    public static boolean phoneNumberIsValid(Context context, String phoneNumber) {
        if (phoneNumber.equals("")) {
            Toast.makeText(context, "Введите номер телефона", Toast.LENGTH_LONG).show();
            return false;
        }
        // Requires a leading '+', at least 7 characters in total and only digits after the '+';
        // "+123456" passes, while "123456789" fails for lacking the '+'.
        if (!(phoneNumber.charAt(0) == '+' && phoneNumber.length() >= 7 && phoneNumber.substring(1, phoneNumber.length()).matches("[0-9]+"))) {
            Toast.makeText(context, "Проверьте правильность ввода", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static boolean otpNumberIsValid(String otpNumber) {
        // Passes only exactly four ASCII digits, such as "0042".
        return !(otpNumber.equals("") || otpNumber.length() != 4 || !otpNumber.matches("[0-9]+"));
    }

    /**
     * Builds a UUID from the hash codes of ANDROID_ID, the device id and the SIM serial instead of
     * returning any of them, so the same three values always give the same string. Absent values
     * count as empty strings. Without the phone-state permission the TelephonyManager calls throw
     * SecurityException.
     */
    public static String getImei(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "";
        String tmSerial = "";
        String androidId = "";
        if (tm.getDeviceId() != null) {
            tmDevice = "" + tm.getDeviceId();
        }

        if (tm.getSimSerialNumber() != null) {
            tmSerial = "" + tm.getSimSerialNumber();
        }
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
            androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // The most significant 64 bits come from the ANDROID_ID hash; the least significant
        // combine the device-id hash, shifted into the upper half, with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Null means there is no active network; a non-null network must also report itself as
        // connected.
        return netInfo != null && netInfo.isConnected();
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null or an empty string, and fillPhoneNumber turns both into
        // "".
        String num = mTelephonyMgr.getLine1Number();
        return fillPhoneNumber(num);
    }

    /**
     * Normalises to an international form: "80501234567", "0501234567" and "380501234567" all
     * become "+380501234567". Input shorter than 9 characters comes back unchanged, non-digits
     * included.
     */
    public static String fillPhoneNumber(String num) {
        try {
            if (num == null || num.length() <= 0) {
                num = "";
            } else {
                if (num.length() >= 9) {
                    // Non-digits are stripped only after the length check, so "---------" passes
                    // it and becomes ""; substring then throws, and the catch returns "".
                    num = num.replaceAll("\\D", "");
                    // Digits that start with any other digit are returned stripped but with no
                    // '+'.
                    if (num.substring(0, 1).equals("8"))
                        num = "+3" + num;
                    else if (num.substring(0, 1).equals("0"))
                        num = "+38" + num;
                    else if (num.substring(0, 1).equals("3")) {
                        num = "+" + num;
                    }
                }
            }
        } catch (Exception e) {
            num = "";
        }
        return num;
    }

    /**
     * Returns the raw device id, which may be null; if the lookup throws, the empty initial value
     * is returned instead.
     */
    public static String getRealImei(Context ctx) {

        String device_id = "";
        try {

            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            device_id = tm.getDeviceId();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return device_id;

    }


    /**
     * Weights are fixed from the left: even indices are doubled and odd indices counted once,
     * which for even-length input such as 16-digit cards matches doubling every second digit from
     * the right. Example "18": 8×1 + 1×2 = 10, which is divisible by 10, so the result is true.
     */
    public static boolean LuhnAlgorithm(String string) {

        final char[] numberCard = string.toCharArray();
        int expression;
        int sum = 0;
        for (int i = numberCard.length - 1; i >= 0; i--) {
            expression = ((i + 1) % 2 + 1) * Character.getNumericValue(numberCard[i]);
            // A doubled digit above 9 has its two digits summed, which equals subtracting 9: 7
            // doubles to 14, which gives 5.
            if (expression > 9) {
                expression = expression - 9;
            }
            sum += expression;
        }
        return (sum % 10) == 0;
    }

    public static boolean isValidate(final String regularExpression, final String string) {
        // The pattern is compiled on every call and must match the whole string, not just a part
        // of it.
        return Pattern.compile(regularExpression).matcher(string).matches();
    }


    /**
     * The context is not used; returns true only for a non-empty string of ASCII digits.
     */
    public static boolean onlyDigits(Context context,
                                     String sum) {
        return (sum.matches("[0-9]+"));

    }

    /**
     * Starts a video by its vnd.youtube link; when no app handles that scheme, the same video's web
     * page opens instead.
     */
    public static void startVideo(Context ctx, Intent video) {
        try {
            ctx.startActivity(video);
        } catch (ActivityNotFoundException e) {
            // The fallback uses the scheme-specific part of the original intent's data as the
            // video id, so an intent without data throws NullPointerException here.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + video.getData().getSchemeSpecificPart())));
        }
    }

    public static boolean hasNfc(Context context) {
        // Checks for the host card emulation feature, which is narrower than plain NFC support.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }


    /**
     * Reads the phone-number column for the given contact URI. If several rows come back, the last
     * one wins. No rows, a null cursor or any error gives null, and the cursor is closed in every
     * case.
     */
    public static String contactUriToPhone(Context ctx, Uri uri) {
        Cursor people = null;
        String number = null;

        try {
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};

            people = ctx.getContentResolver().query(uri, projection, null, null, null);
            int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            for (people.moveToFirst(); !people.isAfterLast(); people.moveToNext()) {
                number = people.getString(indexNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (people != null) {
                people.close();
            }
        }
        return number;
    }

    public static boolean validSdk(Context context) {
        // True on API level 19 (KitKat) and above; the context is not used.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    /**
     * Matching ignores case: "UAH" and "rur" map to localized resource strings, "usd" and "eur"
     * are returned in lowercase, and anything else gives "".
     */
    public static String convertCurrency(Context context,
                                         String currencyString) {
        if (currencyString.equalsIgnoreCase("uah")) {
            return context.getString(R.string.hrn);
        } else if (currencyString.equalsIgnoreCase("rur")) {
            return context.getString(R.string.rur);
        } else if (currencyString.equalsIgnoreCase("usd")) {
            return "usd";
        } else if (currencyString.equalsIgnoreCase("eur")) {
            return "eur";
        } else {
            return "";
        }
    }

    public static boolean validCardNumber(Context context,
                                          String cardNumberString) {
        // Needs exactly 16 ASCII digits, so separators such as spaces make it fail.
        if (!onlyDigits(context, cardNumberString)
                || cardNumberString.length() != 16) {

            Toast.makeText(context, "Неверный номер карты",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;

    }

    public static boolean validCvv(Context context,
                                   String cvv) {
        // Needs three or more digits, with no upper length limit.
        if (!onlyDigits(context, cvv)
                || cvv.length() < 3) {

            Toast.makeText(context, "Неверный cvv",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static boolean validYear(Context context,
                                    String year) {
        // Needs two digits with a value of at least 12, so "12" through "99" pass.
        if (!onlyDigits(context, year)
                || year.length() != 2
                || Double.parseDouble(year) < 12) {

            Toast.makeText(context, "Неверный год",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static boolean validMonth(Context context,
                                     String month) {
        // Needs two digits from 01 to 12, so a single "5" fails the length check.
        if (!onlyDigits(context, month)
                || month.length() != 2
                || Double.parseDouble(month) > 12
                || Double.parseDouble(month) < 1) {

            Toast.makeText(context, "Неверный месяц",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static boolean validSum(Context context, String sum) {
        // Any non-empty digit string passes, with no range check.
        if (!onlyDigits(context, sum)) {
            Toast.makeText(context, "Неверная сумма",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

}
