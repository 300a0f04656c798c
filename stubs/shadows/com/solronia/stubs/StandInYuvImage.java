/*
 * Stands in for the native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric lacks (it
 * writes nothing there). YuvImage's own Java code still checks the rectangle and computes the
 * offsets; this converts the NV21 rectangle to ARGB (full-range BT.601, as JPEG uses) and writes it
 * with Bitmap.compress.
 */
package com.solronia.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public final class StandInYuvImage {

    /**
     * offsets[0] is the rectangle's first luma byte and offsets[1] its first V,U pair; strides are
     * the row strides of the two planes. Only NV21 is converted.
     */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] oriYuv, int format, int width, int height,
            int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21)
            return false;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = oriYuv[offsets[0] + row * strides[0] + col] & 0xff;
                int vu = offsets[1] + (row / 2) * strides[1] + (col / 2) * 2;
                int v = (oriYuv[vu] & 0xff) - 128;
                int u = (oriYuv[vu + 1] & 0xff) - 128;
                int red = clamp(luma + Math.round(1.402f * v));
                int green = clamp(luma - Math.round(0.344136f * u + 0.714136f * v));
                int blue = clamp(luma + Math.round(1.772f * u));
                argb[row * width + col] = 0xff000000 | red << 16 | green << 8 | blue;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return written;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
