/* Stand-in for FlycoDialog (com.flyco.dialog), which no registry here serves: a list of actions with a cancel button. */
package com.flyco.dialog.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.base.BaseDialog;

import java.util.Arrays;

public class ActionSheetDialog extends BaseDialog<ActionSheetDialog> {
    private final String[] items;
    private String cancelText = "Cancel";

    /**
     * animateView is ignored here; the real dialog animates that view as it opens.
     */
    public ActionSheetDialog(Context context, String[] items, View animateView) {
        super(context);
        this.items = items;
    }

    public ActionSheetDialog cancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public void setOnOperItemClickL(OnOperItemClickL listener) {
        this.operItemClickL = listener;
    }

    @Override
    protected void build() {
        addList(Arrays.asList(items));
        Button cancel = new Button(getContext());
        cancel.setText(cancelText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        content.addView(cancel);
    }
}
