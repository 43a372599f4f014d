package ua.renlalix.liqpay;

import android.os.Bundle;

/**
 * Main screen for users who are not clients, with the console registered.
 */
public class MainActivityNoClient extends BaseActivityConsole {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.initViews(INIT_MAIN_NO_CLIENT);
		super.registerConsole();
	}
}
