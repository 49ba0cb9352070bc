/*
 * Builds an AlertDialog around its own title and message TextViews. setTitle and setMessage write
 * straight into those views. Buttons are added in onCreate, so setConfirmText only counts before
 * the first show. setType also adjusts an already created Cancel button.
 */
package com.zalderix.multylamp.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A message with a confirm button; type 1 shows only that button, any other type adds Cancel.
 */
public class MessageDialog extends AlertDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    private int type;
    private ConfirmListener confirmListener;
    private String confirmText;
    /** Its own title and message views, so a text set after show() shows too. */
    private final TextView titleView;
    private final TextView messageView;

    public MessageDialog(Context context) {
        super(context);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px of padding.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setPadding(pad, pad, pad, 0);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(pad, pad, pad, pad);
        setCustomTitle(titleView);
        setView(messageView);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /** Takes effect after show() too: type 1 hides Cancel. */
    public void setType(int type) {
        this.type = type;
        // getButton gives null until the dialog has been created. Before show(), only the field
        // changes, and onCreate applies it.
        if (getButton(BUTTON_NEGATIVE) != null) {
            getButton(BUTTON_NEGATIVE).setVisibility(type == 1 ? View.GONE : View.VISIBLE);
        }
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null confirmText falls back to the platform OK label.
        setButton(BUTTON_POSITIVE, confirmText != null ? confirmText : getContext().getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        // Type is read when the dialog is first created. The default of 0, and any type other than
        // 1, gets a Cancel button that only dismisses.
        if (type != 1) {
            setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (OnClickListener) null);
        }
        super.onCreate(savedInstanceState);
    }
}
