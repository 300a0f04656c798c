package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;

/**
 * Redraws the editor's preview. execute(true) builds a new preview bitmap with
 * HDRActivity.decodeHdrBitmap() off the UI thread; execute(false) only moves the current one to
 * the activity's pan offset. AsyncTask.execute runs the tasks one after another.
 */
final class HdrTask extends AsyncTask<Boolean, Void, Bitmap> {
    final HDRActivity activity;

    HdrTask(HDRActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Bitmap doInBackground(final Boolean... decode) {
        return decode[0] ? activity.decodeHdrBitmap() : null;
    }

    /**
     * Shows resultBitmap turned by the EXIF orientation. A side longer than the display can be
     * panned from offset 0 to the excess; a shorter side is centred. Example: 424x320 on a
     * 320x470 display gives offsetX 0..104 and offsetY fixed at -75.
     */
    @Override
    protected final void onPostExecute(final Bitmap bitmap) {
        // A failed decode keeps the previous preview.
        if (bitmap != null)
            activity.resultBitmap = bitmap;
        if (activity.resultBitmap == null)
            return;
        final Matrix matrix = new Matrix();
        matrix.setRotate(activity.orientation);
        final RectF bounds = new RectF(0, 0, activity.resultBitmap.getWidth(),
                activity.resultBitmap.getHeight());
        matrix.mapRect(bounds);
        final int excessX = Math.round(bounds.width()) - activity.displayWidth;
        final int excessY = Math.round(bounds.height()) - activity.displayHeight;
        activity.minOffsetX = Math.min(0, excessX / 2);
        activity.maxOffsetX = Math.max(excessX, excessX / 2);
        activity.minOffsetY = Math.min(0, excessY / 2);
        activity.maxOffsetY = Math.max(excessY, excessY / 2);
        activity.offsetX = Math.max(activity.minOffsetX, Math.min(activity.offsetX, activity.maxOffsetX));
        activity.offsetY = Math.max(activity.minOffsetY, Math.min(activity.offsetY, activity.maxOffsetY));
        matrix.postTranslate(-bounds.left - activity.offsetX, -bounds.top - activity.offsetY);
        activity.reviewPic.setImageBitmap(activity.resultBitmap);
        activity.reviewPic.setImageMatrix(matrix);
    }
}
