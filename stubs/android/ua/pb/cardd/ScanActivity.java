/*
 * Stand-in for the card-detector library's ScanActivity. The real one reads a card's number with
 * the camera, a device this host lacks: this screen shows a field for the number the camera would
 * read and returns it as a Card in the "ua.pb.cardd.result" extra (RESULT_OK).
 */
package ua.pb.cardd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		final EditText number = new EditText(this);
		number.setInputType(InputType.TYPE_CLASS_NUMBER);
		number.setHint("0000 0000 0000 0000");
		Button done = new Button(this);
		done.setText("OK");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("ua.pb.cardd.result", new Card(number.getText().toString())));
				finish();
			}
		});
		root.addView(number);
		root.addView(done);
		setContentView(root);
	}
}
