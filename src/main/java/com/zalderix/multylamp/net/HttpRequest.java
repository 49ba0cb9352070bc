/*
 * Sends HTTP POST and GET requests through xUtils with string key/value parameters. The url's
 * scheme and host are swapped for AppConfig.hostAddress when that is set. Results go back through
 * HttpCallback: the raw response text on success, or the exception message on error.
 */
package com.zalderix.multylamp.net;

import com.zalderix.multylamp.config.AppConfig;

import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpRequest {

    /**
     * With AppConfig.hostAddress set, requests go to that host instead of the one in the url.
     */
    private static String resolve(String url) {
        return AppConfig.hostAddress.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", AppConfig.hostAddress);
    }

    /**
     * Parameters are sent as body fields; params must not be null, since its key set is iterated.
     */
    public static <T> void post(String url, Map<String, String> params, final HttpCallback<T> callback) {
        RequestParams req = new RequestParams(resolve(url));
        for (String key : params.keySet()) {
            req.addBodyParameter(key, params.get(key));
        }

        x.http().post(req, new Callback.CommonCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onSuccess(String result) {
                // Only the raw text is delivered; the typed data argument is always null here.
                callback.onSuccess(result, null);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Passes only the message, which can be null for some exceptions.
                callback.onFailure(ex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Same flow as post, but the parameters are appended to the query string.
     */
    public static <T> void get(String url, Map<String, String> params, final HttpCallback<T> callback) {
        RequestParams req = new RequestParams(resolve(url));
        for (String key : params.keySet()) {
            req.addQueryStringParameter(key, params.get(key));
        }

        x.http().get(req, new Callback.CommonCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result, null);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.onFailure(ex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Receives the outcome; cancellation is not reported, so a cancelled request calls neither
     * method.
     */
    public interface HttpCallback<T> {

        void onFailure(String error);

        void onSuccess(String result, T data);

    }
}
