/*
 * Requests money into the user's default card from a source entered as a card number or a phone
 * number. A leading "+" marks a phone, which hides the expiry row and makes send issue an invoice
 * in a single call. A card source instead goes through a merchant prepare call with number,
 * expiry, amount, currency and description, followed by a commit by id, asking for a CVV or
 * password when the prepare response requires it. Text watchers move focus from card to month to
 * year to amount. Contacts, QR and card scans fill the source field through onActivityResult.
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import ua.pb.cardd.ScanActivity;
import ua.pb.cardd.ScanConfig;
import ua.renlalix.liqpay.adapters.CardsSpinnerAdapter;
import ua.renlalix.liqpay.adapters.CurrencySpinnerAdapter;
import ua.renlalix.liqpay.model.ConfirmType;
import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.model.MerchantPrpResp;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class TakeMoneyActivity extends Activity {
	private static final int REQ_CONTACTS = 200;
	private static final int REQ_QR = 1;
	private static final int REQ_DETECT = 100;

	private EditText etAmount;
	private EditText etDescription;
	private EditText etFromCard;
	private EditText etExpDateMonth;
	private EditText etExpDateYear;
	private RelativeLayout expdRow;

	private Spinner spCcy;
	private Spinner spCardPay;

	/**
	 * Holds the latest prepare response; it is written on the worker thread and read by the UI
	 * runnable posted right after.
	 */
	private MerchantPrpResp mpr;

	/**
	 * This array only feeds the currency spinner; send takes the currency from the default card,
	 * so the spinner choice does not reach any call here.
	 */
	private String[] ccys = new String[]{"UAH", "USD", "EUR", "RUB"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_money_activity);

		expdRow = (RelativeLayout) findViewById(R.id.expdRow);
		TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
		tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
		TextView tvSumPayLabel = (TextView) findViewById(R.id.tvSumPayLabel);
		tvSumPayLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etFromCard = (EditText) findViewById(R.id.etFromCard);
		etFromCard.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etAmount = (EditText) findViewById(R.id.etAmount);
		etAmount.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etDescription = (EditText) findViewById(R.id.etDescription);
		etDescription.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etExpDateMonth = (EditText) findViewById(R.id.etExpDateMonth);
		etExpDateMonth.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		etExpDateYear = (EditText) findViewById(R.id.etExpDateYear);
		etExpDateYear.setTypeface(FontUtilsRoboto.getLight(getAssets()));

		spCcy = (Spinner) findViewById(R.id.spCcy);
		CurrencySpinnerAdapter arrayAdapterCcys = new CurrencySpinnerAdapter(this, R.layout.currency_spinner_view, ccys);

		etFromCard.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				// Rechecked on every edit, so deleting or adding the "+" toggles the expiry row
				// immediately.
				if (etFromCard.getText().toString().startsWith("+")) {
					expdRow.setVisibility(View.GONE);
				} else {
					expdRow.setVisibility(View.VISIBLE);
				}
				// Only an exact length of 16 moves focus to the month field, so a 15- or 19-digit
				// number stays in the field.
				if (etFromCard.getText().toString().length() == 16) {
					etExpDateMonth.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		etExpDateMonth.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				// For example, typing "07" moves focus to the year field.
				if (etExpDateMonth.getText().toString().length() == 2) {
					etExpDateYear.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		etExpDateYear.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				// For example, typing "25" moves focus to the amount field.
				if (etExpDateYear.getText().toString().length() == 2) {
					etAmount.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		spCcy.setAdapter(arrayAdapterCcys);


		spCardPay = (Spinner) findViewById(R.id.spCardPay);

		// An empty card list leaves the spinner without an adapter or listener.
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
							App.setDefCard(App.getCardlist().get(position).getId());
							ApiConnector.setDefCard(TakeMoneyActivity.this, App.getCardlist().get(position).getId());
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
		// The destination card and currency both come from the default card, which the card
		// spinner above can change.
		final String toCardId = App.getDefaultCard().getId();
		final String amount = etAmount.getText().toString();
		final String description = etDescription.getText().toString();
		final String ccy = App.getDefaultCard().getCurrency();
		// Expiry is month then year concatenated: "07" and "25" give "0725".
		final String expd = etExpDateMonth.getText().toString() + etExpDateYear.getText().toString();
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.wait));
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The branch uses the text captured before the thread started, matching what the
				// expiry watcher showed at tap time.
				if (fromCardNumber.startsWith("+")) {
					try {
						// The invoice path never calls finish, so the screen stays open after both
						// success and error toasts.
						final boolean rez = ApiConnector.sendInvoice(TakeMoneyActivity.this, amount, ccy, description, fromCardNumber, toCardId);
						TakeMoneyActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								if (rez) {
									Toast.makeText(TakeMoneyActivity.this, R.string.msg_ok, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(TakeMoneyActivity.this, R.string.error, Toast.LENGTH_LONG).show();
								}
							}
						});
					} catch (final LiqpayException e) {
						TakeMoneyActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								Toast.makeText(TakeMoneyActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				} else {
					// No exception handling wraps this call, unlike the invoice path.
					mpr = ApiConnector.merchantPrp(TakeMoneyActivity.this, fromCardNumber, toCardId, amount, expd, ccy, description);
					TakeMoneyActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							if (mpr.status) {
								// CVV or PASS opens the input dialog; any other type commits right
								// away with a null confirmation.
								if (mpr.confirmType == ConfirmType.CVV || mpr.confirmType == ConfirmType.PASS) {
									showConfirmDialog(mpr);
								} else {
									sendConfirm(mpr, null);
								}
							} else {
								Toast.makeText(TakeMoneyActivity.this, R.string.error, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The parameter shadows the field of the same name. No transformation method is set here, so
	 * only the PASS input variation masks its text.
	 */
	private void showConfirmDialog(final MerchantPrpResp mpr) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final EditText etConfirm = new EditText(this);

		if (ConfirmType.CVV == mpr.confirmType) {
			adb.setTitle(R.string.cvv_title);
			etConfirm.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		if (ConfirmType.PASS == mpr.confirmType) {
			adb.setTitle(R.string.pass_title);
			etConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		adb.setView(etConfirm).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancel only dismisses, leaving the prepared payment uncommitted and the screen
				// open.
				sendConfirm(mpr, etConfirm.getText().toString());
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Commits by the id from the prepare response. Either result shows a toast and closes the
	 * screen, while an API exception only shows its message and leaves the screen open.
	 */
	private void sendConfirm(final MerchantPrpResp mpr, final String confirm) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final boolean takeMoneyResult = ApiConnector.merchantCmt(TakeMoneyActivity.this, mpr.id, confirm);
					TakeMoneyActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (takeMoneyResult) {
								Toast.makeText(TakeMoneyActivity.this, "Операция успешно завершена", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(TakeMoneyActivity.this, "Ошибка, попробуйте позже", Toast.LENGTH_LONG).show();
							}
							finish();
						}
					});
				} catch (final LiqpayException e) {
					TakeMoneyActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TakeMoneyActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();

	}

	public void scanDetector(View v) {
		// Without scanner support the button silently does nothing.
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
		// A contact's phone comes from a "phone" extra, or else from the contact URI, and is
		// normalized by fillPhoneNumber. If the normalized value starts with "+", the watcher
		// hides the expiry row.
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
		// Stripping spaces from the scanned number gives 16 digits for a standard card, which the
		// watcher uses to move focus to the month field.
		if (data != null && requestCode == REQ_DETECT) {
			if(data.hasExtra("ua.pb.cardd.result")) {
				final ua.pb.cardd.Card card = data.getParcelableExtra("ua.pb.cardd.result");
				etFromCard.setText(card.getFormattedCardNumber().replaceAll(" ",""));
			}
		}
		// Only RESULT_OK fills the field; the contacts and card-scan branches above check for
		// non-null data instead of the result code.
		if (requestCode == REQ_QR) {
			if (resultCode == RESULT_OK) {
				assert data != null;
				String resultScanning = data.getExtras().getString("SCAN_RESULT");
				etFromCard.setText(resultScanning);
			}
		}
	}
}
