/*
 * Reads a text file from the app's assets as one string; line breaks are dropped, so "a\nb"
 * becomes "ab".
 */
package com.zalderix.multylamp.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtil {
    public static String readAsset(Context context, String fileName) throws IOException {
        InputStreamReader sr = new InputStreamReader(context.getResources().getAssets().open(fileName));
        BufferedReader reader = new BufferedReader(sr);
        String line = null;
        String res = "";

        while ((line = reader.readLine()) != null)
            res += line;

        return res;
    }
}
