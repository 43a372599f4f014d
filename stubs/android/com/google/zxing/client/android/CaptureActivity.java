/*
 * Stand-in for the barcode scanner library's CaptureActivity. The real one reads a QR code with
 * the camera, a device this host lacks: this screen shows a field for the text the camera would
 * read and returns it as the SCAN_RESULT extra (RESULT_OK), or RESULT_CANCELED on back.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		final EditText code = new EditText(this);
		code.setHint("QR");
		Button done = new Button(this);
		done.setText("OK");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets only SCAN_RESULT; the zxing CaptureActivity also adds SCAN_RESULT_FORMAT.
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code.getText().toString()));
				finish();
			}
		});
		root.addView(code);
		root.addView(done);
		setContentView(root);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
