/*
 * Abstract client for a chat-style console that talks JSON to an HTTPS endpoint from its own
 * HandlerThread. register starts the thread, which sends a start and session batch and then runs
 * the poll runnable every second. open, close, sendText and sendMessage build command batches that
 * queueRequest sends one at a time on that worker thread through makeRequest, while sendCookie
 * leaves a cookie for the next poll. Replies update the shared token, countResponse, state and
 * action on the worker, then makeMessage turns their commands into a Message that the listener
 * gets on the main thread. unregister closes the socket, stops the thread and resets the counters,
 * after which register may run again.
 */
package ua.renlalix.console;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Console {

	private static final String LOG_TAG = "Console";

	/**
	 * Base of every request URL; queueRequest appends the account id and, once known, the session
	 * token.
	 */
	private static final String SERVER_URL = "https://test.siteheart.com:4312/capi/json1/";

	/**
	 * Registration life cycle: register moves UNREGISTERED to REGISTRATION, the first reply
	 * carrying a token moves it to REGISTERED, and unregister passes through UNREGISTRATION back
	 * to UNREGISTERED. A failed registration request also returns it to UNREGISTERED.
	 */
	public static enum State {
		REGISTRATION, REGISTERED, UNREGISTRATION, UNREGISTERED
	}

	/**
	 * Console window state. OPENED and CLOSED are set from server replies, and CLOSED on unregister,
	 * while OPENING and CLOSING are set locally when a request is sent.
	 */
	public static enum Action {
		OPENING, OPENED, CLOSING, CLOSED
	}

	/**
	 * Has no constants, so OnConsoleListener.onEvent can only be passed null.
	 */
	public static enum Event {;

	}

	/**
	 * Owns the worker looper; created for each registration and stopped by unregister or by a
	 * failed registration request.
	 */
	private HandlerThread thread;
	/**
	 * Posts to the main looper, so listener calls made from replies run on the UI thread.
	 */
	private Handler callback;
	/**
	 * Runs poll and every queued request in post order on the console thread.
	 */
	private Handler worker;
	private State state = State.UNREGISTERED;
	private Action action = Action.CLOSED;
	private OnConsoleListener onConsoleListener;
	private Context context;
	/**
	 * Socket of the request in flight; unregister closes it so a blocked read ends.
	 */
	private Socket socket;

	/**
	 * Session token from the server; once set it is appended to each request URL.
	 */
	private String token;
	/**
	 * Pending cookie from sendCookie; the next poll sends it in a c_session command and clears it.
	 */
	private String cookie;

	/**
	 * Pending location; the next poll submits it as a ping form and clears it, so each value is
	 * sent once.
	 */
	private Coordinates coordinates;
	private String imei;
	private String appKey;
	private String version;
	private String acountId;

	/**
	 * Last req number used; each command takes ++countRequest, so the first command after a reset
	 * is number 1.
	 */
	private int countRequest;
	/**
	 * Latest nonzero res number seen in replies, sent back as last_res.
	 */
	private int countResponse;

	/**
	 * Runs every 1000 ms on the worker for as long as its looper lives. While registered and
	 * online it sends a c_res batch every time, even with nothing else to send, which is how new
	 * server replies reach the client.
	 */
	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (context != null && ConsoleUtils.isNetwork(context) && state == State.REGISTERED) {
				try {
					JSONArray data = new JSONArray();
					// Reports the last response number so the server can send only newer results.
					// queueRequest refreshes this value just before sending.
					data.put(new JSONObject().put("cmd", "c_res").put("last_res", countResponse));
					if (coordinates != null) {
						JSONArray jsonArray = new JSONArray();
						jsonArray.put(new JSONObject().put("pid", "lat").put("value", coordinates.getLatitude()));
						jsonArray.put(new JSONObject().put("pid", "lon").put("value", coordinates.getLongitude()));
						data.put(new JSONObject().put("cmd", "c_form_run_submit").put("req", ++countRequest).put("account_id", acountId).put("form_instance_id", "ping").put("params", jsonArray));

						coordinates = null;
					}
					if (!ConsoleUtils.isNullOrEmpty(cookie)) {
						data.put(new JSONObject().put("cmd", "c_session").put("req", ++countRequest).put("session", new JSONObject().put("cookie", cookie)).put("client", new JSONObject().put("imei", imei).put("appkey", appKey).put("version", version).put("client", "android")).put("acount_id", acountId));

						cookie = null;
					}
					queueRequest(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reposts itself whatever the check above decided, so polling resumes by itself once
			// network and state allow; only quitting the looper stops it.
			worker.postDelayed(this, 1000);
		}
	};

	/**
	 * Shorthand for the full register with no banner and no opening text.
	 */
	public final void register(Context context, String cookie, String imei, String appKey, String version, String acountId, OnConsoleListener onConsoleListener) {
		register(context, cookie, imei, appKey, version, acountId, false, "", onConsoleListener);
	}

	/**
	 * Shorthand for the full register with no opening text.
	 */
	public final void register(Context context, String cookie, String imei, String appKey, String version, String acountId, boolean banner, OnConsoleListener onConsoleListener) {
		register(context, cookie, imei, appKey, version, acountId, banner, "", onConsoleListener);
	}

	/**
	 * Context and listener are stored even when registration is skipped, so a call on an already
	 * registered console still replaces the listener. Registration starts only while online and
	 * UNREGISTERED. The thread is created here, but the handlers and the first batch are set up in
	 * onLooperPrepared, on the new thread.
	 */
	public final void register(final Context context, final String cookie, final String imei, final String appKey, final String version, final String acountId, final boolean banner, final String text, final OnConsoleListener onConsoleListener) {
		this.context = context;
		this.onConsoleListener = onConsoleListener;

		synchronized (this) {
			if (ConsoleUtils.isNetwork(context) && state == State.UNREGISTERED) {
				state = State.REGISTRATION;
				Logger.log(LOG_TAG, "Registration");

				// Drops any pending cookie; the initial c_session below uses the cookie argument
				// instead.
				this.cookie = null;
				this.imei = imei;
				this.appKey = appKey;
				this.version = version;
				this.acountId = acountId;

				thread = new HandlerThread(LOG_TAG) {
					@Override
					protected void onLooperPrepared() {
						// Callback runs listener calls on the main thread. Worker sends all requests
						// in order on this thread; countRequest is also raised on the caller's
						// thread by open, close, sendText and sendMessage.
						callback = new Handler(Looper.getMainLooper());
						worker = new Handler(getLooper());

						try {
							final JSONArray data = new JSONArray();
							// After a reset c_start gets req 1 and c_session req 2, followed by
							// the banner request and the opening text when given.
							data.put(new JSONObject().put("cmd", "c_start").put("req", ++countRequest).put("c_type", "android"));
							data.put(new JSONObject().put("cmd", "c_session").put("req", ++countRequest).put("session", new JSONObject().put("cookie", cookie)).put("client", new JSONObject().put("imei", imei).put("appkey", appKey).put("version", version).put("client", "android")).put("acount_id", acountId));
							if (banner == true) {
								data.put(new JSONObject().put("cmd", "c_simple_banner").put("ent_id", acountId).put("req", ++countRequest));
							}
							if (!ConsoleUtils.isNullOrEmpty(text)) {
								data.put(new JSONObject().put("cmd", "c_text").put("req", ++countRequest).put("text", text));

								// The opening text appears at once as a client message built from
								// this batch by makeMessage, before any reply arrives.
								callback.post(new Runnable() {
									@Override
									public void run() {
										Message message = makeMessage(data);

										if (message != null && onConsoleListener != null) {
											onConsoleListener.onMessage(message);
										}
									}
								});
							}
							queueRequest(data);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Polling is posted after the first batch is queued, so that batch is sent
						// first.
						worker.post(poll);
					}
				};
				thread.start();
			}
		}
	}

	public final void unregister() {
		synchronized (this) {
			if (state == State.REGISTRATION || state == State.REGISTERED) {
				state = State.UNREGISTRATION;
				Logger.log(LOG_TAG, "Unregistration");

				// Closing the socket first makes a request blocked in read fail at once, so the
				// join below need not wait out the 10 s read timeout.
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
				thread.quit();
				try {
					// Waits for the worker to end, so no reply handler on it can change token,
					// counters or action after the reset below.
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				token = "";
				countRequest = 0;
				countResponse = 0;
				action = Action.CLOSED;

				state = State.UNREGISTERED;
				Logger.log(LOG_TAG, "Unregistered");
			}
		}
	}

	/**
	 * Acts only from CLOSED while registered and online. The listener hears OPENING at once on the
	 * caller's thread; OPENED comes later from a reply whose console field is open.
	 */
	public final void open() {
		synchronized (this) {
			if (context != null && ConsoleUtils.isNetwork(context) && state == State.REGISTERED && action == Action.CLOSED) {
				action = Action.OPENING;
				Logger.log(LOG_TAG, "Opening");

				onConsoleListener.onConsole(action);
				try {
					final JSONArray data = new JSONArray();
					data.put(new JSONObject().put("cmd", "c_form_run").put("req", ++countRequest).put("account_id", 0).put("form_instance_id", "console_open"));
					queueRequest(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Mirror of open: only from OPENED, reports CLOSING at once, and a reply with console
	 * minimized sets CLOSED.
	 */
	public final void close() {
		synchronized (this) {
			if (context != null && ConsoleUtils.isNetwork(context) && state == State.REGISTERED && action == Action.OPENED) {
				action = Action.CLOSING;
				Logger.log(LOG_TAG, "Closing");

				onConsoleListener.onConsole(action);
				try {
					final JSONArray data = new JSONArray();
					data.put(new JSONObject().put("cmd", "c_form_run").put("req", ++countRequest).put("account_id", "0").put("form_instance_id", "console_minimize"));
					queueRequest(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null or empty text sends nothing. The text is shown to the listener on the caller's thread
	 * as a CLIENT message stamped with the current time before the request is queued.
	 */
	public final void sendText(String text) {
		if (context != null && ConsoleUtils.isNetwork(context) && state == State.REGISTERED && !ConsoleUtils.isNullOrEmpty(text)) {
			try {
				final JSONArray data = new JSONArray();
				data.put(new JSONObject().put("cmd", "c_res").put("last_res", countResponse));
				data.put(new JSONObject().put("cmd", "c_text").put("req", ++countRequest).put("text", text));

				Message message = makeMessage(data);

				if (message != null && onConsoleListener != null) {
					onConsoleListener.onMessage(message);
				}
				queueRequest(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only stores the cookie; the next poll that runs while registered and online sends it, and a
	 * second call before then replaces the first.
	 */
	public final void sendCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Submits a form's answers as c_form_enter for the message id, with one pid and value pair per
	 * submitted value; elements without an id or values are skipped.
	 */
	protected final void sendMessage(Message message) {
		if (context != null && ConsoleUtils.isNetwork(context) && state == State.REGISTERED && message != null) {
			try {
				JSONArray elements = new JSONArray();
				for (Element element : message.getElements()) {
					if (!ConsoleUtils.isNullOrEmpty(element.getId()) && element.getValue() != null) {
						// Example: values a, b, c with selected false, true, true give two pairs,
						// b and c, both under the element's id; the selected array is indexed in
						// step with the values.
						for (int i = 0; i < element.getValue().length; i++) {
							// With a selection only the selected values are submitted
							if (element.getSelected() != null) {
								if (element.getSelected()[i]) {
									elements.put(new JSONObject().put("pid", element.getId()).put("value", element.getValue()[i]));
								}
							}
							else {
								elements.put(new JSONObject().put("pid", element.getId()).put("value", element.getValue()[i]));
							}
						}
					}
				}
				final JSONArray data = new JSONArray();
				data.put(new JSONObject().put("cmd", "c_res").put("last_res", countResponse));
				data.put(new JSONObject().put("cmd", "c_form_enter").put("req", ++countRequest).put("fid", message.getMessageId()).put("params", elements));
				queueRequest(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public abstract View makeConsole(Context context);

	public abstract View makeView(Context context, Message message);

	private BreadCrumbs makeBreadCrumbs() {
		return new BreadCrumbs();
	}

	/**
	 * Walks every command in the batch into one Message, so later commands overwrite type, state,
	 * id and time set by earlier ones while elements add up in one list. Commands it does not
	 * handle, such as c_res or c_start, add nothing. Returns null when no command set a state, as
	 * for a batch of only c_start and c_session; a JSON error stops the walk but keeps what was
	 * built so far.
	 */
	private Message makeMessage(final JSONArray data) {
		Message message = new Message();

		List<Element> elements = new ArrayList<Element>();
		Element element;
		try {
			for (int i = 0; i < data.length(); i++) {
				String command = data.getJSONObject(i).getString("cmd");
				if (command.equals("c_text") || command.equals("s_text")) {
					if (command.equals("c_text")) {
						message.setType(Message.Type.CLIENT);
						message.setState(Message.State.CREATE);
						// Client text is stamped locally in whole seconds: 12345678 ms gives
						// "12345".
						message.setUnixTime(String.valueOf(System.currentTimeMillis() / 1000));
					}
					else {
						if (command.equals("s_text")) {
							message.setType(Message.Type.SERVER);
							message.setState(Message.State.CREATE);
							message.setUnixTime(data.getJSONObject(i).getString("time"));
						}
					}
					element = new Element();
					element.setType(Element.Type.TEXT);
					element.setText(new String[] { data.getJSONObject(i).getString("text") });
					elements.add(element);
					message.setElements(elements);
				}
				else {
					if (command.equals("s_form")) {
						message.setType(Message.Type.SERVER);
						message.setState(Message.State.CREATE);
						message.setMessageId(data.getJSONObject(i).getString("fid"));
						message.setUnixTime(data.getJSONObject(i).getString("time"));
						if (!data.getJSONObject(i).isNull("title")) {
							element = new Element();
							element.setType(Element.Type.TEXT);
							element.setText(new String[] { data.getJSONObject(i).getString("title") });
							elements.add(element);
						}
						// The form can be confirmed unless enter_disabled is true; a missing or
						// null flag allows it.
						if (!data.getJSONObject(i).isNull("enter_disabled")) {
							message.setConfirm(!data.getJSONObject(i).getBoolean("enter_disabled"));
						}
						else {
							message.setConfirm(true);
						}
						if (!data.getJSONObject(i).isNull("params")) {
							JSONArray params = data.getJSONObject(i).getJSONArray("params");
							for (int j = 0; j < params.length(); j++) {
								element = new Element();
								if (!params.getJSONObject(j).isNull("pid")) {
									element.setId(params.getJSONObject(j).getString("pid"));
								}
								if (!params.getJSONObject(j).isNull("title")) {
									element.setTitle(new String[] { params.getJSONObject(j).getString("title") });
								}
								// A missing type throws and ends the walk; a type string other
								// than these five sets no type on the element.
								String type = params.getJSONObject(j).getString("type");
								if (type.equals("label")) {
									element.setType(Element.Type.TEXT);
								}
								else {
									if (type.equals("text")) {
										element.setType(Element.Type.EDIT);
									}
									else {
										if (type.equals("select_radios")) {
											element.setType(Element.Type.RADIO);
										}
										else {
											if (type.equals("select")) {
												element.setType(Element.Type.SPINNER);
											}
											else {
												if (type.equals("multiselect")) {
													element.setType(Element.Type.CHECK);
												}
											}
										}
									}
								}
								// A present but unknown format maps to NONE. A missing format
								// leaves the element's default format, which is also NONE.
								if (!params.getJSONObject(j).isNull("format")) {
									String format = params.getJSONObject(j).getString("format");
									if (format.equals("phone")) {
										element.setFormat(Element.Format.PHONE);
									}
									else {
										if (format.equals("integer")) {
											element.setFormat(Element.Format.INTEGER);
										}
										else {
											if (format.equals("password")) {
												element.setFormat(Element.Format.PASSWORD);
											}
											else {
												element.setFormat(Element.Format.NONE);
											}
										}
									}
								}
								if (!params.getJSONObject(j).isNull("size")) {
									element.setLength(params.getJSONObject(j).getInt("size"));
								}
								// Options fill three parallel arrays with one slot per option:
								// title as text, value as value, and selected, which stays false
								// when absent.
								if (!params.getJSONObject(j).isNull("options")) {
									if (params.getJSONObject(j).has("options")) {
										JSONArray options = params.getJSONObject(j).getJSONArray("options");
										String[] text = new String[options.length()];
										String[] value = new String[options.length()];
										boolean[] selected = new boolean[options.length()];
										for (int k = 0; k < options.length(); k++) {
											text[k] = options.getJSONObject(k).getString("title");
											value[k] = options.getJSONObject(k).getString("value");
											if (!options.getJSONObject(k).isNull("selected")) {
												selected[k] = options.getJSONObject(k).getBoolean("selected");
											}
										}
										element.setText(text);
										element.setValue(value);
										element.setSelected(selected);
									}
								}
								else {
									if (!params.getJSONObject(j).isNull("content")) {
										element.setText(new String[] { params.getJSONObject(j).getString("content") });
									}
									if (!params.getJSONObject(j).isNull("title")) {
										element.setTitle(new String[] { params.getJSONObject(j).getString("title") });
									}
									// text is read after content, so it replaces content when both
									// are present.
									if (!params.getJSONObject(j).isNull("text")) {
										element.setText(new String[] { params.getJSONObject(j).getString("text") });
									}
									if (!params.getJSONObject(j).isNull("value")) {
										element.setValue(new String[] { params.getJSONObject(j).getString("value") });
									}
								}
								elements.add(element);
							}
						}
						message.setElements(elements);
					}
					else {
						// Reply to a form submit: hide marks the form for deletion, status ok or
						// error marks it for update, with err_title as the error. Any other status
						// changes nothing.
						if (command.equals("s_form_enter_resp")) {
							if (data.getJSONObject(i).has("action")) {
								String action = data.getJSONObject(i).getString("action");
								if (action.equals("hide")) {
									message.setMessageId(data.getJSONObject(i).getString("fid"));
									message.setState(Message.State.DELETE);
								}
							}
							else {
								if (data.getJSONObject(i).has("status")) {
									String status = data.getJSONObject(i).getString("status");
									if (status.equals("ok")) {
										message.setMessageId(data.getJSONObject(i).getString("fid"));
										message.setState(Message.State.UPDATE);
										message.setStatus(Message.Status.OKAY);
										message.setError("");
									}
									else {
										if (status.equals("error")) {
											message.setMessageId(data.getJSONObject(i).getString("fid"));
											message.setState(Message.State.UPDATE);
											message.setStatus(Message.Status.ERROR);
											message.setError(data.getJSONObject(i).getString("err_title"));
										}
									}
								}
							}
						}
						else {
							// Banner reply: one TEXT element holding label_content then
							// enter_text, which queueRequest passes to onBanner.
							if (command.equals("s_simple_banner_resp")) {
								message.setType(Message.Type.BANNER);
								message.setState(Message.State.CREATE);
								element = new Element();
								element.setType(Element.Type.TEXT);
								element.setText(new String[] { data.getJSONObject(i).getString("label_content"), data.getJSONObject(i).getString("enter_text") });
								elements.add(element);
								message.setElements(elements);
							}
						}
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		if (message.getState() == null) {
			message = null;
		}
		return message;
	}

	private Message makeProcess() {
		return null;
	}

	/**
	 * Sends the body as a bare HTTP/1.0 POST over a TLS socket and passes the reply body, parsed
	 * as a JSON array, to the listener. The socket is kept in the field so unregister can close it
	 * mid-request. Network, TLS and JSON errors are thrown to the caller, which in queueRequest
	 * catches them.
	 */
	public void makeRequest(String url, String body, OnResponseListener onResponseListener) throws Exception {
		Logger.log(LOG_TAG, "Console request length: " + body.length());

		URL websiteUrl = new URL(url);

		SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
		socket = sslSocket;
		// A read waits at most 10 s before throwing.
		socket.setSoTimeout(10000);
		socket.connect(new InetSocketAddress(websiteUrl.getHost(), websiteUrl.getPort()));
		sslSocket.startHandshake();
		// On a host name mismatch the socket is closed before anything is sent.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(websiteUrl.getHost(), sslSocket.getSession())) {
			sslSocket.close();
			throw new SSLPeerUnverifiedException("Certificate does not match host " + websiteUrl.getHost());
		}

		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
		// Under HTTP/1.0 the server closes the connection after the reply, so the read loop below
		// ends at end of stream.
		out.write("POST " + websiteUrl.getPath() + " HTTP/1.0\r\n");
		out.write("Content-Length: " + body.getBytes().length + "\r\n");
		out.write("\r\n");
		out.write(body);
		out.flush();
		// The writer stays open until the reply is read: closing it would close the SSL socket.
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		// lineBreaks counts CR LF pairs in a row and any other character resets it: for "OK", CR
		// LF, CR LF, "[1]" the count reaches 2 and "[1]" is appended. A CR not followed by LF ends
		// the read.
		int lineBreaks = 0, c = 0;
		StringBuilder reply = new StringBuilder();
		// Skips the headers; the body starts after two consecutive line breaks
		while ((c = in.read()) != -1) {
			if (c != '\r') {
				if (lineBreaks == 2) {
					reply.append((char) c);
				}
				else {
					lineBreaks = 0;
				}
			}
			else {
				if ((c = in.read()) == -1 || c != '\n') {
					break;
				}
				lineBreaks++;
			}
		}
		// A reply arriving after unregister has begun is dropped, since state is then
		// UNREGISTRATION.
		if (onResponseListener != null && (state == State.REGISTRATION || state == State.REGISTERED)) {
			onResponseListener.onSuccess(new JSONArray(reply.toString()));
			Logger.log(LOG_TAG, "Console response length: " + reply.length());
		}
		if (socket != null) {
			in.close();
			socket.close();
		}
	}

	/**
	 * Queues one request on the worker thread. A failed request is dropped and the next poll
	 * carries on, except the registration's, which leaves the console UNREGISTERED.
	 */
	private void queueRequest(final JSONArray data) {
		// Runs on the worker after every earlier post, so batches go out one at a time in queue
		// order.
		worker.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The batch may wait behind others, so its first last_res is set to the
					// countResponse current at send time.
					for (int i = 0; i < data.length(); i++) {
						if (data.getJSONObject(i).has("last_res") == true) {
							data.getJSONObject(i).put("last_res", countResponse);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// Example: account 42 with no token posts to .../json1/42/, and with token abc
					// to .../json1/42/abc.
					makeRequest(SERVER_URL + acountId + "/" + (ConsoleUtils.isNullOrEmpty(token) ? "" : token), data.toString(), new OnResponseListener() {
						@Override
						public void onSuccess(final JSONArray data) {
							// Runs on the worker thread, so the shared fields are updated before
							// the main thread handles the reply.
							if (data.length() > 0) {
								try {
									for (int i = 0; i < data.length(); i++) {
										// Any entry with a nonempty token completes registration,
										// and a later token replaces the current one.
										if (data.getJSONObject(i).isNull("token") == false && ConsoleUtils.isNullOrEmpty(data.getJSONObject(i).getString("token")) == false) {
											token = data.getJSONObject(i).getString("token");
											state = State.REGISTERED;
											Logger.log(LOG_TAG, "Registered");
										}
										// A res of 0 or null keeps the current countResponse.
										if (data.getJSONObject(i).isNull("res") == false && data.getJSONObject(i).getInt("res") != 0) {
											countResponse = data.getJSONObject(i).getInt("res");
										}
										if (data.getJSONObject(i).isNull("console") == false) {
											if (data.getJSONObject(i).getString("console").equals("open") == true) {
												action = Action.OPENED;
												Logger.log(LOG_TAG, "Opened");
											}
											else {
												if (data.getJSONObject(i).getString("console").equals("minimized") == true) {
													action = Action.CLOSED;
													Logger.log(LOG_TAG, "Closed");
												}
											}
										}
									}
								}
								catch (JSONException e) {
									e.printStackTrace();
								}

								// Each nonempty reply reports the current action, even if
								// unchanged, and then any message built from it.
								callback.post(new Runnable() {
									@Override
									public void run() {
										if (onConsoleListener != null) {
											onConsoleListener.onConsole(action);

											Message message = makeMessage(data);

											if (message != null) {
												if (message.getType() == Message.Type.BANNER) {
													// The banner's element, with its two texts, is the last one
													// makeMessage added: earlier commands may have added others.
													Element banner = message.getElements().get(message.getElements().size() - 1);
													onConsoleListener.onBanner(banner.getText()[0], banner.getText()[1]);
												}
												else {
													onConsoleListener.onMessage(message);
												}
											}
										}
									}
								});
							}
						}

						@Override
						public void onFailure() {
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Without a reply no token comes, so a failed registration ends here: the thread
					// quits and the console is UNREGISTERED again, ready for the next register.
					if (state == State.REGISTRATION) {
						thread.quit();
						countRequest = 0;
						state = State.UNREGISTERED;
					}
				}
			}
		});
	}

}
