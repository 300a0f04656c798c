package com.solronia.camera;

/** Told when the sensor starts exposing a still capture. */
interface ShutterCallback {
    void onShutter();
}
