/*
 * Receives capture callbacks for the still request that captureStillImage sends with it; in a
 * low-light burst only the first request carries it. onCaptureStarted passes the shutter event to
 * the UI thread through CaptureStartedRunnable. onCaptureCompleted keeps the full result on the
 * owner when raw capture is on.
 */
package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

final class CaptureCallbackImpl extends CameraCaptureSession.CaptureCallback {
    final Camera2ProxyImpl owner;
    final ShutterCallback shutterCallback;

    CaptureCallbackImpl(Camera2ProxyImpl owner, ShutterCallback shutterCallback) {
        super();
        this.owner = owner;
        this.shutterCallback = shutterCallback;
    }

    /**
     * Keeps the result for raw captures and logs the sensitivity used.
     */
    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                         TotalCaptureResult result) {
        // Nothing here clears the stored result; each later raw capture overwrites it.
        if (owner.manager.parameters.rawCapture) {
            owner.lastCaptureResult = result;
        }
        Log.i(Camera2ProxyImpl.TAG, "onCaptureCompletedsnap:"
                + result.get(CaptureResult.SENSOR_SENSITIVITY));
    }

    /**
     * Notifies the shutter callback on the UI thread when the capture starts.
     */
    @Override
    public final void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                       long timestamp, long frameNumber) {
        if (shutterCallback != null) {
            // Posted rather than called directly, because capture callbacks run on
            // manager.mHandler's thread, not the UI thread.
            CameraActivity.activity.runOnUiThread(new CaptureStartedRunnable(this));
        }
    }
}
