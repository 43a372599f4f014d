/*
 * Plays a payment terminal against HostService through the same Message protocol the platform's
 * HostApduService uses. Each command is sent as a MSG_COMMAND_APDU whose replyTo Messenger records
 * every MSG_RESPONSE_APDU payload as hex in answers. send returns the first answer that arrived
 * after its own command, so answers only grows within a test. The main test makes two full taps
 * and checks the app's side effects between commands: the init screen on the first select, the
 * completion screen after the checksum, and a different code on each tap.
 */
package ua.renlalix.liqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.liqpay.tools.ApiConnector;
import ua.renlalix.stubs.ApiServer;

/** A payment terminal talking to HostService as Android's NFC stack does. */
@RunWith(RobolectricTestRunner.class)
public class HostServiceTest {

	/**
	 * Fixed command APDUs in hex; CCC takes eight hex digits in its %s, and send turns each
	 * command into bytes.
	 */
	private static final String SELECT_PPSE = "00A404000E325041592E5359532E444446303100";
	private static final String SELECT_AID = "00A4040007A000000004101000";
	private static final String GPO = "80A8000002830000";
	private static final String READ_RECORD = "00B2011400";
	private static final String CCC = "802A8E8004%s00";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every response payload in arrival order; card is the service's Messenger, rebuilt before
	 * each test.
	 */
	private final List<String> answers = new ArrayList<>();
	private Messenger card;

	/** Binds the service the way the NFC stack does and keeps what it answers on the reply messenger. */
	@Before
	public void bind() {
		Intent bind = new Intent(HostApduService.SERVICE_INTERFACE).setClass(app, HostService.class);
		// The service is built, created and asked for its binder with the HostApduService
		// interface intent; wrapping that binder in a Messenger sends commands to the service's
		// handler.
		card = new Messenger(Robolectric.buildService(HostService.class, bind).create().get().onBind(bind));
	}

	/** The NFC stack's end: it gets each answer across a binder, where the message arrives as a copy. */
	private final Messenger terminal = new Messenger(new IMessenger.Stub() {
		@Override
		public void send(Message msg) {
			// Other message kinds are ignored, so answers holds response data only.
			if (msg.what == HostApduService.MSG_RESPONSE_APDU)
				answers.add(hex(msg.getData().getByteArray(HostApduService.KEY_DATA)));
		}
	});

	/** Sends a command APDU and gives the answer, or null when none comes within the wait. */
	private String send(String apdu, boolean async) throws Exception {
		// The size taken first lets this command's answer be picked out even when earlier answers
		// exist.
		int before = answers.size();
		Message m = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
		Bundle data = new Bundle();
		data.putByteArray(HostApduService.KEY_DATA, bytes(apdu));
		m.setData(data);
		m.replyTo = terminal;
		card.send(m);
		// The checksum answer comes from another thread, so it is awaited; idling the looper
		// afterwards runs any posted work in both cases.
		if (async)
			Phone.await("the checksum answer", () -> answers.size() > before);
		shadowOf(Looper.getMainLooper()).idle();
		// null means the service stayed silent for this command.
		return answers.size() > before ? answers.get(before) : null;
	}

