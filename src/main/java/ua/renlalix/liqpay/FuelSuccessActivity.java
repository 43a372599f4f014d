/*
 * Shows the receipt for a completed fuel payment. It is parsed from a JSON string passed in the
 * launch intent under PARAM_AZS_RESP, reading the fuel name, litres, amount and masked card from
 * its "payment" object. The main-menu button and back both return to MainActivity and clear the
 * activities above it.
 */
package ua.renlalix.liqpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.liqpay.tools.FuelConstants;

public class FuelSuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fuel_success);

		Button buttonRetToMainMenu = (Button) findViewById(R.id.buttonMainMenuFuel);
		buttonRetToMainMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});

		// Litres and amount use optString, so a missing key shows an empty value in the format;
		// the name and card use getString, which throws JSONException on a missing key and leaves
		// later fields unset.
		try {
			String resp = (String) getIntent().getExtras().get(
					FuelConstants.PARAM_AZS_RESP);
			JSONObject paymentJ = new JSONObject(resp);
			paymentJ = paymentJ.getJSONObject("payment");

			TextView gasNameTv = (TextView) findViewById(R.id.gasName);
			gasNameTv.setText(paymentJ.optJSONObject("fuel").getString("name"));

			TextView litresTv = (TextView) findViewById(R.id.litres);
			litresTv.setText(MessageFormat.format(
					getString(R.string.fuel_x_lit),
					paymentJ.optString("ltr")));

			TextView amountTv = (TextView) findViewById(R.id.amount);
			amountTv.setText(MessageFormat.format(
					getString(R.string.fuel_x_cash),
					paymentJ.optString("amt")));

			TextView maskedCard = (TextView) findViewById(R.id.maskedCardС);
			maskedCard.setText(paymentJ.getString("maskedCard"));

		} catch (JSONException exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(FuelSuccessActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
