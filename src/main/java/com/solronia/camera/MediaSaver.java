package com.solronia.camera;

import android.content.Context;
import android.net.Uri;

/**
 * Reserves the title and MediaStore entry of the next image before its bytes are saved.
 */
final class MediaSaver {
    private Uri uri;
    private String title;

    void prepareNewImage(Context context, long time, int width, int height, int rotation, int format) {
        title = FileNameUtils.createName(time);
        uri = StorageUtils.newImage(context, title, time, width, height, format);
    }

    Uri getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }
}
