/*
 * Runs on the UI thread to tell the callback the burst finished; the frames stay in
 * lowLightImages.
 */
package com.solronia.camera;

final class LowLightDoneRunnable implements Runnable {
    final LowLightImageListener owner;

    LowLightDoneRunnable(LowLightImageListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.callback.onPictureTaken(new byte[64]);
    }
}
