/*
 * Collects a card number, expiry month and year, CVV and an amount, then submits them to the
 * server on a worker thread. The card and expiry fields each move focus to the next field once
 * they reach full length, so the user can type straight through. addCard validates all inputs,
 * shows a progress dialog, copies the field values and starts the request. On success it refreshes
 * static data and opens a thanks screen with the amount. A false result or a LiqpayException
 * dismisses the dialog and shows an error toast.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class CompletePayPassCardActivity extends Activity{
	
	/**
	 * ex_m, ex_y and cvv are referenced inside the watchers before they are assigned, but the
	 * watchers only fire on user input after onCreate has finished.
	 */
	private EditText etCompletionSum, card, ex_m, ex_y, cvv;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.complete_paypass_activity);
        
        TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
        tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        
        TextView tvExpDateLabel = (TextView) findViewById(R.id.tvExpDateLabel);
        tvExpDateLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
		etCompletionSum = (EditText) findViewById(R.id.etCompletionSum);
		etCompletionSum.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		card = (EditText) findViewById(R.id.card);
		card.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		card.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Focus moves on at exactly 16 digits, so a shorter card number never auto-advances.
				if(card.getText().length()==16)
					ex_m.requestFocus();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		ex_m = (EditText) findViewById(R.id.expd_m);
		ex_m.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		ex_m.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The month field moves on at two characters; for example, typing "0" then "7"
				// gives length 2 and focus jumps to the year.
				if(ex_m.getText().length()==2)
					ex_y.requestFocus();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		ex_y = (EditText) findViewById(R.id.expd_y);
		ex_y.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		ex_y.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The year field moves on to the CVV at two characters in the same way.
				if(ex_y.getText().length()==2)
					cvv.requestFocus();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		cvv = (EditText) findViewById(R.id.etCvvAddCard);
		cvv.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		// The dialog is built once here and reused by every addCard call.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.wait));
		
		super.onCreate(savedInstanceState);
	}

	public void addCard(View v) {
		// The && chain checks card, amount, month, year and CVV in that order and stops at the
		// first false result. If any check fails, nothing is submitted.
		if (Tool.validCardNumber(this, card.getText().toString())
				&& Tool.sumRusNfcIsValid(this, etCompletionSum.getText().toString())
				&& Tool.validMonth(this, ex_m.getText().toString())
				&& Tool.validYear(this, ex_y.getText().toString())
				&& Tool.validCvv(this, cvv.getText().toString())) {
			dialog.show();
			// Field values are read here on the UI thread, and the worker uses only these final
			// copies.
			final String amountString = etCompletionSum.getText().toString();
			final String fromCardString = card.getText().toString();
			// Expiry is month followed by year, so "07" and "26" become "0726".
			final String expdString = ex_m.getText().toString()+ex_y.getText().toString();
			final String cvvString =  cvv.getText().toString();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final boolean result = ApiConnector.nfcSetRuCard(
								CompletePayPassCardActivity.this, 
								fromCardString,
								expdString,
								amountString,
								cvvString,
								"");
						if (result) {
							// Runs on the worker thread and only after a true result, so it
							// completes before the thanks screen is posted. Its return value is
							// not used here.
							ApiConnector.getStaticData(CompletePayPassCardActivity.this);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									if (result){
										Intent i = new Intent(CompletePayPassCardActivity.this, NfcCardCompletionThanksActivity.class);
										// The amount goes to the thanks screen as the original
										// string, under the key "sum".
										i.putExtra("sum", amountString);
										startActivity(i);
										finish();
									}
								}
							});
						}else
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									Toast.makeText(CompletePayPassCardActivity.this, "Ошибка. Попробуйте позже.",Toast.LENGTH_LONG).show();
									// A false result closes this screen, while the exception path
									// below leaves it open with the entered data.
									finish();
								}
							});
					} catch (LiqpayException e) {
						// After a LiqpayException the activity stays open, so the user can correct
						// the fields and call addCard again.
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								Toast.makeText(CompletePayPassCardActivity.this, "Ошибка. Попробуйте позже.",Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();
			
		}
	}
	
}
