// Stand-in for the console chat service (Console.SERVER_URL, https://test.siteheart.com:4312/capi/json1/):
// a small working replacement used by the tests and by the start. The operator is a person: in the
// start each line on standard input is the operator's (readOperatorInput), in tests the same
// operations are method calls. Contract: shared/console-server.md.
package ua.renlalix.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleServer {

	public static final int PORT = 4312;
	private static final String PREFIX = "/capi/json1/";
	// "Заполните поле " (fill in the field), escaped so any source encoding compiles it.
	private static final String FILL_IN = "\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u043f\u043e\u043b\u0435 ";

	private static ConsoleServer instance;

	private static class Session {
		final String account, token;
		final List<JSONObject> events = new ArrayList<>(); // event i carries res i + 1
		final Map<String, JSONObject> forms = new HashMap<>(); // s_form events by fid

		Session(String account, String token) {
			this.account = account;
			this.token = token;
		}
	}

	private final SSLServerSocket server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new LinkedHashMap<>(); // by token, oldest first
	private final Map<String, String[]> banners = new HashMap<>();
	private final Map<String, String> consoleStates = new HashMap<>();
	private final Map<String, List<String>> transcripts = new HashMap<>();
	private final Map<String, List<String>> answers = new HashMap<>();
	private final Map<String, List<String>> received = new HashMap<>();

	/** Starts the server once per class loader and returns it. */
	public static synchronized ConsoleServer start() {
		if (instance == null) {
			try {
				instance = new ConsoleServer();
			} catch (Exception e) {
				throw new IllegalStateException("console stand-in can't start on 127.0.0.1:" + PORT, e);
			}
		}
		return instance;
	}

	private ConsoleServer() throws Exception {
		server = (SSLServerSocket) ApiServer.sslContext().getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		daemon("console-stub", () -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					daemon("console-stub-connection", () -> serve(socket));
				} catch (IOException e) {
					// a failed accept: go on with the next one
				}
			}
		});
	}

	private static void daemon(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Forgets sessions, banners, console states, transcripts and form answers. */
	public synchronized void reset() {
		sessions.clear();
		banners.clear();
		consoleStates.clear();
		transcripts.clear();
		answers.clear();
		received.clear();
	}

	/** The banner answered to c_simple_banner for this account; a null label removes it. */
	public synchronized void setBanner(String account, String label, String enterText) {
		if (label == null) {
			banners.remove(account);
		} else {
			banners.put(account, new String[] { label, enterText });
		}
	}

	/** The operator's line for the newest session. */
	public void operator(String line) {
		operator(null, line);
	}

	/**
	 * The operator's line for the newest session of this account (any account when null): plain
	 * text becomes an s_text event, a JSON object is queued as it is ("time" filled in if absent).
	 */
	public synchronized void operator(String account, String line) {
		Session target = null;
		for (Session session : sessions.values()) {
			if (account == null || session.account.equals(account)) {
				target = session;
			}
		}
		if (target == null) {
			throw new IllegalStateException("no client session" + (account == null ? "" : " for " + account));
		}
		JSONObject event;
		try {
			event = line.trim().startsWith("{") ? new JSONObject(line) : new JSONObject().put("cmd", "s_text").put("text", line);
			if (!event.has("time")) {
				event.put("time", System.currentTimeMillis() / 1000);
			}
			event.put("res", target.events.size() + 1);
		} catch (JSONException e) {
			throw new IllegalArgumentException("not a JSON object: " + line, e);
		}
		if ("s_form".equals(event.optString("cmd"))) {
			target.forms.put(event.optString("fid"), event);
		}
		target.events.add(event);
	}

	/** Feeds each line of this stream to operator(line), on a daemon thread. */
	public void readOperatorInput(InputStream in) {
		daemon("console-stub-operator", () -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null;) {
					if (!line.trim().isEmpty()) {
						try {
							operator(line);
						} catch (RuntimeException e) {
							System.out.println("console: " + e.getMessage());
						}
					}
				}
			} catch (IOException e) {
				// input closed
			}
		});
	}

	/** The texts of the client's c_text commands for this account, oldest first. */
	public synchronized List<String> transcript(String account) {
		return new ArrayList<>(list(transcripts, account));
	}

	/** The accepted c_form_enter answers for this account, each "fid: pid=value, pid=value". */
	public synchronized List<String> formAnswers(String account) {
		return new ArrayList<>(list(answers, account));
	}

	/** Every command but c_res the client sent for this account, as JSON text, oldest first. */
	public synchronized List<String> received(String account) {
		return new ArrayList<>(list(received, account));
	}

	/** The last console state the client asked for: "open", "minimized", or null. */
	public synchronized String consoleState(String account) {
		return consoleStates.get(account);
	}

	private static List<String> list(Map<String, List<String>> map, String account) {
		return map.computeIfAbsent(account, key -> new ArrayList<>());
	}

	private void serve(Socket socket) {
		try (Socket connection = socket) {
			connection.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(connection.getInputStream());
			String[] head = readHead(in).split("\r\n");
			String[] request = head[0].split(" ");
			int length = 0;
			for (String header : head) {
				if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
					length = Integer.parseInt(header.substring(15).trim());
				}
			}
			String status = "200 OK", reply = "[]";
			JSONArray commands = readBody(connection, in, length);
			if (request.length < 2 || !request[1].startsWith(PREFIX)) {
				status = "404 Not Found";
			} else if (commands == null) {
				status = "400 Bad Request";
			} else {
				String[] path = request[1].substring(PREFIX.length()).split("/", -1);
				reply = handle(path[0], path.length > 1 ? path[1] : "", commands);
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			OutputStream out = connection.getOutputStream();
			out.write(("HTTP/1.0 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		} catch (Exception e) {
			// the client went away, or sent no HTTP
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (int c, matched = 0; matched < 4;) {
			if ((c = in.read()) < 0 || head.size() > 65536) {
				throw new IOException("no request head");
			}
			head.write(c);
			matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
		}
		return head.toString("ISO-8859-1");
	}

	/**
	 * Content-Length bytes, then more while they are not yet a whole JSON array: Console counts the
	 * length in the platform charset but writes UTF-8. Null when no JSON array comes.
	 */
	private static JSONArray readBody(Socket connection, InputStream in, int length) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; body.size() < length; body.write(buffer, 0, n)) {
			if ((n = in.read(buffer, 0, Math.min(buffer.length, length - body.size()))) < 0) {
				break;
			}
		}
		connection.setSoTimeout(1000);
		while (true) {
			try {
				return new JSONArray(body.toString("UTF-8"));
			} catch (JSONException e) {
				int n;
				try {
					n = in.read(buffer);
				} catch (SocketTimeoutException timeout) {
					n = -1;
				}
				if (n < 0) {
					return null;
				}
				body.write(buffer, 0, n);
			}
		}
	}

	private synchronized String handle(String account, String token, JSONArray commands) throws JSONException {
		Session session = sessions.get(token);
		JSONArray reply = new JSONArray();
		for (int i = 0; i < commands.length(); i++) {
			JSONObject command = commands.getJSONObject(i);
			String cmd = command.optString("cmd");
			if (!cmd.equals("c_res")) {
				list(received, account).add(command.toString());
			}
			if (cmd.equals("c_start")) {
				session = new Session(account, String.format("%016x", random.nextLong()));
				sessions.put(session.token, session);
				System.out.println(account + "/" + session.token + ": (new session)");
				// "cmd" is there so that Console.makeMessage, which reads every entry's cmd, reads on.
				reply.put(new JSONObject().put("cmd", "s_start").put("token", session.token));
			} else if (cmd.equals("c_simple_banner")) {
				String[] banner = banners.get(command.optString("ent_id", account));
				if (banner != null) {
					reply.put(new JSONObject().put("cmd", "s_simple_banner_resp").put("label_content", banner[0]).put("enter_text", banner[1]));
				}
			} else if (cmd.equals("c_text")) {
				list(transcripts, account).add(command.optString("text"));
				System.out.println(account + "/" + (session == null ? token : session.token) + ": " + command.optString("text"));
			} else if (cmd.equals("c_form_run")) {
				String form = command.optString("form_instance_id");
				String state = form.equals("console_open") ? "open" : form.equals("console_minimize") ? "minimized" : null;
				if (state != null) {
					consoleStates.put(account, state);
					reply.put(new JSONObject().put("cmd", "s_form_run_resp").put("console", state));
				}
			} else if (cmd.equals("c_res") && session != null) {
				long last = command.optLong("last_res");
				for (JSONObject event : session.events) {
					if (event.getLong("res") > last) {
						reply.put(event);
					}
				}
			} else if (cmd.equals("c_form_enter") && session != null) {
				reply.put(formEnter(session, command));
			}
			// c_session and c_form_run_submit (the coordinates ping) are only kept, in received
		}
		return reply.toString();
	}

	private JSONObject formEnter(Session session, JSONObject command) throws JSONException {
		String fid = command.optString("fid");
		JSONArray params = command.optJSONArray("params") == null ? new JSONArray() : command.optJSONArray("params");
		JSONObject reply = new JSONObject().put("cmd", "s_form_enter_resp").put("fid", fid);
		JSONObject form = session.forms.get(fid);
		JSONArray fields = form == null || form.optJSONArray("params") == null ? new JSONArray() : form.optJSONArray("params");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			if (!field.optString("type").equals("text")) {
				continue;
			}
			boolean filled = false;
			for (int j = 0; j < params.length(); j++) {
				JSONObject param = params.getJSONObject(j);
				filled |= param.optString("pid").equals(field.optString("pid")) && !param.optString("value").trim().isEmpty();
			}
			if (!filled) {
				return reply.put("status", "error").put("err_title", FILL_IN + field.optString("title", field.optString("pid")));
			}
		}
		StringBuilder values = new StringBuilder(fid).append(':');
		for (int j = 0; j < params.length(); j++) {
			JSONObject param = params.getJSONObject(j);
			values.append(j == 0 ? " " : ", ").append(param.optString("pid")).append('=').append(param.optString("value"));
		}
		list(answers, session.account).add(values.toString());
		System.out.println(session.account + "/" + session.token + ": " + values);
		return reply.put("status", "ok");
	}
}
