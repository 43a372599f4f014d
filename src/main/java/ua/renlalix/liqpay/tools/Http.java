/*
 * Sends HTTP GET or POST requests through HttpURLConnection and reads the whole response body as
 * text. The short overloads feed into the eight-argument Request and return its body element. The
 * byte-array overload repeats the same steps on its own, adds caller headers and returns a plain
 * string. Each call opens, configures, sends, reads and disconnects its own connection. A failure
 * after the connection is opened reaches the caller as an Exception with message "http_error",
 * while a status other than 200 comes back as text.
 */
package ua.renlalix.liqpay.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Http {

    /**
     * Default connect and read timeout in milliseconds (180000 = 3 minutes), used only when a
     * caller asks for a timeout and passes 0.
     */
    private static final int TIMEOUT = 180000;

    /**
     * Sends a GET with no body; with isTimeout true the three-minute default applies, otherwise
     * the connection keeps the platform's default timeouts.
     */
    public static String Request(String requestURL, boolean isTimeout) throws Exception {
        return Request(requestURL, "GET", "", "", isTimeout, 0);
    }

    /**
     * Sends a GET with a caller-chosen timeout in milliseconds; a timeOut of 0 falls back to
     * TIMEOUT.
     */
    public static String Request(String requestURL, boolean isTimeout, int timeOut) throws Exception {
        return Request(requestURL, "GET", "", "", isTimeout, timeOut);
    }

    /**
     * Returns only the body element of the eight-argument call, decoded as UTF-8, so a non-200
     * status arrives as the string "http error code N" rather than as an exception.
     */
    public static String Request(String requestURL, String METHOD, String data, String conttype, boolean isTimeout, int timeOut) throws Exception {
        return (String) Request(requestURL, METHOD, data, conttype, "UTF-8", false, isTimeout, timeOut)[1];
    }

    /**
     * Performs an HTTP request and returns the response code and body; a code other than 200
     * comes back with "http error code N" as its body. A failure while connecting or reading is
     * rethrown as an Exception with message "http_error".
     **/
    public static Object[] Request(String requestURL, String METHOD, String data, String conttype, String inputEncoding, boolean ignoreSSL, boolean isTimeout, int timeOut) throws Exception {
        // The URL is parsed and the connection opened before the try block, so a malformed URL or
        // a failure in openConnection propagates with its own exception type instead of
        // "http_error".
        URL url = new URL(requestURL);
        StringBuilder sb = new StringBuilder();
        if (ignoreSSL) {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
            };
            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (ignoreSSL && conn instanceof HttpsURLConnection) {
            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            // Install the all-trusting host verifier
            ((HttpsURLConnection) conn)
                    .setHostnameVerifier(allHostsValid);
        }

        try {
            conn.setUseCaches(false);
            // Output is enabled only for POST; for any other method the data and conttype
            // arguments are not used.
            conn.setDoOutput("POST".equals(METHOD));
            conn.setDoInput(true);
            conn.setAllowUserInteraction(false);
            // Example: isTimeout true with timeOut 5000 gives 5 s for both connect and read,
            // isTimeout true with timeOut 0 gives 180 s, and isTimeout false sets neither.
            if (isTimeout) {
                if (timeOut == 0) {
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                } else {
                    conn.setConnectTimeout(timeOut);
                    conn.setReadTimeout(timeOut);
                }
            }
            conn.setRequestProperty("X-JavaScript-User-Agent", "Google APIs Explorer");
            conn.setRequestMethod(METHOD);
            if ("POST".equals(METHOD)) {
                conn.setRequestProperty("Content-type", conttype);
                // OutputStreamWriter without a charset encodes data with the platform default
                // charset, while the response is decoded with inputEncoding.
                Writer wout = new OutputStreamWriter(conn.getOutputStream());
                wout.write(data);
                wout.flush();
                wout.close();
            }
            // For POST the connection is already open once getOutputStream has been called, so
            // connect has no further effect; for GET the connection opens here.
            conn.connect();
            Integer respCode = conn.getResponseCode();
            // This early return still runs the finally block, so the connection is disconnected
            // before the caller sees a result such as {404, "http error code 404"}.
            if (respCode != 200) {
                return new Object[]{respCode,
                        "http error code " + respCode};
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), inputEncoding));

            String nextLine;
            try {
                // Every line gets a trailing newline, so a body of "a\r\nb" comes back as
                // "a\nb\n".
                while ((nextLine = in.readLine()) != null) {
                    sb.append(nextLine).append("\n");
                }
            } catch (OutOfMemoryError e) {
                in.close();
                // This IOException is caught by the outer catch below, so its message is replaced
                // and the caller sees only "http_error".
                throw new IOException("Response from the server is too large");
            }

            in.close();

        } catch (Exception ex) {
            // Every exception inside the try, including write and read errors, is printed and
            // replaced by a new Exception that does not carry the original as its cause.
            ex.printStackTrace(System.err);
            throw new Exception("http_error");
        } finally {
            conn.disconnect();
        }
        Log.d("http", sb.toString());
        // Element 0 is the Integer status and element 1 is the body text.
        return new Object[]{200, sb.toString()};
    }

    /**
     * Runs the same steps as the Object[] overload but writes raw bytes, logs the URL first and
     * returns only a string; a non-200 status gives "http error code N".
     */
    public static String Request(String requestURL, String METHOD, byte[] data, String conttype, String inputEncoding, HashMap<String, String> headParam, boolean ignoreSSL, boolean isTimeout, int timeOut) throws Exception {
        URL url = new URL(requestURL);
        StringBuilder sb = new StringBuilder();
        Log.d("http", requestURL);
        if (ignoreSSL) {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
            };
            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (ignoreSSL && conn instanceof HttpsURLConnection) {
            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            // Install the all-trusting host verifier
            ((HttpsURLConnection) conn)
                    .setHostnameVerifier(allHostsValid);
        }

        try {
            conn.setUseCaches(false);
            conn.setDoOutput("POST".equals(METHOD));
            conn.setDoInput(true);
            conn.setAllowUserInteraction(false);
            if (isTimeout) {
                if (timeOut == 0) {
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                } else {
                    conn.setConnectTimeout(timeOut);
                    conn.setReadTimeout(timeOut);
                }
            }
            conn.setRequestProperty("X-JavaScript-User-Agent", "Google APIs Explorer");
            conn.setRequestMethod(METHOD);
            if ("POST".equals(METHOD)) {
                // Headers from headParam are applied only inside this POST branch, and a null map
                // is skipped.
                if (headParam != null) {
                    Set<String> keys = headParam.keySet();
                    for (String key : keys) {
                        conn.setRequestProperty(key, headParam.get(key));
                    }
                }
                // DataOutputStream writes the bytes exactly as given, with no charset conversion.
                DataOutputStream wout = new DataOutputStream(conn.getOutputStream());
                wout.write(data);
                wout.flush();
                wout.close();
            }
            conn.connect();
            int respCode = conn.getResponseCode();
            if (respCode != 200) {
                return "http error code " + respCode;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), inputEncoding));

            String nextLine;
            try {
                while ((nextLine = in.readLine()) != null) {
                    sb.append(nextLine).append("\n");
                }
            } catch (OutOfMemoryError e) {
                in.close();
                throw new IOException("Response from the server is too large");
            }

            in.close();

        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw new Exception("http_error");
        } finally {
            conn.disconnect();
        }
        // The full body is logged at debug level before it is returned.
        Log.d("http", sb.toString());

        return sb.toString();
    }

}
