/*
 * Shows a completion screen in Roboto fonts, with the current time formatted as yyyy-MM-dd HH:mm
 * in the default locale and time zone. The time is set only when App.staticData is non-null. Both
 * toMenu and back simply finish the activity.
 */
package ua.renlalix.liqpay;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ua.renlalix.liqpay.tools.FontUtilsRoboto;

public class HceCompleteActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.nfc_thanks1);

		TextView tvDateLabel = (TextView) findViewById(R.id.tvDateLabel);
		tvDateLabel.setTypeface(FontUtilsRoboto.getThin(getAssets()));
		
		TextView tvDate = (TextView) findViewById(R.id.tvDate);
		tvDate.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));

		Date date = new Date();
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String formattedDate = outputFormat.format(date);

		if (App.staticData != null){
			tvDate.setText(formattedDate);
		}
	}

	public void toMenu(View v){
		finish();
	}

	@Override
	public void onBackPressed(){
		finish();
	};
}
