/*
 * Collects each YUV frame of a low-light burst into owner.lowLightImages at index
 * lowLightImageCount. When the count reaches lowLightFrameCount, it either notifies the callback
 * on the UI thread or frees the burst at once.
 */
package com.solronia.camera;

import android.media.ImageReader;
import android.util.Log;

final class LowLightImageListener implements ImageReader.OnImageAvailableListener {
    final Camera2ProxyImpl owner;
    final JpegCallback callback;

    LowLightImageListener(Camera2ProxyImpl owner, JpegCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        // acquireNextImage rather than the latest, so no frame of the burst is skipped; the index
        // relies on captureStillImage resetting the count to 0.
        owner.lowLightImages[owner.lowLightImageCount] = reader.acquireNextImage();

        Log.i(Camera2ProxyImpl.TAG, "LowLight Got Image " + owner.lowLightImageCount);
        owner.lowLightImageCount++;
        if (owner.lowLightImageCount == owner.manager.lowLightFrameCount) {
            // With a callback, the frames, count and permit stay held until takeLowLightPhoto
            // frees them.
            if (callback != null) {
                CameraActivity.activity.runOnUiThread(new LowLightDoneRunnable(this));
            } else {
                // Nobody takes the burst: its frames and permit are freed at once.
                for (int i = 0; i < owner.lowLightImageCount; i++) {
                    owner.lowLightImages[i].close();
                    owner.lowLightImages[i] = null;
                }
                owner.lowLightSemaphore.release();
                owner.lowLightImageCount = 0;
            }
        }
    }
}
