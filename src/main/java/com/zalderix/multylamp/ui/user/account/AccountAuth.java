/*
 * Posts form parameters to the account server, and the Answer callback parses each reply as a
 * Result of User, then reports success and error text to a LoginCallback. Login overrides Answer's
 * onUser hook to set PermissionUtils.currentUser and replace the stored User row. Registration
 * uses the plain Answer, so it changes no state.
 */
package com.zalderix.multylamp.ui.user.account;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Result;
import com.zalderix.multylamp.entity.User;
import com.zalderix.multylamp.net.HttpRequest;
import com.zalderix.multylamp.ui.callback.LoginCallback;

import org.xutils.DbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in and registers with the account server. A successful login makes the account the
 * current user, with its token, and stores it for the settings screen.
 */
public class AccountAuth {
    private final Context context;

    public AccountAuth(Context context) {
        this.context = context;
    }

    public void login(String name, String password, final LoginCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("password", password);
        HttpRequest.post("https://www.zalderix.cn/user/login", params, new Answer(callback) {
            @Override
            void onUser(User user) throws Exception {
                PermissionUtils.currentUser = user;
                DbManager db = DatabaseHolder.getInstance().getDatabase(context);
                // Deleting every User row before saving keeps at most one stored user, the latest
                // to log in.
                db.delete(User.class);
                db.save(user);
            }
        });
    }

    public void register(String name, String password, String email, LoginCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("password", password);
        params.put("email", email);
        HttpRequest.post("https://www.zalderix.cn/user/register", params, new Answer(callback));
    }

    /**
     * Adapts HttpRequest's callback to LoginCallback; subclasses override onUser to act on the
     * parsed user, and the base version does nothing.
     */
    private static class Answer implements HttpRequest.HttpCallback<Object> {
        private final LoginCallback callback;

        Answer(LoginCallback callback) {
            this.callback = callback;
        }

        void onUser(User user) throws Exception {
        }

        @Override
        public void onSuccess(String response, Object data) {
            boolean success = false;
            String error;
            try {
                // A reply that is not valid JSON of this shape throws, and the catch turns that
                // into success false with the exception's message as the error.
                Result<User> result = new Gson().fromJson(response, new TypeToken<Result<User>>() {}.getType());
                success = result.isSuccess();
                error = result.getError();
                if (success) {
                    onUser(result.getData());
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            // The callback is optional: with null, the reply is still parsed and onUser still
            // runs.
            if (callback != null) {
                callback.onResult(success, error);
            }
        }

        @Override
        public void onFailure(String error) {
            // Transport failures never reach onUser; they report false with HttpRequest's error
            // text.
            if (callback != null) {
                callback.onResult(false, error);
            }
        }
    }
}
