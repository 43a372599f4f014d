/*
 * Builds the contactless menu shown when NFC is not active: scan to pay, NFC activation and, only
 * when Tool.hasNfc is true, a video item. The click handler in setAdapterToListView maps list
 * positions to actions in the order initContactlessOptionsList adds them. Activation first checks
 * device capability and sends unsupported devices to CardIsCreatedActivity with a reason code.
 * Supported devices query ApiConnector.isNfcCardsForActivation on a background thread, and a
 * UI-thread callback then picks one of three activation screens from App state.
 */
package ua.renlalix.liqpay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

import ua.renlalix.liqpay.adapters.ContactlessArrayAdapter;
import ua.renlalix.liqpay.model.ContactlessOptionsItem;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class ContactlessOptionsActivityNfcNotActive extends ContactlessOptionsActivityBase {
	
	
	@Override
	protected void initContactlessOptionsList() {
		// Sets the layout first so the findViewById lookups here and in setAdapterToListView can
		// resolve.
		setContentView(R.layout.contactless_options_activity);
	    TextView tvLayoutLabel = (TextView)findViewById(R.id.tvLayoutLabel);
	    tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));

		ArrayList<ContactlessOptionsItem> arrayList = new ArrayList<ContactlessOptionsItem>();
		ContactlessOptionsItem cItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.autorize),
				"Авторизация и оплата");
		arrayList.add(cItem);
		// The activation item sits at position 1, which case 1 of the click handler expects.
		cItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.nfc), "Активировать NFC");
		arrayList.add(cItem);
		// Optional and last, so positions 0 and 1 never shift; position 2 exists only when
		// Tool.hasNfc is true.
		if (Tool.hasNfc(this)) {
			cItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.playbig), "Как работает NFC");
			arrayList.add(cItem);
		}

		setAdapterToListView(arrayList);

	}

	@Override
	public void setAdapterToListView(ArrayList<ContactlessOptionsItem> arrayList) {
		ListView lvContactless = (ListView) findViewById(R.id.lvContactless);
		ContactlessArrayAdapter arrayAdapter = new ContactlessArrayAdapter(this, arrayList);
		lvContactless.setAdapter(arrayAdapter);
		lvContactless.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 scans, 1 activates NFC, 2 plays the video.
				switch (position) {
				case 0:
					Intent intentScan = new Intent(ContactlessOptionsActivityNfcNotActive.this, CaptureActivity.class);
					intentScan.setAction("com.google.zxing.client.android.SCAN");
					intentScan.addCategory(Intent.CATEGORY_DEFAULT);
					intentScan.putExtra("SCAN_FORMATS", "");
					intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// Request code 1 tags the scanner's result when it returns.
					startActivityForResult(intentScan, 1);
					break;
				case 1:
					// Final so the nested background and UI-thread runnables can capture it.
					final ProgressDialog dialog = new ProgressDialog(ContactlessOptionsActivityNfcNotActive.this);
					dialog.setMessage(getResources().getString(R.string.wait));
					// The dialog is shown before the capability checks; the three
					// CardIsCreatedActivity branches dismiss it at once, the background path when
					// its answer arrives.
					dialog.show();

					// Example: a device with NFC whose SDK fails Tool.validSdk makes this
					// condition false, then matches the next check and receives OLD_SDK.
					if (!Tool.hasNfc(ContactlessOptionsActivityNfcNotActive.this)
							&& !Tool.validSdk(ContactlessOptionsActivityNfcNotActive.this)) {
						Intent i = new Intent(ContactlessOptionsActivityNfcNotActive.this, CardIsCreatedActivity.class);
						i.putExtra(CHECK_NFC_FLAG, NOTHING);
						startActivity(i);
						dialog.dismiss();
					} else {
						if (!Tool.validSdk(ContactlessOptionsActivityNfcNotActive.this)) {
							Intent i = new Intent(ContactlessOptionsActivityNfcNotActive.this, CardIsCreatedActivity.class);
							i.putExtra(CHECK_NFC_FLAG, OLD_SDK);
							startActivity(i);
							dialog.dismiss();
						} else {
							if (!Tool.hasNfc(ContactlessOptionsActivityNfcNotActive.this)) {
								Intent i = new Intent(ContactlessOptionsActivityNfcNotActive.this, CardIsCreatedActivity.class);
								i.putExtra(CHECK_NFC_FLAG, NO_NFC);
								startActivity(i);
								dialog.dismiss();
							} else {
								// Only a device that passes both checks reaches the network call,
								// which runs on this worker thread rather than the main thread.
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											// result is a Boolean; unboxing it in if (result) throws
											// if the call returns null.
											final Boolean result = ApiConnector.isNfcCardsForActivation(ContactlessOptionsActivityNfcNotActive.this);
											// The screen switch runs on the UI thread because
											// startActivity and the dialog must be used from it.
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													// The call's return value says the request worked;
													// App.isNfcCardsForActivation, a string compared to
													// "true", picks which activation screen follows;
													// without an NFC card, the card list picks the screen.
													if (result) {
														if ("true".equals(App.isNfcCardsForActivation)) {
															startActivity(new Intent(
																	ContactlessOptionsActivityNfcNotActive.this,
																	NfcCardActivationClientFirstStep.class));
														} else {
															startActivity(new Intent(
																	ContactlessOptionsActivityNfcNotActive.this,
																	App.getCardlist().isEmpty() ? NfcCardActivationFirstStepNoClientActivityNoCards.class
																			: NfcCardActivationFirstStepNoClientActivity.class));
														}
													}
													// Runs whether result is true or false; on false the
													// dialog closes and no screen opens.
													dialog.dismiss();

												}
											});
										} catch (final Exception e) {
											// Any exception from the call or from scheduling the
											// UI runnable is printed and the worker thread ends.
											e.printStackTrace();
										}

									}
								}).start();
							}
						}

					}
					break;
				// Reached only when the optional video item was added.
				case 2:
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:DTrM5YxLWJw"));
					// Tool.startVideo receives the vnd.youtube intent and decides how to open it.
					Tool.startVideo(ContactlessOptionsActivityNfcNotActive.this, browserIntent);
					break;

				default:
					break;
				}

			}
		});

	}
}
