package com.solronia.camera;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the camera off the UI thread. Task one opens the device and reads its parameters, task
 * two starts the preview; both run in order on one camera thread, after any earlier release.
 */
final class CameraController {
    final PhotoModule module;
    final ExecutorService queue = Executors.newSingleThreadExecutor();

    CameraController(PhotoModule module) {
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
