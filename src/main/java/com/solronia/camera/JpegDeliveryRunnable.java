/*
 * Runs on the UI thread: hands the copied JPEG bytes to the callback, then closes the image and
 * returns one jpegSemaphore permit, so the slot stays held until delivery finishes.
 */
package com.solronia.camera;

import android.media.Image;

final class JpegDeliveryRunnable implements Runnable {
    final JpegImageListener owner;
    final byte[] jpegBytes;
    final Image image;

    JpegDeliveryRunnable(JpegImageListener owner, byte[] jpegBytes, Image image) {
        this.owner = owner;
        this.jpegBytes = jpegBytes;
        this.image = image;
    }

    @Override
    public final void run() {
        owner.jpegCallback.onPictureTaken(jpegBytes);
        image.close();
        owner.owner.jpegSemaphore.release();
    }
}
