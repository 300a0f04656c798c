/*
 * Stand-in for the camera device's session setup (test side): it keeps the outputs of the last
 * session made, so that ShadowStandInCaptureSession refuses a request for any other surface, as a
 * camera does.
 */
package com.solronia.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowStandInCameraDevice extends ShadowCameraDeviceImpl {
    /** The outputs of the last session made. */
    static volatile List<Surface> outputs = new ArrayList<>();

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        ShadowStandInCameraDevice.outputs = new ArrayList<>(outputs);
        super.createCaptureSession(outputs, callback, handler);
    }
}
