/*
 * Wraps an AlertDialog around a single-line EditText created in the constructor. setInputText can
 * prefill it before or after showing. onCreate adds OK and Cancel before the base onCreate builds
 * the dialog.
 */
package com.zalderix.multylamp.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for one line of text; OK hands it to the NameListener.
 */
public class InputDialog extends AlertDialog {

    public interface NameListener {
        void onNameEntered(String name);
    }

    private final EditText input;
    private NameListener nameListener;

    public InputDialog(Context context) {
        super(context);
        input = new EditText(context);
        input.setSingleLine();
        setView(input);
    }

    public void setInputText(String text) {
        input.setText(text);
        // Puts the cursor after the last character of the prefilled text.
        input.setSelection(input.getText().length());
    }

    public void setNameListener(NameListener nameListener) {
        this.nameListener = nameListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Buttons are set before super.onCreate so they exist when the base class installs the
        // dialog's content.
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, OK simply closes the dialog and the text is lost.
                if (nameListener != null) {
                    nameListener.onNameEntered(input.getText().toString());
                }
            }
        });
        // A null listener makes Cancel only dismiss the dialog.
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (OnClickListener) null);
        super.onCreate(savedInstanceState);
    }
}
