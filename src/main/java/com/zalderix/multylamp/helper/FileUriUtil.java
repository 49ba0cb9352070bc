package com.zalderix.multylamp.helper;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriUtil {
    /**
     * A content Uri from the app's FileProvider, whose authority is the package name.
     */
    public static Uri getUriForFile(Activity activity, File file) {
        return FileProvider.getUriForFile(activity, activity.getPackageName(), file);
    }
}
