/*
 * Shows a chat screen driven by the console singleton and registers this activity to receive its
 * callbacks in onCreate. Incoming messages reach onMessage and are created, updated or deleted in
 * the list adapter according to their state. Open and close actions reach onConsole and show or
 * hide the input panel. The toggle button only asks the console to open or close, so the panel
 * changes only when onConsole reports back. The message list is saved under "messages" and
 * restored on recreation, and onDestroy unregisters from the console.
 */
package ua.renlalix.liqpay;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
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
import ua.renlalix.example.ConsoleSingleton;
import ua.renlalix.example.MessageList;
import ua.renlalix.liqpay.tools.Tool;

public class ChatActivity extends Activity implements OnConsoleListener {

	private ConsoleSingleton console;
	private String message;
	
	private LinearLayout actionContent;
	private ImageView action;
	
	private RelativeLayout consoleContent;
	
	private ConsoleEdit text;
	
	private ListView messages;
	private MessageList messageList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		// The "message" extra is optional; when it is absent, null is passed on to register.
		if(getIntent().getExtras() != null)
			message = getIntent().getExtras().getString("message");
		
		console = ConsoleSingleton.getInstance();
		// The activity is passed as both the first and the last argument, and it implements
		// OnConsoleListener, whose methods below receive the console's callbacks.
		console.register(this, App.cookie , Tool.getImei(this), "CONSOLE_SECRET_PLACEHOLDER", "5.00.0", App.CONSOLE_ID, false, message, this);
		
		messages = (ListView) findViewById(R.id.messages);

		messageList = new MessageList(this);
		// Earlier messages are restored only when the activity is recreated after
		// onSaveInstanceState, which stores them under the same key.
		if (savedInstanceState != null) {
			messageList.setMessages(savedInstanceState.<Message> getParcelableArrayList("messages"));
		} 
		
		messages.setAdapter(messageList);

		actionContent = (LinearLayout) findViewById(R.id.actionContent);
		action = (ImageView) findViewById(R.id.action);
		actionContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice follows the panel's current visibility. consoleContent is assigned
				// further down, but a click can only arrive after onCreate has returned, so it is
				// set by then.
				if(consoleContent.getVisibility() == View.VISIBLE)
					console.close();
				else
					console.open();
			}
		});

		consoleContent = (RelativeLayout) findViewById(R.id.consoleContent);

		text = (ConsoleEdit) findViewById(R.id.text);
		text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		text.setOnDrawableClickListener(new OnDrawableClickListener() {
			@Override
			public void onClick() {
				// Text is sent only when it is non-null and not empty, and the field is cleared
				// only after sending, so an empty tap does nothing.
				if(text.getText() != null && !ConsoleUtils.isNullOrEmpty(text.getText().toString())){
					console.sendText(text.getText().toString());
					text.setText("");
				}
			}
		});
		text.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the ENTER down event is consumed, even when the field is empty, so ENTER
				// never inserts a line break. The up event and all other keys return false and
				// pass on.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					if(text.getText() != null && !ConsoleUtils.isNullOrEmpty(text.getText().toString())){
						console.sendText(text.getText().toString());
						text.setText("");
					}
					handled = true;
				}
				return handled;
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("messages", (ArrayList<Message>) messageList.getMessages());
	}

	@Override
	public void onBreadCrumbs(BreadCrumbs breadCrumbs) {
	}

	@Override
	public void onMessage(Message message) {
		// States other than CREATE, UPDATE and DELETE fall to default and are ignored.
		switch (message.getState()) {
			case CREATE:
				messageList.createMessage(message);
				break;
			case UPDATE:
				messageList.updateMessage(message);
				break;
			case DELETE:
				messageList.deleteMessage(message);
				break;
			default:
				break;
		}
	}

	@Override
	public void onBanner(String content, String text) {
	}

	@Override
	public void onConsole(Console.Action action) {
		switch (action) {
			case OPENED:
				openConsole();
				break;
			case CLOSED:
				closeConsole();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onEvent(Console.Event event) {
	}

	/**
	 * The arrow icon tracks the panel: it shows down while the panel is visible and up while it is
	 * gone.
	 */
	private void openConsole() {
		action.setBackgroundResource(R.drawable.ic_console_down);
		consoleContent.setVisibility(View.VISIBLE);
	}

	private void closeConsole() {
		consoleContent.setVisibility(View.GONE);
		action.setBackgroundResource(R.drawable.ic_console_up);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so the console stops calling back into a
		// destroyed activity.
		console.unregister();
	}
}
