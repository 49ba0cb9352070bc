package com.zalderix.multylamp.ui.firmware;

import android.content.Context;

/**
 * Hooks that receive a Context to set up state and later release it.
 */
public interface ContextCallback {
    void prepare(Context context);

    void release(Context context);
}
