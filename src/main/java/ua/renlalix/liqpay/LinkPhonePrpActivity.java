/*
 * Collects a phone number and submits it for linking. The field starts with the saved App.phone,
 * or with just "+" when that is blank, and a watcher keeps at least "+" in it. A tap on the next
 * arrow or label validates the number, then calls ApiConnector.linkPhonePrp on a worker thread
 * behind a non-cancelable progress dialog. The result is handled back on the UI thread: success
 * stores the number in App.phone and opens LinkPhoneCmtActivity, and failure shows a toast. The
 * screen finishes itself whenever it pauses or receives an activity result.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class LinkPhonePrpActivity extends Activity implements View.OnClickListener {

	private EditText etPhone;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_phone_prp);
        TextView tvEnterPhoneLabel = (TextView) findViewById(R.id.tvEnterPhoneLabel);
        tvEnterPhoneLabel.setTypeface(FontUtilsRoboto.getLightItalic(getAssets()));
        ImageView ivNext = (ImageView) findViewById(R.id.ivNext);
		TextView tvNext = (TextView) findViewById(R.id.tvNext);
		ivNext.setOnClickListener(this);
		tvNext.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setCancelable(false);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etPhone.setText(App.phone.trim().length() == 0 ? "+" : App.phone);
        etPhone.setTypeface(FontUtilsRoboto.getLight(this.getAssets()));
		// The cursor goes after the prefilled text so that typing continues the number.
		etPhone.setSelection(etPhone.getText().length());
		etPhone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s) {
				// Setting "+" runs this watcher again, but the second pass sees non-empty text, so
				// it does not loop.
				if (s.toString().equals("")) {
					etPhone.setText("+");
					Selection.setSelection(etPhone.getText(), etPhone.getText().length());
				}
				// Only a length of exactly 16 hides the keyboard; any shorter or longer text
				// leaves it open.
				if (etPhone.getText().toString().length() == 16) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etPhone.getApplicationWindowToken(), 0);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

	public void dealButton(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bank.example/terms/?&nomob=1/"));
		startActivity(browserIntent);
	}

	public void onClick(View v) {
		if (Tool.phoneNumberIsValid(LinkPhonePrpActivity.this, etPhone.getText().toString())) {
			progressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					// The result is held in a final local so the UI-thread runnable can read it.
					final boolean rez = ApiConnector.linkPhonePrp(LinkPhonePrpActivity.this, etPhone.getText().toString());
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							if (rez) {
								App.phone = etPhone.getText().toString();
								startActivity(new Intent(LinkPhonePrpActivity.this, LinkPhoneCmtActivity.class));
							} else
								Toast.makeText(LinkPhonePrpActivity.this, "Попробуйте позже", Toast.LENGTH_LONG).show();
						}
					});
				}
			}).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed before finishing so it is not left attached to a closed window.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		this.finish();
	}
}