	@Test
	public void terminalPaysWithTheContactlessCard() throws Exception {
		ApiServer server = Phone.setUp(true);
		Phone.signIn(server, "+380501112233");
		assertTrue(ApiConnector.nfcSetCard(app, "c1001"));
		ApiConnector.getStaticData(app);
		String[] cvcs = new String[2];
		// Each pass is a full tap; the two passes differ only in the value filled into CCC.
		for (int tap = 0; tap < 2; tap++) {
			String ppse = send(SELECT_PPSE, false);
			// The first select must answer with the expected prefix, contain the application entry
			// and end in status 9000; it also starts HceInitActivity.
			assertTrue(ppse, ppse.startsWith("6F23840E325041592E5359532E4444463031") && ppse.contains("4F07A0000000041010") && ppse.endsWith("9000"));
			Intent start = Phone.nextStarted();
			assertEquals(HceInitActivity.class.getName(), start.getComponent().getClassName());
			ActivityController<HceInitActivity> init = Robolectric.buildActivity(HceInitActivity.class, start).setup();
			init.pause().resume(); // the screen goes off and on again
			assertEquals("12500.00", Phone.text(init.get(), R.id.tvSumNfcCard));
			assertEquals("грн", Phone.text(init.get(), R.id.tvCurrencyNfcCard));

			assertTrue(send(SELECT_AID, false).startsWith("6F208407A0000000041010"));
			assertEquals("770A820200009404100101009000", send(GPO, false));
			byte[] record = bytes(send(READ_RECORD, false));
			assertEquals(0x70, record[0] & 0xFF);
			// The record is a 0x70 template: a tag and a length byte come first and the two-byte
			// status comes last, so a 120-byte record must read 116 at index 1.
			assertEquals(record.length - 4, record[1] & 0xFF);
			// Track 1 after its 'B' and track 2 (BCD) of c1001, expiry 09/30, as the stand-in made them.
			String track1 = new String(record, 28, 51, StandardCharsets.US_ASCII);
			assertTrue(track1, track1.matches("4149491234567811\\^ /\\^30092010{24}"));
			// Hex characters 192 to 229 are record bytes 96 to 114, compared as one fixed string.
			assertEquals("4149491234567811D30092010000000000000F", hex(record).substring(192, 230));
			// null here shows the select was the only command so far that opened a screen.
			assertNull("START opens the screen once", shadowOf(app).getNextStartedActivity());

			String cc = send(String.format(CCC, tap == 0 ? "1A2B3C4D" : "99887766"), true);
			// The answer must hold three tagged fields whose last is a counter ending in the tap
			// number, 0001 and then 0002, followed by 9000.
			assertTrue(cc, cc.matches("770F9F6102....9F6002....9F36020{3}" + (tap + 1) + "9000"));
			// The four hex digits at characters 10 to 13 and at 20 to 23 make up this tap's code;
			// the first group, read as hex, must stay below 1000.
			cvcs[tap] = cc.substring(10, 14) + cc.substring(20, 24);
			int dcvv = Integer.parseInt(cc.substring(10, 14), 16);
			assertTrue(String.valueOf(dcvv), dcvv < 1000);

			Intent end = Phone.nextStarted();
			assertEquals(HceCompleteActivity.class.getName(), end.getComponent().getClassName());
			assertTrue(init.get().isFinishing());
			// The controller built here is taken through pause, stop and destroy by hand, because
			// isFinishing alone does not destroy it.
			init.pause().stop().destroy();
			Activity done = Phone.open(end);
			assertTrue(Phone.text(done, R.id.tvDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
			ArrayList<View> buttons = new ArrayList<>();
			done.getWindow().getDecorView().findViewsWithText(buttons, "В меню", View.FIND_VIEWS_WITH_TEXT);
			buttons.get(0).performClick();
			assertTrue(done.isFinishing());
		}
		assertNotEquals(cvcs[0], cvcs[1]);
	}

	@Test
	public void withoutStaticDataTheErrorShowsAndTheChecksumGetsNoAnswer() throws Exception {
		ApiServer server = Phone.setUp(true);
		Phone.signIn(server, "+380933334455");
		// This phone has no contactless card, so App.staticData stays null; READ_RECORD then
		// answers only 9000, shows the error toast and still opens the init screen.
		ApiConnector.getStaticData(app);
		assertNull(App.staticData);
		assertEquals("9000", send(READ_RECORD, false));
		assertEquals("Данные карты не получены, войдите в приложение повторно", Phone.toast());
		assertEquals(HceInitActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
		// get_dcvv refuses a phone without a contactless card: the terminal hears nothing, no END, the error shows.
		ShadowToast.reset();
		// Sent without waiting because no answer comes; answers keeps its single entry, the 9000
		// from before, and no completion screen starts.
		assertNull(send(String.format(CCC, "1A2B3C4D"), false));
		assertEquals("Ошибка при выполнении транзикции. Обратитесь в отделение вашего банка.", Phone.toast());
		assertTrue(answers.toString(), answers.size() == 1);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unknownOrShortCommandsGetNoAnswer() throws Exception {
		Phone.setUp(true);
		// A truncated select, an empty command, an unknown instruction and a CCC without its data
		// each get no answer.
		assertNull(send("00A4", false));
		assertNull(send("", false));
		assertNull(send("00CA9F3600", false));
		assertNull(send("802A8E8004", false));
	}


	private static byte[] bytes(String hex) {
		// Two hex digits make each byte; an odd trailing digit is dropped, and "" gives an empty
		// array.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}
}
