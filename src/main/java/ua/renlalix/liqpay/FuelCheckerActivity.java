package ua.renlalix.liqpay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.json.JSONObject;

import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.liqpay.tools.FuelConstants;

/**
 * Waits for a fuel payment to reach a final status, polling by order id, then opens the success or
 * main screen.
 */
public class FuelCheckerActivity extends BaseActivity {
    /**
     * Poll interval in milliseconds; one status request is started per interval.
     */
    private static int POLL_INTERVAL = 1000;
    private volatile JSONObject response;
    private String orderId;
    /**
     * These flags are written by the poll threads and read by the loop thread, so they are volatile.
     */
    private volatile boolean receivedFinalResponse = false;
    private volatile boolean isFinishRefuel = false;
    private volatile boolean waitResponse = false;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fuel_refueling);
        Bundle bundle = getIntent().getExtras();
        // Without extras there is no order id to poll, so the screen closes at once.
        if (bundle != null) {
            orderId = bundle.getString(FuelConstants.PARAM_ORDER_ID);
            runWaitingThread();
        } else {
            finish();
        }
    }

    private void runWaitingThread() {
        waitResponse = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls the payment status every POLL_INTERVAL ms until a final status arrives or the user leaves
                while (!receivedFinalResponse && waitResponse) {
                    try {
                        // Each request runs on its own thread so the loop keeps its one-second
                        // pace; a slow request can overlap the next, and response holds the final
                        // reply only.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Object[] objectsResponce = ApiConnector.getAGassPaymentStatus(FuelCheckerActivity.this, orderId);
                                // Expects a three-element array: update-needed flag, status
                                // string (null when the reply has no payment), JSON body.
                                boolean isNeedUpdate = (Boolean) objectsResponce[0];
                                String status = (String) objectsResponce[1];
                                JSONObject jsonObjectResponce = (JSONObject) objectsResponce[2];
                                // A final status counts only when no update is needed; closed sets
                                // the success flag, error shows a toast, both end the loop. The
                                // final reply is stored and the flags set before the loop is ended.
                                if (!isNeedUpdate) {
                                    if (FuelConstants.STATUS_CLOSED.equals(status) || FuelConstants.STATUS_ERROR.equals(status)) {
                                        response = jsonObjectResponce;
                                        if (status.equals(FuelConstants.STATUS_ERROR)) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast toast = Toast.makeText(FuelCheckerActivity.this,
                                                            getString(R.string.fuel_error_call_help), Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            });
                                        } else {
                                            isFinishRefuel = true;
                                        }
                                        receivedFinalResponse = true;
                                    }
                                }
                            }
                        }).start();
                        Thread.sleep(POLL_INTERVAL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An error leaves isFinishRefuel false and goes to MainActivity; after a back press
                // or destroy (waitResponse false) the screen is already left and nothing is started.
                if (isFinishRefuel) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSuccessScreen();
                        }
                    });
                } else if (waitResponse) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClass(FuelCheckerActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }
                    });
                }
            }
        }).start();
    }

    private void showSuccessScreen() {
        Intent intent = new Intent();
        intent.setClass(FuelCheckerActivity.this, FuelSuccessActivity.class);
        intent.putExtra(FuelConstants.PARAM_AZS_RESP, response.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Stops the loop after its current sleep, opens the main screen and closes this one.
        waitResponse = false;
        Intent intent = new Intent();
        intent.setClass(FuelCheckerActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the loop after its current sleep.
        waitResponse = false;
        super.onDestroy();
    }
}
