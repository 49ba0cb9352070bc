/*
 * Bitmap helpers that pick a power-of-two downscale factor, scale bitmaps by a ratio or to a
 * target size, and decode an image file. compressBitmap chains the factor calculation with ratio
 * scaling. decodeFile reads the whole file into memory through copyStream before decoding it.
 */
package com.zalderix.multylamp.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil {
    /**
     * Buffer size in bytes (2048), shared by the file stream wrappers and the copy buffer.
     */
    static int BUFFER_SIZE = 1024 * 2;

    public static int calculateInSampleSize(Bitmap currentBitmap, int maxImageWidth, int maxImageHeight) {
        // Raw height and width of image
        final int height = currentBitmap.getHeight();
        final int width = currentBitmap.getWidth();
        // Stays 1 when the bitmap already fits, so callers then get a scale of 1.
        int inSampleSize = 1;

        // Example: a 4000x3000 bitmap with a 1000x1000 limit has halves of 2000x1500; 1500/1 and
        // 2000/1 both exceed 1000, so the factor becomes 2; 1500/2 = 750 does not, so 2 is
        // returned.
        if (height > maxImageHeight || width > maxImageWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > maxImageHeight
                    && (halfWidth / inSampleSize) > maxImageWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Shrinks both sides by the same factor, so a ratio of 2 turns 4000x3000 into 2000x1500 and
     * keeps the aspect ratio.
     */
    private static Bitmap scaleToRatio(Bitmap bitmap, float ratio) {
        Matrix matrix = new Matrix();
        matrix.postScale(1 / ratio, 1 / ratio);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Width and height are scaled independently, so a target with a different aspect ratio
     * stretches the image.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float dstWidth, float dstHeight) {
        // 计算缩放比例
        float scaleWidth = dstWidth / bitmap.getWidth();
        float scaleHeight = dstHeight / bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns null when reading throws an IOException or when BitmapFactory cannot decode the
     * bytes.
     */
    public static Bitmap decodeFile(String imageFile) {
        Bitmap bitmap = null;

        try {
            InputStream bufferedInputStream = new BufferedInputStream(
                    new FileInputStream(imageFile), BUFFER_SIZE);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    byteArrayOutputStream, BUFFER_SIZE);
            copyStream(bufferedInputStream, bufferedOutputStream);
            // Pushes the buffered tail into the byte array stream; without this flush, toByteArray
            // could miss the last bytes.
            bufferedOutputStream.flush();

            byte[] bytes = byteArrayOutputStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            bufferedInputStream.close();
            bufferedOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        int count;
        while ((count = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, count);
        }
    }

    /**
     * The output is the input divided by the power-of-two factor, for example 4000x3000 with a
     * 1000x1000 limit gives 2000x1500, which can still exceed the limits.
     */
    public static Bitmap compressBitmap(Bitmap currentBitmap, int maxImageWidth, int maxImageHeight) {
        int inSampleSize = calculateInSampleSize(currentBitmap, maxImageWidth, maxImageHeight);

        return scaleToRatio(currentBitmap, inSampleSize);
    }

}
