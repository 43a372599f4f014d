/*
 * Collects a card number, expiry month and year, and CVV, then passes them to the second
 * activation step. onCreate applies Roboto typefaces from assets and wires text watchers that move
 * focus from one field to the next as each fills. It also registers this activity as the click
 * listener for the add text and icon. onClick checks the input through Tool. When every check
 * passes, it starts the second step with three string extras and finishes, so going back from the
 * second step does not land here.
 */
package ua.renlalix.liqpay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class NfcCardActivationFirstStepNoClientActivityNoCards extends BaseActivity implements View.OnClickListener{
	
	/**
	 * The input fields are found in onCreate and read in onClick, so they must be assigned before
	 * any click arrives.
	 */
	private EditText cvv;
	private EditText etCardNumber;
	private EditText ex_m;
	private EditText ex_y;
	/**
	 * A new dialog is created on each accepted click, and both outcomes of the checks dismiss it.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_card_activation_no_client_no_cards);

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
        
		etCardNumber = (EditText) findViewById(R.id.etCardNumber);
		etCardNumber.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		TextView tvExpDateLabel = (TextView) findViewById(R.id.tvExpDateLabel);
		tvExpDateLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		cvv = (EditText) findViewById(R.id.etCvvAddCard);
		cvv.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
		ex_y = (EditText) findViewById(R.id.expd_y);
		ex_y.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		ex_m = (EditText) findViewById(R.id.expd_m);
		ex_m.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
		// Focus moves from card number to expiry month, then expiry year, then CVV. Each watcher
		// reads its own field's full text rather than the changed range passed in.
		etCardNumber.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checks for exactly 16, so a shorter number never moves focus
				// automatically.
				if(etCardNumber.getText().toString().length() == 16){
					ex_m.requestFocus();
				}
			}
		});
		
		ex_m.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This fires whenever an edit leaves exactly two characters, so typing "07" jumps
				// to the year field, while a single "7" stays put.
				if(ex_m.getText().toString().length() == 2){
					ex_y.requestFocus();
				}
			}
		});
	
		ex_y.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The same two-character rule hands focus to the CVV field, which ends the chain.
				if(ex_y.getText().toString().length() == 2){
					cvv.requestFocus();
				}
			}
		});
		
		// The text and the icon act as one button, and onClick treats them the same.
		TextView tvAdd = (TextView)findViewById(R.id.tvAdd);
		ImageView ivAdd = (ImageView)findViewById(R.id.ivAdd);
		
		tvAdd.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivAdd || v.getId() == R.id.tvAdd){
			Log.d("button", "clicked button");
						
					// The dialog is not cancelable, so the user cannot close it while the input is
					// checked.
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getResources().getString(R.string.wait));
					progressDialog.setCancelable(false);
					progressDialog.show();
					
					final String cardNumberString;
					final String expdString;
					final String cvvString;
					
					cardNumberString = etCardNumber.getText().toString();
					// Month and year are joined without a separator, so month "07" and year "25"
					// give "0725" under the "expd" extra.
					expdString = ex_m.getText().toString() + ex_y.getText().toString();
					cvvString = cvv.getText().toString();
					
					// The checks run left to right and stop at the first failure: card number,
					// CVV, year, then month. Each Tool check also receives this activity as a
					// context.
					if (Tool.validCardNumber(this, cardNumberString) && Tool.validCvv(this, cvvString) && Tool.validYear(this, ex_y.getText().toString()) && Tool.validMonth(this, ex_m.getText().toString())) {
					// The second step reads these extras back by the keys "expd", "cvv" and
					// "fromCard".
					Intent i=new Intent(this,NfcCardActivationSecondStepNoClientActivity.class);
					i.putExtra("expd", expdString);
					i.putExtra("cvv", cvvString);
					i.putExtra("fromCard", cardNumberString);
					startActivity(i);
					progressDialog.dismiss();
					// Finishing right after startActivity removes this screen from the back stack.
					finish();
					
					}else {
                        // When any check fails, a long toast appears and the entered values stay
                        // in their fields for correction.
                        Toast toast = Toast.makeText(this, "Неправильный ввод", Toast.LENGTH_LONG);
                        toast.show();

						progressDialog.dismiss();
					}		
		}
	}
}
