/*
 * Takes an amount and sends it to the server with the card data passed from a first step, then
 * moves to the third step on success. onClick disables both add controls, shows a blocking
 * progress dialog and checks the amount through Tool. It then runs ApiConnector.nfcSetRuCard on a
 * new thread, because it is a network call, and posts each outcome back with runOnUiThread. The
 * tvAdd and ivAdd fields are shared by onClick, the worker callbacks and onResume, which together
 * decide when the controls can be pressed again.
 */
package ua.renlalix.liqpay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class NfcCardActivationSecondStepNoClientActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText etAmount;
	private ProgressDialog progressDialog;
	/**
	 * These are kept as fields, unlike in the first step, so the worker callbacks and onResume can
	 * re-enable them.
	 */
	private TextView tvAdd;
	private ImageView ivAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_card_activation_no_client_second_step);
		
        TextView tvLayoutLabel = (TextView)findViewById(R.id.tvLayoutLabel);
        tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        TextView tvTextForClient = (TextView)findViewById(R.id.tvTextForClient);
        tvTextForClient.setTypeface(FontUtilsRoboto.getLightItalic(getAssets()));
        
        TextView tvFirstStepLabel = (TextView)findViewById(R.id.tvFirstStepLabel);
		tvFirstStepLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
        TextView tvSecondStepLabel = (TextView)findViewById(R.id.tvSecondStepLabel);
		tvSecondStepLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
        TextView tvThirdStepLabel = (TextView)findViewById(R.id.tvThirdStepLabel);
		tvThirdStepLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
        TextView tvFirstStep = (TextView)findViewById(R.id.tvFirstStep);
        tvFirstStep.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        TextView tvSecondStep = (TextView)findViewById(R.id.tvSecondStep);
        tvSecondStep.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        TextView tvThirdStep = (TextView)findViewById(R.id.tvThirdStep);
        tvThirdStep.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        
        TextView tvSumPayLabel = (TextView)findViewById(R.id.tvSumPayLabel);
        tvSumPayLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
        
		etAmount = (EditText) findViewById(R.id.etAmount);
		etAmount.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
		tvAdd = (TextView)findViewById(R.id.tvAdd);
		ivAdd = (ImageView)findViewById(R.id.ivAdd);
		
		tvAdd.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivAdd || v.getId() == R.id.tvAdd){
			
			// Disabling both controls first stops a second tap from starting a parallel request
			// while the first one runs.
			tvAdd.setEnabled(false);
			ivAdd.setEnabled(false);
						
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getResources().getString(R.string.wait));
					progressDialog.setCancelable(false);
					progressDialog.show();
					
					// The same field text that passes this check is read again below and sent as
					// the amount.
					if (Tool.sumRusNfcIsValid(this, etAmount.getText().toString())) {
					
					final String fromCard;
					final String expd;
					final String cvv;
					final String cardId;
					final String amountString;
					
					amountString = etAmount.getText().toString();
					
					// A missing extra becomes an empty string: the first step with cards sends
					// only "cvv" and "cardId", the one without cards never sends "cardId".
					if(getIntent().getExtras().getString("fromCard") != null){
						fromCard = getIntent().getExtras().getString("fromCard");
						}else{
							fromCard = "";
						}
					
					if(getIntent().getExtras().getString("expd") != null){
						expd = getIntent().getExtras().getString("expd");
						}else{
							expd = "";
						}
					
					if(getIntent().getExtras().getString("cvv") != null){
						cvv = getIntent().getExtras().getString("cvv");
						}else{
							cvv = "";
						}
					
					if(getIntent().getExtras().getString("cardId") != null){
						cardId = getIntent().getExtras().getString("cardId");
						}else{
							cardId = "";
						}
					
					// The request runs off the main thread, so every dialog, toast and view change
					// inside it goes through runOnUiThread.
					new Thread(new Runnable() {
										
						@Override
						public void run() {
							try {
								// The amount is the third argument, between expd and cvv. An empty
								// string stands for any extra the intent lacked.
								final boolean result = ApiConnector.nfcSetRuCard(NfcCardActivationSecondStepNoClientActivity.this, fromCard, expd, amountString, cvv, cardId);
								
								if(result){
									// Static data is refreshed on the worker thread before the UI
									// callback is posted, so the third step starts only after the
									// refresh returns.
									ApiConnector.getStaticData(NfcCardActivationSecondStepNoClientActivity.this);
									
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
											if(result){
												Intent i = new Intent(NfcCardActivationSecondStepNoClientActivity.this, NfcCardActivationThirdStepNoClientActivity.class);
												startActivity(i);
												finish();
											}
										}
									});
									
								}else{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
											Toast toast = Toast.makeText(NfcCardActivationSecondStepNoClientActivity.this, "Ошибка. Попробуйте позже.", Toast.LENGTH_LONG);
											toast.show();
											// A false result closes this screen, so the buttons
											// are not re-enabled on this path.
											finish();
										}
									});

								}
								
							} catch (LiqpayException e) {
								// A failed request closes the dialog and enables the buttons, so
								// the user can try again.
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(NfcCardActivationSecondStepNoClientActivity.this, "Ошибка. Попробуйте позже.", Toast.LENGTH_LONG).show();
										tvAdd.setEnabled(true);
										ivAdd.setEnabled(true);
									}
								});
							}
						}
						
					}).start();
					
					}else {
						// An invalid amount only closes the dialog and frees the buttons; no toast
						// is shown here.
						progressDialog.dismiss();
						
						tvAdd.setEnabled(true);
						ivAdd.setEnabled(true);
					}		
		}
	}
	
	/**
	 * onResume runs after onCreate and on every return to the foreground, so both controls are
	 * enabled whenever the screen becomes visible again.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    
		ivAdd.setEnabled(true);
		tvAdd.setEnabled(true);
	}
}
