/*
 * Robolectric tests of the operator chat. Each test starts the ApiServer through Phone.setUp and a
 * ConsoleServer, reset beforehand, that plays the operator. The tests drive the main screen's
 * console line, ChatActivity and the example Main screen. Because the console polls on the device
 * clock, every wait goes through until, which moves the main looper on by 250 ms before each
 * check. settle lets several more polls pass before a negative check. Results are read from the
 * server's transcript, form answers and received registrations, and from the screen's message list
 * through items and find.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ua.renlalix.console.ConsoleEdit;
import ua.renlalix.console.Message;
import ua.renlalix.example.Main;
import ua.renlalix.stubs.ApiServer;
import ua.renlalix.stubs.ConsoleServer;

/** Issue 9: the chat with the operator through the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleChatTest {

	/**
	 * A form with four params: an empty text input, a radio group with Visa preselected, a select
	 * with two cities, and a multiselect with Email preselected.
	 */
	private static final String FORM = "{\"cmd\":\"s_form\",\"fid\":\"f1\",\"title\":\"Анкета\",\"params\":["
			+ "{\"pid\":\"name\",\"title\":\"Имя\",\"type\":\"text\",\"value\":\"\"},"
			+ "{\"pid\":\"card\",\"title\":\"Карта\",\"type\":\"select_radios\",\"options\":[{\"title\":\"Visa\",\"value\":\"visa\",\"selected\":true},{\"title\":\"Master\",\"value\":\"master\"}]},"
			+ "{\"pid\":\"city\",\"title\":\"Город\",\"type\":\"select\",\"options\":[{\"title\":\"Киев\",\"value\":\"kyiv\"},{\"title\":\"Львов\",\"value\":\"lviv\"}]},"
			+ "{\"pid\":\"notify\",\"title\":\"Уведомления\",\"type\":\"multiselect\",\"options\":[{\"title\":\"SMS\",\"value\":\"sms\"},{\"title\":\"Email\",\"value\":\"email\",\"selected\":true}]}]}";

	private ApiServer api;
	private ConsoleServer console;

	@Before
	public void setUp() {
		api = Phone.setUp(true);
		console = ConsoleServer.start();
		// Reset so transcripts, banners and form answers start empty in each test.
		console.reset();
	}

	@Test
	public void chatFromConsoleLine() throws Exception {
		console.setBanner(App.CONSOLE_ID, "Есть вопрос?", "Здравствуйте!");
		Phone.signIn(api, "+380501112233");
		MainActivity main = Phone.open(MainActivity.class);
		// The banner comes only with a poll, so the test waits until it is visible.
		until("the banner", () -> main.findViewById(R.id.bannerAction).getVisibility() == View.VISIBLE);
		ConsoleEdit line = (ConsoleEdit) main.findViewById(R.id.console_text);
		// Enter on the still empty line must start nothing; the next started intent, checked
		// below, must carry the tapped text.
		enter(line);
		tapSend(line, "Где мой платёж?");
		Intent started = Phone.nextStarted();
		assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("the blank Enter started nothing", "Где мой платёж?", started.getStringExtra("message"));
		// Sending clears the line.
		assertEquals("", line.getText().toString());

		Activity chat = Phone.open(started);
		// Opening the chat delivers the extra text to the operator exactly once.
		until("the text at the operator", () -> console.transcript(App.CONSOLE_ID).size() == 1);
		assertEquals("CLIENT Где мой платёж?\n", items(chat));
		console.operator(App.CONSOLE_ID, "Уточните сумму");
		until("the reply", () -> items(chat).endsWith("SERVER Уточните сумму\n"));
		until("the bubbles shown", () -> Phone.texts(chat).contains("Уточните сумму") && Phone.texts(chat).contains("Где мой платёж?"));

		View panel = chat.findViewById(R.id.consoleContent);
		// The input panel starts hidden. Toggling it with the action view reports "open" and then
		// "minimized" to the server.
		assertEquals(View.GONE, panel.getVisibility());
		chat.findViewById(R.id.actionContent).performClick();
		until("the panel open", () -> panel.getVisibility() == View.VISIBLE);
		assertEquals("open", console.consoleState(App.CONSOLE_ID));
		ConsoleEdit text = (ConsoleEdit) chat.findViewById(R.id.text);
		// Enter on the empty field sends nothing; after the text is set, Enter sends it, so the
		// transcript holds exactly two entries.
		enter(text);
		text.setText("200 грн");
		enter(text);
		until("the second text", () -> console.transcript(App.CONSOLE_ID).size() == 2);
		assertEquals(Arrays.asList("Где мой платёж?", "200 грн"), console.transcript(App.CONSOLE_ID));
		assertTrue(items(chat).endsWith("CLIENT 200 грн\n"));
		chat.findViewById(R.id.actionContent).performClick();
		until("the panel closed", () -> panel.getVisibility() == View.GONE);
		assertEquals("minimized", console.consoleState(App.CONSOLE_ID));
	}

	@Test
	public void formIsSentWithSelectedValuesAndShowsOperatorsAnswer() {
		Activity chat = openChat("Хочу карту");
		console.operator(App.CONSOLE_ID, FORM);
		ListView list = (ListView) chat.findViewById(R.id.messages);
		until("the form", () -> find(list, TextView.class, "Далее") != null);
		// A text param without a format gets plain text input with suggestions turned off.
		assertEquals("no format: plain text", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, find(list, EditText.class, null).getInputType());
		// Picks Master, the second city, ticks SMS and unticks the preselected Email.
		find(list, RadioButton.class, "Master").performClick();
		find(list, Spinner.class, null).setSelection(1);
		find(list, CheckBox.class, "SMS").performClick();
		find(list, CheckBox.class, "Email").performClick();
		// The spinner shows its choice only after a layout pass, so the test waits for the city's
		// label.
		until("the spinner's choice", () -> find(list, TextView.class, "Львов") != null);
		// "Далее" with an empty name shows an error on the form and sends no answer.
		next(list);
		until("the error on the form", () -> find(list, TextView.class, "Заполните поле Имя") != null);
		assertTrue(console.formAnswers(App.CONSOLE_ID).isEmpty());

		find(list, EditText.class, null).setText("Иван");
		next(list);
		until("the answer", () -> console.formAnswers(App.CONSOLE_ID).size() == 1);
		// The answer lists the params in form order, and the multiselect gives only the ticked
		// option.
		assertEquals("f1: name=Иван, card=master, city=lviv, notify=sms", console.formAnswers(App.CONSOLE_ID).get(0));
		until("the ok", () -> find(list, TextView.class, "Заполните поле Имя") == null);
		// The answered form loses its button, and its input is disabled but keeps the typed value.
		assertNull("an answered form asks nothing more", find(list, TextView.class, "Далее"));
		assertFalse(find(list, EditText.class, null).isEnabled());
		assertEquals("Иван", find(list, EditText.class, null).getText().toString());
	}

	@Test
	public void operatorsMessageRules() {
		Activity chat = openChat("Вопрос");
		ListView list = (ListView) chat.findViewById(R.id.messages);
		// A form with enter_disabled set, a label with both content and text, and a text param in
		// password format.
		console.operator(App.CONSOLE_ID, "{\"cmd\":\"s_form\",\"fid\":\"f2\",\"enter_disabled\":true,\"params\":["
				+ "{\"pid\":\"info\",\"type\":\"label\",\"content\":\"старый текст\",\"text\":\"Код отправлен\"},"
				+ "{\"pid\":\"code\",\"title\":\"Код\",\"type\":\"text\",\"format\":\"password\",\"value\":\"\"}]}");
		until("the form", () -> find(list, EditText.class, null) != null);
		EditText code = find(list, EditText.class, null);
		// The password format gives a password text variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, code.getInputType());
		assertFalse("enter_disabled: no input", code.isEnabled());
		// The param's title becomes the input's hint.
		assertEquals("Код", code.getHint().toString());
		// enter_disabled also leaves the form without its "Далее" button.
		assertNull(find(list, TextView.class, "Далее"));
		assertTrue("text wins over content", Phone.texts(chat).contains("Код отправлен") && !Phone.texts(chat).contains("старый текст"));

		// Each event comes once: later polls ask only for newer ones.
		console.operator(App.CONSOLE_ID, "Ждём код");
		until("the text", () -> items(chat).endsWith("SERVER Ждём код\n"));
		// A response naming fid f9, which no shown form has, must be ignored.
		console.operator(App.CONSOLE_ID, "{\"cmd\":\"s_form_enter_resp\",\"fid\":\"f9\",\"status\":\"error\",\"err_title\":\"чужая форма\"}");
		settle();
		// The form's list item shows the label's text as its first text.
		assertEquals("an update of an unknown form changes nothing", "CLIENT Вопрос\nSERVER Код отправлен\nSERVER Ждём код\n", items(chat));
		assertFalse(Phone.texts(chat).contains("чужая форма"));

		// The hide action removes the f2 form from the list, while the messages around it stay.
		console.operator(App.CONSOLE_ID, "{\"cmd\":\"s_form_enter_resp\",\"fid\":\"f2\",\"action\":\"hide\"}");
		until("the form hidden", () -> find(list, EditText.class, null) == null);
		assertEquals("CLIENT Вопрос\nSERVER Ждём код\n", items(chat));
	}

	@Test
	public void bannerOpensChat() throws Exception {
		console.setBanner(App.CONSOLE_ID, "Есть вопрос? Спросите оператора", "Здравствуйте! Чем помочь?");
		Intent started = null;
		// For both accounts, each on its own main screen variant, the banner shows its label and
		// starts the chat with its enter text as the message.
		for (String phone : new String[] { "+380501112233", "+380933334455" }) {
			Phone.setUp(true);
			Phone.signIn(api, phone);
			Activity main = phone.startsWith("+38050") ? Phone.open(MainActivity.class) : Phone.open(MainActivityNoClient.class);
			until("the banner", () -> main.findViewById(R.id.bannerAction).getVisibility() == View.VISIBLE);
			assertEquals("Есть вопрос? Спросите оператора", ((TextView) main.findViewById(R.id.bannerText)).getText().toString());
			main.findViewById(R.id.bannerAction).performClick();
			started = Phone.nextStarted();
			assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("Здравствуйте! Чем помочь?", started.getStringExtra("message"));
		}
		// Opens the chat from the intent the last banner tap started.
		Activity chat = Phone.open(started);
		until("the text at the operator", () -> console.transcript(App.CONSOLE_ID).size() == 1);
		assertEquals("CLIENT Здравствуйте! Чем помочь?\n", items(chat));
	}

	@Test
	public void noBannerLeavesBannerHidden() throws Exception {
		Phone.signIn(api, "+380933334455");
		Activity main = Phone.open(MainActivityNoClient.class);
		// Waits until three registration messages have reached the server, then settles so a
		// banner could still arrive.
		until("the registration", () -> console.received(App.CONSOLE_ID).size() == 3);
		settle();
		assertEquals(View.GONE, main.findViewById(R.id.bannerAction).getVisibility());
		// A hidden banner starts no activity even when clicked.
		main.findViewById(R.id.bannerAction).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void exampleScreenChatsForItsAccount() {
		Main main = Phone.launch(Main.class);
		until("the registration", () -> console.received("408407").size() == 3);
		// The example screen's third registration message carries its own ent_id.
		assertTrue(console.received("408407").get(2).contains("\"ent_id\":\"408407\""));
		console.operator("408407", "Добрый день!");
		until("the reply", () -> items(main).equals("SERVER Добрый день!\n"));
		main.findViewById(R.id.actionContent).performClick();
		View panel = main.findViewById(R.id.consoleContent);
		until("the panel open", () -> panel.getVisibility() == View.VISIBLE && panel.getWidth() > 0);
		ConsoleEdit text = (ConsoleEdit) main.findViewById(R.id.text);
		// An empty text is ignored, so only the second text reaches the transcript.
		tapSend(text, "");
		tapSend(text, "Как пополнить карту?");
		assertEquals("", text.getText().toString());
		until("the text at the operator", () -> !console.transcript("408407").isEmpty());
		assertEquals(Collections.singletonList("Как пополнить карту?"), console.transcript("408407"));
		assertEquals("SERVER Добрый день!\nCLIENT Как пополнить карту?\n", items(main));
		// The app's own console id receives nothing: the example screen chats only under its own
		// id.
		assertTrue(console.transcript(App.CONSOLE_ID).isEmpty());
		main.findViewById(R.id.actionContent).performClick();
		until("the panel closed", () -> panel.getVisibility() == View.GONE);
	}

	@Test
	public void exampleScreenChatsOnAfterBannerAndRotation() {
		// setup takes the screen through create, start and resume.
		ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
		until("the registration", () -> console.received("408407").size() == 3);
		// One poll brings a text and then a banner.
		console.operator("408407", "Добрый день!");
		console.operator("408407", "{\"cmd\":\"s_simple_banner_resp\",\"label_content\":\"Есть вопрос?\",\"enter_text\":\"Здравствуйте!\"}");
		// Lets the poll with the text and the banner be handled before the next text.
		settle();
		console.operator("408407", "Вы здесь?");
		// After the banner, the list holds only the later text.
		until("the next text", () -> items(screen.get()).equals("SERVER Вы здесь?\n"));
		// recreate rebuilds the activity as a rotation does.
		screen.recreate();
		// The rebuilt screen registers again, so the received count grows from three to six.
		until("the registration after the rotation", () -> console.received("408407").size() == 6);
		console.operator("408407", "Повернули");
		// The recreated screen keeps the earlier text and goes on receiving new ones.
		until("the text after the rotation", () -> items(screen.get()).equals("SERVER Вы здесь?\nSERVER Повернули\n"));
	}

	@Test
	public void chatRegistersAfterAFailedRegistration() throws InterruptedException {
		// The server answers the example screen's registration only after its 10 s read timeout.
		synchronized (console) {
			Phone.open(Main.class);
			Thread.sleep(12000);
		}
		openChat("Привет");
	}

	/** The chat as the main screen's console line opens it, once the operator has the text. */
	private Activity openChat(String text) {
		// The intent as the console line builds it: ChatActivity with the text in the "message"
		// extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("message", text);
		Activity chat = Phone.open(intent);
		until("the text at the operator", () -> console.transcript(App.CONSOLE_ID).size() == 1);
		return chat;
	}

	/** Phone.await while the clock runs: the console polls once a (device) second. */
	private static void until(String what, BooleanSupplier condition) {
		// Each check first moves the main looper's clock on by 250 ms, so the polls scheduled on
		// it run. That makes four checks per device second.
		Phone.await(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.getAsBoolean();
		});
	}

	/** A few more polls, in device and in real time. */
	private static void settle() {
		// Both bounds must pass: 3 s of device time, which is at least 12 looper steps of 250 ms,
		// and 1.5 s of real time.
		long device = SystemClock.uptimeMillis() + 3000, real = System.currentTimeMillis() + 1500;
		until("more polls", () -> SystemClock.uptimeMillis() > device && System.currentTimeMillis() > real);
	}

	private static void enter(View view) {
		// A full Enter press: key down, then key up.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Types the text and taps the field's send drawable (its right end). */
	private static void tapSend(ConsoleEdit edit, String text) {
		// The width stays zero until layout, and the touch point is derived from it.
		until("the field laid out", () -> edit.getWidth() > 0);
		edit.setText(text);
		// x lies one pixel inside the right padding, where the send drawable is; for example,
		// width 600 with padding 48 gives x 551.
		float x = edit.getWidth() - edit.getPaddingRight() - 1, y = edit.getHeight() / 2f;
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the form's "Далее". */
	private static void next(ListView list) {
		((View) find(list, TextView.class, "Далее").getParent()).performClick();
	}

	/** The messages the screen's list holds: type and first text each. */
	private static String items(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.messages);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Message message = (Message) list.getAdapter().getItem(i);
			// A message with no elements, or whose first element has no texts, prints as "null".
			String[] text = message.getElements().isEmpty() ? null : message.getElements().get(0).getText();
			out.append(message.getType()).append(' ').append(text == null ? null : text[0]).append('\n');
		}
		return out.toString();
	}

	/** The first view of that class (with that text, if given) among the list's rows. */
	private static <T extends View> T find(View view, Class<T> cls, String text) {
		// Searches depth first, checking a view before its children. A text is compared through a
		// cast to TextView, so a text is given here only together with TextView classes.
		if (cls.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
			return cls.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
