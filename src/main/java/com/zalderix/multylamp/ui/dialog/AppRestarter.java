/*
 * Launches SplashActivity with FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK. The existing
 * task's activities are cleared and the splash becomes its root.
 */
package com.zalderix.multylamp.ui.dialog;

import android.app.Activity;
import android.content.Intent;

import com.zalderix.multylamp.ui.activity.SplashActivity;

/**
 * Starts the app again from its splash screen, on a fresh task.
 */
public class AppRestarter {
    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
