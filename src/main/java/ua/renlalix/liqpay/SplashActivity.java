/*
 * At launch, checks connectivity and, when online, stores the device phone number in App and
 * resets session state on a worker thread. It then loads properties and routes on the outcome.
 * Success opens the main screen, and a not-authorized or not-linked error code opens the password
 * or phone-linking screen. The splash finishes after any of these.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class SplashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		TextView tvNoInternet = (TextView) findViewById(R.id.tvNoInternet);
		tvNoInternet.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		// Offline, no thread starts and the splash stays on screen showing the no-connection
		// message.
		if (Tool.isOnline(this)) {
			App.phone = Tool.getPhoneNumber(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					ApiConnector.unlink(SplashActivity.this);
					App.setCardlist(new ArrayList<Card>());
					App.nfcProcess = false;
					try {
						ApiConnector.props(SplashActivity.this, false);
						startActivity(new Intent(SplashActivity.this, MainActivity.class));
					} catch (LiqpayException e) {
						e.printStackTrace();
						// Any other error code starts no screen, but finish still closes the
						// splash.
						if (LiqpayException.CODE_NOT_AUTH.equals(e.getCode())) {
							startActivity(new Intent(SplashActivity.this, CheckPassActivity.class));
						} else if (LiqpayException.CODE_NOT_LINKED.equals(e.getCode())) {
							startActivity(new Intent(SplashActivity.this, LinkPhonePrpActivity.class));
						}
					}
					finish();
				}
			}).start();
		} else {
			tvNoInternet.setText("Нет интернет соединения");
		}
	}
}
