/*
 * Runs on the UI thread once AutoFocusHandler posts it, passing one capture result's faces to the
 * proxy's face listener.
 */
package com.solronia.camera;

import android.hardware.camera2.params.Face;

final class FaceDetectionRunnable implements Runnable {
    final Camera2ProxyImpl owner;
    final Face[] faces;

    FaceDetectionRunnable(Camera2ProxyImpl owner, Face[] faces) {
        this.owner = owner;
        this.faces = faces;
    }

    @Override
    public final void run() {
        owner.faceDetectionListener.onFaceDetection(faces);
    }
}
