/*
 * Receives a single int value; DoubleColorView calls it when the finger lifts.
 */
package com.zalderix.multylamp.ui.listener;

public interface OnValueChangedListener {
    void onValueChanged(int value);
}
