package com.zalderix.multylamp.ui.firmware;

import android.content.Context;

/**
 * Sends this phone's configuration to the lamps, or asks them for theirs.
 */
public interface ContextCallback {
    void upload(Context context);

    void download(Context context);
}
