package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.util.Log;

/**
 * State callback of the capture sessions. createSession waits on sessionConfigured, and
 * stopPreview and createSession wait on sessionReady after stopping or aborting the requests.
 */
final class SessionStateCallback extends CameraCaptureSession.StateCallback {
    final Camera2ProxyImpl owner;

    SessionStateCallback(Camera2ProxyImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        owner.captureSession = session;
        owner.sessionConfigured.open();
    }

    /**
     * captureSession stays null, so requests are skipped; the waiting thread goes on at once.
     */
    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        Log.e(Camera2ProxyImpl.TAG, "Capture session configuration failed");
        owner.sessionConfigured.open();
    }

    @Override
    public final void onReady(CameraCaptureSession session) {
        owner.sessionReady.open();
    }
}
