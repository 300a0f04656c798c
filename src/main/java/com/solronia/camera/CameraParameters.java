/*
 * Declares the settings calls the modules make: sizes come back as CameraSize, modes as strings,
 * limits and steps as numbers, and any other setting through a free string key. Getters and
 * setters come in pairs for most settings, so a module can read the current value, change it and
 * hand the whole object back to the proxy through setParameters or applyParameters. The supported
 * lists are raw Lists, so the element type is not fixed here; FileNameUtils.contains takes such a
 * list to check a string value against it.
 */
package com.solronia.camera;

import java.util.List;

/**
 * Camera settings in the string-keyed style of the old camera API; Camera2Parameters maps them
 * onto Camera2 requests.
 */
interface CameraParameters {
    void setCallbackBufferCount(Integer count);
    /**
     * Picture, preferred preview and current preview sizes are all CameraSize values, width and
     * height in pixels.
     */
    CameraSize getPictureSize();
    CameraSize getPreferredPreviewSize();
    boolean isRawSupported();
    CameraSize getPreviewSize();
    String flatten();
    /**
     * Returns only strings, so a caller wanting a number from a key must parse it, even one stored
     * through set(String, int).
     */
    String get(String key);
    String getColorEffect();
    float getExposureCompensationStep();
    String getFlashMode();
    String getFocusMode();
    float getHorizontalViewAngle();
    int getMaxExposureCompensation();
    int getMaxNumDetectedFaces();
    int getMaxNumFocusAreas();
    int getMaxNumMeteringAreas();
    int getMaxZoom();
    int getMinExposureCompensation();
    int getPreviewFormat();
    String getSceneMode();
    /**
     * Raw lists: callers cast each element they read.
     */
    List getSupportedAntibanding();
    List getSupportedColorEffects();
    List getSupportedFlashModes();
    List getSupportedFocusModes();
    List getSupportedPictureSizes();
    List getSupportedPreviewFpsRange();
    List getSupportedPreviewFrameRates();
    List getSupportedPreviewSizes();
    List getSupportedSceneModes();
    List getSupportedVideoSizes();
    List getSupportedWhiteBalance();
    float getVerticalViewAngle();
    String getWhiteBalance();
    int getZoom();
    List getZoomRatios();
    boolean isZoomSupported();
    void removeGpsData();
    void set(String key, int value);
    void set(String key, String value);
    void setAntibanding(String antibanding);
    void setAutoExposureLock(boolean toggle);
    void setAutoWhiteBalanceLock(boolean toggle);
    void setColorEffect(String value);
    void setExposureCompensation(int value);
    void setFlashMode(String value);
    void setFocusAreas(List focusAreas);
    void setFocusMode(String value);
    void setGpsAltitude(double value);
    void setGpsLatitude(double value);
    void setGpsLongitude(double value);
    void setGpsProcessingMethod(String value);
    void setGpsTimestamp(long value);
    void setJpegQuality(int value);
    void setMeteringAreas(List meteringAreas);
    void setPictureSize(int width, int height);
    void setPreviewFpsRange(int min, int max);
    void setPreviewSize(int width, int height);
    void setRotation(int value);
    void setSceneMode(String value);
    void setWhiteBalance(String value);
    void setZoom(int value);
    void setRecordingHint(boolean hint);
}
