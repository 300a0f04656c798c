/*
 * Encodes a Bitmap as JPEG bytes at quality 90, in memory through a ByteArrayOutputStream; the
 * class has only static members.
 */
package com.solronia.snap.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** The bitmap as a JPEG at quality 90. */
    public static byte[] compressToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
