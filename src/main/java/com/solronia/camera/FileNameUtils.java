package com.solronia.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Names, orientation and media notifications for saved pictures. */
public final class FileNameUtils {
    /** The second of the last title made, and how many titles were made in it after the first. */
    static long lastSecond = -1;
    static int sameSecondCount;

    private FileNameUtils() {
    }

    /**
     * The device orientation rounded to a multiple of 90. It moves away from previous only when
     * orientation is at least 50 degrees from it (45 plus 5 of hysteresis), so it does not flicker
     * near the diagonals.
     */
    public static int smoothOrientation(int orientation, int previous) {
        boolean change = previous == OrientationEventListener.ORIENTATION_UNKNOWN;
        if (!change) {
            int distance = Math.abs(orientation - previous);
            distance = Math.min(distance, 360 - distance);
            change = distance >= 50;
        }
        return change ? (orientation + 45) / 90 * 90 % 360 : previous;
    }

    /** The rotation of the activity's display in degrees. */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static void scanFile(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * The picture title for a time, for example IMG_20240131_235959. Later titles in the same
     * second get _1, _2, ... so that two pictures (such as the two HDR frames) never share a file.
     */
    public static synchronized String createName(long dateTaken) {
        String name = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US).format(new Date(dateTaken));
        if (dateTaken / 1000 == lastSecond) {
            return name + "_" + ++sameSecondCount;
        }
        lastSecond = dateTaken / 1000;
        sameSecondCount = 0;
        return name;
    }

    public static void notifyNewPicture(Context context, Uri uri) {
        context.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
    }

    public static boolean contains(String value, List list) {
        return list.contains(value);
    }

    /** Tells other apps about a saved picture and has the media scanner look at it. */
    public static void updateMedia(Context context, Uri uri) {
        notifyNewPicture(context, uri);
        scanFile(context, uri);
    }
}
