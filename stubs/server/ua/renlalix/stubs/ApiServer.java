// Stand-in for the bank's API server (the napi and qrapi hosts): a small working replacement,
// with in-memory state seeded from stubs/seed.json, used by the tests and the start.
package ua.renlalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final String ROUTE = ApiServer.class.getName() + ".route";
    private static final List<String> CCYS = Arrays.asList("UAH", "USD", "EUR", "RUB", "RUR");
    private static ApiServer instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Station> stations = new ArrayList<>();
    private BigDecimal tank;
    private final Map<String, String> devices = new HashMap<>();   // imei -> phone
    private final Map<String, String> sessions = new HashMap<>();  // cookie -> phone
    private final Map<String, String> codes = new HashMap<>();     // imei|phone -> sign-in code
    private final Map<String, String> sms = new HashMap<>();       // phone -> last SMS text
    private final Map<String, Pending> pending = new HashMap<>();  // id -> confirmation
    private final Map<String, Order> orders = new HashMap<>();     // id -> fuel order
    private final Map<String, String> qrSessions = new HashMap<>(); // QR code -> phone
    private int seq;

    static final class Card {
        String id, number, alias, type, ccy, cvv, expd, country;
        BigDecimal balance;
        boolean credit, nfc, hidden, foreign, def;
        long balDate;
    }

    static final class Account {
        String phone, password;
        List<String> banks = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
        List<String[]> payments = new ArrayList<>(); // card, amt, ccy, to, st, millis
        List<String[]> invoices = new ArrayList<>(); // amt, ccy, to, status, millis, card, comment
        Card hce, payPass;
        byte[] hceKey;
        int atc;
    }

    /** A prepared operation waiting for its confirmation; secret null means "any three-digit CVV". */
    static final class Pending {
        String id, op, phone, confirm, secret, to, ccy, number, expd, cvv, alias;
        Card card;
        BigDecimal amt;
    }

    static final class Station {
        String id, address;
        double lat, lon;
        int cols;
        List<Object[]> fuels = new ArrayList<>(); // id (Integer), name, price
    }

    static final class Order {
        String id, phone, state = "new"; // new, run, done, failed
        Station station;
        Object[] fuel;
        BigDecimal ltr, amt;
        Card card;
        int checks;
    }

    static final class Err extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Err(int code, String text) {
            super(String.format("CODE%03d: %s", code, text));
        }
    }

    private ApiServer() throws Exception {
        load();
    }

    /**
     * The port is bound once per JVM, even when Robolectric loads this class in several sandboxes:
     * the server sits in a JVM-wide holder and passes each request to the instance whose start() or
     * reset() ran last.
     */
    @SuppressWarnings("unchecked")
    private static AtomicReference<HttpHandler> route() throws Exception {
        Properties props = System.getProperties();
        synchronized (props) {
            Object existing = props.get(ROUTE);
            if (existing != null) return (AtomicReference<HttpHandler>) existing;
            AtomicReference<HttpHandler> route = new AtomicReference<>();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/", ex -> route.get().handle(ex));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stub");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            props.put(ROUTE, route);
            return route;
        }
    }

    /** TLS with the stand-ins' key store, whose certificate names the hosts the code calls. */
    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/stub.p12"))) {
            ks.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Starts the server once per class loader and returns the running instance. */
    public static synchronized ApiServer start() {
        try {
            if (instance == null) instance = new ApiServer();
            route().set(instance::handle);
        } catch (Exception e) {
            throw new IllegalStateException("API stand-in did not start", e);
        }
        return instance;
    }

    /** Reloads the seed and forgets devices, sessions, codes, SMS, payments, orders and QR sessions. */
    public synchronized void reset() {
        try {
            load();
            route().set(this::handle);
        } catch (Exception e) {
            throw new IllegalStateException("API stand-in not reset", e);
        }
    }

    // ---- read accessors for tests ----

    public synchronized String lastSms(String phone) {
        return sms.get(phone);
    }

    /** The card's balance with two decimals, by full number or id; null for an unknown card. */
    public synchronized String balance(String cardNumberOrId) {
        for (Account a : accounts.values())
            for (Card c : a.cards)
                if (c.number.equals(cardNumberOrId) || c.id.equals(cardNumberOrId)) return money(c.balance);
        return null;
    }

    /** Full numbers of the account's cards, seed order, linked ones last. */
    public synchronized List<String> cards(String phone) {
        List<String> r = new ArrayList<>();
        Account a = accounts.get(phone);
        if (a != null) for (Card c : a.cards) r.add(c.number);
        return r;
    }

    /** Full number of the account's default card, or null. */
    public synchronized String defaultCard(String phone) {
        Account a = accounts.get(phone);
        Card c = a == null ? null : defaultOf(a);
        return c == null ? null : c.number;
    }

    /** Full number of the account's contactless (HCE) card, or null. */
    public synchronized String hceCard(String phone) {
        Account a = accounts.get(phone);
        return a == null || a.hce == null ? null : a.hce.number;
    }

    /** The account's recorded payments, oldest first, each "cardId amt ccy st to". */
    public synchronized List<String> payments(String phone) {
        List<String> r = new ArrayList<>();
        Account a = accounts.get(phone);
        if (a != null) for (String[] p : a.payments) r.add(p[0] + " " + p[1] + " " + p[2] + " " + p[4] + " " + p[3]);
        return r;
    }

    /** The account's invoices, oldest first, each "amt ccy status to". */
    public synchronized List<String> invoices(String phone) {
        List<String> r = new ArrayList<>();
        Account a = accounts.get(phone);
        if (a != null) for (String[] i : a.invoices) r.add(i[0] + " " + i[1] + " " + i[3] + " " + i[2]);
        return r;
    }

    /** The phone whose device signed in the web/ATM session behind this QR code, or null. */
    public synchronized String qrSession(String code) {
        return qrSessions.get(code);
    }

    // ---- seed ----

    private void load() throws Exception {
        String path = System.getProperty("stub.data", "stubs/seed.json");
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        accounts.clear();
        stations.clear();
        devices.clear();
        sessions.clear();
        codes.clear();
        sms.clear();
        pending.clear();
        orders.clear();
        qrSessions.clear();
        seq = 100000;
        tank = new BigDecimal(seed.getString("tank_litres"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        JSONArray as = seed.getJSONArray("accounts");
        for (int i = 0; i < as.length(); i++) {
            JSONObject ja = as.getJSONObject(i);
            Account a = new Account();
            a.phone = ja.getString("phone");
            a.password = ja.getString("password");
            JSONArray banks = ja.getJSONArray("banks");
            for (int j = 0; j < banks.length(); j++) a.banks.add(banks.getString(j));
            JSONArray cs = ja.getJSONArray("cards");
            for (int j = 0; j < cs.length(); j++) {
                JSONObject jc = cs.getJSONObject(j);
                Card c = new Card();
                c.id = jc.getString("id");
                c.number = jc.getString("number");
                c.alias = jc.getString("alias");
                c.type = jc.getString("type");
                c.ccy = jc.getString("ccy");
                c.balance = new BigDecimal(jc.getString("balance")).setScale(2, RoundingMode.HALF_UP);
                c.cvv = jc.getString("cvv");
                c.expd = jc.getString("expd");
                c.country = jc.getString("country");
                c.credit = jc.optBoolean("is_credit");
                c.nfc = jc.optBoolean("is_nfc");
                c.hidden = jc.optBoolean("hidden");
                c.foreign = jc.optBoolean("foreign");
                c.def = jc.optBoolean("default");
                c.balDate = df.parse(jc.getString("bal_date")).getTime();
                a.cards.add(c);
            }
            accounts.put(a.phone, a);
        }
        JSONArray ss = seed.getJSONArray("stations");
        for (int i = 0; i < ss.length(); i++) {
            JSONObject js = ss.getJSONObject(i);
            Station s = new Station();
            s.id = js.getString("id");
            s.address = js.getString("address");
            s.lat = Double.parseDouble(js.getString("lat"));
            s.lon = Double.parseDouble(js.getString("lon"));
            s.cols = js.getInt("col_count");
            JSONArray fs = js.getJSONArray("fuels");
            for (int j = 0; j < fs.length(); j++) {
                JSONObject f = fs.getJSONObject(j);
                s.fuels.add(new Object[] {f.getInt("id"), f.getString("name"), new BigDecimal(f.getString("price"))});
            }
            stations.add(s);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        int status = 200;
        String body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/qrapi/check_qrapi")) {
                    String phone = devices.get(q.get("imei"));
                    String code = q.getOrDefault("code", "");
                    if (phone == null) {
                        status = 444;
                        body = fail(new Err(2, "Устройство не привязано к телефону")).toString();
                    } else if (code.startsWith("login_") || code.startsWith("ATM_")) {
                        qrSessions.put(code, phone);
                        body = ok().toString();
                    } else {
                        status = 400;
                        body = fail(new Err(1, "Неверный код")).toString();
                    }
                } else {
                    JSONObject r = path.startsWith("/iapi2/") ? call(path.substring(7), q) : null;
                    if (r == null) status = 404;
                    body = r == null ? "{}" : r.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{}";
        }
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private JSONObject call(String method, Map<String, String> q) throws Exception {
        try {
            return api(method, q);
        } catch (Err e) {
            return fail(e);
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("st", "ok");
    }

    private static JSONObject fail(Err e) throws Exception {
        return new JSONObject().put("st", "err").put("err", e.getMessage());
    }

    // ---- the API ----

    private JSONObject api(String m, Map<String, String> q) throws Exception {
        String imei = q.getOrDefault("imei", "");
        switch (m) {
            case "link_phone_prp": {
                String phone = phone(q.get("phone"));
                if (!accounts.containsKey(phone)) {
                    Account a = new Account();
                    a.phone = phone;
                    accounts.put(phone, a);
                }
                String code = digits(4);
                codes.put(imei + "|" + phone, code);
                sendSms(phone, "Код подтверждения: " + code);
                return ok();
            }
            case "link_phone_cmt": {
                String phone = phone(q.get("phone"));
                String code = codes.get(imei + "|" + phone);
                if (code == null || !code.equals(q.get("otp"))) throw new Err(106, "Неверный код");
                codes.remove(imei + "|" + phone);
                devices.put(imei, phone);
                return ok();
            }
            case "banks": {
                String phone = devices.get(imei);
                if (phone == null) throw new Err(2, "Устройство не привязано к телефону");
                return ok().put("phone", phone).put("cookie", newSession(phone))
                        .put("banks", new JSONArray(accounts.get(phone).banks));
            }
            case "check_phone_country": {
                String phone = phone(q.get("phone"));
                if (!ussr(phone)) throw new Err(179, "Страна не поддерживается");
                return ok();
            }
            case "chpass": {
                String phone = phone(q.get("phone"));
                if (!phone.equals(devices.get(imei))) throw new Err(2, "Устройство не привязано к телефону");
                Account a = accounts.get(phone);
                if (a.password == null || !a.password.equals(q.get("pass"))) throw new Err(105, "Неверный пароль");
                return ok().put("cookie", newSession(phone));
            }
            case "unlink_phone": {
                session(q);
                devices.remove(imei);
                sessions.remove(q.get("cookie"));
                return ok();
            }
            case "props": {
                Account a = auth(q);
                JSONArray cards = new JSONArray();
                for (Card c : a.cards)
                    cards.put(new JSONObject().put("card_id", c.id).put("number", c.number.substring(12))
                            .put("alias", c.alias).put("is_default", flag(c.def)).put("is_acc_foreign", flag(c.foreign))
                            .put("is_nfc", flag(c.nfc)).put("hide_stmns", flag(c.hidden)));
                return ok().put("phone", a.phone).put("need_update", "0").put("cards", cards);
            }
            case "allcard_info": {
                Account a = auth(q);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                JSONArray cards = new JSONArray();
                for (Card c : a.cards)
                    cards.put(new JSONObject().put("cardid", c.id).put("ccy", cardCcy(c)).put("balance", money(c.balance))
                            .put("country", c.country).put("can_pay", "1").put("type", c.type)
                            .put("is_credit", String.valueOf(c.credit)).put("holded", money(c.balance))
                            .put("BAL_DATE", df.format(c.balDate)));
                return ok().put("cards", cards);
            }
            case "set_card": {
                Account a = auth(q);
                Card card = own(a, q.get("card_id"));
                for (Card c : a.cards) c.def = false;
                card.def = true;
                return ok();
            }
            case "link_card2_prp": {
                Account a = auth(q);
                String number = q.getOrDefault("card", "");
                checkOutsideCard(number, q.get("expd"));
                if (!q.getOrDefault("cvv", "").matches("\\d{3}")) throw new Err(113, "Неверный CVV");
                String ccy = ccy(q.get("ccy"));
                for (Card c : a.cards) if (c.number.equals(number)) throw new Err(114, "Карта уже добавлена");
                Pending p = newPending("link", a, "pass", a.password);
                p.number = number;
                p.expd = q.get("expd");
                p.cvv = q.get("cvv");
                p.alias = q.getOrDefault("name", "");
                p.ccy = ccy;
                return ok().put("linkid", p.id).put("confirm", p.confirm);
            }
            case "link_card2_cmt": {
                Account a = auth(q);
                Pending p = take(q.get("linkid"), "link", a, q.get("confirm"));
                Card c = new Card();
                c.id = "c" + (++seq);
                c.number = p.number;
                c.alias = p.alias;
                c.type = p.number.startsWith("4") ? "visa" : p.number.startsWith("5") ? "master" : "liqpay";
                c.ccy = p.ccy;
                c.balance = BigDecimal.ZERO.setScale(2);
                c.cvv = p.cvv;
                c.expd = p.expd;
                c.country = a.phone.startsWith("+7") ? "RU" : "UA";
                c.foreign = !ussr(a.phone);
                c.balDate = System.currentTimeMillis();
                a.cards.add(c);
                return ok();
            }
            case "payment_prp":
            case "lqpay_prp": {
                Account a = auth(q);
                boolean toPhone = m.equals("lqpay_prp");
                Card from = own(a, q.get("card"));
                BigDecimal amt = amount(q.get("amt"));
                String ccy = ccy(q.get("ccy"));
                String to = toPhone ? phone(q.get("to")) : q.getOrDefault("to", "");
                if (!toPhone && !luhn(to)) throw new Err(111, "Неверный номер карты");
                Pending p = toPhone ? newPending("lqpay", a, "pass", a.password) : newPending("payment", a, "cvv", from.cvv);
                p.card = from;
                p.amt = amt;
                p.ccy = ccy;
                p.to = to;
                return ok().put("id", p.id).put("confirm", p.confirm);
            }
            case "payment_cmt":
            case "lqpay_cmt": {
                Account a = auth(q);
                boolean toPhone = m.equals("lqpay_cmt");
                Pending p = take(q.get("id"), toPhone ? "lqpay" : "payment", a, q.get("confirm"));
                if (p.card.balance.compareTo(p.amt) < 0) {
                    record(a, p.card, p.amt, p.ccy, p.to, "e");
                    throw new Err(120, "Недостаточно средств");
                }
                Card receiver = null;
                if (toPhone) {
                    Account r = accounts.get(p.to);
                    if (r != null) receiver = defaultOf(r);
                } else {
                    receiver = byNumber(p.to);
                }
                change(p.card, p.amt.negate());
                if (receiver != null) change(receiver, p.amt);
                record(a, p.card, p.amt, p.ccy, p.to, "c");
                return ok();
            }
            case "merchant_prp": {
                Account a = auth(q);
                String from = q.getOrDefault("from", "");
                checkOutsideCard(from, q.get("expd"));
                Card to = own(a, q.get("to"));
                BigDecimal amt = amount(q.get("amt"));
                Pending p = newPending("merchant", a, "cvv", null);
                p.card = to;
                p.amt = amt;
                p.ccy = ccy(q.get("ccy"));
                p.number = from;
                return ok().put("id", p.id).put("confirm", p.confirm);
            }
            case "merchant_cmt": {
                Account a = auth(q);
                Pending p = take(q.get("id"), "merchant", a, q.get("confirm"));
                Card source = byNumber(p.number);
                if (source != null && source.balance.compareTo(p.amt) < 0) {
                    record(a, p.card, p.amt, p.ccy, masked(p.number), "e");
                    throw new Err(120, "Недостаточно средств");
                }
                if (source != null) change(source, p.amt.negate());
                change(p.card, p.amt);
                record(a, p.card, p.amt, p.ccy, masked(p.number), "c");
                return ok();
            }
            case "inv_create": {
                Account a = auth(q);
                String to = phone(q.get("to"));
                BigDecimal amt = amount(q.get("amt"));
                String ccy = ccy(q.get("ccy"));
                Card card = own(a, q.get("card"));
                String id = String.valueOf(++seq);
                a.invoices.add(new String[] {money(amt), ccy, to, "e", String.valueOf(System.currentTimeMillis()),
                        card.id, q.getOrDefault("comment", "")});
                return ok().put("id", id);
            }
            case "arhive": {
                Account a = auth(q);
                int weeks = 4;
                try {
                    weeks = Integer.parseInt(q.getOrDefault("weeks", "4"));
                } catch (NumberFormatException ignored) {
                }
                long since = System.currentTimeMillis() - weeks * 7L * 24 * 3600 * 1000;
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
                JSONArray list = new JSONArray();
                for (int i = a.payments.size() - 1; i >= 0; i--) {
                    String[] p = a.payments.get(i);
                    long t = Long.parseLong(p[5]);
                    if (t >= since)
                        list.put(new JSONObject().put("card", p[0]).put("amt", p[1]).put("ccy", p[2]).put("to", p[3])
                                .put("st", p[4]).put("date", df.format(t)));
                }
                return ok().put("payments", list);
            }
            case "inv_list": {
                Account a = auth(q);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                JSONArray list = new JSONArray();
                for (int i = a.invoices.size() - 1; i >= 0; i--) {
                    String[] v = a.invoices.get(i);
                    list.put(new JSONObject().put("amt", v[0]).put("ccy", v[1]).put("to", v[2]).put("status", v[3])
                            .put("created_at", df.format(Long.parseLong(v[4]))));
                }
                return ok().put("invoices", list);
            }
            case "is_nfc_cards_for_activation": {
                Account a = auth(q);
                boolean any = false;
                for (Card c : a.cards) any |= c.nfc;
                return ok().put("isNfcCards", String.valueOf(any));
            }
            case "nfc_set_card": {
                Account a = auth(q);
                Card c = own(a, q.get("cardId"));
                if (!c.nfc) throw new Err(130, "Карта не поддерживает бесконтактную оплату");
                setHce(a, c);
                return ok();
            }
            case "nfc_set_ru_card": {
                Account a = auth(q);
                BigDecimal sum = amount(q.get("sum"));
                if (sum.compareTo(BigDecimal.ONE) < 0 || sum.compareTo(new BigDecimal(15000)) > 0)
                    throw new Err(121, "Сумма должна быть от 1 до 15000");
                String cardId = q.getOrDefault("cardId", "");
                Card src = null;
                if (!cardId.isEmpty()) {
                    src = own(a, cardId);
                    if (!src.cvv.equals(q.get("cvv"))) throw new Err(113, "Неверный CVV");
                    if (src.balance.compareTo(sum) < 0) throw new Err(120, "Недостаточно средств");
                } else {
                    checkOutsideCard(q.getOrDefault("fromCard", ""), q.get("expd"));
                    if (!q.getOrDefault("cvv", "").matches("\\d{3}")) throw new Err(113, "Неверный CVV");
                }
                if (a.payPass == null) {
                    Card c = new Card();
                    c.id = "pp" + (++seq);
                    c.number = newNumber();
                    c.alias = "PayPass";
                    c.type = "master";
                    c.ccy = "RUB";
                    c.balance = BigDecimal.ZERO.setScale(2);
                    c.cvv = digits(3);
                    c.expd = YearMonth.now().plusYears(3).format(DateTimeFormatter.ofPattern("MMyy"));
                    c.country = "RU";
                    c.nfc = true;
                    c.foreign = !ussr(a.phone);
                    c.def = defaultOf(a) == null;
                    a.cards.add(c);
                    a.payPass = c;
                }
                if (src != null) change(src, sum.negate());
                change(a.payPass, sum);
                record(a, src != null ? src : a.payPass, sum, "RUB", masked(a.payPass.number), "c");
                setHce(a, a.payPass);
                return ok().put("fee", "0.00").put("confirm", "none").put("id", String.valueOf(++seq));
            }
            case "get_pin": {
                Account a = auth(q);
                if (a.hce == null) throw new Err(131, "Нет карты для бесконтактной оплаты");
                sendPin(a);
                return ok();
            }
            case "get_track": {
                Account a = auth(q);
                Card c = a.hce;
                if (c == null) throw new Err(131, "Нет карты для бесконтактной оплаты");
                String yymm = c.expd.substring(2) + c.expd.substring(0, 2);
                // Track 1 as HostService expects it after its 'B': PAN^NAME^YYMM, service code, discretionary zeros (51 bytes).
                StringBuilder t1 = new StringBuilder(c.number + "^ /^" + yymm + "201");
                while (t1.length() < 51) t1.append('0');
                // Track 2 in BCD: PAN D YYMM service code, 13 discretionary digits, F pad (19 bytes).
                byte[] t2 = hex(c.number + "D" + yymm + "201" + "0000000000000" + "F");
                Base64.Encoder b64 = Base64.getEncoder();
                return ok().put("punatc", b64.encodeToString(new byte[] {0x00, (byte) 0xFE}))
                        .put("pcvc3", b64.encodeToString(new byte[] {0x07, 0x00}))
                        .put("natc", "3")
                        .put("track1Data", b64.encodeToString(t1.toString().getBytes(StandardCharsets.US_ASCII)))
                        .put("track2Data", b64.encodeToString(t2))
                        .put("avail", money(c.balance))
                        .put("currency", cardCcy(c))
                        .put("id", c.id).put("cardName", c.alias).put("cardNum", masked(c.number));
            }
            case "get_dcvv": {
                Account a = auth(q);
                if (a.hce == null) throw new Err(131, "Нет карты для бесконтактной оплаты");
                String un = q.getOrDefault("un", "");
                if (!un.matches("[0-9A-Fa-f]{8}")) throw new Err(1, "Неверные данные");
                a.atc = (a.atc + 1) & 0xFFFF;
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(a.hceKey, "HmacSHA256"));
                mac.update(hex(un));
                byte[] h = mac.doFinal(new byte[] {(byte) (a.atc >> 8), (byte) a.atc});
                int d1 = ((h[0] & 0x7F) << 24 | (h[1] & 0xFF) << 16 | (h[2] & 0xFF) << 8 | (h[3] & 0xFF)) % 1000;
                int d2 = ((h[4] & 0x7F) << 24 | (h[5] & 0xFF) << 16 | (h[6] & 0xFF) << 8 | (h[7] & 0xFF)) % 1000;
                return ok().put("atc", String.valueOf(a.atc))
                        .put("dcvv1", String.format("%03d", d1)).put("dcvv2", String.format("%03d", d2));
            }
            case "azs_prp": {
                auth(q);
                double lat, lon;
                try {
                    lat = Double.parseDouble(q.get("lat"));
                    lon = Double.parseDouble(q.get("lon"));
                } catch (RuntimeException e) {
                    throw new Err(1, "Неверные данные");
                }
                Station best = null;
                double bestDist = 1000;
                for (Station s : stations) {
                    double d = distance(lat, lon, s.lat, s.lon);
                    if (d <= bestDist) {
                        best = s;
                        bestDist = d;
                    }
                }
                if (best == null) throw new Err(140, "АЗС не найдена");
                JSONArray fuels = new JSONArray();
                for (Object[] f : best.fuels) fuels.put(new JSONObject().put("id", f[0]).put("name", f[1]));
                return ok().put("azs", new JSONObject().put("id", best.id).put("address", best.address)
                        .put("col_count", best.cols).put("fuel", fuels));
            }
            case "azs_check": {
                Account a = auth(q);
                Station st = null;
                for (Station s : stations) if (s.id.equals(q.get("azs"))) st = s;
                if (st == null) throw new Err(140, "АЗС не найдена");
                Object[] fuel = null;
                for (Object[] f : st.fuels) if (String.valueOf(f[0]).equals(q.get("fuel"))) fuel = f;
                int col;
                BigDecimal ltr, amt;
                try {
                    col = Integer.parseInt(q.getOrDefault("col", ""));
                    ltr = new BigDecimal(q.getOrDefault("ltr", "0"));
                    amt = new BigDecimal(q.getOrDefault("amt", "0"));
                } catch (NumberFormatException e) {
                    throw new Err(141, "Неверные параметры заправки");
                }
                if (fuel == null || col < 1 || col > st.cols || ltr.signum() < 0 || amt.signum() < 0)
                    throw new Err(141, "Неверные параметры заправки");
                BigDecimal price = (BigDecimal) fuel[2];
                if (amt.signum() > 0) {
                    amt = amt.setScale(2, RoundingMode.HALF_UP);
                    ltr = amt.divide(price, 2, RoundingMode.DOWN);
                } else {
                    ltr = (ltr.signum() > 0 ? ltr : tank).setScale(2, RoundingMode.HALF_UP);
                    amt = ltr.multiply(price).setScale(2, RoundingMode.HALF_UP);
                }
                if (amt.signum() <= 0 || ltr.signum() <= 0) throw new Err(141, "Неверные параметры заправки");
                Order o = new Order();
                o.id = String.valueOf(++seq);
                o.phone = a.phone;
                o.station = st;
                o.fuel = fuel;
                o.ltr = ltr;
                o.amt = amt;
                orders.put(o.id, o);
                return ok().put("id", o.id);
            }
            case "azs_pay_prp": {
                Account a = auth(q);
                Card c = own(a, q.get("card"));
                Order o = order(a, q.get("id"));
                if (!o.state.equals("new")) throw new Err(122, "Заказ не найден");
                o.card = c;
                return ok().put("confirm", "pass");
            }
            case "azs_pay_cmt": {
                Account a = auth(q);
                Card c = own(a, q.get("card"));
                Order o = order(a, q.get("id"));
                if (!o.state.equals("new")) throw new Err(122, "Заказ не найден");
                if (a.password == null || !a.password.equals(q.get("confirm"))) throw new Err(105, "Неверный пароль");
                o.card = c;
                if (c.balance.compareTo(o.amt) < 0) {
                    o.state = "failed";
                    record(a, c, o.amt, c.ccy, o.station.address, "e");
                    throw new Err(120, "Недостаточно средств");
                }
                change(c, o.amt.negate());
                record(a, c, o.amt, c.ccy, o.station.address, "c");
                o.state = "run";
                return ok();
            }
            case "azs_pay_check": {
                Account a = auth(q);
                Order o = order(a, q.get("id"));
                if (o.state.equals("new")) throw new Err(122, "Заказ не оплачен");
                if (o.state.equals("run") && o.checks < 2) {
                    o.checks++;
                    return ok().put("need_update", 1);
                }
                if (o.state.equals("run")) o.state = "done";
                JSONObject p = new JSONObject().put("ast", o.state.equals("done") ? "fn" : "er")
                        .put("fuel", new JSONObject().put("name", o.fuel[1]))
                        .put("ltr", o.ltr.toPlainString()).put("amt", money(o.amt))
                        .put("maskedCard", o.card == null ? "" : masked(o.card.number));
                return ok().put("need_update", 0).put("payment", p);
            }
            default:
                return null;
        }
    }

    // ---- helpers ----

    /** The device's account when the device is linked and the cookie is a session of that phone. */
    private Account auth(Map<String, String> q) {
        if (devices.get(q.getOrDefault("imei", "")) == null) throw new Err(2, "Устройство не привязано к телефону");
        return session(q);
    }

    private Account session(Map<String, String> q) {
        String phone = sessions.get(q.getOrDefault("cookie", ""));
        if (phone == null || !phone.equals(devices.get(q.getOrDefault("imei", ""))))
            throw new Err(104, "Сессия не авторизована");
        return accounts.get(phone);
    }

    private String newSession(String phone) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), phone);
        return sb.toString();
    }

    private Pending newPending(String op, Account a, String confirm, String secret) {
        Pending p = new Pending();
        p.id = String.valueOf(++seq);
        p.op = op;
        p.phone = a.phone;
        p.confirm = confirm;
        p.secret = secret;
        pending.put(p.id, p);
        return p;
    }

    /** The account's pending operation if the confirmation is right; it is used up then. */
    private Pending take(String id, String op, Account a, String confirm) {
        Pending p = pending.get(id == null ? "" : id);
        if (p == null || !p.op.equals(op) || !p.phone.equals(a.phone)) throw new Err(122, "Операция не найдена");
        boolean right = p.secret == null ? confirm != null && confirm.matches("\\d{3}") : p.secret.equals(confirm);
        if (!right) throw p.confirm.equals("cvv") ? new Err(113, "Неверный CVV") : new Err(105, "Неверный пароль");
        pending.remove(p.id);
        return p;
    }

    private Order order(Account a, String id) {
        Order o = orders.get(id == null ? "" : id);
        if (o == null || !o.phone.equals(a.phone)) throw new Err(122, "Заказ не найден");
        return o;
    }

    private static Card own(Account a, String id) {
        for (Card c : a.cards) if (c.id.equals(id)) return c;
        throw new Err(110, "Карта не найдена");
    }

    private static Card defaultOf(Account a) {
        for (Card c : a.cards) if (c.def) return c;
        return null;
    }

    private Card byNumber(String number) {
        for (Account a : accounts.values()) for (Card c : a.cards) if (c.number.equals(number)) return c;
        return null;
    }

    private static void change(Card c, BigDecimal delta) {
        c.balance = c.balance.add(delta);
        c.balDate = System.currentTimeMillis();
    }

    /** A card's currency as the card answers give it: roubles are "RUR", while payments keep the app's "RUB". */
    private static String cardCcy(Card c) {
        return c.ccy.equals("RUB") ? "RUR" : c.ccy;
    }

    private static void record(Account a, Card c, BigDecimal amt, String ccy, String to, String st) {
        a.payments.add(new String[] {c.id, money(amt), ccy, to, st, String.valueOf(System.currentTimeMillis())});
    }

    private void setHce(Account a, Card c) {
        a.hce = c;
        a.hceKey = new byte[16];
        random.nextBytes(a.hceKey);
        a.atc = 0;
        sendPin(a);
    }

    private void sendPin(Account a) {
        sendSms(a.phone, "PIN-код бесконтактной карты: " + digits(4));
    }

    private void sendSms(String phone, String text) {
        sms.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** A new Luhn-valid Mastercard number not held by any card. */
    private String newNumber() {
        while (true) {
            String body = "535541" + digits(9);
            for (int d = 0; d < 10; d++) {
                if (luhn(body + d) && byNumber(body + d) == null) return body + d;
            }
        }
    }

    /** Phones come URL-decoded; an unencoded '+' has turned into a space. */
    private static String phone(String p) {
        p = p == null ? "" : p.trim();
        if (!p.startsWith("+")) p = "+" + p;
        if (!p.matches("\\+\\d{6,}")) throw new Err(1, "Неверный номер телефона");
        return p;
    }

    private static boolean ussr(String phone) {
        return phone.startsWith("+380") || phone.startsWith("+7");
    }

    private static String ccy(String ccy) {
        if (!CCYS.contains(ccy)) throw new Err(1, "Неверная валюта");
        return ccy;
    }

    private static BigDecimal amount(String s) {
        try {
            BigDecimal v = new BigDecimal(s.trim().replace(',', '.')).setScale(2, RoundingMode.HALF_UP);
            if (v.signum() > 0) return v;
        } catch (RuntimeException ignored) {
        }
        throw new Err(121, "Неверная сумма");
    }

    private static void checkOutsideCard(String number, String expd) {
        if (!luhn(number)) throw new Err(111, "Неверный номер карты");
        if (expd == null || !expd.matches("(0[1-9]|1[0-2])\\d\\d")
                || YearMonth.of(2000 + Integer.parseInt(expd.substring(2)), Integer.parseInt(expd.substring(0, 2)))
                        .isBefore(YearMonth.now()))
            throw new Err(112, "Срок действия карты истёк");
    }

    static boolean luhn(String n) {
        if (n == null || !n.matches("\\d{16}")) return false;
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            int d = n.charAt(15 - i) - '0';
            if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static String masked(String number) {
        return number.substring(0, 6) + "******" + number.substring(12);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
