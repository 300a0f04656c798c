/*
 * Declares the calls the modules make on an opened camera, nested as CameraProxy; the outer
 * interface adds none of its own. It shares its simple name with the Camera2 system service class,
 * so Camera2ManagerImpl writes that class's name in full.
 */
package com.solronia.camera;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

/**
 * Holds the camera API that the modules use; Camera2ProxyImpl implements it over Camera2.
 */
interface CameraManager {

    /**
     * One opened camera: preview, focus, capture and parameters.
     */
    interface CameraProxy {
        void setPreviewTexture(SurfaceTexture surface);
        void setPreviewDisplay(SurfaceHolder holder);
        /**
         * The result comes back through AutoFocusListener.onAutoFocus: AutoFocusDoneRunnable
         * passes true and AutoFocusTimeoutRunnable false, each to the listener the manager holds
         * at run time.
         */
        void autoFocus(AutoFocusListener listener);
        void setPreviewCallback(PreviewCallback callback);
        void setErrorListener(ErrorListener listener);
        /**
         * AutoFocusHandler hands faces to the proxy's faceDetectionListener by posting
         * FaceDetectionRunnable to the UI handler, and only while faceDetectionEnabled is set.
         */
        void setFaceDetectionListener(FaceDetectionListener listener);
        void setOrientationListener(OrientationListener orientationListener);
        /**
         * The raw and postview slots take the same JpegCallback type as the JPEG slot.
         */
        void takePicture(ShutterCallback shutterCallback, JpegCallback rawCallback,
                         JpegCallback postviewCallback, JpegCallback jpegCallback);
        void setParameters(CameraParameters param);
        void applyParameters(CameraParameters param);
        void cancelAutoFocus();
        void resetParameters();
        Object getPreviewInfo();
        void restartPreview();
        void prepareCapture();
        void resetImageBuffers();
        CameraParameters getParameters();
        boolean enableShutterSound(boolean enable);
        void lock();
        void reconnect();
        void release();
        void setDisplayOrientation(int orientation);
        void startFaceDetection();
        void startPreview();
        void stopFaceDetection();
        void stopPreview();
        void unlock();
    }
}
