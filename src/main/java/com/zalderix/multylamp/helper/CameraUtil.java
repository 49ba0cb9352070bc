/*
 * Starts the system camera and the crop activity with startActivityForResult, so results return to
 * the caller's onActivityResult under the given request code. takePhoto first checks the camera
 * permission and shows a toast instead of launching when it is missing. The photo goes to temp.jpg
 * in AppFileUtils' storage path, which the caller can then pass to cropPhoto.
 */
package com.zalderix.multylamp.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

import java.io.File;

public class CameraUtil {

    /**
     * 从相机获取图片
     *
     * @param caller      startActivityForResult的调用方activity
     * @param requestCode 回调码
     */
    public static void takePhoto(final Activity caller, int requestCode) {
        // checkCameraPermission also starts a permission request when the permission is missing,
        // so the user has to tap again after granting it.
        if (!PermissionUtil.checkCameraPermission(caller)) {
            Toast.makeText(caller, caller.getString(R.string.ConfigPermission), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        // On Android 7.0 and later, a content Uri from FileProvider, with the package name as the
        // authority, replaces the file Uri, and the flag lets the camera app read it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            uri = FileProvider.getUriForFile(caller, caller.getPackageName(),
                    new File(AppFileUtils.getStoragePath(caller), "temp.jpg"));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(AppFileUtils.getStoragePath(caller), "temp.jpg"));
        }
        // The camera writes the full image to this Uri, not into the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        caller.startActivityForResult(intent, requestCode);

    }

    /**
     * 切割图片
     *
     * @param caller      startActivityForResult的调用方activity
     * @param file        需要切割的图片
     * @param requestCode 回调码
     */
    public static void cropPhoto(Activity caller, File file, int requestCode, int width, int height) {
        Log.i("", "StartPhotoZoom");

        // Asks the system crop activity to cut an aspectX:aspectY region and output it at width x
        // height pixels.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(FileUriUtil.getUriForFile(caller, file), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        // With return-data false, the cropped image is written to EXTRA_OUTPUT rather than
        // returned in the result intent.
        intent.putExtra("return-data", false);
        // The output Uri points at the input file, so the crop overwrites the source image.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        caller.startActivityForResult(intent, requestCode);
    }


}
