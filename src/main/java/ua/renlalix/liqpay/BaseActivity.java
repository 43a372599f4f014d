/*
 * Builds one of three main-screen layouts, connects its buttons to other screens and shows a
 * preview of up to three of App's cards. initViews starts a background fetch of static data,
 * registers this activity as CardListActivity's static dataset callback and inflates the chosen
 * layout. It then starts two card refreshes, first non-recursive and then recursive, and each one
 * redraws the preview on the UI thread when it ends. onDataSetChanged redraws the same list after
 * CardListActivity changes the default card. onDestroy clears App.keepRefreshing so the recursive
 * refresh can stop early.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ua.renlalix.console.ConsoleUtils;
import ua.renlalix.liqpay.adapters.MainListViewAdapter;
import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class BaseActivity extends Activity implements CardListActivity.OnDatasetChangeCallback {
    public static final String NFC = "nfc";
    /**
     * initViews shows this text, and makes the banner action button visible, only when it is
     * neither null nor empty at the time initViews runs; a subclass such as BaseActivityConsole
     * may also set it later through onBanner.
     */
    protected String bannerText;
    /**
     * Passed as the "message" extra to ChatActivity when the banner action is tapped; while it is
     * null or empty, the tap does nothing.
     */
    protected String chatText;
    /**
     * Inflated by all three layouts; only the recursive refresh hides it, so it stays visible
     * after the first, non-recursive pass.
     */
    protected ProgressBar pbNonBlocking;
    /**
     * buttonFAQ is inflated only by the light layout, so in the other layouts it stays null and
     * gets no listener.
     */
    protected Button bAddCard, buttonFAQ;
    protected Button buttonNFC;
    /**
     * Inflated only by the client layout; updateCardsView sets its text to the number of cards
     * beyond the three shown.
     */
    protected Button buttonMyCards;
    protected Button buttonSend;
    protected Button buttonHistory;
    protected TextView viewBannerText;
    protected ImageButton viewBannerAction;
    /**
     * Values for initViews' layout argument.
     */
    public static final int INIT_MAIN_CLIENT = 1;
    public static final int INIT_MAIN_NO_CLIENT = 2;
    public static final int INIT_MAIN_LIGHT = 3;

    /**
     * Both are replaced on each redraw, with a new adapter built over a fresh list from
     * App.getCardlist(3).
     */
    MainListViewAdapter lvAdapter;
    ListView lvMainOne;

    private ProgressDialog progressDialog;

    /**
     * layout picks one of the INIT_MAIN_* layouts, and any other value sets no content view. Each
     * layout inflates only some buttons, so the listeners below are attached only to fields that
     * are not null.
     */
    protected void initViews(final int layout) {
        // Runs on its own thread so initViews does not wait for it; the NFC button reads
        // App.staticData only when tapped, so its choice depends on what is there at that moment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiConnector.getStaticData(BaseActivity.this);
            }
        }).start();
        // A static field, so only the activity that called initViews most recently receives the
        // callback.
        CardListActivity.onDatasetChangeCallback = this;
        switch (layout) {
            case INIT_MAIN_CLIENT:
                setContentView(R.layout.main_window);
                buttonNFC = (Button) findViewById(R.id.bNfcMainWindow);
                buttonNFC.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                buttonSend = (Button) findViewById(R.id.bSendMainWindow);
                buttonSend.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                buttonHistory = (Button) findViewById(R.id.bHistoryMainWindow);
                buttonHistory.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                // Текст кнопки задаётся позже, по числу карт

                buttonMyCards = (Button) findViewById(R.id.bAllCardsPlusFive);
                buttonMyCards.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                pbNonBlocking = (ProgressBar) findViewById(R.id.pbNonBlocking);

                bAddCard = (Button) findViewById(R.id.bAddCard);
                bAddCard.setTypeface(FontUtilsRoboto
                        .getCondensedRegular(getAssets()));


                viewBannerText = (TextView) findViewById(R.id.bannerText);
                viewBannerText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
                viewBannerAction = (ImageButton) findViewById(R.id.bannerAction);


                // Both refreshes run at the same time on separate threads and each redraws the
                // list when it ends; the thread field keeps the second one.
                updateCardsView(false);
                updateCardsView(true);

                break;

            case INIT_MAIN_NO_CLIENT:
                // This layout has no "my cards" button, so buttonMyCards stays null and the
                // card-count text is skipped.
                setContentView(R.layout.main_window_no_client);

                // Основные кнопки
                buttonHistory = (Button) findViewById(R.id.bHistoryMainWindowNoClient);
                buttonHistory.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                buttonSend = (Button) findViewById(R.id.bSendMainWindowNoClient);
                buttonSend.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                buttonNFC = (Button) findViewById(R.id.bNfcMainWindowNoClient);
                buttonNFC.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                bAddCard = (Button) findViewById(R.id.bAddCard);
                bAddCard.setTypeface(FontUtilsRoboto
                        .getCondensedRegular(getAssets()));

                viewBannerText = (TextView) findViewById(R.id.bannerText);
                viewBannerText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
                viewBannerAction = (ImageButton) findViewById(R.id.bannerAction);


                pbNonBlocking = (ProgressBar) findViewById(R.id.pbNonBlocking);

                updateCardsView(false);
                updateCardsView(true);

                break;

            case INIT_MAIN_LIGHT:
                // The light layout inflates neither the Send button nor the banner views, so the
                // null checks below skip their wiring.
                setContentView(R.layout.main_window_light);

                buttonHistory = (Button) findViewById(R.id.bHistoryMainWindowLight);
                buttonHistory.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                buttonFAQ = (Button) findViewById(R.id.bFAQMainWindowLight);
                buttonFAQ.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                buttonNFC = (Button) findViewById(R.id.bNfcMainWindowLight);
                buttonNFC.setTypeface(FontUtilsRoboto.getLight(getAssets()));

                bAddCard = (Button) findViewById(R.id.bAddCard);
                bAddCard.setTypeface(FontUtilsRoboto
                        .getCondensedRegular(getAssets()));


                pbNonBlocking = (ProgressBar) findViewById(R.id.pbNonBlocking);

                updateCardsView(false);
                updateCardsView(true);

                break;

            default:
                break;
        }

        // These checks let one method serve every layout; for example, INIT_MAIN_LIGHT leaves
        // buttonSend null, and the default case leaves every view field null.
        if (buttonHistory != null) {
            buttonHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BaseActivity.this, HistoryActivity.class));
                }
            });
        }

        if (bAddCard != null) {
            bAddCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BaseActivity.this, AddCardActivity.class));
                }
            });
        }

        if (buttonNFC != null) {
            buttonNFC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no static data is present at tap time, the not-active options screen
                    // opens.
                    if (App.staticData == null)
                        startActivity(new Intent(BaseActivity.this, ContactlessOptionsActivityNfcNotActive.class));
                    else
                        startActivity(new Intent(BaseActivity.this, ContactlessOptionsActivityNfcActive.class));
                }
            });
        }

        if (buttonSend != null) {
            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending needs at least one card; otherwise the toast tells the user to add a
                    // card first.
                    if (!App.getCardlist().isEmpty()) {
                        startActivity(new Intent(BaseActivity.this, SendMoneyActivity.class));
                    } else {
                        Toast.makeText(BaseActivity.this,
                                "Для того чтобы иметь возможность совершать данную операцию Вам нужно добавить карту",
                                Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        if (buttonFAQ != null) {
            buttonFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a view intent with the vnd.youtube scheme and leaves starting it to
                    // Tool.startVideo.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:DTrM5YxLWJw"));
                    Tool.startVideo(BaseActivity.this, browserIntent);
                }
            });
        }

        // Both banner views are inflated only by the client and no-client layouts.
        if (viewBannerText != null && viewBannerAction != null) {
            viewBannerAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ConsoleUtils.isNullOrEmpty(chatText)) {
                        Intent intent = new Intent(BaseActivity.this, ChatActivity.class);
                        intent.putExtra("message", chatText);
                        startActivity(intent);
                    }
                }
            });

            // Shows the banner only when bannerText was set before initViews; a banner that
            // arrives later is shown by onBanner.
            if (!ConsoleUtils.isNullOrEmpty(bannerText)) {
                viewBannerText.setText(bannerText);
                viewBannerAction.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * The dialog cannot be cancelled, so the back key does not close it; it stays until dismiss is
     * called on it.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Holds only the last thread started, which is the recursive refresh; onDestroy does not wait
     * for it.
     */
    private Thread thread = null;

    /**
     * Each call starts a new thread that runs ApiConnector.updateCardList with the given flag and
     * then moves to the UI thread to redraw from App's card list.
     */
    private void updateCardsView(final boolean recursive) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiConnector.updateCardList(BaseActivity.this, recursive);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (recursive) {
                            pbNonBlocking
                                    .setVisibility(View.GONE);
                        }

                        // These views are looked up again on every redraw, not cached in fields.
                        final TextView tvNoCard = (TextView) findViewById(R.id.tv_nocard);
                        RelativeLayout rlAddCard = (RelativeLayout) findViewById(R.id.rlAddCard);

                        // Example: with 5 cards, the shown list has 3 entries, the add-card row is
                        // hidden and the button reads "Все карты +2"; with 2 cards, the row stays
                        // and the button text is unchanged.
                        if (App.getCardlist().size() != 0) {
                            tvNoCard.setVisibility(View.GONE);
                            final List<Card> shownCards = App.getCardlist(3);
                            lvMainOne = (ListView) findViewById(R.id.lvMainOne);
                            lvAdapter = new MainListViewAdapter(BaseActivity.this, R.layout.main_window_lv_item, shownCards);
                            lvMainOne.setAdapter(lvAdapter);
                            lvMainOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Every row opens the full card list, whatever position i was
                                    // tapped.
                                    startActivity(new Intent(BaseActivity.this, CardListActivity.class));
                                }
                            });
                            if (shownCards.size() == 3) {
                                rlAddCard.setVisibility(View.GONE);
                                if (buttonMyCards != null) {
                                    buttonMyCards.setText("Все карты +" + (App.getCardlist().size() - 3));
                                }

                            }
                        } else {
                            tvNoCard.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Runs on the UI thread, posted there by CardListActivity's handler. It redraws only the list,
     * not the no-card label, the add-card row or the count button, and it changes nothing when the
     * list is empty.
     */
    @Override
    public void onDataSetChanged() {
        if (App.getCardlist().size() != 0) {
            final List<Card> shownCards = App.getCardlist(3);
            lvMainOne = (ListView) findViewById(R.id.lvMainOne);
            lvAdapter = new MainListViewAdapter(BaseActivity.this, R.layout.main_window_lv_item, shownCards);
            lvMainOne.setAdapter(lvAdapter);
            lvMainOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    startActivity(new Intent(BaseActivity.this, CardListActivity.class));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // App.keepRefreshing is cleared to end the recursive fetch early; the UI thread does not
        // wait for the refresh thread, which may still be waiting for the network.
        if (thread != null)
            App.keepRefreshing = false;
    }
}
