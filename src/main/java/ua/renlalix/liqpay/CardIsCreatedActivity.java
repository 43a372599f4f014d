/*
 * Shows why NFC payment is unavailable, picking one of three messages by comparing the
 * CHECK_NFC_FLAG extra with NO_NFC, OLD_SDK and NOTHING. Any other value leaves the text empty.
 * toMenu closes the screen.
 */
package ua.renlalix.liqpay;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ua.renlalix.liqpay.tools.FontUtilsRoboto;

public class CardIsCreatedActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_is_created);

        String tvString = "";

        // The extra is required: when it is missing, getStringExtra returns null and equals throws
        // NullPointerException.
        if ( getIntent().getStringExtra(ContactlessOptionsActivityBase.CHECK_NFC_FLAG).equals(ContactlessOptionsActivityBase.NO_NFC) ) {
            tvString = "В вашем устройстве отсутствует NFC модуль. Для оплаты по NFC вам необходимо устройство со встроенным NFC модулем (например, Google Nexus 5)";
        } else if (  getIntent().getStringExtra(ContactlessOptionsActivityBase.CHECK_NFC_FLAG).equals(ContactlessOptionsActivityBase.OLD_SDK) ) {
            tvString = "На вашем устройстве установлена версия Android 4.2.1. Для оплаты по NFC вам необходимо обновить версию Android до 4.4";
        } else if (  getIntent().getStringExtra(ContactlessOptionsActivityBase.CHECK_NFC_FLAG).equals(ContactlessOptionsActivityBase.NOTHING) ) {
            tvString = "Для оплаты по NFC вам необходимо устройство со встроенным NFC модулем и версией Android не ниже 4.4 (например, Google Nexus 5)";
        }


        TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
        tvLayoutLabel.setTypeface(FontUtilsRoboto
                .getCondensedRegular(getAssets()));
        TextView tvTextForClient = (TextView) findViewById(R.id.tvTextForClient);
        tvTextForClient.setTypeface(FontUtilsRoboto
                .getLightItalic(getAssets()));

        tvTextForClient.setText(tvString);
	}

	/**
	 * finish returns to the activity below this one in the back stack.
	 */
	public void toMenu(View v) {
		finish();
	}
}
