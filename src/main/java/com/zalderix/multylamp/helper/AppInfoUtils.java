package com.zalderix.multylamp.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AppInfoUtils {
    /**
     * Returns "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * This device's Android id, or "" when it has none.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
