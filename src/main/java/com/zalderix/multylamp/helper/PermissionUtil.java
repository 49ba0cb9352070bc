/*
 * Checks and requests runtime permissions from an Activity. checkPermission returns true only when
 * the first named permission is already granted; otherwise it asks for all named ones with request
 * code 20 and returns false. requestStoragePermissions asks, on Android 6.0 and later, for
 * whichever of read and write external storage is still missing, with request code 300. Request
 * results arrive later in the activity's onRequestPermissionsResult.
 */
package com.zalderix.multylamp.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public static boolean checkCameraPermission(final Activity activity) {
        final String s = Manifest.permission.CAMERA;
        return checkPermission(activity, s);
    }

    /**
     * Needs at least one permission name, because params[0] is read unconditionally.
     */
    public static boolean checkPermission(final Activity activity, String... var) {
        boolean b = false;
        final String[] params = var;

        // Only params[0] is checked; 0 equals PackageManager.PERMISSION_GRANTED, so any other
        // result counts as missing.
        if (ContextCompat.checkSelfPermission(activity, "" + params[0]) != 0) {
            ActivityCompat.requestPermissions(activity, params, 20);
            // The boolean this returns is not used.
            ActivityCompat.shouldShowRequestPermissionRationale(activity, params[0]);
            b = false;
        } else
            b = true;


        return b;
    }

    public static boolean checkLocationPermission(final Activity activity) {
        return checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void requestStoragePermissions(Activity mContext) {
        // Below Android 6.0 nothing is requested, because these permissions are granted at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPermission = mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<>();

            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // No request is made when both permissions are already granted.
            if (!permissions.isEmpty()) {
                mContext.requestPermissions(permissions.toArray(new String[permissions.size()]),
                        300);
            }
        }
    }
}
