/*
 * Static helpers for the console: a null-or-empty string check, a check for a connected active
 * network, conversion from dp to pixels using the system display density, and formatting of unix
 * seconds as hours and minutes.
 */
package ua.renlalix.console;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleUtils {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo gives null, and that counts as
		// offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static int dpToPx(int dp) {
		// The system density is used, not the activity's; for example, 8 dp at density 2.75 gives
		// 22 after rounding.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Unix seconds as the time shown under a message; an empty or broken value gives "".
	 */
	public static String getTime(String unixTime) {
		try {
			// Seconds are multiplied by 1000 because Date takes milliseconds. The pattern uses the
			// default locale and time zone, and Long.parseLong of null also ends in the catch.
			return new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(unixTime) * 1000));
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
