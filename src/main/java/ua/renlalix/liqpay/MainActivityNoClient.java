package ua.renlalix.liqpay;

import android.os.Bundle;

/**
 * Main screen variant 2, for users who are not clients, with the console.
 */
public class MainActivityNoClient extends BaseActivityConsole {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.initViews(2);
		super.registerConsole();
	}
}
