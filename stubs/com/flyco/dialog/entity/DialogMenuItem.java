/* Stand-in for FlycoDialog (com.flyco.dialog), which no registry here serves: one entry of a NormalListDialog. */
package com.flyco.dialog.entity;

public class DialogMenuItem {
    public String operName;

    /**
     * resId is dropped here, unlike FlycoDialog, which keeps it.
     */
    public DialogMenuItem(String operName, int resId) {
        this.operName = operName;
    }
}
