/*
 * Final screen of client NFC activation: it applies fonts to the step labels and info text, lets
 * the FAQ label open a video through Tool.startVideo, and closes on toMenu.
 */
package ua.renlalix.liqpay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

public class NfcCardActivationClientSecondStep extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_card_activation_show_pin);

		// These use the same label ids and font roles as the first step: headings in condensed
		// regular, client text in light italic, step labels in light.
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

        TextView tvClientActivationInfo = (TextView) findViewById(R.id.tvClientActivationInfo);
        tvClientActivationInfo.setTypeface(FontUtilsRoboto.getLightItalic(this.getAssets()));
        TextView tvThanks = (TextView) findViewById(R.id.tvThanks);
        // The thanks line alone uses the medium weight.
        tvThanks.setTypeface(FontUtilsRoboto.getMedium(this.getAssets()));
        TextView tvFAQ = (TextView) findViewById(R.id.tvFAQ);
        tvFAQ.setTypeface(FontUtilsRoboto.getLight(this.getAssets()));
        // The FAQ label is made clickable here in code, with an anonymous listener.
        tvFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The vnd.youtube scheme opens the video in an app that handles that scheme; if no
                // app on the device does, the video's web page opens.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:DTrM5YxLWJw"));
                // The intent is passed to Tool.startVideo instead of a direct startActivity call.
                Tool.startVideo(NfcCardActivationClientSecondStep.this, browserIntent);
            }
        });
	}

    /**
     * This only finishes; the first step already closed itself, so control returns to whatever
     * screen lay beneath it.
     */
    public void toMenu(View v) {
        finish();
    }
}
