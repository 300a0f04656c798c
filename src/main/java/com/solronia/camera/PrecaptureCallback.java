package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Callback of the AE precapture trigger. It hears only the trigger frame, so the still is taken
 * when that frame completes, whatever AE state it reports.
 */
final class PrecaptureCallback extends CameraCaptureSession.CaptureCallback {
    final Camera2ProxyImpl owner;
    final ShutterCallback shutterCallback;
    final JpegCallback rawCallback;
    final JpegCallback jpegCallback;

    PrecaptureCallback(Camera2ProxyImpl owner, ShutterCallback shutterCallback,
                       JpegCallback rawCallback, JpegCallback jpegCallback) {
        this.owner = owner;
        this.shutterCallback = shutterCallback;
        this.rawCallback = rawCallback;
        this.jpegCallback = jpegCallback;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                         TotalCaptureResult result) {
        owner.captureStillImage(shutterCallback, rawCallback, jpegCallback);
    }
}
