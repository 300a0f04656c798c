package com.solronia.camera;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the camera off the UI thread for photo mode or panorama. Task one opens the device and
 * reads its parameters, task two starts the preview; both run in order on one camera thread,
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
        queue.execute(new ControllerTaskOne(this));
        queue.execute(new ControllerTaskTwo(this));
    }

    void runTaskOne() {
        module.openCamera();
    }

    void runTaskTwo() {
        module.startPreview();
    }
}
