/*
 * Stand-in for FlycoDialog (com.flyco.dialog), which no registry here serves: a dialog whose
 * content is a vertical list of rows, built by each subclass, with optional show and dismiss
 * motions.
 */
package com.flyco.dialog.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.animation.BaseAnimatorSet;
import com.flyco.dialog.listener.OnOperItemClickL;

import java.util.List;

public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {
    protected String title;
    protected boolean isTitleShow = true;
    protected LinearLayout content;
    private BaseAnimatorSet showAnim;
    private BaseAnimatorSet dismissAnim;
    /** Read when a row is tapped, so it may be set before or after show(). */
    protected OnOperItemClickL operItemClickL;

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @SuppressWarnings("unchecked")
    public T title(String title) {
        this.title = title;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T isTitleShow(boolean isTitleShow) {
        this.isTitleShow = isTitleShow;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T showAnim(BaseAnimatorSet showAnim) {
        this.showAnim = showAnim;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T dismissAnim(BaseAnimatorSet dismissAnim) {
        this.dismissAnim = dismissAnim;
        return (T) this;
    }

    /** Adds the rows of this kind of dialog below the title. */
    protected abstract void build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        if (isTitleShow && title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setTextSize(18);
            content.addView(titleView);
        }
        build();
        setContentView(content);
    }

    @Override
    public void show() {
        super.show();
        if (showAnim != null) {
            showAnim.playOn(content);
        }
    }

    @Override
    public void dismiss() {
        if (dismissAnim != null && content != null) {
            dismissAnim.playOn(content);
        }
        // The window closes at once while the dismiss motion has only just begun, so it is never
        // seen; FlycoDialog waits for the motion to end before closing.
        super.dismiss();
    }

    protected TextView addText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setPadding(0, 12, 0, 12);
        content.addView(view);
        return view;
    }

    protected void addList(List<String> items) {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (operItemClickL != null) {
                    operItemClickL.onOperItemClick(parent, view, position, id);
                }
            }
        });
        content.addView(list);
    }
}
