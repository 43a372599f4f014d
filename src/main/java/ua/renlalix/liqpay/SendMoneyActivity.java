/*
 * Runs a two-step payment from a card-or-phone field, an amount and a chosen currency. A prepare
 * call returns a status, a reference and a confirmation type, and a commit call finishes the
 * payment, first asking for a CVV or password when that type requires it. The field can also be
 * filled by picking a contact, scanning a QR code or scanning a card; each of these comes back
 * through onActivityResult under its own request code. Network calls run on plain threads and post
 * their results to the UI thread with runOnUiThread. The card spinner pushes the chosen default
 * card both to App state and to the server.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import ua.pb.cardd.ScanActivity;
import ua.pb.cardd.ScanConfig;
import ua.renlalix.liqpay.adapters.CardsSpinnerAdapter;
import ua.renlalix.liqpay.adapters.CurrencySpinnerAdapter;
import ua.renlalix.liqpay.model.ConfirmType;
import ua.renlalix.liqpay.model.PayPrpResp;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class SendMoneyActivity extends Activity {
	private static final int REQ_CONTACTS = 200;
	private static final int REQ_QR = 1;
	private static final int REQ_DETECT = 100;
	/**
	 * The currency adapter is built from this same array, so a spinner position indexes it
	 * directly: position 1 gives "USD".
	 */
	private String[] ccys = new String[]{"UAH", "USD", "EUR", "RUB"};

	private EditText etFromCard;
	private EditText etAmount;
	private Spinner spCcy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_money_activity);
		TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
		tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
		TextView tvSumPayLabel = (TextView) findViewById(R.id.tvSumPayLabel);
		tvSumPayLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etFromCard = (EditText) findViewById(R.id.etFromCard);
		etFromCard.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etAmount = (EditText) findViewById(R.id.etAmount);
		etAmount.setTypeface(FontUtilsRoboto.getLight(getAssets()));

		spCcy = (Spinner) findViewById(R.id.spCcy);
		CurrencySpinnerAdapter arrayAdapterCcys = new CurrencySpinnerAdapter(this, R.layout.currency_spinner_view, ccys);
		spCcy.setAdapter(arrayAdapterCcys);

		Spinner spCardPay = (Spinner) findViewById(R.id.spCardPay);

		// With an empty card list the spinner gets no adapter and no listener, so no default-card
		// update can fire.
		if (!App.getCardlist().isEmpty()) {
			CardsSpinnerAdapter cardsAdapter = new CardsSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, App.getCardlist());
			cardsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spCardPay.setAdapter(cardsAdapter);

			spCardPay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Position is final so the worker thread reads the card that was
							// selected, and App state is updated before the server call.
							App.setDefCard(App.getCardlist().get(position).getId());
							ApiConnector.setDefCard(SendMoneyActivity.this, App.getCardlist().get(position).getId());
						}
					}).start();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
		}
	}

	public void send(View v) {
		final String fromCardNumber = etFromCard.getText().toString();
		final String amount = etAmount.getText().toString();
		// The currency is captured as a code on the UI thread, together with both text fields,
		// before the worker thread starts.
		final String ccy = ccys[spCcy.getSelectedItemPosition()];
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.wait));
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PayPrpResp resp = ApiConnector.payPrp(SendMoneyActivity.this, amount, ccy, fromCardNumber, false);
				SendMoneyActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The progress dialog is dismissed before branching so that it closes on
						// both success and failure.
						dialog.dismiss();
						if (resp.status) {
							// Only CVV and PASS need user input; any other confirmation type
							// commits at once with a null confirmation value.
							if (resp.confirmType == ConfirmType.CVV || resp.confirmType == ConfirmType.PASS) {
								showConfirmDialog(resp);
							} else {
								sendConfirm(resp, null);
							}
						} else {
							Toast.makeText(SendMoneyActivity.this, R.string.error, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The caller passes only CVV or PASS, so exactly one of the two blocks below sets the title
	 * and keyboard.
	 */
	private void showConfirmDialog(final PayPrpResp resp) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final EditText etConfirm = new EditText(this);

		if (ConfirmType.CVV == resp.confirmType) {
			adb.setTitle(R.string.cvv_title);
			etConfirm.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		if (ConfirmType.PASS == resp.confirmType) {
			adb.setTitle(R.string.pass_title);
			etConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		// Masking is applied for both types, so a CVV typed on the phone keypad is hidden as well.
		etConfirm.setTransformationMethod(new PasswordTransformationMethod());
		adb.setView(etConfirm).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancel only closes the dialog, so the prepared payment is never committed and
				// the screen stays open.
				sendConfirm(resp, etConfirm.getText().toString());
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Commits by the reference from the prepare step and reads the field text again at commit
	 * time, not the value captured in send.
	 */
	private void sendConfirm(final PayPrpResp resp, final String confirm) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean payResult = ApiConnector.payCmt(SendMoneyActivity.this, confirm, resp.ref, etFromCard.getText().toString());
				SendMoneyActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(payResult){
							Toast.makeText(SendMoneyActivity.this, "Операция успешно завершена", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(SendMoneyActivity.this, "Ошибка, попробуйте позже", Toast.LENGTH_LONG).show();
						}
						// The screen closes after either toast, so a failed commit returns the
						// user to the previous screen.
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Without scanner support the button silently does nothing.
	 */
	public void scanDetector(View v) {
		if (ScanConfig.hasSupports()) {
			final Intent i = new Intent(this, ScanActivity.class);
			startActivityForResult(i, REQ_DETECT);
		}
	}

	public void selectQR(View v) {
		final Intent intentScan = new Intent(this, CaptureActivity.class);
		intentScan.setAction("com.google.zxing.client.android.SCAN");
		intentScan.addCategory(Intent.CATEGORY_DEFAULT);
		intentScan.putExtra("SCAN_FORMATS", "");
		intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivityForResult(intentScan, REQ_QR);

	}

	public void selectUser(View v) {
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(intent, REQ_CONTACTS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked contact is resolved first from a "phone" extra and then from the contact URI;
		// the result is normalized by fillPhoneNumber, and an error toast appears if both give
		// nothing.
		if (data != null && requestCode == REQ_CONTACTS) {
			String phone = null;
			if (data.getExtras() != null) {
				phone = data.getExtras().getString("phone");
			}
			if (phone == null || phone.length() == 0) {
				final Uri uri = data.getData();
				if (uri != null) {
					phone = Tool.contactUriToPhone(this, uri);
				}
			}
			if (phone != null && phone.length() != 0) {
				phone = Tool.fillPhoneNumber(phone);
				etFromCard.setText(phone);
			} else {
				Toast.makeText(this, R.string.err_contacts, Toast.LENGTH_LONG).show();
			}
		}

		// The card scanner's formatted number has its spaces removed, so "1234 5678 9012 3456"
		// becomes "1234567890123456".
		if (data != null && requestCode == REQ_DETECT) {
			if(data.hasExtra("ua.pb.cardd.result")) {
				final ua.pb.cardd.Card card = data.getParcelableExtra("ua.pb.cardd.result");
				etFromCard.setText(card.getFormattedCardNumber().replaceAll(" ",""));
			}
		}

		// Unlike the two branches above, the QR branch checks the result code instead of data, and
		// it only fills the field on RESULT_OK.
		if (requestCode == REQ_QR) {
			if (resultCode == RESULT_OK) {
				assert data != null;
				String resultScanning = data.getExtras().getString("SCAN_RESULT");
				etFromCard.setText(resultScanning);
			}
		}
	}
}
