/*
 * A single method carries both outcomes: a success flag and an error string.
 */
package com.zalderix.multylamp.ui.callback;

/**
 * The outcome of a call to the account server: success, or the server's error text.
 */
public interface LoginCallback {
    void onResult(boolean success, String error);
}
