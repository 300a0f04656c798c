package com.solronia.camera;

import android.media.ExifInterface;

import com.solronia.snap.exif.ExifReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** EXIF values of a JPEG held in memory. */
public final class JpegUtils {
    private static final int TAG_FLASH = 0x9209;

    private JpegUtils() {
    }

    /** The EXIF orientation as degrees (0, 90, 180 or 270); 0 when there is none. */
    public static int getOrientation(byte[] jpeg) {
        Integer value = readTag(jpeg, ExifReader.TAG_ORIENTATION);
        if (value == null) {
            return 0;
        }
        switch (value) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Whether the EXIF Flash tag says the flash fired. */
    public static boolean hasFlash(byte[] jpeg) {
        Integer value = readTag(jpeg, TAG_FLASH);
        return value != null && (value & 1) != 0;
    }

    private static Integer readTag(byte[] jpeg, int tag) {
        ExifReader exif = new ExifReader();
        try {
            exif.readFrom(new ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            return null;
        }
        return exif.getTagIntValue(tag);
    }
}
