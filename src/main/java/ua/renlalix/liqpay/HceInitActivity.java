/*
 * Shows the funds-available screen during a card-emulation payment and waits for the END broadcast
 * that HostService sends after its last answer. The balance and currency come from App.staticData
 * when it is set. On END the screen hands over to HceCompleteActivity and closes itself.
 */
package ua.renlalix.liqpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class HceInitActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nfc_card_funds_available);
		
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this screen.
		registerReceiver(receiver, new IntentFilter("ua.renlalix.liqpay.END"));
		
		TextView tvAuthLabel = (TextView) findViewById(R.id.tvAuthLabel);
		tvAuthLabel.setTypeface(FontUtilsRoboto.getLightItalic(getAssets()));
		
		// When staticData is null the sum and currency views keep whatever the layout gives them.
		if(App.staticData != null) {
			TextView tvSumNfcCard = (TextView) findViewById(R.id.tvSumNfcCard);
			tvSumNfcCard.setText(App.staticData.avail);
			
			TextView tvCurrencyNfcCard = (TextView) findViewById(R.id.tvCurrencyNfcCard);
			tvCurrencyNfcCard.setText(Tool.convertCurrency(this, App.staticData.currency));
		}
		
		TextView tvForClient = (TextView) findViewById(R.id.tvForClient);
		tvForClient.setTypeface(FontUtilsRoboto.getLightItalic(getAssets()));
		
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if("ua.renlalix.liqpay.END".equals(intent.getAction())) {
				// The flag is cleared before the next screen starts, so only the first END while
				// it is set opens HceCompleteActivity; later ones only log.
				if(App.nfcProcess) {
					App.nfcProcess = false;
					Intent i = new Intent(context, HceCompleteActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
					finish();
				} else {
					Log.v("~~", "already finished");
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
}
