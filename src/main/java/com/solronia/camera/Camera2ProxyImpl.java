/*
 * Drives a Camera2 device behind the CameraProxy interface. It keeps one capture session, a
 * preview Surface built from the manager's preview texture, and image readers for JPEG stills, YUV
 * low-light bursts and raw frames. createSession rebuilds the session whenever its outputs change.
 * restartPreview, autoFocus, cancelAutoFocus and takePicture then send repeating or single
 * requests on that session, all built from the shared manager.parameters. Device and session
 * callbacks open condition variables, and the public calls block on these with timeouts.
 * Semaphores limit how many still captures can be in flight against the readers' image slots.
 */
package com.solronia.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.solronia.snap.util.BitmapUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Proxy object wrapping the Camera2 interface behind the CameraProxy API.
 * Capture sessions are rebuilt when the parameters mark themselves dirty.
 */
public final class Camera2ProxyImpl implements CameraManager.CameraProxy {
    /**
     * Shared log tag, also used by the callback and listener classes.
     */
    static final String TAG = "Camera2impl";

    /**
     * Sensor active array, filled in by DeviceStateCallback.onOpened from the camera
     * characteristics.
     */
    protected Rect activeArray;
    /**
     * Set in onOpened when the device reports the legacy hardware level; takePicture then captures
     * without the AE precapture step.
     */
    boolean legacyHardware;

    /**
     * Reader for JPEG captures.
     */
    private ImageReader jpegReader;

    /**
     * Reader for YUV low-light frames.
     */
    private ImageReader lowLightReader;

    /**
     * Reader for raw sensor captures.
     */
    private ImageReader rawReader;

    /**
     * Owner of this class.
     */
    final Camera2ManagerImpl manager;

    /**
     * Listener for face detection callbacks.
     */
    FaceDetectionListener faceDetectionListener;

    /**
     * Listener for frame rate callback.
     */
    FrameRateListener frameRateListener;

    /**
     * The CaptureSession which is currently available to us.
     */
    CameraCaptureSession captureSession;

    /** The CameraDevice which is currently available to us. */
    CameraDevice cameraDevice;

    /**
     * Listener for camera open error callbacks.
     */
    ErrorListener errorListener;

    /** Error code reported by the camera device. */
    int errorCode;

    /** Signals to the thread which is opening the camera that opening has finished. */
    final ConditionVariable openCondition;

    /**
     * State callback for capture sessions.
     */
    private CameraCaptureSession.StateCallback sessionStateCallback;

    /**
     * State callback for CameraDevice.
     */
    CameraDevice.StateCallback deviceStateCallback;

    /** Opened when the capture session becomes ready. */
    ConditionVariable sessionReady;

    /** Opened when a capture session has been configured. */
    ConditionVariable sessionConfigured;

    /** Are we currently capturing with face detection enabled? */
    boolean faceDetectionEnabled;

    /** Preview output surface backed by the preview texture. */
    private Surface outputSurface;

    /** Last display orientation set. */
    private int displayOrientation;

    float exposureValue;

    /**
     * Listener for preview events.
     */
    PreviewCallback previewCallback;
    /**
     * Additional output surface set through addSurfaceTarget.
     */
    Surface extraSurface;

    Image currentImage;

    /**
     * Last reported frame rate range and frame duration in nanoseconds; -1 means nothing has been
     * reported, and setFrameRateListener replays values only once one of them is set.
     */
    int frameRateMin;
    long frameDuration;
    int frameRateMax;

    /**
     * In mode 2, takePicture captures directly unless flash is forced.
     */
    int cameraMode;
    /**
     * Frames of the current low-light burst, sized to lowLightFrameCount in createSession;
     * lowLightImageCount is the next free index and the number of frames received.
     */
    Image[] lowLightImages;
    int lowLightImageCount;
    ShutterCallback pendingShutterCallback;
    JpegCallback pendingRawCallback;
    JpegCallback pendingJpegCallback;
    /**
     * Result of the most recent still capture, stored by CaptureCallbackImpl only when raw capture
     * is on.
     */
    CaptureResult lastCaptureResult;

