/* Stand-in for FlycoDialog (com.flyco.dialog), which no registry here serves: a titled list of choices. */
package com.flyco.dialog.widget;

import android.content.Context;

import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class NormalListDialog extends BaseDialog<NormalListDialog> {
    private final List<DialogMenuItem> items;

    public NormalListDialog(Context context, ArrayList<DialogMenuItem> items) {
        super(context);
        this.items = items;
    }

    public void setOnOperItemClickL(OnOperItemClickL listener) {
        this.operItemClickL = listener;
    }

    @Override
    protected void build() {
        // Rows show only names here; the real dialog also shows each item's icon.
        List<String> names = new ArrayList<>();
        for (DialogMenuItem item : items) {
            names.add(item.operName);
        }
        addList(names);
    }
}
