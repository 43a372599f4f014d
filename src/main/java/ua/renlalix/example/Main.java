/*
 * Hosts the chat screen: a message list, a toggle for the console panel, and a text field that
 * sends whatever is typed. It registers itself with the shared console in onCreate and unregisters
 * in onDestroy, and the console reports back through the OnConsoleListener callbacks. onMessage
 * routes each message into MessageList by its state, and onConsole shows or hides the panel. The
 * message list survives configuration changes through the saved instance bundle.
 */
package ua.renlalix.example;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ua.renlalix.console.BreadCrumbs;
import ua.renlalix.console.Console;
import ua.renlalix.console.ConsoleEdit;
import ua.renlalix.console.ConsoleUtils;
import ua.renlalix.console.Message;
import ua.renlalix.console.OnConsoleListener;
import ua.renlalix.console.OnDrawableClickListener;
import ua.renlalix.console.R;

public class Main extends Activity implements OnConsoleListener {

	private static final String LOG_TAG = Main.class.getSimpleName();

	private ImageView action;

	private LinearLayout actionContent;
	private RelativeLayout consoleContent;
	private ConsoleEdit text;

	private ConsoleSingleton console;

	private ListView messages;
	private MessageList messageList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The same instance is shared across activity instances, so each register must be paired
		// with unregister.
		console = ConsoleSingleton.getInstance();

		messages = (ListView) findViewById(R.id.messages);
		messageList = new MessageList(this);
		// After a configuration change, messages come back from the saved bundle; every start
		// registers again, since onDestroy unregistered.
		if (savedInstanceState != null) {
			messageList.setMessages(savedInstanceState.<Message>getParcelableArrayList("messages"));
		}
		// This activity is passed as the listener, and messageList is already created and restored
		// above when callbacks can arrive.
		console.register(this, "YOUR_APP_ID", "YOUR_DEVICE_ID", "YOUR_SECRET_KEY", "5.00.0", "408407", true, this);
		messages.setAdapter(messageList);

		actionContent = (LinearLayout) findViewById(R.id.actionContent);
		action = (ImageView) findViewById(R.id.action);
		// consoleContent is read at click time, so assigning that field a few lines below is
		// enough. The click only asks the console to open or close; the panel itself changes in
		// onConsole.
		actionContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (consoleContent.getVisibility() == RelativeLayout.VISIBLE) {
					console.close();
				} else {
					console.open();
				}
			}
		});

		consoleContent = (RelativeLayout) findViewById(R.id.consoleContent);
		text = (ConsoleEdit) findViewById(R.id.text);
		text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		text.setOnDrawableClickListener(new OnDrawableClickListener() {
			@Override
			public void onClick() {
				// Null or empty text is ignored, and the field is cleared after sending.
				if (text.getText() != null && !ConsoleUtils.isNullOrEmpty(text.getText().toString())) {
					console.sendText(text.getText().toString());
					text.setText("");
				}
			}
		});
		text.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// An Enter key-down is consumed even when nothing was sent, so it never reaches
				// the field. Other keys, and the Enter key-up, fall through.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					if (text.getText() != null && !ConsoleUtils.isNullOrEmpty(text.getText().toString())) {
						console.sendText(text.getText().toString());
						text.setText("");
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast needs getMessages to return an ArrayList. onCreate reads this same "messages"
		// key back.
		outState.putParcelableArrayList("messages", (ArrayList<? extends Parcelable>) messageList.getMessages());
	}

	@Override
	public void onBreadCrumbs(BreadCrumbs breadCrumbs) {

	}

	@Override
	public void onBanner(String content, String text) {

	}

	@Override
	public void onMessage(Message message) {
		// Each state goes to the matching MessageList call, and any other state is ignored.
		switch (message.getState()) {
			case CREATE: {
				messageList.createMessage(message);
				break;
			}
			case UPDATE: {
				messageList.updateMessage(message);
				break;
			}
			case DELETE: {
				messageList.deleteMessage(message);
				break;
			}
		}
	}

	@Override
	public void onConsole(Console.Action action) {
		switch (action) {
			case OPENED: {
				openConsole();
				break;
			}
			case CLOSED: {
				closeConsole();
				break;
			}
		}
	}

	@Override
	public void onEvent(Console.Event event) {

	}

	/**
	 * The icon points down while the panel is open and up while it is closed.
	 */
	private void openConsole() {
		this.action.setBackgroundResource(R.drawable.ic_console_down);
		consoleContent.setVisibility(RelativeLayout.VISIBLE);
	}

	private void closeConsole() {
		consoleContent.setVisibility(RelativeLayout.GONE);
		action.setBackgroundResource(R.drawable.ic_console_up);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with register in onCreate; it also runs on destroys caused by configuration
		// changes, after which onCreate registers again.
		console.unregister();
	}
}