    boolean imageCaptureInProgress;
    boolean autoFocusInProgress;

    private final int STATE_INITIAL = 0;
    private final int STATE_PREVIEW = 1;
    private final int STATE_FOCUSING = 2;
    private final int STATE_FOCUSED = 3;
    private final int STATE_CAPTURING = 4;
    int lensState = STATE_INITIAL;
    int captureState = STATE_INITIAL;

    /**
     * Each permit stands for one free reader slot: createSession gives the JPEG semaphore 2
     * permits for a reader of 2 images, and the low-light and raw ones 1 each. captureStillImage
     * takes a permit before capturing, and the listeners or takeLowLightPhoto give it back.
     */
    Semaphore lowLightSemaphore;
    Semaphore jpegSemaphore;
    Semaphore rawSemaphore;

    /**
     * Reference to our AF callback for managing focus state changes.
     */
    private AutoFocusCallback autoFocusCallback;

    /**
     * Only wires up callbacks and waiting primitives; no device exists until reconnect opens one.
     */
    public Camera2ProxyImpl(Camera2ManagerImpl manager) {
        super();
        this.manager = manager;
        errorCode = 0;

        openCondition = new ConditionVariable();

        deviceStateCallback = new DeviceStateCallback(this);
        faceDetectionEnabled = false;
        faceDetectionListener = null;
        sessionReady = new ConditionVariable();
        sessionConfigured = new ConditionVariable();
        sessionStateCallback = new SessionStateCallback(this);
        frameRateMin = -1;
        frameDuration = -1;
        frameRateMax = -1;
        imageCaptureInProgress = false;
        autoFocusInProgress = false;
        autoFocusCallback = new AutoFocusHandler(this);
    }

    /**
     * Event 1 posts preview-ready, and 2 or 6 post the shutter, when a preview callback is set.
     * When an autofocus listener is set, 2 or 4 post focus-done and 5 or 6 post focus-timeout. So
     * event 2 fires both shutter and focus-done, and event 6 fires both shutter and timeout.
     */
    final void dispatchEvent(int event) {
        if (previewCallback != null) {
            if (event == 1) {
                manager.uiHandler.post(new PreviewReadyRunnable(this));
            }

            if (event == 2 || event == 6) {
                manager.uiHandler.post(new ShutterRunnable(this));
            }
        }

        if (manager.autoFocusListener != null) {
            if (event == 4 || event == 2) {
                manager.uiHandler.post(new AutoFocusDoneRunnable(this));
            }
            if (event == 5 || event == 6) {
                manager.uiHandler.post(new AutoFocusTimeoutRunnable(this));
            }
        }
    }

    /**
     * The reader, listener and targets depend on lowLightMode, which must match the mode
     * createSession last built the session for, because a request may only target that session's
     * outputs.
     */
    final void captureStillImage(ShutterCallback shutterCallback, final JpegCallback rawCallback, final JpegCallback jpegCallback) {
        CaptureCallbackImpl captureCallback = new CaptureCallbackImpl(this, shutterCallback);
        JpegImageListener jpegListener = new JpegImageListener(this, jpegCallback);
        LowLightImageListener lowLightListener = new LowLightImageListener(this, jpegCallback);

        // A null handler makes the reader call the listener on the calling thread's looper.
        if (!manager.parameters.lowLightMode) {
            jpegReader.setOnImageAvailableListener(jpegListener, null);
        } else {
            lowLightReader.setOnImageAvailableListener(lowLightListener, null);
        }

        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

            if (!manager.parameters.lowLightMode) {
                builder.addTarget(jpegReader.getSurface());
            } else {
                builder.addTarget(lowLightReader.getSurface());
            }
            // The preview surface is targeted too, so preview frames keep flowing during the still
            // capture.
            builder.addTarget(outputSurface);

            manager.parameters.applyToRequest(builder);

            if (manager.parameters.gpsLocation != null) {
                builder.set(CaptureRequest.JPEG_GPS_LOCATION, manager.parameters.gpsLocation);
            }

            // Set after applyToRequest, so it overrides any stabilization value the parameters
            // wrote.
            builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);

