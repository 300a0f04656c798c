package com.solronia.camera;

/** Receives the encoded bytes of a capture. */
interface JpegCallback {
    void onPictureTaken(byte[] data);
}
