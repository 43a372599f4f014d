/*
 * Handles two custom broadcasts: START opens HceInitActivity unless App.nfcProcess already marks a
 * run in progress, and ERROR shows the err_msg extra as a toast; any other action is only logged.
 */
package ua.renlalix.liqpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class NFCReceiver extends BroadcastReceiver {

    public static final String ERR_MSG = "err_msg";

    @Override
    public void onReceive(Context context, Intent i) {
        String action = i.getAction();
        Log.v("~~", "receiving action: " + action);
        if ("ua.renlalix.liqpay.START".equals(action)) {
            if (!App.nfcProcess) {
                // The flag is set before launching, so a repeated START only logs, and nothing
                // here clears it.
                App.nfcProcess = true;
                Intent intent = new Intent(context, HceInitActivity.class);
                // A receiver's context is not an activity, so starting an activity from it needs
                // NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
            else
                Log.v("~~", "already started");
        }
        else if ("ua.renlalix.liqpay.ERROR".equals(action)) {
            Toast.makeText(context, i.getStringExtra(ERR_MSG), Toast.LENGTH_LONG).show();
        }
        else
            Log.v("~~", "unknown action: " + action);

    }
}
