package ua.renlalix.liqpay;

import android.os.Bundle;

/**
 * Light main screen, without console registration.
 */
public class MainActivityLight extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        initViews(INIT_MAIN_LIGHT);
    }
}
