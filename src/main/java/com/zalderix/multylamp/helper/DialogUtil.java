/*
 * Builds time picker dialogs that start at a given time in 24-hour view and use a subclass whose
 * onStop does nothing.
 */
package com.zalderix.multylamp.helper;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;

import java.util.Date;

public final class DialogUtil {

    /**
     * currentIndex is passed as the theme resource id; a null time means the current local hour
     * and minute.
     */
    public static final Dialog createTimePickerDialog(Context context, int currentIndex, String title,
                                                      TimePickerDialog.OnTimeSetListener callback, Date time) {
        if (time == null) {
            time = new Date();
        }

        Dialog dialog = new NoStopTimePickerDialog(context,
                currentIndex, callback,
                time.getHours(), time.getMinutes(), true);
        return dialog;
    }

    public static class NoStopTimePickerDialog extends TimePickerDialog {

        public NoStopTimePickerDialog(Context context, int themeResId, TimePickerDialog.OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
            super(context, themeResId, listener, hour, minute, is24HourView);
        }

        /**
         * An empty override, so TimePickerDialog's own onStop logic never runs when the dialog
         * stops.
         */
        @Override
        protected void onStop() {
        }

    }
}
