package com.solronia.camera;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Capture callback of the repeating preview request and of the focus captures.
 */
abstract class AutoFocusCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * Forgets the focus run seen so far; called before a new focus or preview request is sent.
     */
    abstract void reset();
}
