/*
 * A screen that collects card number, holder name, expiry, CVV and currency, checks them locally,
 * then links the card in two network steps. Each step runs on a background thread and returns to
 * the UI thread. The first step calls linkCardPrp. If the response asks for a CVV or PASS
 * confirmation, a dialog collects it. Then sendConfirm calls linkCardCmt with the link id and
 * closes the activity. A single ProgressDialog is shared by both steps.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import ua.renlalix.liqpay.adapters.CcyAdapter;
import ua.renlalix.liqpay.model.ConfirmType;
import ua.renlalix.liqpay.model.LinkCardResp;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class AddCardActivity extends Activity {

	private EditText card, ex_m, ex_y, cvv, cardName;
	private Spinner ccy;
	private ProgressDialog dialog;
	private LinkCardResp linkCardResp;
	private String ccys[] = { "UAH", "USD", "EUR", "RUB" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.wallet_window1);

		TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);

		tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
		TextView tvExpDateLabel =  (TextView) findViewById(R.id.tvExpDateLabel);
		tvExpDateLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));

		cardName = (EditText) findViewById(R.id.cardName);
		cardName.setTypeface(FontUtilsRoboto.getLight(getAssets()));

		card = (EditText) findViewById(R.id.card);
		card.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		card.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Focus moves on once a field is full: after 16 card digits it goes to the month,
				// after 2 month digits to the year, and after 2 year digits to the CVV. ex_m is
				// assigned below, but the watcher can only run after onCreate has finished.
				if (card.getText().length() == 16)
					ex_m.requestFocus();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		ex_m = (EditText) findViewById(R.id.expd_m);
		ex_m.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		ex_m.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (ex_m.getText().length() == 2)
					ex_y.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		ex_y = (EditText) findViewById(R.id.expd_y);
		ex_y.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		ex_y.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (ex_y.getText().length() == 2)
					cvv.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		cvv = (EditText) findViewById(R.id.etCvvAddCard);
		cvv.setTypeface(FontUtilsRoboto.getLight(getAssets()));

		ccy = (Spinner) findViewById(R.id.ccySpAddCard);
		// The spinner items follow the order of ccys, and the selected string is sent as the
		// currency.
		ArrayAdapter<String> adapter = new CcyAdapter(this, R.layout.ccy_row, ccys);
		ccy.setAdapter(adapter);

		// This dialog is shown by addCard and by sendConfirm, and each dismisses it on the UI
		// thread.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.wait));
		super.onCreate(savedInstanceState);
	}

	public void back(View v) {
		onBackPressed();
	}

	public void addCard(View v) {
		final String mCard = card.getText().toString();
		final String mCardName = cardName.getText().toString();
		String expdMonth = "";
		// A one-digit entry gets a leading zero, so month "3" becomes "03" and year "7" becomes
		// "07". mExpd then joins them as MMYY, for example "03" + "27" gives "0327".
		if (ex_m.getText().length() == 1) {
			expdMonth = "0" + ex_m.getText().toString();
		} else {
			expdMonth = ex_m.getText().toString();
		}
		String expdYear = "";
		if (ex_y.getText().length() == 1) {
			expdYear = "0" + ex_y.getText().toString();
		} else {
			expdYear = ex_y.getText().toString();
		}

		final String mCvv = cvv.getText().toString();
		final String mExpd = expdMonth+expdYear;
		int currentYear = Integer.parseInt(new SimpleDateFormat("yy").format(new Date()));


		// mExpd is non-empty when either month or year has text, so an empty month alone does not
		// fail this check. The regex checks below catch that case.
		if (mCard.length() != 0 && mCardName.length() != 0 && mExpd.length() != 0 && mCvv.length() != 0) {
				// The checks are the Luhn checksum on the card number, month 01–12, digits-only
				// CVV, and a two-digit year no lower than the current two-digit year. For example,
				// a year of "24" is rejected when the current year ends in 25. parseInt on
				// expdYear runs only after the regex has matched, because || short-circuits.
				if (!Tool.LuhnAlgorithm(card.getText().toString())
					|| !Tool.isValidate("^(0[1-9]|1[012])$", expdMonth)
					|| !Tool.onlyDigits(this, mCvv)
					|| !Tool.isValidate("^\\d\\d$", expdYear)
					|| Integer.parseInt(expdYear) < currentYear) {
				Toast.makeText(this, R.string.incorrectlyFilledFields, Toast.LENGTH_LONG).show();
			} else {
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The response is kept in the field linkCardResp, so the UI-thread
						// runnable below reads it after this network call has returned.
						linkCardResp = ApiConnector.linkCardPrp(AddCardActivity.this, mCard, mCardName, mExpd, ccy.getSelectedItem().toString(), mCvv);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								// Only CVV and PASS prompt the user. Every other confirmType goes
								// straight to the commit step with a null confirmation.
								if (linkCardResp.confirmType == ConfirmType.CVV || linkCardResp.confirmType == ConfirmType.PASS) {
									showConfirmDialog(linkCardResp);
								}
								else {
									sendConfirm(linkCardResp, null);
								}
							}
						});
					}
				}).start();
			}
		} else {
			Toast.makeText(this, R.string.empty_err, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The title is built from the enum name, so a CVV response shows "Enter CVV".
	 */
	private void showConfirmDialog(final LinkCardResp resp) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Enter " + resp.confirmType.name());
		final EditText etConfirm = new EditText(this);
		adb.setView(etConfirm).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendConfirm(resp, etConfirm.getText().toString());
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only closes this dialog. The progress dialog is already dismissed, so the
				// activity stays open and addCard can be pressed again.
				dialog.dismiss();
			}
		}).create().show();
	}

	private void sendConfirm(final LinkCardResp resp, final String confirm) {
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// linkId from the first step ties this commit to that request. confirm is either
				// the text the user typed or null.
				final boolean linkCardResult = ApiConnector.linkCardCmt(AddCardActivity.this, resp.linkId, confirm);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (linkCardResult)
							Toast.makeText(AddCardActivity.this, "Перезайдите в приложение, чтобы карта отобразилась", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(AddCardActivity.this, "Ошибка, попробуйте позже", Toast.LENGTH_LONG).show();
						// finish runs after both the success message and the failure message, so
						// the screen closes either way.
						finish();
					}
				});
			}
		}).start();
	}

}
