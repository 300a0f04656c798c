package com.solronia.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.solronia.snap.exif.ExifReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The folder pictures are saved in, their files and their MediaStore rows. */
public final class StorageUtils {
    private static final String TAG = "StorageUtils";

    /** The chosen folder; null until initStorage, which means the default folder. */
    static String directory;

    private StorageUtils() {
    }

    /**
     * Picks the folder: "Default" is DCIM/Camera of the shared storage; any other storage value is
     * a folder of the shared storage, with DCIM/Camera below it when appendDcim is "on". Files are
     * written by path whatever saf says.
     */
    public static void initStorage(Context context, String storage, String appendDcim, String saf) {
        if ("Default".equals(storage)) {
            directory = null;
        } else {
            directory = "on".equals(appendDcim) ? storage + "/DCIM/Camera" : storage;
        }
    }

    /** The folder, without a trailing slash. */
    private static String folder() {
        if (directory == null) {
            return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Camera";
        }
        return directory;
    }

    /** The path of the file for a picture title. */
    public static String getFilePath(String title) {
        return folder() + "/" + title + ".jpg";
    }

    /** The same path as getFilePath, under the name HdrService uses. */
    public static String generateFilepath(String title) {
        return getFilePath(title);
    }

    /**
     * Inserts the MediaStore row of a picture that is about to be written. Every file is a JPEG, so
     * format is not used.
     */
    public static Uri newImage(Context context, String title, long dateTaken, int width, int height, int format) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store sets the path itself, from the folder below the root
            // of the shared storage and the display name.
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH,
                    folder().substring(Environment.getExternalStorageDirectory().getPath().length() + 1) + "/");
        } else {
            values.put(MediaStore.Images.ImageColumns.DATA, getFilePath(title));
        }
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Writes the picture's file and fills in its MediaStore row; see updateImage. If the file could
     * not be written, the row is deleted.
     */
    public static boolean insertImage(Context context, ContentResolver resolver, Uri uri, String title,
                                      Location location, int orientation, byte[] data, int width, int height,
                                      int format, int jpegQuality, ExifReader exif) {
        if (updateImage(context, resolver, uri, title, location, orientation, data, width, height, format,
                jpegQuality, exif)) {
            return true;
        }
        resolver.delete(uri, null, null);
        return false;
    }

    /**
     * Writes data to the file of title and updates the row at uri. NV21 (the HDR merge) is encoded
     * as JPEG at jpegQuality; every other format is written as given. The EXIF read by exif, if
     * any, is put into the file; otherwise NV21 and YUV_420_888 (low light) pictures, which have no
     * EXIF of their own, get the orientation. The location, if any, goes into the file's EXIF and
     * the row. False if the file could not be written.
     */
    public static boolean updateImage(Context context, ContentResolver resolver, Uri uri, String title,
                                      Location location, int orientation, byte[] data, int width, int height,
                                      int format, int jpegQuality, ExifReader exif) {
        String path = getFilePath(title);
        try {
            if (format == ImageFormat.NV21) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                new YuvImage(data, format, width, height, null)
                        .compressToJpeg(new Rect(0, 0, width, height), jpegQuality, jpeg);
                data = jpeg.toByteArray();
            }
            if (exif != null) {
                data = exif.addTo(data);
            }
            new File(path).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if ((format == ImageFormat.NV21 || format == ImageFormat.YUV_420_888)
                    && (exif == null || exif.getTagIntValue(ExifReader.TAG_ORIENTATION) == null)) {
                ExifInterface fileExif = new ExifInterface(path);
                fileExif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(
                        orientation == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                                : orientation == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                                : orientation == 270 ? ExifInterface.ORIENTATION_ROTATE_270
                                : ExifInterface.ORIENTATION_NORMAL));
                fileExif.saveAttributes();
            }
            if (location != null) {
                ExifInterface fileExif = new ExifInterface(path);
                fileExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degrees(location.getLatitude()));
                fileExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
                fileExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degrees(location.getLongitude()));
                fileExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
                fileExif.saveAttributes();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to write image " + path, e);
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.SIZE, new File(path).length());
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        resolver.update(uri, values, null, null);
        return true;
    }

    /** An angle as EXIF GPS degrees, minutes and seconds: "d/1,m/1,s/1000". */
    private static String degrees(double angle) {
        long thousandths = Math.round(Math.abs(angle) * 3600000);
        return thousandths / 3600000 + "/1," + thousandths / 60000 % 60 + "/1," + thousandths % 60000 + "/1000";
    }

    /** Deletes the picture's file (found from the row's title) and its MediaStore row. */
    public static void deleteImage(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.TITLE}, null, null, null);
        if (cursor.moveToFirst()) {
            new File(getFilePath(cursor.getString(0))).delete();
        }
        cursor.close();
        resolver.delete(uri, null, null);
    }
}
