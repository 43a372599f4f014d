/*
 * Builds the contactless-payment menu shown when NFC is active and turns each tap into a screen
 * change or a background request. initContactlessOptionsList fills a list with three fixed items,
 * plus a fourth video item only when Tool.hasNfc is true, and hands it to setAdapterToListView.
 * setAdapterToListView binds the adapter and maps click positions to actions. Because the switch
 * keys on position, the order in which items are added is the contract between the two methods.
 * The new-PIN request runs on a plain thread and reports back through runOnUiThread.
 */
package ua.renlalix.liqpay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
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

/**
 * Relies on the inherited CHECK_NFC_FLAG extra key and its NOTHING, OLD_SDK and NO_NFC values to
 * tell CardIsCreatedActivity why a card cannot be made.
 */
public class ContactlessOptionsActivityNfcActive extends ContactlessOptionsActivityBase {

	@Override
	protected void initContactlessOptionsList() {
		// The layout must be set before the findViewById calls here and in setAdapterToListView,
		// or they find no views.
		setContentView(R.layout.contactless_options_activity);
	    TextView tvLayoutLabel = (TextView)findViewById(R.id.tvLayoutLabel);
	    tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
		ArrayList<ContactlessOptionsItem> arrayList = new ArrayList<ContactlessOptionsItem>();
		
		ContactlessOptionsItem cItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.autorize),
				"Авторизация и оплата");
		arrayList.add(cItem);
		cItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.nfc), "Получить новый PIN");
		arrayList.add(cItem);
		cItem = new ContactlessOptionsItem(getResources().getDrawable(R.drawable.nfc), "Пополнить PayPass карту");
		arrayList.add(cItem);

		// The video item is the only optional one and is added last, so leaving it out keeps
		// positions 0 to 2 unchanged; position 3 exists only when Tool.hasNfc is true.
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
				// Positions follow the add order: 0 scan and pay, 1 new PIN, 2 top up the card, 3
				// video.
				switch (position) {
				case 0:
					// Starts the bundled ZXing scanner directly by class, with the standard scan
					// action and default category.
					Intent intentScan = new Intent(ContactlessOptionsActivityNfcActive.this, CaptureActivity.class);
					intentScan.setAction("com.google.zxing.client.android.SCAN");
					intentScan.addCategory(Intent.CATEGORY_DEFAULT);
					intentScan.putExtra("SCAN_FORMATS", "");
					intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// The scan result comes back tagged with request code 1.
					startActivityForResult(intentScan, 1);
					break;
				case 1:
					// Declared final so the background and UI-thread runnables can capture the
					// dialog and dismiss it later.
					final ProgressDialog dialog = new ProgressDialog(ContactlessOptionsActivityNfcActive.this);
					dialog.setMessage(getResources().getString(R.string.wait));
					dialog.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The blocking network call runs on this worker thread, keeping it off
							// the main thread; only the boolean outcome is passed back.
							final boolean result = ApiConnector.getPin(ContactlessOptionsActivityNfcActive.this);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Dismissing and toasting touch views, so both run inside
									// runOnUiThread; a true result shows the message that an SMS
									// with the new PIN was sent, and false asks the user to try
									// later.
									dialog.dismiss();
									if (result) {
										Toast.makeText(ContactlessOptionsActivityNfcActive.this,
												"На ваш телефон выслана смс с новым Pin кодом", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(ContactlessOptionsActivityNfcActive.this, "Попробуйте позже",
												Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}).start();

					break;
				case 2:
					// Checks run in this order: both missing gives NOTHING, then old SDK alone
					// gives OLD_SDK, then missing NFC gives NO_NFC; only a device passing both
					// reaches the card screen.
					if (!Tool.hasNfc(ContactlessOptionsActivityNfcActive.this) && !Tool.validSdk(ContactlessOptionsActivityNfcActive.this)) {
						Intent i = new Intent(ContactlessOptionsActivityNfcActive.this, CardIsCreatedActivity.class);
						i.putExtra(CHECK_NFC_FLAG, NOTHING);
						startActivity(i);
					} else {
						if (!Tool.validSdk(ContactlessOptionsActivityNfcActive.this)) {
							Intent i = new Intent(ContactlessOptionsActivityNfcActive.this, CardIsCreatedActivity.class);
							i.putExtra(CHECK_NFC_FLAG, OLD_SDK);
							startActivity(i);
						} else {
							if (!Tool.hasNfc(ContactlessOptionsActivityNfcActive.this)) {
								Intent i = new Intent(ContactlessOptionsActivityNfcActive.this, CardIsCreatedActivity.class);
								i.putExtra(CHECK_NFC_FLAG, NO_NFC);
								startActivity(i);
							} else {
								startActivity(new Intent(ContactlessOptionsActivityNfcActive.this, CompletePayPassCardActivity.class));
							}
						}

					}
					break;
				case 3:
					// Opens the video through the vnd.youtube scheme; with no handler for that
					// scheme, its web page.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:DTrM5YxLWJw"));
					Tool.startVideo(ContactlessOptionsActivityNfcActive.this, browserIntent);
					break;

				default:
					break;
				}

			}
		});
	}

}
