/*
 * Loads the operation history of the default card on a worker thread each time the screen resumes,
 * sorts it newest first and fills the list. When there is nothing to show, it closes the screen
 * with a notice. The operations field is written by the worker, and the UI-thread callback that
 * the worker posts after the sort reads it.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;

import ua.renlalix.liqpay.adapters.HistoryAdapter;
import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.model.Operation;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;

public class HistoryActivity extends Activity {
	private ProgressDialog dialog;
	private HistoryAdapter adapter;
	private Operation[] operations;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.history_window);
		TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
		tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
		
		adapter = new HistoryAdapter(this);
		ListView list = (ListView) findViewById(R.id.hist_list);
		list.setAdapter(adapter);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		dialog= new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.wait));
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If several cards are marked default the last one wins, since the loop never
				// breaks; with none, cardId stays empty and no request is made.
				String cardId = "";
				for (Card c : App.getCardlist()) {
					if(c.isDefalut()){
						cardId = c.getId();
					}
				}
				if("".equals(cardId)){
					operations = new Operation[0];
				}else{
					operations = ApiConnector.getHistory(HistoryActivity.this, cardId);
				}
				Arrays.sort(operations, new Comparator<Operation>() {

					@Override
					public int compare(Operation op1, Operation op2) {
						// Reversed operands give descending order: for dates d1 before d2,
						// comparing the d1 operation with the d2 operation is positive, so the
						// later operation comes first.
						return op2.getDate().compareTo(op1.getDate());
					}
					
				});
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							dialog.dismiss();
						}catch(Exception e){
							e.printStackTrace();
						}
						// An empty result, including the no-default-card case, shows a toast and
						// finishes the activity instead of leaving an empty list.
						if(operations.length  > 0){
							adapter.setHistory(operations);
							adapter.notifyDataSetChanged();
						}else{
							Toast.makeText(HistoryActivity.this, R.string.no_history, Toast.LENGTH_LONG).show();
							HistoryActivity.this.finish();
						}
					}
				});
			}
		}).start();
	}
}
