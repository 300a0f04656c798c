/*
 * Holds one picture's bytes, MediaStore row and metadata; apart from hdrPass, the fields match
 * StorageUtils.updateImage's parameters.
 */
package com.solronia.camera;

import android.location.Location;
import android.net.Uri;

/**
 * One pending save of PhotoSaveThread.
 */
final class SaveRequest {
    byte[] data;
    int hdrPass;
    Uri uri;
    String title;
    Location location;
    int width;
    int height;
    int orientation;
    int format;
}
