/*
 * First step of NFC card activation for clients. Cards from App.getCardlistNfc() whose type is not
 * liqpay fill a spinner, and each selection becomes the app's default card. showPin sends that
 * default card to ApiConnector.nfcSetCard on a worker thread; on success it reloads static data
 * and opens the second step, while a false result or a LiqpayException shows a toast. Every
 * outcome dismisses the progress dialog and finishes this screen on the UI thread.
 */
package ua.renlalix.liqpay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.liqpay.adapters.CardsSpinnerAdapter;
import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.model.LiqpayException;
import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;

public class NfcCardActivationClientFirstStep extends BaseActivity {

    /**
     * This is the same list object that is given to the adapter, filled once in onCreate.
     */
    private List<Card> arrayCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_card_activation);

        TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
        tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(this.getAssets()));
        TextView tvTextForClient = (TextView) findViewById(R.id.tvTextForClient);
        tvTextForClient.setTypeface(FontUtilsRoboto.getLightItalic(this.getAssets()));
        TextView tvFirstStepLabel = (TextView) findViewById(R.id.tvFirstStepLabel);
        tvFirstStepLabel.setTypeface(FontUtilsRoboto.getLight(this.getAssets()));
        TextView tvSecondStepLabel = (TextView) findViewById(R.id.tvSecondStepLabel);
        tvSecondStepLabel.setTypeface(FontUtilsRoboto.getLight(this.getAssets()));

        TextView tvFirstStep = (TextView) findViewById(R.id.tvFirstStep);
        tvFirstStep.setTypeface(FontUtilsRoboto.getCondensedRegular(this.getAssets()));
        TextView tvSecondStep = (TextView) findViewById(R.id.tvSecondStep);
        tvSecondStep.setTypeface(FontUtilsRoboto.getCondensedRegular(this.getAssets()));

        List<Card> cardsNoLiqpay = new ArrayList<>();
        for (Card card : App.getCardlistNfc()) {
            // The type is trimmed and then compared case-sensitively: " liqpay " is dropped, while
            // "LiqPay" stays in the list.
            if(!"liqpay".equals(card.getType().trim())){
                cardsNoLiqpay.add(card);
            }
        }
        // the spinner shows exactly these cards, so selection indexes map onto this list
        arrayCards = cardsNoLiqpay;

        Spinner spinner = (Spinner) findViewById(R.id.spinnerNfcCard);
        // With no eligible card, no adapter or listener is set, so the default card keeps whatever
        // value App already holds.
        if (!arrayCards.isEmpty()) {
            CardsSpinnerAdapter nfcCardsAdapter = new CardsSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, cardsNoLiqpay);
            nfcCardsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(nfcCardsAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Besides user choices, the spinner reports its first item once it is laid out
                    // with the adapter, so the first card becomes the default without a tap.
                    App.setDefCard(arrayCards.get(position).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    public void showPin(View v) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.wait));
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the default card set by the spinner listener, not a value read from the
                    // spinner itself.
                    boolean result = ApiConnector.nfcSetCard(NfcCardActivationClientFirstStep.this, App.getDefaultCard().getId());

                    if (result) {
                        // Runs on the worker thread and only after a successful binding, so it
                        // completes before the second step starts.
                        ApiConnector.getStaticData(NfcCardActivationClientFirstStep.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                startActivity(new Intent(NfcCardActivationClientFirstStep.this, NfcCardActivationClientSecondStep.class));
                                // Finishing here means the second step's toMenu returns to the
                                // screen that opened this one.
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // Any false result from nfcSetCard gets this fixed message rather
                                // than a reason from the server.
                                Toast.makeText(NfcCardActivationClientFirstStep.this, "Ошибка подвязки карты", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }

                } catch (final LiqpayException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(NfcCardActivationClientFirstStep.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }
}
