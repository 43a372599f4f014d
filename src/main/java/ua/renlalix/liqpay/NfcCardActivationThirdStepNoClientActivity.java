/*
 * Shows the last screen of the activation flow, reached from the second step after a successful
 * request. onCreate only styles the labels with Roboto typefaces from assets and registers this
 * activity as the click listener for the menu text and icon. The first and second steps each
 * finish themselves after starting the next step. So when this screen finishes, control returns to
 * whichever activity launched the first step.
 */
package ua.renlalix.liqpay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ua.renlalix.liqpay.tools.FontUtilsRoboto;
import ua.renlalix.liqpay.tools.Tool;

/**
 * Final screen of the activation flow. It sets fonts, opens the help video from faq, and returns
 * to the menu by finishing itself.
 */
public class NfcCardActivationThirdStepNoClientActivity extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_card_activation_no_client_third_step);
		
        // The first and second steps use the same header view ids and typefaces, so a change to
        // this header should be made in all three screens.
        TextView tvLayoutLabel = (TextView)findViewById(R.id.tvLayoutLabel);
        tvLayoutLabel.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        TextView tvTextForClient = (TextView)findViewById(R.id.tvTextForClient);
        tvTextForClient.setTypeface(FontUtilsRoboto.getLightItalic(getAssets()));

        TextView tvFirstStepLabel = (TextView)findViewById(R.id.tvFirstStepLabel);
		tvFirstStepLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
        TextView tvSecondStepLabel = (TextView)findViewById(R.id.tvSecondStepLabel);
		tvSecondStepLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
        TextView tvThirdStepLabel = (TextView)findViewById(R.id.tvThirdStepLabel);
		tvThirdStepLabel.setTypeface(FontUtilsRoboto.getLight(getAssets()));
        
		TextView tvFirstStep = (TextView)findViewById(R.id.tvFirstStep);
        tvFirstStep.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        TextView tvSecondStep = (TextView)findViewById(R.id.tvSecondStep);
        tvSecondStep.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        TextView tvThirdStep = (TextView)findViewById(R.id.tvThirdStep);
        tvThirdStep.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        
        TextView tvClientActivationInfo = (TextView)findViewById(R.id.tvClientActivationInfo);
        tvClientActivationInfo.setTypeface(FontUtilsRoboto.getLightItalic(getAssets()));
        
        TextView tvPinInfo = (TextView)findViewById(R.id.tvPinInfo);
        tvPinInfo.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
        
        TextView tvThanks = (TextView)findViewById(R.id.tvThanks);
        tvThanks.setTypeface(FontUtilsRoboto.getMedium(getAssets()));

        TextView tvFAQ = (TextView)findViewById(R.id.tvFAQ);
        tvFAQ.setTypeface(FontUtilsRoboto.getLight(getAssets()));
        
		TextView tvToMenu = (TextView)findViewById(R.id.tvToMenu);
		ImageView ivToMenu = (ImageView)findViewById(R.id.ivToMenu);	
		
		tvToMenu.setOnClickListener(this);
		ivToMenu.setOnClickListener(this);
	}

	/**
	 * Handler for a view click declared in the layout. The vnd.youtube scheme needs an app that
	 * can handle it; with none installed, the video's web page opens.
	 */
	public void faq(View v)
    {
        // The intent is only built here; Tool.startVideo receives it together with this activity
        // and decides how to launch it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:DTrM5YxLWJw"));
        Tool.startVideo(this, browserIntent);
    }

	@Override
	public void onClick(View v) {
		// Both the text and the icon lead out, and clicks from any other view are ignored.
		if (v.getId() == R.id.ivToMenu || v.getId() == R.id.tvToMenu){
			finish();
		}
	}
}
