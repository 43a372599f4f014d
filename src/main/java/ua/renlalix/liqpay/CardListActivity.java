/*
 * Lists all of App's cards and lets the user make a tapped card the default. A tap starts a thread
 * that calls ApiConnector.setDefCard and reorders App's list, then posts the result to the UI
 * thread. On success it marks the card, records it in App, tells the static callback so the main
 * screen redraws its preview, and closes. On failure it shows an error toast and clears the card's
 * default flag.
 */
package ua.renlalix.liqpay;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ua.renlalix.liqpay.adapters.MainListViewAdapter;
import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;

public class CardListActivity extends ListActivity {

    /**
     * Created during construction, which Android runs on the main thread, so posted runnables run
     * on the UI thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private MainListViewAdapter mainListViewAdapter;

    /**
     * Set by BaseActivity.initViews; it must be set before a successful tap, or the call in the
     * success branch throws NullPointerException.
     */
    public static OnDatasetChangeCallback onDatasetChangeCallback;

    public interface OnDatasetChangeCallback {
        public void onDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.cardlist_window);

        TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
        tvLayoutLabel.setTypeface(FontUtilsRoboto
                .getCondensedRegular(getAssets()));

        final List<Card> cards = App.getCardlist();
        mainListViewAdapter = new MainListViewAdapter(this,R.layout.card_list_item,cards);
        setListAdapter(mainListViewAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Kept before rearrangeDefCard swaps it to the top, where position names another card.
                final Card card = cards.get(position);
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        Log.d("tag",  "set default card request begin");
                        // Runs off the UI thread; rez is false when the request fails, and the
                        // card is then not marked as default.
                        final boolean rez = ApiConnector.setDefCard(CardListActivity.this, cards.get(position).getId());
                        // Logs the default card as App holds it at this point, before
                        // rearrangeDefCard and setDefCard run.
                        Log.d("default", App.getDefCard().getName());
                        // Reorders App's list before the outcome is checked, so it also runs when
                        // rez is false.
                        App.rearrangeDefCard();
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                if(!rez){
                                    Toast.makeText(CardListActivity.this, R.string.msg_err, Toast.LENGTH_SHORT).show();
                                    card.setDefalut(false);
                                }else{
                                	card.setDefalut(true);
                                	App.setDefCard(card.getId());
                                	// Redraws the main screen's preview before this screen closes,
                                	// so the new default shows on return.
                                	onDatasetChangeCallback.onDataSetChanged();
                                	Toast.makeText(CardListActivity.this, getText(R.string.messageInformation_carddefaultChanged), Toast.LENGTH_LONG).show();
                                	finish();
                                }
                               
                            }
                        });
                    }
                }).start();
            }
        });
        super.onCreate(savedInstanceState);
    }

    public void addCard(View v) {
        startActivity(new Intent(CardListActivity.this, AddCardActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed, which finishes the activity, so the caller receives
        // result code 12.
        setResult(12);
        super.onBackPressed();
    }

}
