/*
 * Stand-in for xUtils3's HttpManager (org.xutils), which no registry here serves: runs a GET or a
 * form POST on a worker thread and answers on the main thread.
 */
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager {
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void get(RequestParams params, Callback.CommonCallback<String> callback) {
        request("GET", params, callback);
    }

    public void post(RequestParams params, Callback.CommonCallback<String> callback) {
        request("POST", params, callback);
    }

    private void request(final String method, final RequestParams params, final Callback.CommonCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                Throwable error = null;
                try {
                    String query = RequestParams.encode(params.query);
                    String url = params.uri + (query.isEmpty() ? "" : (params.uri.contains("?") ? "&" : "?") + query);
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    if ("POST".equals(method)) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(RequestParams.encode(params.body).getBytes("UTF-8"));
                        }
                    }
                    int code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) {
                        bytes.write(buf, 0, n);
                    }
                    result = bytes.toString("UTF-8");
                    if (code >= 400) {
                        // A status of 400 or more gives a plain Exception with the body in its
                        // message, where xUtils3 reports an HttpException that holds the code.
                        error = new Exception("HTTP " + code + ": " + result);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final String finalResult = result;
                final Throwable finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError == null) {
                            // An exception thrown by onSuccess escapes onto the main thread here,
                            // while xUtils3 catches it and passes it to onError with isOnCallback
                            // true.
                            callback.onSuccess(finalResult);
                        } else {
                            callback.onError(finalError, false);
                        }
                        callback.onFinished();
                    }
                });
            }
        });
    }
}