            // A low-light session has no raw output (see createSession).
            if (manager.parameters.rawCapture && !manager.parameters.lowLightMode) {
                ImageReader.OnImageAvailableListener listener = new RawImageListener(this, rawCallback);

                rawReader.setOnImageAvailableListener(listener, null);
                builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
                builder.addTarget(rawReader.getSurface());

                try {
                    // Blocks until the previous raw image has been handed back; an interrupt is
                    // only printed and the capture still proceeds.
                    rawSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Waits for a free reader slot: with 2 JPEG permits, a third still capture blocks here
            // until one of the first two has been delivered and closed.
            try {
                if (!manager.parameters.lowLightMode) {
                    jpegSemaphore.acquire();
                } else {
                    lowLightSemaphore.acquire();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!manager.parameters.lowLightMode) {
                captureSession.capture(builder.build(), captureCallback, manager.mHandler);
            } else {
                // Must be 0 before the first burst frame arrives, because LowLightImageListener
                // uses it as the array index.
                lowLightImageCount = 0;
                // Only the first burst request carries captureCallback, so shutter and completion
                // fire once per burst; with lowLightFrameCount 4, the loop adds 3 more identical
                // requests, giving 4 YUV frames.
                captureSession.capture(builder.build(), captureCallback, manager.mHandler);

                for (int i = 0; i < manager.lowLightFrameCount - 1; i++) {
                    captureSession.capture(builder.build(), null, manager.mHandler);
                }
            }
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Success, disconnect and error all open openCondition, and a timeout after 2 seconds is only
     * logged, so callers learn the outcome only from cameraDevice and errorCode.
     */
    final void waitForOpen() {
        if (!openCondition.block(2000)) {
            Log.i(TAG, "Camera Open Timed Out");
        }
    }

    /**
     * Needs previewTexture set, because it sizes that texture's buffers. It blocks the caller for
     * up to 3 seconds while the old session drains and up to 2 more while the new one is
     * configured, then clears parametersDirty.
     */
    private synchronized void createSession() {
        if (manager.DEBUG) {
            Log.i(TAG, "newSession");
        }

        if (captureSession != null) {
            // Closed before aborting, so the wait below is for the ready signal that follows this
            // abort rather than an earlier one.
            sessionReady.close();
            try {
                captureSession.abortCaptures();

                if (!sessionReady.block(3000)) {
                    Log.i(TAG, "mSessionReady timed out");
                }

                // Creating a new session on the same device replaces this one.
                captureSession = null;
            } catch (CameraAccessException e) {
                Log.e(TAG, "Failed to close existing camera capture session", e);
            }
        }

        // The buffer size sets the resolution of the preview Surface built from the texture, so it
        // must be set before that Surface is created.
        manager.previewTexture.setDefaultBufferSize(
                manager.parameters.previewWidth,
                manager.parameters.previewHeight);

        if (outputSurface != null) {
            outputSurface.release();
        }

        outputSurface = new Surface(manager.previewTexture);
        // Only the reader for the current mode is recreated; the other is left as it is and is
        // kept out of the session outputs below.
        if (!manager.parameters.lowLightMode) {
            if (jpegReader != null) {
                jpegReader.close();
            }

            // Holds 2 images at picture size, matching the 2 permits of jpegSemaphore.
            jpegReader = ImageReader.newInstance(
                    manager.parameters.pictureWidth,
                    manager.parameters.pictureHeight,
                    ImageFormat.JPEG,
                    2);
        }

        if (manager.parameters.lowLightMode) {
            if (lowLightReader != null) {
                lowLightReader.close();
            }

            lowLightSemaphore = new Semaphore(1);
            // maxImages equals the burst length, so every frame of a burst can be held at once
            // until takeLowLightPhoto closes them.
            lowLightReader = ImageReader.newInstance(
                    manager.parameters.pictureWidth,
                    manager.parameters.pictureHeight,
                    ImageFormat.YUV_420_888,
                    manager.lowLightFrameCount);
            // Reallocated only when the burst length changed.
            if ((lowLightImages == null) || (lowLightImages.length != manager.lowLightFrameCount)) {
                lowLightImages = new Image[manager.lowLightFrameCount];
            }
        }

        // An existing raw reader is reused as it is; the reader is closed and cleared only when
        // raw capture is turned off.
        if (manager.parameters.rawCapture) {
            if (rawReader == null) {
                if (manager.parameters.rawSize == null) {
                    manager.parameters.getSupportedVideoSizes();
                }

                rawReader = ImageReader.newInstance(manager.parameters.rawSize.getWidth(), manager.parameters.rawSize.getHeight(), ImageFormat.RAW_SENSOR, 1);
                rawSemaphore = new Semaphore(1);
            }
        } else if (rawReader != null) {
            rawReader.close();
            rawReader = null;
        }

        // Every rebuild resets the JPEG semaphore to 2 permits.
        jpegSemaphore = new Semaphore(2);
        // Closed here, so the block after createCaptureSession waits for this session's
        // configuration.
        sessionConfigured.close();

        try {
            List<Surface> outputSurfaces = new ArrayList<Surface>(3);
            outputSurfaces.add(outputSurface);

            if (extraSurface != null) {
                // A surface that is an active surface target is not made a session output. The GL
                // thread is asked to release it, and this thread blocks with no timeout until
                // glReady is opened again.
                if (manager.surfaceTargetActive) {
                    manager.surfaceTarget = null;
                    manager.glReady.close();
                    SurfaceReleaseRunnable runnable = new SurfaceReleaseRunnable(this);
                    CameraActivity.activity.glRootView.queueEvent(runnable);
                    manager.glReady.block();
                } else {
                    outputSurfaces.add(extraSurface);
                }
            }

            // Low light outputs only the YUV reader. An extraSurface with video above 1920x1080
            // gets no still outputs at all. Requests may only target surfaces added here.
            if (manager.parameters.lowLightMode) {
                outputSurfaces.add(lowLightReader.getSurface());
            } else if ((extraSurface != null) && ((manager.parameters.videoWidth > 1920) || (manager.parameters.videoHeight > 1080))) {
            } else {
                outputSurfaces.add(jpegReader.getSurface());
                if (manager.parameters.rawCapture) {
                    outputSurfaces.add(rawReader.getSurface());
                }
            }

            // The new session is reported asynchronously through sessionStateCallback on
            // manager.mHandler.
            cameraDevice.createCaptureSession(outputSurfaces,
                    sessionStateCallback, manager.mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to create camera capture session", e);
        }
        //Don't do anything until we're setup.
        sessionConfigured.block(2000);
        // Cleared even when session creation failed or timed out.
        manager.parameters.parametersDirty = false;
    }

    /**
     * Record a new surface texture to render to, and build a new session.
     * Restart preview if it was previously running.
     */
    @Override
    public final synchronized void setPreviewTexture(SurfaceTexture surface) {
        // A null texture is ignored, and the current session stays in place.
        if (surface == null) {
            return;
        }

        manager.previewTexture = surface;
        // previewState 1 means a repeating preview was running, so it is restarted on the new
        // session.
        createSession();
        if (manager.previewState == 1) {
            restartPreview();
        }
    }

    /** Sets an extra output surface and rebuilds the session. */
    public final synchronized void addSurfaceTarget(Surface target, boolean useAsSurfaceTarget) {
        if (manager.DEBUG) {
            Log.i(TAG, "addSurfaceTarget");
        }

        // clearSurfaceTarget runs before the flag is overwritten, and only when a surface target
        // was active and the surface is being removed.
        extraSurface = target;
        if (manager.surfaceTargetActive && (extraSurface == null)) {
            manager.clearSurfaceTarget();
        }

        manager.surfaceTargetActive = useAsSurfaceTarget;
        // Preview is restarted even if it had been stopped before.
        createSession();
        restartPreview();
    }

    @Override
    public final void setPreviewDisplay(SurfaceHolder holder) {

    }

    public final void setFrameRateListener(FrameRateListener listener) {
        frameRateListener = listener;
        // Replays the last known rate to a newly set listener, converting the duration in
        // nanoseconds to frames per second, e.g. 1e9 / 33,333,333 ≈ 30.0.
        if ((frameRateListener != null)
                && ((frameRateMin != -1) || (frameDuration != -1) || (frameRateMax != -1))) {
            frameRateListener.onFrameRateChanged(frameRateMin,
                    1.0E9f / frameDuration,
                    frameRateMax);
        }
    }

    @Override
    public final void autoFocus(AutoFocusListener listener) {
        // Without a session nothing is sent, and the listener is not stored.
        if (captureSession == null) {
            return;
        }
        if (manager.DEBUG) {
            Log.i(TAG, "autoFocus");
        }
        manager.autoFocusListener = listener;
        autoFocusCallback.reset();

        int[] afModes = manager.characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // A fixed-focus camera reports focus done straight away.
        if (afModes.length == 1 && afModes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
            dispatchEvent(4);
            return;
        }

        // AF_MODE_AUTO is written into the shared parameters, so it persists in later requests
        // built from them.
        autoFocusInProgress = true;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG);
            builder.addTarget(outputSurface);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            manager.parameters.afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
            manager.parameters.applyToRequest(builder);
            // Set after applyToRequest, so AE and AWB are unlocked and white balance is automatic
            // for this focus run, whatever the parameters hold.
            builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            if (manager.parameters.saturation != 0) {
                lensState = 4;
                manager.previousFocusResult = null;
                manager.previousMeteringResult = null;
                captureState = 9;
            }
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            autoFocusCallback.reset();
            if (manager.DEBUG) {
                Log.i(TAG, "setRepeatingRequest");
                Camera2ManagerImpl.dumpRequest(builder.build());
            }
            // Set as the repeating request first, so after the one-shot START below the stream
            // goes on with the IDLE trigger; both requests report to autoFocusCallback.
            captureSession.setRepeatingRequest(builder.build(), autoFocusCallback, manager.mHandler);

            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            if (manager.DEBUG) {
                Log.i(TAG, "capture");
                Camera2ManagerImpl.dumpRequest(builder.build());
            }
            captureSession.capture(builder.build(), autoFocusCallback, manager.mHandler);
        } catch (CameraAccessException ex) {
            Log.e(TAG, "Could not execute preview request.", ex);
        }
    }

    @Override
    public final void setPreviewCallback(PreviewCallback callback) {
        previewCallback = callback;
    }

    @Override
    public final void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public final void setFaceDetectionListener(FaceDetectionListener listener) {
        faceDetectionListener = listener;
    }

    @Override
    public final void setOrientationListener(OrientationListener orientationListener) {
    }

    /**
     * Captures directly on legacy hardware, with manual exposure, or in camera mode 2
     * without forced flash; otherwise runs an AE precapture sequence first.
     */
    @Override
    public final void takePicture(ShutterCallback shutterCallback,
                                  JpegCallback rawCallback, JpegCallback postviewCallback,
                                  JpegCallback jpegCallback) {

        // Example: a non-legacy device in camera mode 2 with aeMode ON_AUTO_FLASH and flashControl
        // OFF captures directly; the same device with flashControl SINGLE and no manual exposure
        // goes through precapture.
        if (legacyHardware
                || ((cameraMode == 2)
                && ((manager.parameters.aeMode == null) || (manager.parameters.aeMode != CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
                && ((manager.parameters.flashControl == null) || (manager.parameters.flashControl != CaptureRequest.FLASH_MODE_SINGLE)))
                || manager.parameters.hasManualExposure()) {
            captureStillImage(shutterCallback, rawCallback, jpegCallback);
        } else {
            // This branch sends no still capture itself; the shutter, raw and JPEG callbacks are
            // handed to PrecaptureCallback.
            PrecaptureCallback precaptureCallback = new PrecaptureCallback(this, shutterCallback, rawCallback, jpegCallback);

            // With an extra surface and video above 1920x1080, createSession left out the still
            // outputs, and this branch sends nothing.
            if((extraSurface == null) || ((manager.parameters.videoWidth <= 1920) && (manager.parameters.videoHeight <= 1080))) {
            try {
                final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG);
                final CaptureRequest.Builder precaptureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG);
                manager.parameters.applyToRequest(precaptureBuilder);
                manager.parameters.applyToRequest(builder);
                builder.addTarget(outputSurface);

                // The plain preview is set as the repeating request before the one-shot AE
                // precapture trigger, so preview continues after the trigger; only the trigger
                // request reports to precaptureCallback.
                captureSession.setRepeatingRequest(builder.build(), autoFocusCallback, manager.mHandler);

                precaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

                precaptureBuilder.addTarget(outputSurface);
                captureSession.capture(precaptureBuilder.build(), precaptureCallback, manager.mHandler);
            } catch (CameraAccessException ex) {
                ex.printStackTrace();
            }
            }
        }
    }

    @Override
    public final synchronized void setParameters(CameraParameters param) {
        // The cast requires a Camera2Parameters instance.
        manager.parameters = (Camera2Parameters) param;

        // Without a preview texture the parameters are only stored; the next setPreviewTexture
        // rebuilds the session anyway.
        if (manager.previewTexture != null) {
            if (manager.DEBUG) {
                Log.i(TAG, "setParameters:" + manager.parameters.parametersDirty);
            }
            // Only a dirty parameter set forces a session rebuild; otherwise the new values reach
            // the device through the restarted repeating request.
            if (manager.parameters.parametersDirty) {
                createSession();
            }
            manager.parameters.parametersDirty = false;

            restartPreview();
        }
    }

    @Override
    public final void applyParameters(CameraParameters param) {
        manager.parameters = (Camera2Parameters) param;
        restartPreview();
    }

    @Override
    public final void cancelAutoFocus() {
        if ((cameraDevice == null) || (captureSession == null)) {
            return;
        }
        if (manager.DEBUG) {
            Log.i(TAG, "cancelAutoFocus");
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG);
            builder.addTarget(outputSurface);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            manager.parameters.applyToRequest(builder);
            autoFocusCallback.reset();

            // The repeating request goes first with no explicit trigger, so the stream continues
            // after the single CANCEL request. Only the final single request adds the AE lock; the
            // repeating request, already built, does not carry it.
            captureSession.setRepeatingRequest(builder.build(), autoFocusCallback, manager.mHandler);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(builder.build(), autoFocusCallback, manager.mHandler);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            captureSession.capture(builder.build(), autoFocusCallback, manager.mHandler);
        } catch (CameraAccessException ex) {
            Log.e(TAG, "Could not execute preview request.", ex);
        }
    }

    @Override
    public final void resetParameters() {
        // Reset everything to defaults
        Camera2Parameters parameters = manager.parameters;
        parameters.lowLightMode = false;
        parameters.saturation = 0;
        parameters.noiseReduction = 0;
        parameters.jpegQuality = 85;
        parameters.sceneModeIndex = 0;
        parameters.antibandingIndex = 0;
        parameters.colorEffectIndex = 0;
        parameters.sharpness = 0;
        parameters.whiteBalanceIndex = 0;
        parameters.exposureCompensation = 0;
        // Fresh one-element arrays, so any earlier region arrays are not modified.
        parameters.focusRegions = new MeteringRectangle[]{Camera2ManagerImpl.DEFAULT_REGION};
        parameters.meteringRegions = new MeteringRectangle[]{Camera2ManagerImpl.DEFAULT_REGION};
        parameters.flashControl = CaptureRequest.FLASH_MODE_OFF;
        parameters.aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        parameters.previewFpsMax = 30;
        parameters.previewFpsMin = 30;
        parameters.isoSetting = "auto";
        parameters.shutterSetting = "auto";
    }

    @Override
    public final Object getPreviewInfo() {
        return null;
    }

    @Override
    public final synchronized void restartPreview() {
        // Example: with no extra surface and no surface target this builds a preview request; with
        // an extra surface it builds a record request unless manual exposure is set.
        boolean createPreviewRequest = (extraSurface == null && !manager.surfaceTargetActive)
                || manager.parameters.hasManualExposure();

        if (manager.DEBUG) {
            Log.i(TAG, "startPreview");
        }
        // release sets previewState to 2 while it tears down, so no preview restarts on a closing
        // device.
        if (manager.previewState == 2
                || cameraDevice == null
                ) {
            return;
        }
        /*
         * Build the request.
         * Choose the output target based on activity state.
         */
        try {
            final CaptureRequest.Builder builder;
            if(createPreviewRequest) {
                builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            } else {
                builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            }
            manager.parameters.applyToRequest(builder);
            // Forced to IDLE, so a restarted stream never repeats a START or CANCEL trigger in
            // every frame.
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            builder.addTarget(outputSurface);

            if (createPreviewRequest) {
                builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
            } else {
                builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
            }

            // Same condition under which createSession added extraSurface as a session output.
            if (extraSurface != null && !manager.surfaceTargetActive) {
                builder.addTarget(extraSurface);
            }


            // previewState becomes 1 only once a repeating request has actually been set.
            if (captureSession != null) {
                captureSession.setRepeatingRequest(builder.build(), autoFocusCallback, manager.mHandler);
                manager.previewState = 1;
            }
        } catch (CameraAccessException ex) {
            Log.w(TAG, "Unable to start preview", ex);
        }
    }

    @Override
    public final void prepareCapture() {

    }

    /**
     * Requires a complete burst in lowLightImages, as LowLightImageListener leaves it when a
     * callback is set. The frames are merged natively into one ARGB bitmap; then the frames and
     * the low-light permit are freed for the next burst.
     */
    public final byte[] takeLowLightPhoto() {
        Log.i(TAG, "LowLight Start");
        Bitmap bitmap = Bitmap.createBitmap(manager.parameters.pictureWidth, manager.parameters.pictureHeight, Bitmap.Config.ARGB_8888);
        // Three plane buffers per frame, laid out frame by frame: with 3 frames there are 9
        // buffers, and plane 2 of frame 1 sits at index 1 * 3 + 2 = 5.
        ByteBuffer[] buffers = new ByteBuffer[3 * manager.lowLightFrameCount];

        for (int i = 0; i < manager.lowLightFrameCount; i++) {
            for (int j = 0; j < 3; j++) {
                buffers[(i * 3) + j] = lowLightImages[i].getPlanes()[j].getBuffer();
            }
        }


        // The strides are read from frame 0 only and passed once for all frames.
        Camera2ManagerImpl.nativeProcessYuv(buffers, bitmap, manager.parameters.pictureWidth, manager.parameters.pictureHeight,
                lowLightImages[0].getPlanes()[1].getRowStride(),
                lowLightImages[0].getPlanes()[1].getPixelStride(),
                lowLightImages[0].getPlanes()[0].getRowStride()
        );

        // Closing gives each slot back to lowLightReader; the permit is released only after every
        // frame is closed.
        for (int i = 0; i < manager.lowLightFrameCount; i++) {
            lowLightImages[i].close();
            lowLightImages[i] = null;
        }

        lowLightSemaphore.release();
        lowLightImageCount = 0;
        Log.i(TAG, "LowLight End");
        return BitmapUtils.compressToBytes(bitmap);
    }

    @Override
    public final void resetImageBuffers() {
    }

    @Override
    public final CameraParameters getParameters() {
        // Created on first request and then shared through the manager by every method here.
        if (manager.parameters == null) {
            manager.parameters = new Camera2Parameters(manager);
        }
        return manager.parameters;
    }

    @Override
    public final boolean enableShutterSound(boolean enable) {
        return false;
    }

    @Override
    public final void lock() {

    }

    @Override
    public final void reconnect() {
        // Starts opening the camera asynchronously on manager.mHandler. Any failure to start the
        // open is logged and rethrown as a RuntimeException without the original cause.
        try {
            manager.characteristics = manager.cameraManager.getCameraCharacteristics(manager.cameraId);
            manager.cameraManager.openCamera(manager.cameraId, deviceStateCallback, manager.mHandler);
        } catch (CameraAccessException ex) {
            Log.e(TAG, "CameraAccessException manager.openCamera failed: " + ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException();
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "IllegalArgumentException manager.openCamera failed: " + ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException();
        } catch (SecurityException ex) {
            Log.e(TAG, "SecurityException manager.openCamera failed: " + ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException();
        }

        waitForOpen();
    }

    @Override
    public final synchronized void release() {
        if (manager.DEBUG) {
            Log.i(TAG, "Release Camera");
        }

        // Teardown order: stop the repeating preview, hold previewState at 2 so restartPreview
        // refuses to run, close the session and then the device, then release the preview surface
        // and all readers before setting previewState to 0.
        if (manager.previewState == 1) {
            stopPreview();
        }

        manager.previewState = 2;

        if (captureSession != null) {
            captureSession.close();
        }
        captureSession = null;

        if (cameraDevice != null) {
            cameraDevice.close();
        }

        cameraDevice = null;
        Camera2ManagerImpl.clearManagerState(manager);
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }

        manager.previewTexture = null;
        if (jpegReader != null) {
            jpegReader.close();
            jpegReader = null;
        }

        if (lowLightReader != null) {
            lowLightReader.close();
            lowLightReader = null;
        }

        if (rawReader != null) {
            rawReader.close();
            rawReader = null;
        }

        manager.previewState = 0;
    }

    @Override
    public final void setDisplayOrientation(int orientation) {
        if (manager.DEBUG) {
            Log.i(TAG, "setDisplayOrientation:" + orientation);
        }
        displayOrientation = orientation;
    }

    @Override
    public final void startFaceDetection() {
        faceDetectionEnabled = true;
        restartPreview();
    }

    @Override
    public final synchronized void startPreview() {
        restartPreview();
    }

    @Override
    public final void stopFaceDetection() {
        faceDetectionEnabled = false;
        restartPreview();
    }

    @Override
    public final synchronized void stopPreview() {
        // Acts only while a repeating preview is running (previewState 1).
        if (manager.previewState != 1) {
            return;
        }

        if (manager.DEBUG) {
            Log.i(TAG, "stopPreview");
        }
        try {
            if (captureSession != null) {
                // Closed before stopRepeating, so the wait is for the ready signal that follows
                // this stop; a timeout after 5 seconds is only logged.
                sessionReady.close();
                captureSession.stopRepeating();
                if (!sessionReady.block(5000)) {
                    Log.i(TAG, "stoppreview mSessionReady timed out");
                }
            }
            // Stays at 1 if stopRepeating throws.
            manager.previewState = 0;
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to close existing camera capture session", e);
        }
    }

    @Override
    public final void unlock() {

    }
}
