package ua.renlalix.liqpay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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
    private static int FAKE_TIMEOUT = 1000;
    private JSONObject response;
    private String orderId;
    private View view;
    /**
     * These flags are written by the poll threads and read by the loop thread without volatile or
     * locking.
     */
    private boolean recivedActualResponse = false;
    private boolean isFinishRefuel = false;
    private boolean waitResponse = false;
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
                // Polls the payment status every FAKE_TIMEOUT ms until a final status arrives or the user leaves
                while (!recivedActualResponse && waitResponse) {
                    try {
                        // Each request runs on its own thread so the loop keeps its one-second
                        // pace; a slow request can overlap the next, and response holds whichever
                        // finished last.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Object[] objectsResponce = ApiConnector.getAGassPaymentStatus(FuelCheckerActivity.this, orderId);
                                // Expects a three-element array: update-needed flag, status
                                // string, JSON body; a null status throws at 317.
                                boolean isNeedUpdate = (Boolean) objectsResponce[0];
                                String status = (String) objectsResponce[1];
                                JSONObject jsonObjectResponce = (JSONObject) objectsResponce[2];
                                // A final status counts only when no update is needed; closed sets
                                // the success flag, error shows a toast, both end the loop.
                                if (!isNeedUpdate) {
                                    if (status.equals(FuelConstants.STATUS_CLOSED) || status.equals(FuelConstants.STATUS_ERROR)) {
                                        recivedActualResponse = true;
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
                                    }
                                }
                                // Stored on every reply, final or not, for showSuccessScreen.
                                response = jsonObjectResponce;
                            }
                        }).start();
                        Thread.sleep(FAKE_TIMEOUT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both error and back-press leave isFinishRefuel false and go to MainActivity.
                if (isFinishRefuel) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSuccessScreen();
                        }
                    });
                } else {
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
        // Stops the loop after its current sleep; this screen is not finished here, and once the
        // loop exits it still posts the MainActivity start at 349.
        waitResponse = false;
        Intent intent = new Intent();
        intent.setClass(FuelCheckerActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
