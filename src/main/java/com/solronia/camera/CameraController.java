package com.solronia.camera;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the camera off the UI thread for photo mode or panorama. OpenCameraTask opens the device and
 * reads its parameters, StartPreviewTask starts the preview; both run in order on one camera thread,
 * after any earlier release.
 */
final class CameraController {
    /** The mode the camera is opened for; both methods run on the camera thread. */
    interface Module {
        void openCamera();

        void startPreview();
    }

    final Module module;
    final ExecutorService queue = Executors.newSingleThreadExecutor();

    CameraController(Module module) {
        this.module = module;
    }

    void open() {
        queue.execute(new OpenCameraTask(this));
        queue.execute(new StartPreviewTask(this));
    }

    void openCamera() {
        module.openCamera();
    }

    void startPreview() {
        module.startPreview();
    }
}
