/*
 * Takes each finished JPEG from the reader. The bytes are copied out, and the image and its permit
 * go to the UI thread for delivery, or are freed at once when no callback is set.
 */
package com.solronia.camera;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

final class JpegImageListener implements ImageReader.OnImageAvailableListener {
    final Camera2ProxyImpl owner;
    final JpegCallback jpegCallback;

    JpegImageListener(Camera2ProxyImpl owner, JpegCallback jpegCallback) {
        this.owner = owner;
        this.jpegCallback = jpegCallback;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image img = reader.acquireLatestImage();

        if (jpegCallback != null) {
            ByteBuffer buffer = img.getPlanes()[0].getBuffer();
            // Copied into a new array sized to the bytes remaining, so the callback gets its own
            // data while the image stays open until JpegDeliveryRunnable closes it.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            CameraActivity.activity.runOnUiThread(new JpegDeliveryRunnable(this, bytes, img));
        } else {
            // Nobody takes the picture: its reader slot and permit are freed at once.
            img.close();
            owner.jpegSemaphore.release();
        }
    }
}
