/*
 * Shows the phone, prefilled from App.phone, next to a password field. Tapping either the next
 * icon or its label runs ApiConnector.checkPass on a new worker thread. If the check passes,
 * LinkPhoneCmtActivity.openMainScreen is called. A refused password, or a LiqpayException from
 * that call, ends in a long toast. A progress dialog covers the wait and is dismissed on the UI
 * thread once the worker has its result.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;

/**
 * Signs a linked device in again with the account password when its session has ended, then
 * opens the main screen that fits the account, as the SMS sign-in does.
 */
public class CheckPassActivity extends Activity implements View.OnClickListener {

	private EditText etLogin;
	private EditText etPassword;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_pass);
		etLogin = (EditText) findViewById(R.id.etLoginChPass);
		etLogin.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etLogin.setText(App.phone);
		etPassword = (EditText) findViewById(R.id.etPasswordChPass);
		etPassword.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		ImageView ivNext = (ImageView) findViewById(R.id.ivNext);
		TextView tvNext = (TextView) findViewById(R.id.tvNext);
		ivNext.setOnClickListener(this);
		tvNext.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.wait));
		// Not cancelable, so Back cannot hide the dialog while the check runs.
		progressDialog.setCancelable(false);
	}

	public void onClick(View v) {
		// The dialog is shown before the thread starts, so it is already visible when the worker
		// posts its dismissal.
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				// The network check runs off the UI thread.
				final boolean rez = ApiConnector.checkPass(CheckPassActivity.this, etLogin.getText().toString(), etPassword.getText().toString());
				// Starts as the wrong-password text and is cleared only after the main screen
				// opened. A false result therefore shows this text.
				String error = "Неверный пароль";
				if (rez) {
					try {
						LinkPhoneCmtActivity.openMainScreen(CheckPassActivity.this);
						error = null;
					} catch (LiqpayException e) {
						// The exception's own message replaces the password text in the toast.
						error = e.getMessage();
					}
				}
				// Copied into a final variable so the UI-thread runnable can read it.
				final String message = error;
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						// A null message means success, so no toast is shown.
						if (message != null)
							Toast.makeText(CheckPassActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
