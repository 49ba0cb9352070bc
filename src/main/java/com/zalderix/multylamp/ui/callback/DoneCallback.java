/*
 * One method, onDone, taking no arguments and returning nothing.
 */
package com.zalderix.multylamp.ui.callback;

/**
 * Told when a background job has finished.
 */
public interface DoneCallback {
    void onDone();
}
