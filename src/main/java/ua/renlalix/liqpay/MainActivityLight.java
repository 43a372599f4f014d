package ua.renlalix.liqpay;

import android.os.Bundle;

/**
 * Main screen variant 3, without console registration.
 */
public class MainActivityLight extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        initViews(3);
    }
}
