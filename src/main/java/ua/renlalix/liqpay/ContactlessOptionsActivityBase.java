/*
 * Shows a list of contactless options and acts on a tap by its list position. Position 0 is
 * authorization and position 1 is NFC setup; a video item is added at position 2 only when the
 * device has NFC. A tap on position 0 starts a code scanner, and onActivityResult sends a scanned
 * login code to the server after the user confirms. A tap on position 1 checks SDK and NFC
 * support, then either opens CardIsCreatedActivity with a flag naming what is missing or asks the
 * server which activation screen to open. Network calls run on worker threads behind a progress
 * dialog.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

import ua.renlalix.liqpay.adapters.ContactlessArrayAdapter;
import ua.renlalix.liqpay.model.ContactlessOptionsItem;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class ContactlessOptionsActivityBase extends Activity {
	
	/**
	 * OLD_SDK, NO_NFC and NOTHING are the values sent to CardIsCreatedActivity under the extra key
	 * CHECK_NFC_FLAG.
	 */
	public static final String OLD_SDK = "oldsdk";
	public static final String NO_NFC = "nonfc";
	public static final String NOTHING = "nothing";
	public static final String CHECK_NFC_FLAG = "flag";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContactlessOptionsList();
	}
	
	protected void initContactlessOptionsList() {
		setContentView(R.layout.contactless_options_activity);
		TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
        tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
		ArrayList<ContactlessOptionsItem> arrayList = new ArrayList<ContactlessOptionsItem>();
		
		ContactlessOptionsItem authItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.autorize), "Авторизация и оплата");
		arrayList.add(authItem);
		ContactlessOptionsItem nfcItem;
		// The label depends on whether App.staticData has been loaded: null gives the activation
		// label, otherwise the settings label.
		if (App.staticData == null) 
			nfcItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.nfc), "Активировать NFC");
		else
			nfcItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.nfc), "Настройки NFC");
		arrayList.add(nfcItem);
		// The video item is added only when the device has NFC, so the list has two or three items
		// and position 2 exists only with NFC.
		if (Tool.hasNfc(this)) {
			ContactlessOptionsItem videoItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.playbig), "Как работает NFC");
			arrayList.add(videoItem);
		}

		setAdapterToListView(arrayList);
	}
	
	public void setAdapterToListView(final ArrayList<ContactlessOptionsItem> arrayList) {
		ListView lvContactless = (ListView) findViewById(R.id.lvContactless);
		ContactlessArrayAdapter arrayAdapter = new ContactlessArrayAdapter(this, arrayList);
		lvContactless.setAdapter(arrayAdapter);
		lvContactless.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions follow the order in which initContactlessOptionsList adds items, so
				// reordering that list means changing these cases to match.
				switch (position) {
					case 0:
						// Position 0 starts the scanner for request code 1, which is handled in
						// onActivityResult.
						Intent intentScan = new Intent(ContactlessOptionsActivityBase.this, CaptureActivity.class);
						intentScan.setAction("com.google.zxing.client.android.SCAN");
						intentScan.addCategory(Intent.CATEGORY_DEFAULT);
						intentScan.putExtra("SCAN_FORMATS", "");
						intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						
						startActivityForResult(intentScan, 1);
						
						break;
						
					case 1:
						final ProgressDialog dialog = new ProgressDialog(ContactlessOptionsActivityBase.this);
						dialog.setMessage(getResources().getString(R.string.wait));
						dialog.show();
						
						// Order matters: both checks failing gives NOTHING, then an old SDK alone
						// gives OLD_SDK, then missing NFC alone gives NO_NFC. These three
						// branches dismiss the progress dialog at once.
						if (!Tool.hasNfc(ContactlessOptionsActivityBase.this) && !Tool.validSdk(ContactlessOptionsActivityBase.this)) {
							Intent i = new Intent(ContactlessOptionsActivityBase.this, CardIsCreatedActivity.class);
							i.putExtra(CHECK_NFC_FLAG, NOTHING);
							startActivity(i);
							dialog.dismiss();
						} else if (!Tool.validSdk(ContactlessOptionsActivityBase.this)) {
							Intent i = new Intent(ContactlessOptionsActivityBase.this, CardIsCreatedActivity.class);
							i.putExtra(CHECK_NFC_FLAG, OLD_SDK);
							startActivity(i);
							dialog.dismiss();
						} else if (!Tool.hasNfc(ContactlessOptionsActivityBase.this)) {
							Intent i = new Intent(ContactlessOptionsActivityBase.this, CardIsCreatedActivity.class);
							i.putExtra(CHECK_NFC_FLAG, NO_NFC);
							startActivity(i);
							dialog.dismiss();
						} else {
							// The activation query runs off the UI thread. The dialog is dismissed
							// after the try/catch, so it closes whether the call succeeds or
							// throws.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// A false result, or a true result with
										// App.isNfcCardsForActivation equal to "true", opens
										// NfcCardActivationClientFirstStep. Otherwise the screen
										// depends on App.getCardlist(): the NoCards variant when
										// it is empty, or the NoClient variant when it has cards.
										Boolean result = ApiConnector.isNfcCardsForActivation(ContactlessOptionsActivityBase.this);
										if(result){
											if("true".equals(App.isNfcCardsForActivation)){
												startActivity(new Intent(ContactlessOptionsActivityBase.this, NfcCardActivationClientFirstStep.class));
											}else{
												if(App.getCardlist().isEmpty()){
													startActivity(new Intent(ContactlessOptionsActivityBase.this, NfcCardActivationFirstStepNoClientActivityNoCards.class));
												}else{
													startActivity(new Intent(ContactlessOptionsActivityBase.this, NfcCardActivationFirstStepNoClientActivity.class));
												}
											}
										}else{
											startActivity(new Intent(ContactlessOptionsActivityBase.this, NfcCardActivationClientFirstStep.class));
										}
									} catch (Exception e) {
										// On any exception, no activation screen opens; the only
										// effect is that the dialog is dismissed.
										e.printStackTrace();
									}
									dialog.dismiss();
								}
							}).start();
						}
						break;
						
					case 2:
						// This opens the video by the vnd.youtube scheme, or its web page when no
						// app handles that scheme.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:DTrM5YxLWJw"));
						Tool.startVideo(ContactlessOptionsActivityBase.this, browserIntent);
						break;

				}
			}
		});
	}
	
	/**
	 * Handles a scanned code: "login_" and "ATM_" codes are sent for login after confirmation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so cancelling the scanner does nothing. requestCode is not
		// checked, so any result returned to this activity is treated as a scan.
		if(resultCode == RESULT_OK) {
            String resultScanning = data.getStringExtra("SCAN_RESULT");
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.wait));
            // The dialog cannot be cancelled, which keeps the user on this screen until the server
            // responds.
            dialog.setCancelable(false);
            // Codes starting with "login_" or "ATM_" each get their own confirmation prompt. Any
            // other code shows msg_err without contacting the server.
            if(resultScanning.startsWith("login_")) {            	
            	new AlertDialog.Builder(this).setMessage(R.string.login_prompt_liqpay)
            	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						dialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The full scanned string, prefix included, is sent. The casts
								// require res[0] to hold a Boolean success flag and res[1] an
								// Integer response code.
								Object []res = ApiConnector.sendLoginCode(ContactlessOptionsActivityBase.this, resultScanning);
								final boolean rez = (Boolean) res[0];
								final Integer respCode = (Integer) res[1];
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										// Response code 444 returns to SplashActivity with
										// CLEAR_TOP instead of showing a toast. Any other code
										// shows msg_ok or msg_err depending on rez.
										if(respCode == 444) {
						        			Intent i = new Intent(ContactlessOptionsActivityBase.this, SplashActivity.class);
						        			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        			startActivity(i);
						        		}else
								            Toast.makeText(ContactlessOptionsActivityBase.this, (rez ? R.string.msg_ok : R.string.msg_err), Toast.LENGTH_LONG).show();
									}
								});
							}
							}).start();
					}
            	})
            	.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					// Cancel only closes the prompt, and no code is sent.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
            	}).setCancelable(false).show();
            }
            else if (resultScanning.startsWith("ATM_")) {
            	// The ATM branch repeats the login flow exactly and differs only in its prompt
            	// text.
            	new AlertDialog.Builder(this).setMessage(R.string.atm_login_prompt)
            	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						dialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								Object []res = ApiConnector.sendLoginCode(ContactlessOptionsActivityBase.this, resultScanning);
								final boolean rez = (Boolean) res[0];
								final Integer respCode = (Integer) res[1];
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										if(respCode == 444) {
						        			Intent i = new Intent(ContactlessOptionsActivityBase.this, SplashActivity.class);
						        			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        			startActivity(i);
						        		}else
								            Toast.makeText(ContactlessOptionsActivityBase.this, (rez ? R.string.msg_ok : R.string.msg_err), Toast.LENGTH_LONG).show();
									}
								});
							}
							}).start();
					}
            	})
            	.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
            	}).setCancelable(false).show();
            }
            else
            	Toast.makeText(this, R.string.msg_err, Toast.LENGTH_LONG).show();
        }
	}

}
