/*
 * Shows a completion screen with the sum from the "sum" extra and the current local time. It
 * closes by finishing itself from either the toMenu handler or the back button.
 */
package ua.renlalix.liqpay;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ua.renlalix.liqpay.tools.FontUtilsRoboto;

public class NfcCardCompletionThanksActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_card_completion_thanks);
		
		 TextView tvDateLabel = (TextView)findViewById(R.id.tvDateLabel);
		 tvDateLabel.setTypeface(FontUtilsRoboto.getThin(getAssets()));
		
		 TextView tvSumLabel = (TextView)findViewById(R.id.tvSumLabel);
		 tvSumLabel.setTypeface(FontUtilsRoboto.getThin(getAssets()));
		
		 TextView tvDate = (TextView)findViewById(R.id.tvDate);
		 tvDate.setTypeface(FontUtilsRoboto.getCondensedRegular(getAssets()));
		
		 TextView tvSum = (TextView)findViewById(R.id.tvSum);
		 String sum = getIntent().getStringExtra("sum");
		 // Without a "sum" extra, the view keeps the text the layout gives it.
		 if(sum!=null){
		 	tvSum.setText(sum);
		 }
		 tvSum.setTypeface(FontUtilsRoboto.getLight(getAssets()));
		
		 Date date = new Date();
		 // The pattern gives year-month-day and 24-hour time to the minute, without seconds.
		 SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		 String formattedDate = outputFormat.format(date);
		
		 // The date is set only when App.staticData is not null; otherwise tvDate keeps its layout
		 // text.
		 if(App.staticData != null){
			 tvDate.setText(formattedDate);
		 }
	}
	
	public void toMenu(View v){
		finish();
	}
	
	@Override
	public void onBackPressed(){
	   finish();
	}
}
