/*
 * A ProgressDialog subclass that adds nothing but a constructor taking the Context.
 */
package com.zalderix.multylamp.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog for long scene operations.
 */
public class ProgressOverlay extends ProgressDialog {
    public ProgressOverlay(Context context) {
        super(context);
    }
}
