/*
 * Fetches a URL with an Apache DefaultHttpClient GET and returns the response body as one string.
 * httpClientGet sends the request with an Accept header of text/plain and passes the entity stream
 * to convertStreamToString, which reads it line by line. A network failure produces an empty
 * string rather than an exception.
 */
package ua.renlalix.liqpay.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyHttp {

    public static String httpClientGet(String requestUrl) {
        Log.d("htp", requestUrl);

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(requestUrl);
        request.setHeader("Accept", "text/plain");

        String result = "";

        try {

            HttpResponse response = httpClient.execute(request);
            HttpEntity httpEntity = response.getEntity();

            // A response without an entity, or an IOException, leaves result as "", the same value
            // an empty body produces.
            if (httpEntity != null) {

                InputStream inStream = httpEntity.getContent();
                result = convertStreamToString(inStream);

                inStream.close();

            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lines are joined with no separators, so "a\nb" becomes "ab"; text is decoded with the
     * platform default charset, and a read error returns whatever was read before it.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {

                sb.append(line);

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("http", sb.toString());
        return sb.toString();
    }

}
