/*
 * Writes Android log messages at verbose, debug and warn levels, each skipped when the shared
 * logLevel is set above that level. A null message is logged as an empty string. The tag is
 * tagPrefix followed by the simple name of the given class, or of the given object's runtime
 * class.
 */
package com.sollerix.log;

import android.util.Log;

/**
 * 日志记录类
 *
 */
public class Logger {

    /**
     * Minimum level that gets logged; for example, setting it to Log.WARN makes verbose and debug
     * return at once while warn still logs.
     */
    public static int logLevel = Log.VERBOSE;

    public static String tagPrefix = "";

    public static void verbose(Object object, String msg) {
        if (logLevel > Log.VERBOSE) {
            return;
        }

        if (msg == null) {
            msg = "";
        }
        // Passing MyView.class or a MyView instance gives the same tag, for example tagPrefix +
        // "MyView".
        if (object instanceof Class<?>) {
            Log.v(tagPrefix + ((Class<?>) object).getSimpleName(), msg);
        } else {
            Log.v(tagPrefix + object.getClass().getSimpleName(), msg);
        }
    }

    public static void debug(Object object, String msg) {
        if (logLevel > Log.DEBUG) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        if (object instanceof Class<?>) {
            Log.d(tagPrefix + ((Class<?>) object).getSimpleName(), msg);
        } else {
            Log.d(tagPrefix + object.getClass().getSimpleName(), msg);
        }
    }

    public static void warn(Object object, String msg) {
        if (logLevel > Log.WARN) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        if (object instanceof Class<?>) {
            Log.w(tagPrefix + ((Class<?>) object).getSimpleName(), msg);
        } else {
            Log.w(tagPrefix + object.getClass().getSimpleName(), msg);
        }
    }
}
