/*
 * Stand-in for the camera device's capture pipeline (test side): a shadow of the capture session
 * that answers each request on the handler the app gave, like a camera: onCaptureStarted, a frame
 * written into each target ImageReader (as bright as the request's exposure compensation makes
 * it, a JPEG with the request's JPEG_ORIENTATION in its EXIF), then onCaptureCompleted with StandInCamera's result.
 * A repeating request is answered once when set and once more per StandInCamera.tick(). A request
 * for a surface that the session was not made with is refused.
 */
package com.solronia.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static int frameNumber;

    @RealObject private CameraCaptureSessionImpl realSession;
    private CaptureRequest repeatingRequest;
    private CameraCaptureSession.CaptureCallback repeatingCallback;
    private Handler repeatingHandler;
    private int sequenceId;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                          Handler handler) {
        StandInCamera.requests.add(request);
        deliver(request, callback, handler);
        return ++sequenceId;
    }

    @Implementation
    @Override
    protected synchronized int setRepeatingRequest(CaptureRequest request,
                                                   CameraCaptureSession.CaptureCallback callback,
                                                   Handler handler) {
        StandInCamera.requests.add(request);
        repeatingRequest = request;
        repeatingCallback = callback;
        repeatingHandler = handler;
        StandInCamera.session = this;
        deliver(request, callback, handler);
        return ++sequenceId;
    }

    /** Stops the repeating request; the session is then idle, so onReady follows. */
    @Implementation
    protected void stopRepeating() {
        clearRepeating();
        stateCallback().onReady(realSession);
    }

    /** In-flight single captures are left to finish; the repeating request stops. */
    @Implementation
    protected void abortCaptures() {
        stopRepeating();
    }

    @Implementation
    @Override
    protected void close() {
        clearRepeating();
        stateCallback().onClosed(realSession);
    }

    synchronized void deliverRepeating() {
        if (repeatingRequest != null) {
            deliver(repeatingRequest, repeatingCallback, repeatingHandler);
        }
    }

    private synchronized void clearRepeating() {
        repeatingRequest = null;
        if (StandInCamera.session == this) {
            StandInCamera.session = null;
        }
    }

    private CameraCaptureSession.StateCallback stateCallback() {
        return ReflectionHelpers.getField(realSession, "mStateCallback");
    }

    private void deliver(final CaptureRequest request,
                         final CameraCaptureSession.CaptureCallback callback, Handler handler) {
        for (Surface surface : request.getTargets()) {
            if (!ShadowStandInCameraDevice.outputs.contains(surface)) {
                throw new IllegalArgumentException("CaptureRequest contains unconfigured Input/Output Surface!");
            }
        }
        StandInCamera.cameraHandler = handler;
        handler.post(() -> {
            long timestamp = SystemClock.elapsedRealtimeNanos();
            long frame;
            synchronized (ShadowStandInCaptureSession.class) {
                frame = frameNumber++;
            }
            if (callback != null) {
                callback.onCaptureStarted(realSession, request, timestamp, frame);
            }
            for (Surface surface : request.getTargets()) {
                ShadowStandInImageReader.writeFrame(surface, StandInCamera.gain(request),
                        request.get(CaptureRequest.JPEG_ORIENTATION));
            }
            if (callback != null) {
                callback.onCaptureCompleted(realSession, request, StandInCamera.result(request));
            }
        });
    }
}
