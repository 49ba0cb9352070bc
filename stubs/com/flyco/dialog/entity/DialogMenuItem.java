/* Stand-in for FlycoDialog (com.flyco.dialog), which no registry here serves: one entry of a NormalListDialog. */
package com.flyco.dialog.entity;

public class DialogMenuItem {
    public String operName;
    public int resId;

    public DialogMenuItem(String operName, int resId) {
        this.operName = operName;
        this.resId = resId;
    }
}
