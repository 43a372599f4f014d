/*
 * First step of NFC card activation for users who are not clients. The spinner lists cards from
 * App.getCardlist() whose trimmed type is not liqpay, and makes each selected card the app
 * default. Tapping the add label or icon checks the CVV with Tool.validCvv. If it is valid, the
 * CVV and the default card id are passed as "cvv" and "cardId" extras to the second step, and this
 * screen finishes.
 */
package ua.renlalix.liqpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.liqpay.adapters.CardsSpinnerAdapter;
import ua.renlalix.liqpay.model.Card;
import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class NfcCardActivationFirstStepNoClientActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * CVV input, read only when the add control is tapped.
	 */
	private EditText cvv;
	private Spinner spCardPay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_card_activation_no_client);

		TextView tvLayoutLabel = (TextView) findViewById(R.id.tvLayoutLabel);
		tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(this.getAssets()));
		TextView tvTextForClient = (TextView) findViewById(R.id.tvTextForClient);
		tvTextForClient.setTypeface(FontUtilsRoboto.getLightItalic(this.getAssets()));
		TextView tvFirstStepLabel = (TextView) findViewById(R.id.tvFirstStepLabel);
		tvFirstStepLabel.setTypeface(FontUtilsRoboto.getLight(this.getAssets()));
		TextView tvSecondStepLabel = (TextView) findViewById(R.id.tvSecondStepLabel);
		tvSecondStepLabel.setTypeface(FontUtilsRoboto.getLight(this.getAssets()));
		TextView tvThirdStepLabel = (TextView) findViewById(R.id.tvThirdStepLabel);
		tvThirdStepLabel.setTypeface(FontUtilsRoboto.getLight(this.getAssets()));

		TextView tvFirstStep = (TextView) findViewById(R.id.tvFirstStep);
		tvFirstStep.setTypeface(FontUtilsRoboto.getCondensedRegular(this.getAssets()));
		TextView tvSecondStep = (TextView) findViewById(R.id.tvSecondStep);
		tvSecondStep.setTypeface(FontUtilsRoboto.getCondensedRegular(this.getAssets()));
		TextView tvThirdStep = (TextView) findViewById(R.id.tvThirdStep);
		tvThirdStep.setTypeface(FontUtilsRoboto.getCondensedRegular(this.getAssets()));


        cvv = (EditText) findViewById(R.id.etCvvAddCard);
        cvv.setTypeface(FontUtilsRoboto.getLight(this.getAssets()));

        spCardPay = (Spinner) findViewById(R.id.spCardPay);
		// Final so the selection listener can index into it; spinner positions match the order of
		// this list.
		final List<Card> cardsNoLiqpay = new ArrayList<>();
		for (Card card : App.getCardlist()) {
			if (!"liqpay".equals(card.getType().trim()))
				cardsNoLiqpay.add(card);
		}
        // Emptiness is tested on the full list, so with no cards at all the spinner stays without
        // an adapter and listener.
        if (!App.getCardlist().isEmpty()) {
            CardsSpinnerAdapter cardsAdapter = new CardsSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, cardsNoLiqpay);
            cardsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCardPay.setAdapter(cardsAdapter);
            spCardPay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The spinner also reports its first item once the adapter is in place, so the
                    // first listed card becomes the default without a tap.
                    App.setDefCard(cardsNoLiqpay.get(i).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
		}

		TextView tvAdd = (TextView) findViewById(R.id.tvAdd);
		ImageView ivAdd = (ImageView) findViewById(R.id.ivAdd);
		tvAdd.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The add label and icon share this listener; clicks from other views do nothing.
		if (view.getId() == R.id.ivAdd || view.getId() == R.id.tvAdd) {
			String cvvString = cvv.getText().toString();
			// When the CVV fails the check, nothing happens here and the screen stays open.
			if (Tool.validCvv(this, cvvString)) {
                Intent i = new Intent(NfcCardActivationFirstStepNoClientActivity.this, NfcCardActivationSecondStepNoClientActivity.class);
                // The CVV travels in the extra exactly as typed, untrimmed.
                i.putExtra("cvv", cvvString);
                // The card id comes from App's default card, which the spinner listener sets.
                i.putExtra("cardId", App.getDefaultCard().getId());
                startActivity(i);
                // Finishing keeps this step off the back stack once the second step is open.
                finish();
			}
		}
	}
}
