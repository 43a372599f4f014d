/*
 * Lets the user buy fuel at a nearby station. It first requires GPS, waits up to ten seconds for
 * the first location fix, and asks ApiConnector for the station at those coordinates. Once a
 * station is found, the fuel and pump spinners are filled from it. The refuel button then reads
 * the buy mode (full tank, money amount or litres), creates an order, prepares payment, optionally
 * asks for a password or CVV, and commits. Network calls run on worker threads and hand their
 * results to the main thread. The fields location, azs and orderId carry state from one step to
 * the next.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ua.renlalix.liqpay.adapters.CardsSpinnerAdapter;
import ua.renlalix.liqpay.model.Azs;
import ua.renlalix.liqpay.model.ConfirmType;
import ua.renlalix.liqpay.model.FuelItem;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FuelConstants;

public class FuelGeneralActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, LocationListener {
	/**
	 * Position in the buy-mode spinner (0 full tank, 1 money amount, 2 litres), read from
	 * preferences and defaulting to 0.
	 */
	private int defaultBuyType;
	private Button defCardNum;
	private EditText etGasAmt, etCashAmt;
	private Spinner cardsSpinner, buySpinner, fuelSpinner, columnSpinner;
	/**
	 * Station found for the current location; set on a worker thread and read by setupUI, both
	 * adapters and continueOperationProcess.
	 */
	private Azs azs;
	/**
	 * Stays null until the first onLocationChanged; findNearbyStation and the ten-second timer
	 * test it to choose their branch.
	 */
	private Location location;
	private ProgressDialog progressDialog;
	private Button refuelBtn;
	private LocationManager locationManager;
	/**
	 * Order id from checkAGassStation; reused by the prepare and commit requests and passed on to
	 * FuelCheckerActivity.
	 */
	private String orderId;
	/**
	 * Created with the looper of the constructing thread, the main thread, so runnables posted
	 * from worker threads may touch views.
	 */
	private Handler uiHandler = new Handler(Looper.myLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The non-cancelable dialog is shown before the layout is set and blocks input until the
		// station lookup or a failure dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setCancelable(false);
		progressDialog.show();
		setContentView(R.layout.fuel_form);
		SharedPreferences settings = getSharedPreferences(FuelConstants.PREFS_NAME, MODE_PRIVATE);
		defaultBuyType = settings.getInt(FuelConstants.PREF_BUY_TYPE, 0);
		etGasAmt = (EditText) findViewById(R.id.litreAmount);
		etCashAmt = (EditText) findViewById(R.id.cashAmount);
		buySpinner = (Spinner) findViewById(R.id.buySpinner);
		buySpinner.setAdapter(getBuyAdapter(FuelGeneralActivity.this));
		buySpinner.setOnItemSelectedListener(this);
		// Selecting the saved mode lets onItemSelected show the matching manual-input fields.
		buySpinner.setSelection(defaultBuyType);

		cardsSpinner = (Spinner) findViewById(R.id.spCardPay);
		// The card spinner gets an adapter and listener only when at least one card is held.
		if (!App.getCardlist().isEmpty()) {
			CardsSpinnerAdapter cardsAdapter = new CardsSpinnerAdapter(this,
					android.R.layout.simple_spinner_dropdown_item, App.getCardlist());
			cardsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cardsSpinner.setAdapter(cardsAdapter);

			cardsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						final int position, long id) {
					// Each selection makes the chosen card the default, both locally and on the
					// server; the server call needs a worker thread, and the final position makes
					// it read the selected card.
					new Thread(new Runnable() {

						@Override
						public void run() {
							App.setDefCard(App.getCardlist().get(position).getId());
							ApiConnector.setDefCard(FuelGeneralActivity.this,
									App.getCardlist().get(position).getId());
						}
					}).start();

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		if (App.getDefaultCard() != null) {
			final String defCardNumber = App.getDefaultCard().getName() + " (*"
					+ App.getDefCardNumber() + ")";
			if (defCardNumber == null) {
				Toast.makeText(this, R.string.err_defcardnotset,
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(this, CardListActivity.class));
				finish();
			}
		}
		refuelBtn = (Button) findViewById(R.id.refuelBtn);
		// The dialog is shown again because earlier steps may have dismissed it, and it stays up
		// until the purchase flow ends.
		refuelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				onRefuelClick();
			}
		});

		// On first create location is null, so this requests location updates rather than querying
		// a station.
		findNearbyStation();
	}

	/**
	 * The item order fixes the positions 0 full tank, 1 amount, 2 litres, which onItemSelected and
	 * onRefuelClick switch on.
	 */
	public static ArrayAdapter<String> getBuyAdapter(Activity act) {
		String[] fuelTypeList = { act.getString(R.string.buy_tank),
				act.getString(R.string.buy_amount),
				act.getString(R.string.buy_litres) };
		ArrayAdapter<String> aa = new ArrayAdapter<String>(act,
				R.layout.m_spinner_item, fuelTypeList);
		aa.setDropDownViewResource(R.layout.m_spinner_item);

		return aa;
	}

	/**
	 * Only the first fix is used; later updates are ignored. The dialog is dismissed before
	 * findNearbyStation shows it again for the station query.
	 */
	@Override
	public void onLocationChanged(Location newLocation) {
		if (location == null) {
			location = newLocation;
			progressDialog.dismiss();
			findNearbyStation();
		}
	}

	/**
	 * Request code 3 refreshes the default-card label. Any other result, such as the return from
	 * location settings opened with code 1, relaunches this activity with FLAG_ACTIVITY_CLEAR_TOP
	 * and finishes this one, so the GPS check runs again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			defCardNum.setText(App.getDefaultCard().getName() + " (*"
					+ App.getDefCardNumber() + ")");
		} else {
			Intent intent = new Intent();
			intent.setClass(this, FuelGeneralActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Full tank hides the manual inputs; amount shows the money row and clears the litres field;
	 * litres shows the litres row and clears the money field.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		LinearLayout manualLL = (LinearLayout) findViewById(R.id.manualInputCnt);
		LinearLayout trAmount = (LinearLayout) findViewById(R.id.trAmount);
		LinearLayout trLitre = (LinearLayout) findViewById(R.id.trLitre);
		switch (position) {
			case 0:
				manualLL.setVisibility(View.GONE);
				break;
			case 1:
				manualLL.setVisibility(View.VISIBLE);
				trAmount.setVisibility(View.VISIBLE);
				trLitre.setVisibility(View.GONE);
				etGasAmt.setText("");
				break;
			case 2:
				manualLL.setVisibility(View.VISIBLE);
				trAmount.setVisibility(View.GONE);
				trLitre.setVisibility(View.VISIBLE);
				etCashAmt.setText("");
				break;

			default:
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Runs in two phases. With no fix, it registers for updates and starts a timeout. Once
	 * onLocationChanged stores a fix and calls back in, it removes the listener and queries the
	 * station on a worker thread. A disabled GPS provider opens the settings dialog instead.
	 */
	private void findNearbyStation() {
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showNoGpsDialog();
		} else {
			if (location == null) {
				requestLocationUpdates(locationManager, true);
				show(true);
				// give up if no location fix arrives within ten seconds
				new Thread((new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(10 * 1000);
						} catch (InterruptedException e) {
						}

						// Checked after the sleep: if a fix arrived meanwhile, the station lookup
						// is already under way and the timer does nothing.
						if (location == null) {
							FuelGeneralActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dismiss();
									Toast.makeText(
											FuelGeneralActivity.this,
											FuelGeneralActivity.this
													.getResources()
													.getString(
															R.string.error_cannot_get_coords),
											Toast.LENGTH_LONG).show();
									onBackPressed();
								}
							});
						}
					}
				})).start();

			} else {
				// Coordinates are copied to finals for the worker thread and sent to the API as
				// strings.
				final double lon = location.getLongitude();
				final double lat = location.getLatitude();
				// Stops further fixes and nulls locationManager, so onPause later skips removal.
				removeGPSListener();
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				new Thread(new Runnable() {

					@Override
					public void run() {
						Object[] azsAndRes = ApiConnector.loockForAGasStation(
								FuelGeneralActivity.this, "" + lat, "" + lon);
						// The lookup returns an array holding the success flag at index 0 and the
						// station at index 1.
						if (((Boolean) azsAndRes[0]).booleanValue()) {
							try {
								azs = (Azs) azsAndRes[1];
								// azs is assigned before the post, so the main-thread runnable
								// sees the new station.
								uiHandler.post(new Runnable() {

									@Override
									public void run() {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										// A station without fuel types cannot fill the fuel
										// spinner, so it is treated as no station and the user is
										// sent to MainActivity.
										if ((azs == null) || (azs.getFuelTypes() == null)) {
											Toast.makeText(
													FuelGeneralActivity.this,
													R.string.error_not_azs,
													Toast.LENGTH_LONG).show();
											Intent intent = new Intent();
											intent.setClass(FuelGeneralActivity.this,
													MainActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											finish();
										} else {
											setupUI();
										}
									}
								});
							} catch (Exception exp) {
								exp.printStackTrace();
							}
						} else {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Toast.makeText(
											FuelGeneralActivity.this,
											getResources().getString(
													R.string.error_not_azs),
											Toast.LENGTH_LONG).show();
									// A failed request goes back rather than to MainActivity.
									onBackPressed();
								}
							});
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Callable only while locationManager is non-null, because it nulls the field afterwards.
	 */
	private void removeGPSListener() {
		locationManager.removeUpdates(this);
		locationManager = null;
	}

	private void dismiss() {
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// After the station query has started the manager is already null, so nothing is removed
		// twice.
		if (locationManager != null) {
			removeGPSListener();
		}
		super.onPause();
	}

	/**
	 * One-element arrays let the posted runnables set the amount or litres that
	 * continueOperationProcess reads; the unused one stays 0. Full tank sends both as 0. An amount
	 * field of "150" sends amount 150.0 and litres 0.0. An empty or unparsable field shows a
	 * prompt and dismisses the dialog without creating an order.
	 */
	private void onRefuelClick() {
		final double[] amount = new double[1];
		final double[] litres = new double[1];
		new Thread(new Runnable() {

			@Override
			public void run() {
				switch (buySpinner.getSelectedItemPosition()) {
					case 0:
					continueOperationProcess(litres, amount);
					break;
					case 1:
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							Editable amountEd = etCashAmt.getText();
							if (amountEd.length() == 0) {
								Toast toast = Toast.makeText(
										FuelGeneralActivity.this,
										getResources().getString(
												R.string.enter_amount),
										Toast.LENGTH_SHORT);
								toast.show();
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} else {
								try {
									amount[0] = Double.parseDouble(amountEd
											.toString());
									continueOperationProcess(litres, amount);
								} catch (NumberFormatException e) {
									Toast.makeText(FuelGeneralActivity.this,
											R.string.enter_amount, Toast.LENGTH_SHORT).show();
									progressDialog.dismiss();
								}
							}
						}
					});
					break;
					case 2:
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							Editable litressEd = etGasAmt.getText();
							if (litressEd.length() == 0) {
								Toast toast = Toast.makeText(
										FuelGeneralActivity.this,
										getResources().getString(
												R.string.enter_litres),
										Toast.LENGTH_SHORT);
								toast.show();
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} else {
								try {
									litres[0] = Double.parseDouble(litressEd
											.toString());
									continueOperationProcess(litres, amount);
								} catch (NumberFormatException e) {
									Toast.makeText(FuelGeneralActivity.this,
											R.string.enter_litres, Toast.LENGTH_SHORT).show();
									progressDialog.dismiss();
								}
							}
						}
					});
					break;
				}
			}
		}).start();
	}

	/**
	 * Creates the order, then prepares payment, then picks the confirmation step. The pump sent is
	 * the spinner position plus one, so selecting the first entry, labelled "1", sends 1.
	 */
	private void continueOperationProcess(final double[] litres,
			final double[] amount) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Reads both spinners that setupUI filled, so it relies on a station having been
				// found.
				orderId = ApiConnector.checkAGassStation(
						FuelGeneralActivity.this, azs.getId(), azs
								.getFuelTypes()
								.get(fuelSpinner.getSelectedItemPosition())
								.getId(),
						columnSpinner.getSelectedItemPosition() + 1,
						litres[0], amount[0]);

				if (orderId == null) {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									FuelGeneralActivity.this,
									getResources().getString(R.string.error),
									Toast.LENGTH_LONG).show();
							onBackPressed();
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					});
				} else {
					// The prepare response holds the confirm type at index 0 and a success flag at
					// index 1.
					final Object[] resp = ApiConnector
							.sendFullAGassPaymentPrpRequest(
									FuelGeneralActivity.this, orderId);
					final Boolean state = (Boolean) resp[1];
					final ConfirmType confirmType = (ConfirmType) resp[0];
					if (state.booleanValue()) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								// PASS and CVV prompt for that credential, and NONE commits
								// directly; any other type is treated as an error.
								if (confirmType.ordinal() == ConfirmType.PASS
										.ordinal()) {
									checkCredentialAndDoOperation(FuelGeneralActivity.this
											.getResources().getString(
													R.string.enter_password));
								} else if (confirmType.ordinal() == ConfirmType.CVV
										.ordinal()) {
									checkCredentialAndDoOperation(FuelGeneralActivity.this
											.getResources().getString(
													R.string.enter_cvv));
								} else if (confirmType.ordinal() == ConfirmType.NONE
										.ordinal()) {
									checkCredentialAndDoOperation(null);
								} else {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Toast.makeText(
											FuelGeneralActivity.this,
											getResources().getString(
													R.string.msg_err), Toast.LENGTH_LONG)
											.show();
									onBackPressed();
								}
							}
						});
					}
					// A false state shows the error instead of the confirmation post above.
					if (!state.booleanValue()) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								Toast.makeText(
										FuelGeneralActivity.this,
										FuelGeneralActivity.this.getResources()
												.getString(R.string.error), Toast.LENGTH_LONG)
										.show();
								onBackPressed();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Registers this activity with a 1 ms interval and 0 m distance. It uses the network provider
	 * when that provider is enabled and Wi-Fi is on, or else the passive provider on API levels
	 * above 7 when enabled. With gpsRequest it also adds GPS if the device has it. Returns whether
	 * any provider was registered.
	 */
	public boolean requestLocationUpdates(LocationManager locationManager,
			boolean gpsRequest) {
		boolean isReqSent = false;
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				&& wifiManager.isWifiEnabled()) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1L, 0.0F, this);
			isReqSent = true;
		} else if (Build.VERSION.SDK_INT > 7) {
			if (locationManager
					.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.PASSIVE_PROVIDER, 1L, 0.0F, this);
				isReqSent = true;
			}
		}
		if (gpsRequest) {
			if (locationManager.getAllProviders().contains(
					LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1L, 0.0F, this);
				isReqSent = true;
			}
		}
		return isReqSent;
	}

	private void show(boolean isNeedShow) {
		if (isNeedShow) {
			progressDialog.show();
		}
	}

	/**
	 * Non-cancelable: yes opens location settings with request code 1, whose return relaunches the
	 * activity via onActivityResult; no explains that GPS is needed and goes back.
	 */
	private void showNoGpsDialog() {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.error));
		dlg.setMessage(getString(R.string.error_gps_not_enabled));

		dlg.setButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// NO_HISTORY keeps the settings screen off the back stack once the user
						// leaves it.
						i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivityForResult(i, 1);
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
		dlg.setButton2(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(
								FuelGeneralActivity.this,
								getResources()
										.getString(
												R.string.to_purchase_the_gasoline_you_want_to_include_GPS),
								Toast.LENGTH_LONG).show();
						onBackPressed();
					}
				});
		dlg.setCancelable(false);
		dlg.show();
	}

	/**
	 * Runs on the main thread after azs is set, filling the spinners that continueOperationProcess
	 * later reads.
	 */
	public void setupUI() {
		fuelSpinner = (Spinner) findViewById(R.id.fuelSpinner);
		fuelSpinner.setAdapter(getFuelTypeAdapter(FuelGeneralActivity.this));
		columnSpinner = (Spinner) findViewById(R.id.columnSpinner);
		columnSpinner.setAdapter(getColumnAdapter(FuelGeneralActivity.this));
		azs.getAddress();
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Item positions match azs.getFuelTypes(), so the selected position maps back to a fuel id.
	 */
	public ArrayAdapter<String> getFuelTypeAdapter(Activity act) {
		ArrayList<FuelItem> fuelItems = azs.getFuelTypes();
		String[] fuelTypeList = new String[fuelItems.size()];
		for (int i = 0; i < fuelItems.size(); i++) {
			fuelTypeList[i] = fuelItems.get(i).getName();
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(act,
				R.layout.m_spinner_item, fuelTypeList);
		aa.setDropDownViewResource(R.layout.m_spinner_item);

		return aa;
	}

	/**
	 * Labels pumps from 1 to colCount; a count of 3 gives "1", "2", "3", and a count of 0 gives an
	 * empty spinner.
	 */
	public ArrayAdapter<String> getColumnAdapter(Activity act) {
		int colCount = azs.getColCount();
		String[] fuelTypeList = new String[colCount];
		for (int i = 0; i < colCount; i++) {
			fuelTypeList[i] = Integer.toString(i + 1);
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(act,
				R.layout.m_spinner_item, fuelTypeList);
		aa.setDropDownViewResource(R.layout.m_spinner_item);

		return aa;
	}

	/**
	 * A null prompt means no confirmation is needed, so the commit is sent with an empty string.
	 * Otherwise a non-cancelable dialog labelled with the prompt collects the password or CVV: OK
	 * commits the entered text and Cancel goes back.
	 */
	private void checkCredentialAndDoOperation(final String credentialText) {
		if (credentialText == null) {
			runCmtOperation("");
		} else {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							FuelGeneralActivity.this);
					View viewMain = LayoutInflater.from(
							FuelGeneralActivity.this).inflate(
									R.layout.dialog_enter_pay_credentials, null);
					builder.setView(viewMain);
					final EditText enteredCredential = (EditText) viewMain
							.findViewById(R.id.depcET);
					final TextView enteredCredentialTV = (TextView) viewMain
							.findViewById(R.id.depcTV);
					enteredCredentialTV.setText(credentialText);
					builder.setCancelable(false);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									runCmtOperation(enteredCredential.getText()
											.toString());
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onBackPressed();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});
		}
	}

	/**
	 * Sends the commit for orderId on a worker thread; on success it opens FuelCheckerActivity
	 * with that id, otherwise it shows an error and goes back.
	 */
	private void runCmtOperation(final String confirm) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Blocking network call, hence the worker thread; the outcome is posted to the
				// main thread for navigation.
				final boolean state = ApiConnector.sendFullAGassPaymentCmtRequest(
						FuelGeneralActivity.this,
						orderId,
						confirm);
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						if (state) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							Intent intent = new Intent();
							intent.setClass(FuelGeneralActivity.this,
									FuelCheckerActivity.class);
							intent.putExtra(FuelConstants.PARAM_ORDER_ID, orderId);
							startActivity(intent);
						} else {
							Toast.makeText(FuelGeneralActivity.this,
									getResources().getString(R.string.error), Toast.LENGTH_LONG)
									.show();
							onBackPressed();
						}
					}
				});
			}
		}).start();
	}
}
