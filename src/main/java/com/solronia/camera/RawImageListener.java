package com.solronia.camera;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

/**
 * Receives the RAW_SENSOR frame of a raw capture. The bytes are copied and the image closed at
 * once, which frees the reader's single slot for the next raw capture.
 */
final class RawImageListener implements ImageReader.OnImageAvailableListener {
    final Camera2ProxyImpl owner;
    final JpegCallback rawCallback;

    RawImageListener(Camera2ProxyImpl owner, JpegCallback rawCallback) {
        this.owner = owner;
        this.rawCallback = rawCallback;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image img = reader.acquireNextImage();
        ByteBuffer buffer = img.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        img.close();
        owner.rawSemaphore.release();
        CameraActivity.activity.runOnUiThread(new RawDeliveryRunnable(this, bytes));
    }
}
