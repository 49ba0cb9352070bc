/* Stand-in for FlycoDialog (com.flyco.dialog), which no registry here serves: a button of a NormalDialog. */
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
