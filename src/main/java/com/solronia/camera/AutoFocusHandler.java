package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.Face;

/**
 * Reads the results of the preview and focus requests: preview ready, the end of an autofocus
 * run, the live ISO and exposure time, the colour transform the saturation matrix starts from,
 * and the faces found.
 */
final class AutoFocusHandler extends AutoFocusCallback {
    final Camera2ProxyImpl owner;

    /** The preview request whose first result has been reported as preview ready. */
    private CaptureRequest previewRequest;

    /**
     * Set once the AF trigger of the current run has reached a result, so a lock left from an
     * earlier run is not taken as this run's answer.
     */
    private boolean triggerSeen;

    AutoFocusHandler(Camera2ProxyImpl owner) {
        this.owner = owner;
    }

    @Override
    final void reset() {
        triggerSeen = false;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                         TotalCaptureResult result) {
        Integer intent = request.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
        if (request != previewRequest && intent != null
                && (intent == CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW
                || intent == CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD)) {
            previewRequest = request;
            owner.dispatchEvent(1);
        }

        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            triggerSeen = true;
        }
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (owner.autoFocusInProgress && triggerSeen && afState != null) {
            if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                owner.autoFocusInProgress = false;
                owner.dispatchEvent(4);
            } else if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                owner.autoFocusInProgress = false;
                owner.dispatchEvent(5);
            }
        }

        // Camera2Parameters reads the live ISO from frameRateMin and the exposure time from
        // frameDuration.
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (iso != null && exposureTime != null) {
            owner.frameRateMin = iso;
            owner.frameDuration = exposureTime;
        }

        // Lens state 4 waits for the camera's own colour transform, taken with auto white
        // balance; state 2 lets applyToRequest build the saturation matrix from it.
        if (owner.lensState == 4) {
            ColorSpaceTransform transform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
            if (transform != null) {
                owner.manager.colorTransform = transform;
                owner.manager.colorGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
                owner.lensState = 2;
                owner.restartPreview();
            }
        }

        if (owner.faceDetectionEnabled) {
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                owner.manager.uiHandler.post(new FaceDetectionRunnable(owner, faces));
            }
        }
    }
}
