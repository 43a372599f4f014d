/*
 * Adds a text console to the main screen. Text typed into console_text opens ChatActivity with
 * that text, either on Enter or on a tap of the field's drawable. ConsoleSingleton delivers a
 * banner to onBanner, which fills the base class's banner views and stores the chat text that the
 * banner action sends. Only the banner callback does any work; the other console callbacks are
 * empty.
 */
package ua.renlalix.liqpay;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ua.renlalix.console.BreadCrumbs;
import ua.renlalix.console.Console;
import ua.renlalix.console.ConsoleEdit;
import ua.renlalix.console.ConsoleUtils;
import ua.renlalix.console.Message;
import ua.renlalix.console.OnConsoleListener;
import ua.renlalix.console.OnDrawableClickListener;
import ua.renlalix.example.ConsoleSingleton;
import ua.renlalix.liqpay.tools.Tool;

/**
 * onBanner writes to viewBannerText and viewBannerAction, so initViews must already have inflated
 * them, which only the client and no-client layouts do.
 */
public class BaseActivityConsole extends BaseActivity implements OnConsoleListener {

    protected void registerConsole() {

        final ConsoleEdit consoleEdit = (ConsoleEdit) findViewById(R.id.console_text);
        consoleEdit.setOnDrawableClickListener(new OnDrawableClickListener() {
            @Override
            public void onClick() {

                // Null or empty text is ignored. Otherwise the keyboard is hidden, the chat opens,
                // and the field is cleared after the text has been copied into the intent.
                if (consoleEdit.getText() != null && !ConsoleUtils.isNullOrEmpty(consoleEdit.getText().toString())) {


                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(consoleEdit.getWindowToken(), 0);

                    Intent intent = new Intent(BaseActivityConsole.this, ChatActivity.class);
                    intent.putExtra("message", consoleEdit.getText().toString());
                    startActivity(intent);
                    consoleEdit.setText("");
                }
            }
        });
        consoleEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // An Enter key-down is consumed even when the field is empty, so the field never
                // handles Enter itself; key-up events and other keys return false and get default
                // handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if (consoleEdit.getText() != null && !ConsoleUtils.isNullOrEmpty(consoleEdit.getText().toString())) {


                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(consoleEdit.getWindowToken(), 0);

                        Intent intent = new Intent(BaseActivityConsole.this, ChatActivity.class);
                        intent.putExtra("message", consoleEdit.getText().toString());
                        startActivity(intent);
                        consoleEdit.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        // This activity is passed as the listener, so console events arrive in the callbacks
        // below.
        ConsoleSingleton.getInstance().register(this, App.cookie, Tool.getImei(this), "YOUR_CONSOLE_KEY", "5.00.0", App.CONSOLE_ID, true, this);
    }

    @Override
    public void onBreadCrumbs(BreadCrumbs breadCrumbs) {
    }

    @Override
    public void onBanner(String content, String chatText) {
        bannerText = content;
        this.chatText = chatText;
        viewBannerText.setText(content);
        viewBannerAction.setVisibility(View.VISIBLE);

        // Unregistering here means only the first banner is received.
        ConsoleSingleton.getInstance().unregister();
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onConsole(Console.Action action) {
    }

    @Override
    public void onEvent(Console.Event event) {
    }
}
