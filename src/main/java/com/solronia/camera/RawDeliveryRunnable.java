/*
 * Posted by RawImageListener to the UI thread; hands the copied raw bytes to that listener's
 * rawCallback there.
 */
package com.solronia.camera;

final class RawDeliveryRunnable implements Runnable {
    final RawImageListener owner;
    final byte[] rawBytes;

    RawDeliveryRunnable(RawImageListener owner, byte[] rawBytes) {
        this.owner = owner;
        this.rawBytes = rawBytes;
    }

    @Override
    public final void run() {
        owner.rawCallback.onPictureTaken(rawBytes);
    }
}
