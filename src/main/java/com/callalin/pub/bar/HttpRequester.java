/*
 * Posts a JSON body on a new thread for each call and answers through the listener once, with an
 * HttpResponse that holds either the UTF-8 response text or an Error. A status outside 2xx becomes
 * an Error with that status and the server's reason message. Any Exception becomes an Error with
 * CONNECTION_FAILED and the exception's text, including a connect or read timeout after 10
 * seconds. The listener runs on the worker thread, not on the thread that called request.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends a JSON body with HttpURLConnection on a background thread and hands the answer to the
 * listener on that thread.
 */
class HttpRequester {
    /** The Error code of a request that got no HTTP answer. */
    static final int CONNECTION_FAILED = -1;

    private static final int TIMEOUT_MS = 10000;

    enum Method {
        POST
    }

    interface ResponseListener {
        void onResponse(HttpResponse response);
    }

    /**
     * Returns as soon as the thread starts, without waiting for the answer; the thread is not
     * kept, so a request cannot be cancelled once started.
     */
    static void request(Context context, final Method method, final String url, final JSONObject body,
                        final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(send(method, url, body));
            }
        }).start();
    }

    private static HttpResponse send(Method method, String url, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // Only 200 to 299 count as success; for example a 404 gives Error(404, its response
            // message), and the body is not read.
            if (status < 200 || status > 299) {
                return new HttpResponse(null, new NXPatcher.Error(status, connection.getResponseMessage()));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at end of stream, then decodes
                // all the bytes at once as UTF-8, so a multi-byte character split across chunks
                // still decodes correctly.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return new HttpResponse(answer.toString(StandardCharsets.UTF_8.name()), null);
            }
        } catch (Exception e) {
            return new HttpResponse(null, new NXPatcher.Error(CONNECTION_FAILED, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
