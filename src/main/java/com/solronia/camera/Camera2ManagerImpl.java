package com.solronia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Shared state of one Camera2 camera: the system service, the camera thread, the parameters and
 * what the proxy and the parameters exchange between requests and results.
 */
final class Camera2ManagerImpl {
    static {
        System.loadLibrary("lowlight");
    }

    /** A zero-weight region, which lets the camera pick its own focus and metering area. */
    static final MeteringRectangle DEFAULT_REGION = new MeteringRectangle(0, 0, 0, 0, 0);

    final boolean DEBUG = false;

    final android.hardware.camera2.CameraManager cameraManager;
    final String cameraId;
    CameraCharacteristics characteristics;
    Camera2Parameters parameters;
    /** The proxy whose capture results feed the parameters (lens state, live ISO and exposure). */
    final Camera2ProxyImpl proxy;

    /** Camera callbacks run here, off the UI thread. */
    final Handler mHandler;
    final Handler uiHandler;

    AutoFocusListener autoFocusListener;
    /** 0 stopped, 1 repeating request running, 2 releasing. */
    int previewState;
    SurfaceTexture previewTexture;
    /** Number of YUV frames of a low-light burst ("lowlight-images"). */
    int lowLightFrameCount = 5;

    CaptureResult previousFocusResult;
    CaptureResult previousMeteringResult;
    RggbChannelVector colorGains;
    ColorSpaceTransform colorTransform;

    Surface surfaceTarget;
    boolean surfaceTargetActive;
    final ConditionVariable glReady = new ConditionVariable();

    Camera2ManagerImpl(Context context, int id) {
        cameraManager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraId = String.valueOf(id);
        HandlerThread thread = new HandlerThread("CameraThread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        proxy = new Camera2ProxyImpl(this);
    }

    final void clearSurfaceTarget() {
        surfaceTarget = null;
        surfaceTargetActive = false;
    }

    /** Forgets what the released session left behind. */
    static void clearManagerState(Camera2ManagerImpl manager) {
        manager.autoFocusListener = null;
        manager.previousFocusResult = null;
        manager.previousMeteringResult = null;
        manager.colorTransform = null;
        manager.colorGains = null;
    }

    static void dumpRequest(CaptureRequest request) {
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            Log.i(Camera2ProxyImpl.TAG, key.getName() + "=" + request.get(key));
        }
    }

    /**
     * Averages the YUV_420_888 frames of a low-light burst into the bitmap. Frame i, plane j is
     * planes[3 * i + j].
     */
    static native void nativeProcessYuv(ByteBuffer[] planes, Bitmap out, int width, int height,
                                        int uvRowStride, int uvPixelStride, int yRowStride);
}
