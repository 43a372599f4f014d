/*
 * Checks the SMS password sent to App.phone using four one-character fields that are filled in
 * turn, with focus moving on as each gets a character. A click on either next control joins the
 * fields and sends them with ApiConnector.linkPhoneCmt on a worker thread. A right password leads
 * through openMainScreen to one of three main screens. A wrong one, or an error from that step,
 * shows a toast, and a not-authorised error opens CheckPassActivity. The progress dialog shown
 * during the request is closed by onPause or by the error paths.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;

public class LinkPhoneCmtActivity extends Activity implements View.OnClickListener {
	
	EditText etEditOtp1, etEditOtp2, etEditOtp3, etEditOtp4;
	
	TextView tvPhone;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_phone_cmt);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.wait));
		// Not cancellable, so the user cannot dismiss it while the request runs.
		progressDialog.setCancelable(false);
		
		
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		
		
		tvPhone.setTypeface(FontUtilsRoboto.getLightItalic(getAssets()));
		tvPhone.setText("На номер " + App.phone + " отправлено SMS с паролем");
		
		etEditOtp1 = (EditText) findViewById(R.id.editOtp1);
		etEditOtp1.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etEditOtp1.requestFocus();
		
		etEditOtp2 = (EditText) findViewById(R.id.editOtp2);
		etEditOtp2.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
		etEditOtp3 = (EditText) findViewById(R.id.editOtp3);
		etEditOtp3.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
		etEditOtp4 = (EditText) findViewById(R.id.editOtp4);
		etEditOtp4.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
		etEditOtp1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Focus moves only when the field holds exactly one character, so deleting, or
				// pasting more than one character, leaves focus where it is.
				if(etEditOtp1.getText().toString().length()==1){
					etEditOtp2.requestFocus();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		etEditOtp2.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if(etEditOtp2.getText().toString().length()==1){
					etEditOtp3.requestFocus();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		etEditOtp3.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if(etEditOtp3.getText().toString().length()==1){
					etEditOtp4.requestFocus();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		etEditOtp4.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if(etEditOtp4.getText().toString().length()==1){
					// The last field hides the keyboard instead of moving focus; nothing is sent
					// until next is clicked.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etEditOtp4.getApplicationWindowToken(), 0);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		ImageView ivNext = (ImageView) findViewById(R.id.ivNext);
		TextView tvNext = (TextView) findViewById(R.id.tvNext);
		ivNext.setOnClickListener(this);
		tvNext.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		// Joined in field order; empty fields add nothing, so a short code is still sent.
		final String otpString = etEditOtp1.getText().toString() + etEditOtp2.getText().toString() + etEditOtp3.getText().toString() + etEditOtp4.getText().toString();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the UI thread, so every view change below goes through runOnUiThread;
				// openMainScreen also runs here and makes its network calls on this thread.
				boolean result = ApiConnector.linkPhoneCmt(LinkPhoneCmtActivity.this, App.phone, otpString);
				if(result) {
					try {
						openMainScreen(LinkPhoneCmtActivity.this);
					} catch (final LiqpayException e) {
						if(LiqpayException.CODE_NOT_AUTH.equals(e.getCode())) {
							// The dialog is not dismissed on this path; onPause closes it when the
							// new screen comes up.
							startActivity(new Intent(LinkPhoneCmtActivity.this, CheckPassActivity.class));
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Toast.makeText(LinkPhoneCmtActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(LinkPhoneCmtActivity.this, "Неправильный SMS-пароль", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * After a right sign-in: refreshes the account's banks and country, opens the main screen that
	 * fits the account and closes the sign-in screen. CheckPassActivity signs in the same way.
	 */
	static void openMainScreen(Activity signIn) throws LiqpayException {
		// App.USSR and App.client are read only after both calls return; if either call throws, no
		// screen opens and signIn stays open for the caller to report the error.
		ApiConnector.banks(signIn);
		ApiConnector.checkCountry(signIn, App.phone);
		if(App.USSR){
			if(App.client){
				signIn.startActivity(new Intent(signIn, MainActivity.class));
			}else{
				signIn.startActivity(new Intent(signIn, MainActivityNoClient.class));
			}
		}else{
			signIn.startActivity(new Intent(signIn, MainActivityLight.class));
		}
		signIn.finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes a dialog that is still showing when this screen is covered, for example after the
		// not-authorised branch starts CheckPassActivity.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
