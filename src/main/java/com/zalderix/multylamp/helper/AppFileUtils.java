/*
 * Static file helpers. getAppDir and getStoragePath return directory paths and create the
 * directories first. copyFile and the clean methods work on whole files and folders. writeToFile
 * overwrites config.txt, and writeLog appends to this launch's log. All writing goes through
 * write, which prints IO errors and does not throw.
 */
package com.zalderix.multylamp.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app keeps its pictures (room, scene and mode images) in getAppDir, and its camera output,
 * downloads and logs in getStoragePath.
 */
public class AppFileUtils {
    /**
     * Stays "log.txt" until init is called.
     */
    private static String logName = "log.txt";

    /**
     * Starts a new log file for this launch.
     */
    public static void init() {
        // The name holds the launch time to the second, so each launch gets a separate log file.
        logName = "log-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt";
    }

    public static String getAppDir(Context context) {
        // Internal storage, private to the app.
        return mkdirs(new File(context.getFilesDir(), "pictures"));
    }

    public static String getStoragePath(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used then.
        File dir = context.getExternalFilesDir(null);
        return mkdirs(dir != null ? dir : context.getFilesDir());
    }

    private static String mkdirs(File dir) {
        // The result of mkdirs is not checked; the path is returned even if the directory could
        // not be made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Returns false when dest exists and overwrite is false, or when the copy fails.
     */
    public static boolean copyFile(File src, File dest, boolean overwrite) {
        if (dest.exists() && !overwrite) {
            return false;
        }
        // src is opened first, so a missing src throws before dest is opened and leaves dest
        // untouched. Opening dest truncates it.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes everything inside dir and keeps dir itself. A null dir is ignored.
     */
    public static void cleanDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Depth-first: a folder must be empty before delete succeeds. For a plain file,
            // listFiles returns null, so the recursive call returns at once.
            cleanDir(child);
            child.delete();
        }
    }

    /**
     * Deletes the entry called name inside dir, with its contents.
     */
    public static void cleanDirByName(File dir, String name) {
        if (dir == null) {
            return;
        }
        File target = new File(dir, name);
        // target may be a file or a folder; a folder is emptied first so that delete can remove
        // it.
        cleanDir(target);
        target.delete();
    }

    /**
     * Keeps the last configuration sent to a device in config.txt.
     */
    public static void writeToFile(Context context, String text) {
        // Opened without append, so each call replaces the previous contents.
        write(new File(getStoragePath(context), "config.txt"), text, false);
    }

    /**
     * Appends a timed line to this launch's log file.
     */
    public static void writeLog(Context context, String text) {
        // Each line starts with the time to the millisecond; the file is opened and closed on
        // every call.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        write(new File(getStoragePath(context), logName), time + " " + text + "\n", true);
    }

    private static void write(File file, String text, boolean append) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            // Written as UTF-8 bytes, whatever the device's default charset.
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
