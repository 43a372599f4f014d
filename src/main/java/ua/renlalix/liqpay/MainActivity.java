/*
 * Client main screen: the base class builds the views in INIT_MAIN_CLIENT mode and registers the
 * console, and showWallet opens the card list.
 */
package ua.renlalix.liqpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Main screen for clients, with the console registered.
 */
public class MainActivity extends BaseActivityConsole {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        super.initViews(INIT_MAIN_CLIENT);

		super.registerConsole();
	}

	public void showWallet(View v) {
		startActivity(new Intent(this, CardListActivity.class));
	}
}
