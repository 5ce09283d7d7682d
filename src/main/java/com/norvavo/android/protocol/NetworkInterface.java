package com.norvavo.android.protocol;

import android.util.Base64;

import com.norvavo.android.inject.DaggerInjector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON body to a target of the configured server and reads the JSON reply.
 */
public interface NetworkInterface {

    JSONObject sendRequest(String target, String body, String user, String pass) throws IOException;

    /**
     * POSTs the body to {@code serverURL + "/" + target}, with HTTP basic auth when a user is given.
     * A reply other than 2xx, or one that is not JSON, is an IOException.
     */
    NetworkInterface SIMPLE_NETWORK_INTERFACE = new NetworkInterface() {
        @Override
        public JSONObject sendRequest(String target, String body, String user, String pass) throws IOException {
            String base = DaggerInjector.get().getConfiguration().serverURL;
            URL url = new URL(base.endsWith("/") ? base + target : base + "/" + target);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                if (user != null) {
                    String credentials = user + ":" + (pass == null ? "" : pass);
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " from " + target);
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        reply.write(buf, 0, n);
                    }
                }
                return new JSONObject(reply.toString("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                connection.disconnect();
            }
        }
    };
}
