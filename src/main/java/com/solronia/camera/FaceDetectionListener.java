package com.solronia.camera;

import android.hardware.camera2.params.Face;

/** Receives the faces found in the preview. */
interface FaceDetectionListener {
    void onFaceDetection(Face[] faces);
}
