/*
 * Stores camera settings behind the string-keyed CameraParameters interface and turns them into
 * Camera2 CaptureRequest fields. Setters and set(key, value) keep names, indices and numbers in
 * fields. get(key) and the getSupported/getMax queries read the manager's CameraCharacteristics
 * and map Camera2 integer constants to the string names callers use; several of them also store
 * device bounds or sizes that later calls depend on, so their order matters. applyToRequest
 * combines this state with the manager's proxy (active array, face detection flag, lens state) and
 * color data and writes everything into a CaptureRequest.Builder. Changes to sizes, snapshot,
 * recording hint and low-light count set parametersDirty, which nothing in this class resets.
 */
package com.solronia.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Camera2Parameters implements CameraParameters {

    final Camera2ManagerImpl manager;  // Owning camera manager

    // Selected parameters (keys) that are used to construct the capture request
    // Indicates if snapshot will be made during recording.
    public boolean videoSnapshot;
    // Picture, preview and video frame sizes
    public int pictureWidth;
    public int pictureHeight;
    public int previewWidth;
    public int previewHeight;
    int videoWidth;
    int videoHeight;
    public boolean autoWhiteBalanceLock;
    public boolean autoExposureLock;
    private Camera.Area focusArea;
    private Camera.Area meteringArea;
    /**
     * Sent unchanged as CONTROL_AE_EXPOSURE_COMPENSATION, so it counts in units of
     * getExposureCompensationStep and should stay within getMin/MaxExposureCompensation.
     */
    public int exposureCompensation;
    /**
     * Position in whiteBalanceNames, which equals the Camera2 CONTROL_AWB_MODE value that
     * applyToRequest sends.
     */
    public int whiteBalanceIndex;
    private int[] saturationTransform;

    /**
     * Filled only by the "iso-values" query of get; the iso-pct read and write both use minIso and
     * maxIso as the ends of a log scale, so that query must run first.
     */
    private int maxIso;
    private int minIso;
    /**
     * Shutter speeds are kept as reciprocal seconds (60 means 1/60 s). minShutterTime and
     * maxShutterTime are set only by the "shutter-values" query, which must run before either
     * shutter-pct path.
     */
    private float minShutterTime;

    /**
     * While true, setVideoSnapshot cannot turn video snapshot on, and setting it true turns
     * snapshot off.
     */
    boolean recordingHint;

    public int jpegRotation;
    int sceneModeIndex;
    /**
     * Camera2 CONTROL_AF_MODE value chosen by setFocusMode; when it equals CONTROL_AF_MODE_OFF,
     * applyToRequest also sends focusDistance.
     */
    public int afMode;
    List zoomRatios;        // list of Zoom Ratios (in percent).  (100 == unzoomed). Must be sorted.
    /**
     * Index into zoomRatios, not a ratio; applyToRequest uses ratio 1.0 when the list is null or
     * the index is past its end.
     */
    public int zoom;
    private String whiteBalance;
    private String focusMode;
    private String flashMode;
    /**
     * Whole frames per second (30), while setPreviewFpsRange and getSupportedPreviewFpsRange work
     * in thousandths such as 30000.
     */
    int previewFpsMin;
    int previewFpsMax;
    /**
     * In diopters, like LENS_INFO_MINIMUM_FOCUS_DISTANCE, so 0 means focus at infinity; set by
     * "focus-pct" and by the "infinity" focus mode.
     */
    private float focusDistance;
    /**
     * First RAW_SENSOR output size, set only in getSupportedVideoSizes; the "rawwidth" and
     * "rawheight" queries read it.
     */
    Size rawSize;

    private String sceneMode;
    int colorEffectIndex;
    private String colorEffect;
    /**
     * Null until setFlashMode runs; while null, applyToRequest leaves FLASH_MODE out of the
     * request.
     */
    Integer flashControl;
    /**
     * These limits decide which region keys applyToRequest sends; the constructor allows one AF
     * region, one AE region and no AWB region until getMaxNumFocusAreas and getMaxNumMeteringAreas
     * reload them from the device.
     */
    int maxAeMeteringAreas;
    int maxAwbMeteringAreas;
    /**
     * Only getSupportedWhiteBalance sets this, so the saturation queries of get return null until
     * that list has been fetched.
     */
    private boolean saturationSupported;
    private float maxShutterTime;
    /**
     * Nanoseconds; zero keeps SENSOR_FRAME_DURATION out of the request. getSupportedVideoSizes
     * sets it to the raw output's minimum frame duration.
     */
    private long frameDuration;

    private String videoSize;
    /**
     * "auto" or a decimal sensitivity; any value other than "auto" here or in shutterSetting makes
     * applyToRequest use manual exposure.
     */
    String isoSetting;
    int noiseReduction;
    int maxFocusAreas;
    /**
     * One-element arrays whose element setMeteringAreas and setFocusAreas replace in place;
     * applyToRequest sends the same metering array for both AE and AWB regions.
     */
    MeteringRectangle meteringRegions[];
    MeteringRectangle focusRegions[];
    int antibandingIndex;
    boolean parametersDirty;
    /**
     * CONTROL_AE_MODE value picked by setFlashMode; manual exposure replaces it with AE off inside
     * applyToRequest.
     */
    Integer aeMode;
    int sharpness;
    int jpegQuality;
    String shutterSetting;
    /**
     * Ranges from -5 to 5 per the saturation-min and saturation-max queries; 0 leaves the color
     * transform untouched.
     */
    int saturation;
    boolean rawCapture;
    boolean lowLightMode;
    Location gpsLocation;

    /**
     * Converts between exposure nanoseconds and reciprocal-second shutter values, e.g. 1e9 / 60
     * gives about 16,666,666 ns.
     */
    final long nanosPerSecond = 1000*1000*1000L;

    /**
     * Each name's position equals its Camera2 CONTROL_SCENE_MODE value, with "auto" at 0, the
     * DISABLED value, so setSceneMode and getSupportedSceneModes convert by index.
     */
    String [] sceneModeNames = {
            "auto",
            "face-priority",
            "action",
            "portrait",
            "landscape",
            "night",
            "night-portrait",
            "theatre",
            "beach",
            "snow",
            "sunset",
            "steadyphoto",
            "fireworks",
            "sports",
            "party",
            "candlelight",
            "barcode",
            "high-speed-video",
            "hdr",
    };

    /**
     * Each name's position equals its Camera2 CONTROL_AWB_MODE value, with "off" at 0.
     */
    String [] whiteBalanceNames = {
            "off",
            "auto",

            "incandescent",
            "fluorescent",
            "warm-fluorescent",
            "daylight",
            "cloudy-daylight",
            "twilight",
            "shade",
    };

    /**
     * Each name's position equals its Camera2 CONTROL_EFFECT_MODE value, with "none" at 0.
     */
    String [] colorEffectNames = {
            "none",
            "mono",
            "negative",
            "solarize",
            "sepia",
            "posterize",
            "whiteboard",
            "blackboard",
            "aqua",
    };

    /**
     * Sets defaults only and reads nothing from the device, so region counts, ISO and shutter
     * bounds, raw size and zoom ratios keep these values, or zero, until the matching queries run.
     */
    public Camera2Parameters(Camera2ManagerImpl manager) {
        this.manager = manager;
        pictureWidth = 1920;
        pictureHeight = 1080;

        previewWidth = 1920;
        previewHeight = 1080;

        exposureCompensation = 0;
        // An index into zoomRatios, not a magnification.
        zoom = 1;

        whiteBalance = "auto";

        focusMode = "auto";
        flashMode = "auto";

        sceneMode = "auto";
        // Index 0 is DISABLED, which makes applyToRequest send CONTROL_MODE_AUTO with no scene
        // mode.
        sceneModeIndex = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;

        antibandingIndex = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF;
        colorEffectIndex = CaptureRequest.CONTROL_EFFECT_MODE_OFF;

        sharpness = 0;
        colorEffect = "none";

        jpegQuality = 85;
        previewFpsMin=previewFpsMax=30;
        // Separate arrays per instance, because the setters overwrite element 0 rather than
        // replacing the array.
        focusRegions = new MeteringRectangle[]{Camera2ManagerImpl.DEFAULT_REGION};
        meteringRegions = new MeteringRectangle[]{Camera2ManagerImpl.DEFAULT_REGION};
        maxFocusAreas = 1;
        maxAeMeteringAreas = 1;
        maxAwbMeteringAreas = 0;
        aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        flashControl = null;
        frameDuration = 0;
        recordingHint = false;
        isoSetting = "auto";
        shutterSetting = "auto";
        noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_OFF;
        videoSize = "1280x720";
        videoWidth = 1280;
        videoHeight = 720;
        saturation = 0;
        gpsLocation = null;

        videoSnapshot = false;

        this.saturationTransform = new int[18];
    }

    /** Clamp a value to a given range. */
    private static int clamp(final double v, final int max) {
        // Limits v to 0..max and truncates, e.g. clamp(-3.5, 99) gives 0 and clamp(120.7, 99)
        // gives 99.
        return (int) Math.min(Math.max(v, 0), max);
    }

    // Convert area to metering rectangle.
    // Camera coordinate system:(-1000, -1000) is top left;
    // Active array coordinate system: (0,  0) is top left
    private MeteringRectangle toMeteringRectangle(Camera.Area area) {
        // Each edge is first mapped from -1000..1000 to a 0..1 fraction. With a 4000x3000 active
        // array at (0, 0) and rect (-500, -500, 500, 500), the fractions are 0.25 and 0.75, giving
        // (1000, 750) to (3000, 2250) and a 2000x1500 rectangle carrying the area's weight.
        Rect r = area.rect;
        double left = (r.left + 1000) / 2000.0;
        double top = (r.top + 1000) / 2000.0;
        double right = (r.right + 1000) / 2000.0;
        double bottom = (r.bottom + 1000) / 2000.0;
        int x1 = clamp(manager.proxy.activeArray.width() * left + manager.proxy.activeArray.left,
                manager.proxy.activeArray.width() - 1);
        int y1 = clamp(manager.proxy.activeArray.height() * top + manager.proxy.activeArray.top,
                manager.proxy.activeArray.height() - 1);
        int x2 = clamp(manager.proxy.activeArray.width() * right + manager.proxy.activeArray.left,
                manager.proxy.activeArray.width() - 1);
        int y2 = clamp(manager.proxy.activeArray.height() * bottom + manager.proxy.activeArray.top,
                manager.proxy.activeArray.height() - 1);
        return new MeteringRectangle(x1, y1, x2 - x1, y2 - y1, area.weight);
    }

    private static String valueToString(Object obj) {
        // Arrays print only type and hash through Object.toString, so each array type that
        // characteristics or debug logs may hold is expanded element by element; anything else
        // uses its own toString.
        if (obj instanceof int[]) return Arrays.toString((int[]) obj);
        if (obj instanceof float[]) return Arrays.toString((float[]) obj);
        if (obj instanceof Range[]) return Arrays.toString((Range[]) obj);
        if (obj instanceof boolean[]) return Arrays.toString((boolean[]) obj);
        if (obj instanceof Pair[]) return Arrays.toString((Pair[]) obj);
        if (obj instanceof Rational[]) return Arrays.toString((Rational[]) obj);
        if (obj instanceof Point[]) return Arrays.toString((Point[]) obj);
        if (obj instanceof MeteringRectangle []) return Arrays.toString((MeteringRectangle[]) obj);
        return obj.toString();
    }

    // Maps the specific region to driver's coordinate system. In the driver's coordinate system,
    // the top-left corner of the current effective active array is at (-1000, -1000) and the
    // bottom-right corner is at (1000, 1000)
    final Rect toFocusRect(final Rect specificRegion) {
        // Measures from the array centre with integer division: for a 4000-wide array the
        // half-width is 2000, so a left edge at 1000 maps to (1000 - 2000) * 1000 / 2000 = -500.
        final int ax = manager.proxy.activeArray.width() / 2;
        final int ay = manager.proxy.activeArray.height() / 2;
        int left = (specificRegion.left - ax) * 1000 / ax;
        int top = (specificRegion.top - ay) * 1000 / ay;
        int right = (specificRegion.right - ax) * 1000 / ax;
        int bottom = (specificRegion.bottom - ay) * 1000 / ay;
        return new Rect(left, top, right, bottom);
    }

    public final void applyToRequest(CaptureRequest.Builder builder) {
        // Common (preview + capture) requests use these params
        builder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceIndex);
        // Only a real scene mode switches CONTROL_MODE to USE_SCENE_MODE; otherwise the 3A
        // routines run in plain auto mode.
        if (sceneModeIndex != CameraMetadata.CONTROL_SCENE_MODE_DISABLED) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneModeIndex);
        } else {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        }
        builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);

        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, noiseReduction);

        // The lens takes an explicit distance only with autofocus off; in other AF modes
        // focusDistance is not sent.
        if (afMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
        }

        if (manager.proxy.faceDetectionEnabled) {
            // The first loop sets SIMPLE and the second sets FULL afterwards, so FULL wins when
            // the device lists both; if it lists neither, no face detect mode is set in this
            // branch.
            int fdModes[] = manager.characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            for (int fdMode: fdModes) {
                if (fdMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE)
                    builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, fdMode);
            }
            for (int fdMode: fdModes) {
                if (fdMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL)
                    builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, fdMode);
            }
            // Runs after the scene-mode block, so face priority replaces any scene the caller
            // chose while face detection is on.
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
        } else {
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
        }
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antibandingIndex);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, autoExposureLock);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, autoWhiteBalanceLock);

        if (manager.DEBUG) {
            Log.i("Camera2impl", "Flash mode=" + flashControl + "," + aeMode );
        }

        // Without this check the builder would get a null flash mode before setFlashMode has ever
        // run.
        if (flashControl != null) {
            builder.set(CaptureRequest.FLASH_MODE, flashControl);
        }

        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, colorEffectIndex);
        // The key takes a Byte; quality values up to 100 fit in its range.
        builder.set(CaptureRequest.JPEG_QUALITY, (byte)jpegQuality);
        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegRotation );
        // Frames per second, not the thousandths used by setPreviewFpsRange, e.g. a 15000..30000
        // request arrives here as 15..30.
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(previewFpsMin, previewFpsMax));
        if (manager.DEBUG) Log.i("Camera2impl", "mPreviewFps:" + previewFpsMin + "-" + previewFpsMax);

        // Region keys are sent only when the matching device limit is positive, since the limits
        // come from CONTROL_MAX_REGIONS_AF, AE and AWB.
        if (maxFocusAreas > 0 ) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, focusRegions);
            if (manager.DEBUG) Log.i("Camera2impl", "mAFRegions:" + focusRegions[0]);
        }
        if ( maxAeMeteringAreas > 0) {
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
        }

        if ( maxAwbMeteringAreas > 0) {
            builder.set(CaptureRequest.CONTROL_AWB_REGIONS, meteringRegions);
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        builder.set(CaptureRequest.EDGE_MODE, sharpness);

        // A non-zero saturation replaces automatic white balance with a fixed color matrix built
        // from the device's current transform.
        if (saturation != 0) {
            if (manager.DEBUG) Log.i("Camera2impl", "setSaturation:"+manager.proxy.lensState+","+manager.colorTransform);
            // Needs lensState 2 and a stored colorTransform; the "saturation" setter clears
            // colorTransform and sets lensState to 4, so no matrix is sent until both are
            // restored.
            if (manager.proxy.lensState==2 && manager.colorTransform != null) {
                int [] deviceTransform = new int[18];
                // Copies nine rational elements in row-major order as numerator/denominator pairs,
                // so element i has its numerator at 2i and its denominator at 2i+1.
                manager.colorTransform.copyElements(deviceTransform,0);
                // Normalize the current transform to a denominator of 128
                for (int i=0; i<9; i++) {
                    // Rescales each element to a denominator of 128 with integer math, e.g. 3/2
                    // becomes 128 * 3 / 2 = 192 over 128.
                    deviceTransform[i*2] = 128 * deviceTransform[i*2] / deviceTransform[i*2+1];
                    deviceTransform[i*2+1] = 128;
                }
                if (manager.DEBUG) Log.i("Camera2impl", "mTransform:"+valueToString(deviceTransform));
                int [] saturationMatrix = new int[18];
                // Maps saturation -5..5 to a factor of 0..10/3. For saturation 1 the factor is 2,
                // so diagonals are (2 + 0.33 * (1 - 2)) * 128, about 213, and off-diagonals are
                // 0.33 * (1 - 2) * 128, about -42; each row sums to about 128, which roughly keeps
                // gray pixels gray.
                float percent = (((float)saturation) + 5)/3;
                float coef = 0.33f;
                saturationMatrix[0] = (int)((percent+coef*(1.0f-percent))*128);
                saturationMatrix[1] = 128;
                saturationMatrix[2] = (int)(coef*(1.0f-percent)*128);
                saturationMatrix[3] = 128;
                saturationMatrix[4] = (int)(coef*(1.0f-percent)*128);
                saturationMatrix[5] = 128;
                saturationMatrix[6] = (int)(coef*(1.0f-percent)*128);
                saturationMatrix[7] = 128;
                saturationMatrix[8] = (int)((percent+coef*(1.0f-percent))*128);
                saturationMatrix[9] = 128;
                saturationMatrix[10] = (int)(coef*(1.0f-percent)*128);
                saturationMatrix[11] = 128;
                saturationMatrix[12] = (int)(coef*(1.0f-percent)*128);
                saturationMatrix[13] = 128;
                saturationMatrix[14] = (int)(coef*(1.0f-percent)*128);
                saturationMatrix[15] = 128;
                saturationMatrix[16] = (int)((percent+coef*(1.0f-percent))*128);
                saturationMatrix[17] = 128;
                if (manager.DEBUG) Log.i("Camera2impl", "mTransform1:"+valueToString(saturationMatrix));
                // The saturation matrix is applied after the device's own correction, so the sent
                // matrix is saturationMatrix times the normalized deviceTransform, again over 128.
                int [] combinedTransform = new int[18];
                for (int i=0; i<9; i++) {
                    for (int k=0; k<3; k++) {
                        // Element i lies at row i/3 and column i%3; this sums row i/3 of the
                        // saturation matrix times column i%3 of the device matrix, reading
                        // numerators at even indices.
                        combinedTransform[i*2] += saturationMatrix[(i/3*3+k)*2] * deviceTransform[(k*3+i%3)*2];
                    }
                    // Both factors are over 128, so the product is over 128 * 128; dividing by 128
                    // brings it back to a denominator of 128. With an identity device transform
                    // (128/128 on the diagonal) the result equals the saturation matrix.
                    combinedTransform[i*2] /= 128;
                    combinedTransform[i*2+1] = 128;
                }
                if (manager.DEBUG) Log.i("Camera2impl", "mTransform2:"+valueToString(combinedTransform));
                ColorSpaceTransform ct = new ColorSpaceTransform(combinedTransform);

                // The color correction transform only applies with AWB off and TRANSFORM_MATRIX
                // mode, so both are forced here after the earlier AWB setting.
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
                // The stored gains are sent only on one Build.PRODUCT value; on other devices only
                // the transform is set.
                if (manager.colorGains != null && Build.PRODUCT.equals("volantis")) {
                    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, manager.colorGains);
                }
                builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, ct);
            }
        }

        // AE has to be off for SENSOR_SENSITIVITY and SENSOR_EXPOSURE_TIME to apply, and flash is
        // turned off with it. If only one of ISO or shutter is manual, the other takes the fixed
        // default below.
        if (hasManualExposure()) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            int iso = 100;
            if (!"auto".equals(isoSetting)) {
                try {
                    // A value that does not parse as an integer leaves ISO at 100.
                    iso = Integer.parseInt(isoSetting);
                } catch (NumberFormatException nfe) {
                    // keep the default sensitivity
                }
            }

            // Default exposure of 33,000,000 ns, about 1/30 s, when only the ISO is manual.
            long shutter = 33000000L;
            if (!"auto".equals(shutterSetting)) {
                // Converts the reciprocal-second setting to nanoseconds, e.g. "60" gives 1e9 / 60
                // = 16,666,666 ns.
                shutter = (long)(nanosPerSecond/Float.parseFloat(shutterSetting));
            }
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutter);
        }

        // frameDuration is non-zero only after getSupportedVideoSizes found a raw output.
        if (frameDuration != 0) {
            builder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDuration);
        }

        Rect scalerRegions;

        {
            // Crops a centred window of the active array shrunk by the zoom ratio. For a 4000x3000
            // array and ratio 200 (z = 2), the half-sizes are 1000 and 750, so the crop is (1000,
            // 750) to (3000, 2250); coordinates are relative to the array's own origin.
            int zw, zh, zx, zy;
            zx = manager.proxy.activeArray.width()/2;
            zy = manager.proxy.activeArray.height()/2;
            float z = 1.0f;
            if (zoomRatios != null && zoom < zoomRatios.size()) {
                z = ((Integer) zoomRatios.get(zoom)).intValue() / 100f;
            }
            zw = (int)(0.5f * manager.proxy.activeArray.width() / z);
            zh = (int)(0.5f * manager.proxy.activeArray.height() / z);
            scalerRegions = new Rect(zx-zw, zy-zh, zx+zw, zy+zh);
        }
        builder.set(CaptureRequest.SCALER_CROP_REGION, scalerRegions);
    }

    @Override public final void setCallbackBufferCount(Integer count) {
    }

    @Override
    public final CameraSize getPictureSize() {
        return new CameraSize(pictureWidth, pictureHeight);
    }

    @Override
    public final CameraSize getPreferredPreviewSize() {
        // Returns the first size, in the map's order, that is any of 1920x1080, 1280x720 or
        // 720x480, so list order rather than size decides among them.
        StreamConfigurationMap scm = manager.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = scm.getOutputSizes(ImageFormat.YUV_420_888);
        for (Size s: sizes) {
            if (s.getHeight() == 1080 && s.getWidth() == 1920) {
                return new CameraSize(s.getWidth(),s.getHeight());
            }
            if (s.getWidth() == 1280 && s.getHeight() == 720) {
                return new CameraSize(s.getWidth(),s.getHeight());
            }
            if (s.getWidth() == 720 && s.getHeight() == 480) {
                return new CameraSize(s.getWidth(),s.getHeight());
            }
        }
        // With no match, falls back to the map's first YUV size.
        return new CameraSize(sizes[0].getWidth(), sizes[0].getHeight());
    }

    @Override
    public final boolean isRawSupported() {
        // Scans the capability list for the RAW capability; the same scan with MANUAL_SENSOR
        // follows in isManualSensorSupported.
        int []caps = manager.characteristics.get(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (int cap: caps) {
            if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW )
                return true;
        }
        return false;
    }

    @Override
    public final CameraSize getPreviewSize() {
        return new CameraSize(previewWidth,previewHeight);
    }

    public final boolean isManualSensorSupported() {
        int []caps = manager.characteristics.get(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (int cap: caps) {
            if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
                return true;
        }
        return false;
    }

    /**
     * True when ISO, shutter, or both are set to anything other than "auto"; applyToRequest and
     * the isoSetting field use the same rule.
     */
    public final boolean hasManualExposure() {
        return !"auto".equals(isoSetting) || !"auto".equals(shutterSetting);
    }

    @Override
    public final String flatten() {
        // Builds "name=value;" for every characteristics key, in the order getKeys returns them.
        // Stream configuration maps, whose toString is not expanded, go through size_info instead.
        String result = "";
        List<CameraCharacteristics.Key<?>> keys = manager.characteristics.getKeys();
        for (CameraCharacteristics.Key < ? >key: keys) {
            Object o = manager.characteristics.get(key);
            String value = o instanceof StreamConfigurationMap ?
                    size_info(key,(StreamConfigurationMap)o) :
                    valueToString(o);
            result += key.getName() + "="+value+";";
        }
        return result;
    }

    private String size_info(CameraCharacteristics.Key key, StreamConfigurationMap scm) {
        String result = "";
        int formats[] = scm.getOutputFormats();
        // Lists each output format as "format:[sizes]" back to back, then the high-speed video
        // sizes after "hs:" and their fps ranges after "hfps:".
        for (int fmt: formats) result += fmt + ":"+Arrays.toString(scm.getOutputSizes(fmt));
        result +="hs:"+Arrays.toString(scm.getHighSpeedVideoSizes());
        result +="hfps:"+Arrays.toString(scm.getHighSpeedVideoFpsRanges());
        return result;
    }

    @Override
    public final String get(String key) {
        // Unknown keys, and known keys whose feature is missing, return null.
        String result = null;

        switch (key) {
            case "auto-exposure-lock-supported": {
                // Below API level M these lock-available keys are not defined, so support is
                // reported as "true" without asking the device.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    result = "true";
                } else if (manager.characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE)) {
                    result = "true";
                } else {
                    result = "false";
                }
                break;
            }
            case "auto-whitebalance-lock-supported": {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    result = "true";
                } else if (manager.characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE)) {
                    result = "true";
                } else {
                    result = "false";
                }
                break;
            }
            case "shutter-values": {
                Range<Long> r = manager.characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                if (r != null) {
                    // Converts the exposure range to reciprocal seconds with long division, so a
                    // range of 100,000 to 1,000,000,000 ns gives 10000 and 1. These become the
                    // shutter-pct bounds as a side effect of this query.
                    float maxShutter = nanosPerSecond / r.getLower();
                    float minShutter = minShutterTime = nanosPerSecond / r.getUpper();
                    maxShutterTime = maxShutter;
                    // A lower bound of exactly 1 becomes 1.2, matching the first entry of the
                    // fixed list below.
                    if (minShutterTime == 1) minShutterTime = 1.2f;
                    if (manager.DEBUG) Log.i("Camera2impl", "ShutterRange=:" + maxShutter + "-" + minShutter);
                    // The returned list is fixed and does not depend on the device range; only the
                    // presence of the range decides between it and "auto".
                    result = "auto,1.2,1.5,2,3,4,5,6,8,15,30,60,100,150,250,500,750,1000,1500,2000,3000,4000,5000,6000,8000,10000,20000,30000,75580";
                } else
                    result = "auto";
            }
            break;

            case "shutter":
                result = shutterSetting;
                break;
            case "iso":
                result = isoSetting;
                break;
            case "shutter-pct": {
                if (manager.proxy == null)
                    result = "0";
                else {
                    // Places the current exposure on a 0..100 log scale between the stored bounds.
                    // With bounds 1.2 and 10000 the step per percent is ln(8333)/100, about
                    // 0.0903, and a frameDuration of 16,666,666 ns (60 per second) gives
                    // ln(50)/0.0903, about 43.3, which rounds to 43.
                    float d = (float) Math.log(maxShutterTime / minShutterTime) / 100;
                    float ds = (float) (Math.log((nanosPerSecond / manager.proxy.frameDuration) / minShutterTime) / d);
                    if (manager.DEBUG) Log.i("Camera2impl", "shutter-pct=" + ds);
                    result = "" + (int) (ds + 0.5);
                }
            }
            break;

            case "iso-pct": {
                if (manager.proxy == null)
                    result = "0";
                else {
                    // Same log scale for ISO, using the bounds stored by the iso-values query.
                    // With 100 and 3200, d = ln(32)/100 ≈ 0.0347, and a current value of 800 in
                    // proxy.frameRateMin gives ln(8)/d = 60.
                    float d = (float) Math.log(maxIso/(float)minIso)/100;
                    float ds = (float)(Math.log(manager.proxy.frameRateMin/(float)minIso)/d);
                    if (manager.DEBUG) Log.i("Camera2impl", "iso-pct="+ds);
                    result = ""+(int)(ds+0.5);
                }
            }
            break;

            case "iso-values": {
                // Stores the sensitivity range for the iso-pct paths and returns "auto", the
                // device minimum, a fixed set of steps and the device maximum.
                Range<Integer> r = manager.characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                if (r != null) {
                    int minIso = r.getLower();
                    int maxIso = r.getUpper();
                    if (manager.DEBUG) Log.i("Camera2impl", "IsoRange=:" + minIso + "-" + maxIso);
                    this.maxIso = maxIso;
                    this.minIso = minIso;
                    result = "auto," + minIso + ",150,200,400,800,1200,1600,2400,4800,6400,8000," + maxIso;
                } else {
                    result = "auto";
                }
            }
            break;

            case "iso-value":
                // Reports manager.proxy.frameRateMin as the current ISO, the same value the
                // iso-pct query reads.
                result = "" + manager.proxy.frameRateMin;
                break;

            case "shutter-value":
                // Reports manager.proxy.frameDuration as reciprocal seconds, e.g. 16,666,666 gives
                // 60.
                result = "" + (int) (nanosPerSecond / manager.proxy.frameDuration);
                break;

            case "sharpness":
                result = Integer.toString(sharpness);
                break;

            case "sharpness-values": {
                int[] sharpness_vals = manager.characteristics.get(
                        CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
                // Returns a comma list of EDGE mode constants only when the device offers more
                // than one; with one or none the result is null.
                if (sharpness_vals != null && sharpness_vals.length > 1) {
                    result = "";
                    for (int i = 0; i < sharpness_vals.length; i++) {
                        result += sharpness_vals[i];
                        if (i < sharpness_vals.length - 1) result += ",";
                    }
                }
            }
            break;

            case "denoise-values": {
                int[] denoise = manager.characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
                // A missing list counts as supported, while a list with exactly one mode returns
                // null.
                if (denoise == null || denoise.length > 1) {
                    result = "denoise-off,denoise-on";
                }
            }
            break;

            case "denoise":
                result = "denoise-off";
                break;

            case "rawwidth":
                result = "" + rawSize.getWidth();
                break;
            case "rawheight":
                result = "" + rawSize.getHeight();
                break;
            case "video-size":
                result = videoSize;
                break;

            case "video-snapshot-supported":
                result = "true";
                break;

            case "focus":
                result = Float.toString(focusDistance);
                break;

            case "saturation":
                // These three keys return null unless getSupportedWhiteBalance has set
                // saturationSupported.
                if (saturationSupported) {
                    result = Integer.toString(saturation);
                }
                break;

            case "saturation-max":
                if (saturationSupported)
                    result = "5";
                break;

            case "saturation-min":
                if (saturationSupported)
                    result = "-5";
                break;

            case "lowlight-images":
                // The low-light frame count is held by the manager, not by this class; the setter
                // writes it there too.
                result = "" + manager.lowLightFrameCount;
                break;
        }

        return result;
    }

    @Override
    public final String getColorEffect() {
        return colorEffect;
    }

    @Override
    public final float getExposureCompensationStep() {
        return manager.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    @Override
    public final String getFlashMode() {
        return flashMode;
    }

    @Override
    public final String getFocusMode() {
        return focusMode;
    }

    @Override
    public final float getHorizontalViewAngle() {
        return 100;
    }

    @Override
    public final int getMaxExposureCompensation() {
        return  manager.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper();
    }


    @Override
    public final int getMaxNumDetectedFaces() {
        return manager.characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
    }

    @Override
    public final int getMaxNumFocusAreas() {
        // Besides returning the AF region limit, this stores it, which turns AF regions in
        // applyToRequest on or off.
        maxFocusAreas = manager.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return maxFocusAreas;
    }

    @Override
    public final int getMaxNumMeteringAreas() {
        //awb metering rectangles
        maxAwbMeteringAreas = manager.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
        //ae metering rectangles
        maxAeMeteringAreas = manager.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        // Stores both the AWB and the AE limits but returns only the AE one.
        return maxAeMeteringAreas;
    }

    @Override
    public final int getMaxZoom( ) {
        int maxDigitalZoom = manager.characteristics.get(
                CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
        // Matches the last index of getZoomRatios: a maximum digital zoom of 4.0 gives ratios
        // 100..400 in steps of 5, 61 entries, and returns 4 * 20 - 20 = 60. intValue truncates, so
        // 3.5 counts as 3 here.
        return maxDigitalZoom*20-20;
    }

    @Override
    public final int getMinExposureCompensation() {
        return manager.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
    }

    @Override
    public final int getPreviewFormat() {
        return 1;
    }

    @Override
    public final String getSceneMode( ) {
        return sceneMode;
    }

    @Override
    public final List getSupportedAntibanding() {
        int[] list = manager.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        // Maps Camera2 antibanding constants to names and skips any others.
        List<String> result = new ArrayList<String>(list.length);
        for (int i: list) {
            switch (i) {
                case  CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF:
                    result.add("off");
                    break;
                case  CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ:
                    result.add("50hz");
                    break;
                case  CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_60HZ:
                    result.add("60hz");
                    break;
                case  CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO:
                    // Inserted at index 0 so "auto" comes first whatever the device's order.
                    result.add(0,"auto"); // Add to front of list
                    break;
            }
        }
        return result;
    }

    @Override
    public final List getSupportedColorEffects() {
        int[] list = manager.characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);

        // Device effects beyond the named range are left out; the rest map by index.
        List result = new ArrayList<String>(list.length);
        for (int i : list) {
            // only effects that have a name
            if (i < colorEffectNames.length) {
                result.add(colorEffectNames[i]);
            }
        }
        return result;
    }

    @Override
    public final List getSupportedFlashModes() {
        List<String> result;
        // Without a flash unit only "off" is offered. With one, each AE mode that implies a flash
        // behaviour is named and "torch" is always added, because setFlashMode drives torch
        // through FLASH_MODE rather than an AE mode.
        if (manager.characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
            int[] list = manager.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            result = new ArrayList<String>(4);
            for (int i: list) {
                switch (i) {
                    case CameraCharacteristics.CONTROL_AE_MODE_ON:
                        result.add("off");
                        break;

                    case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH:
                        result.add("auto");
                        break;

                    case CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                        result.add("on");
                        break;

                    case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                        result.add("red-eye");
                        break;
                }
            }
            result.add("torch");

        } else {
            result = new ArrayList<String>(1);
            result.add("off");
        }

        return result;
    }

    @Override
    public final List getSupportedFocusModes() {

        // Translates AF mode constants into names that setFocusMode understands; some constants
        // yield two names.
        int[] list = manager.characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        List<String> result =  new ArrayList<String>(list.length);
        for (int i: list ) {
            switch (i) {
                case CameraCharacteristics.CONTROL_AF_MODE_AUTO:
                    result.add("auto");
                    // "fixed" is offered wherever AF AUTO is, and setFocusMode maps it back to AF
                    // AUTO.
                    result.add("fixed");
                    break;
                case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    result.add("continuous-picture");
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                    result.add("continuous-video");
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_EDOF:
                    result.add("edof");
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_MACRO:
                    result.add("macro");
                    break;

                case CameraCharacteristics.CONTROL_AF_MODE_OFF:
                    // "manual" needs a positive minimum focus distance, since focus-pct scales
                    // that distance; "infinity" only needs AF OFF.
                    Float fd = manager.characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    if (fd != null && fd > 0) {
                        result.add("manual");
                    }
                    result.add("infinity");
                    break;
            }
        }
        return result;
    }

    @Override
    public final List getSupportedPictureSizes() {
        StreamConfigurationMap sm = manager.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        // Picture sizes come from the JPEG outputs, while preview and video sizes come from
        // YUV_420_888.
        Size[] list = sm.getOutputSizes(ImageFormat.JPEG);
        List<CameraSize> result = new ArrayList<CameraSize>(list.length);
        for (Size s: list) {
            result.add(new CameraSize(s.getWidth(),s.getHeight()));
        }
        return result;
    }

    @Override
    public final List getSupportedPreviewFpsRange() {
        Range<Integer>[] list = manager.characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        List<int[]>result = new ArrayList<int[]>(list.length);
        for (Range<Integer>r: list) {
            int min = r.getLower();
            int max = r.getUpper();
            // Values below 1000 are taken as whole fps and scaled, so a device range 15..30 is
            // reported as 15000..30000; setPreviewFpsRange divides by 1000 again.
            if (min < 1000) {min = min*1000;}
            if (max < 1000) {max = max*1000;}
            result.add(new int[]{min,max});
        }
        return result;
    }

    @Override
    public final List getSupportedPreviewFrameRates() {
        return Arrays.asList(30);
    }

    @Override
    public final List getSupportedPreviewSizes() {
        int format = ImageFormat.YUV_420_888;
        StreamConfigurationMap sm = manager.characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        );
        Size[] list = sm.getOutputSizes(format);
        List<CameraSize> result = new ArrayList<CameraSize>();
        for (Size s: list) {
            result.add(new CameraSize(s.getWidth(), s.getHeight()));
        }
        return result;
    }

    @Override
    public final List getSupportedSceneModes( ) {
        // "auto" is always put first; device scene modes beyond the named range are left out.
        int[] list = manager.characteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        List<String> result = new ArrayList<String>(list.length);
        result.add("auto");

        // only consider modes which have a name in sceneModeNames
        for (int i: list) {
            if (i < sceneModeNames.length) {
                result.add(sceneModeNames[i]);
            }
        }
        return result;
    }

    @Override
    public final List getSupportedVideoSizes() {
        StreamConfigurationMap scm = manager.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Besides listing YUV sizes, this records the first raw size and its minimum frame
        // duration, which applyToRequest then sends with every request.
        Size[] rawSizes = scm.getOutputSizes(ImageFormat.RAW_SENSOR);
        if (rawSizes != null && rawSizes.length > 0) {
            rawSize = rawSizes[0];
            frameDuration = scm.getOutputMinFrameDuration(ImageFormat.RAW_SENSOR,rawSize);
        }
        Size[] sizes = scm.getOutputSizes(ImageFormat.YUV_420_888);

        List<CameraSize> videoSizes = new ArrayList<CameraSize>();
        for (Size s : sizes) {
            videoSizes.add(new CameraSize(s.getWidth(), s.getHeight()));
        }

        return videoSizes;
    }


    @Override
    public final List getSupportedWhiteBalance() {
        // Maps AWB mode constants to names by index, skipping constants past the named range.
        int []list = manager.characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        List<String> result = new ArrayList<String>(list.length);
        for (int i: list) {
            if (i < whiteBalanceNames.length) {
                result.add(whiteBalanceNames[i]);
                // Offering saturation needs AWB off, which the matrix path forces, and is limited
                // to two Build.PRODUCT values.
                if (i==CameraMetadata.CONTROL_AWB_MODE_OFF &&
                        (Build.PRODUCT.equals("hammerhead") || Build.PRODUCT.equals("bullhead"))) {
                    saturationSupported = true;
                }
            }
        }
        return result;
    }

    @Override
    public final float getVerticalViewAngle( ) {
        return 100;
    }

    @Override
    public final String getWhiteBalance() {
        return whiteBalance;
    }

    @Override
    public final int getZoom() {
        return zoom;
    }

    @Override
    public final List getZoomRatios() {
        // Built once and cached, from 100 up to the maximum digital zoom times 100 in steps of 5,
        // e.g. 100, 105, ..., 400 for a maximum of 4.
        if (zoomRatios == null) {
            zoomRatios = new ArrayList();
            for (int i=100; i<=manager.characteristics.get(
                    CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue() * 100;
                 i+=5) {
                zoomRatios.add(Integer.valueOf(i));
            }
        }
        return zoomRatios;
    }

    @Override
    public final boolean isZoomSupported( ) {
        return true;
    }

    @Override
    public final void removeGpsData() {
        gpsLocation = null;
    }

    public final void setVideoSnapshot(boolean value) {
        // Does nothing when the value is unchanged. Enabling succeeds only if recording hint is
        // off and the device has a YUV_420_888 output exactly matching the picture size; otherwise
        // the flag ends up false. Either way parametersDirty is set.
        if (videoSnapshot != value) {
            boolean videoSnapHint = false;
            if (value) {
                // Video snapshot needs a preview-format output at the picture size
                if (!recordingHint) {
                    Size[] list = manager.characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
                    ).getOutputSizes(ImageFormat.YUV_420_888);
                    for (Size s: list) {
                        // Compares against manager.parameters' picture size rather than this
                        // object's fields.
                        if (s.getHeight() == manager.parameters.pictureHeight &&
                                s.getWidth() == manager.parameters.pictureWidth) {
                            videoSnapHint = true;
                            break;
                        }
                    }
                }
            }
            if (videoSnapHint) {
                parametersDirty = true;
                videoSnapshot = value;
            } else {
                parametersDirty = true;
                videoSnapshot = false;
            }
        }
    }

    @Override
    public final void set(String key, int value) {
        set(key, Integer.toString(value));
    }

    @Override
    public final void set(String key, String value) {

        if (manager.DEBUG ) Log.i( "Camera2impl","set "+key+"="+value );
        switch (key) {
            case "iso":
                isoSetting = value;
                break;
            case "iso-pct": {
                // Inverse of the iso-pct query: with bounds 100 and 3200, 60 percent gives 100 *
                // exp(60 * ln(32)/100), about 800, stored truncated as "800". Needs the bounds
                // from the "iso-values" query.
                int isoPct = Integer.parseInt(value);
                float d = (float) Math.log(maxIso/(float)minIso)/100;
                float iso = (float)(minIso*Math.exp(isoPct*d));
                if (manager.DEBUG) Log.i("Camera2impl", "Set Iso:" + isoPct + "," + iso);
                isoSetting = Integer.toString((int)iso);
            }
            break;
            case "shutter":
                shutterSetting = value;
                break;

            case "sharpness":
                sharpness = Integer.parseInt(value);
                break;

            case "denoise":
                if ("denoise-on".equals(value)) {
                    noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_FAST;
                } else {
                    noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_OFF;
                }
                break;

            case "shutter-pct": {
                int shutterPct = Integer.parseInt(value);
                // Inverse of the shutter-pct query: with bounds 1.2 and 10000, 43 percent gives
                // 1.2 * exp(43 * 0.0903), about 58, stored as a float string that applyToRequest
                // parses back with Float.parseFloat.
                float ds = (float) Math.log(maxShutterTime/ minShutterTime) / 100;
                float ss = (float) (minShutterTime * Math.exp(shutterPct * ds));
                if (manager.DEBUG ) Log.i( "Camera2impl","Set Shutter:"+shutterPct+","+ss );
                shutterSetting = Float.toString(ss);
            }
            break;

            case "focus-pct": {
                // Scales the device's closest focus, in diopters, by the percentage: with 10
                // diopters, 50 gives 5.0, about 0.2 m. Without a reported minimum the focus stays
                // at infinity (0).
                int focusPct = Integer.parseInt(value);
                Float mdist = manager.characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

                if (mdist != null) {
                    focusDistance = mdist * focusPct / 100;
                } else {
                    focusDistance = 0;
                }
            }
            break;

            case "video-size":
                videoSize = value;
                // Expects "WIDTHxHEIGHT", e.g. "1280x720" gives 1280 and 720.
                String[] video_size = videoSize.split("x");
                videoWidth = Integer.parseInt(video_size[0]);
                videoHeight = Integer.parseInt(video_size[1]);
                break;

            case "saturation":
                int sat = Integer.parseInt(value);
                // A change drops the manager's stored color transform, sets lensState to 4 and
                // restarts the preview, then stores the new value; an unchanged value does
                // nothing.
                if (sat != saturation) {
                    manager.colorTransform = null;
                    manager.proxy.lensState = 4;
                    manager.proxy.restartPreview();
                    saturation = sat;
                }
                break;

            case "lowlight-images":
                int lowlight_images = Integer.parseInt(value);
                // Only a change marks the parameters dirty.
                if (manager.lowLightFrameCount != lowlight_images) {
                    manager.lowLightFrameCount = lowlight_images;
                    parametersDirty = true;
                }
                break;
        }
    }

    @Override
    public final void setAntibanding(String antibanding) {

        // Unrecognised names leave antibandingIndex unchanged.
        if ("off".equals(antibanding)) {
            antibandingIndex = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF;
        }


        if ("60hz".equals(antibanding)) {
            antibandingIndex = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_60HZ;
        }


        if ("50hz".equals(antibanding)) {
            antibandingIndex = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ;
        }


        if ("auto".equals(antibanding)) {
            antibandingIndex = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO;

        }

    }

    @Override
    public final void setAutoExposureLock(boolean toggle) {
        autoExposureLock = toggle;
    }

    @Override
    public final void setAutoWhiteBalanceLock(boolean toggle) {
        autoWhiteBalanceLock = toggle;
    }

    @Override
    public final void setColorEffect(String value) {
        colorEffect = value;
        // The string is stored even when unknown, while the index changes only on a match.
        for (int e = 0; e < colorEffectNames.length; e++) {
            if (value.equals(colorEffectNames[e])) {
                colorEffectIndex = e;
            }
        }
    }

    @Override
    public final void setExposureCompensation(int value) {
        exposureCompensation = value;
    }

    @Override
    public final void setFlashMode(String value) {
        flashMode = value;
        // Starts from flash off with no AE mode; each known name picks its AE mode, and "on" and
        // "torch" also pick a flash mode. Any other value leaves aeMode null.
        aeMode = null;
        flashControl = CameraMetadata.FLASH_MODE_OFF;
        switch (value) {
            case "auto":
                aeMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
                break;

            case "off":
                aeMode = CameraMetadata.CONTROL_AE_MODE_ON;
                flashControl = CameraMetadata.FLASH_MODE_OFF;
                break;

            case "on":
                aeMode = CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH ;
                flashControl = CameraMetadata.FLASH_MODE_SINGLE;
                break;

            case "torch":
                aeMode = CameraMetadata.CONTROL_AE_MODE_ON;
                flashControl = CameraMetadata.FLASH_MODE_TORCH;
                break;

            case "red-eye":
                aeMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
                break;
        }
    }

    @Override
    public final void setFocusAreas(List focusAreas) {
        // Returns without changes until the proxy and its active array exist, because the
        // conversion scales to that array.
        if (manager.proxy == null || manager.proxy.activeArray == null) return;
        // Only a list of exactly one area is used; null, empty or larger lists reset to the
        // default region.
        if (focusAreas != null && focusAreas.size() == 1) {
            focusArea = (Camera.Area) focusAreas.get(0);
            focusRegions[0] = toMeteringRectangle(focusArea);
        } else {
            focusRegions[0] = Camera2ManagerImpl.DEFAULT_REGION;
        }
    }

    @Override
    public final void setFocusMode(String value) {
        if (manager.DEBUG) Log.i("Camera2impl", "setFocusMode:"+value);
        focusMode = value;
        switch (value) {
            case "auto":
                afMode = CameraCharacteristics.CONTROL_AF_MODE_AUTO;
                break;

            case "continuous-picture":
                afMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                break;

            case "continuous-video":
                afMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                break;

            case "edof":
                afMode = CameraCharacteristics.CONTROL_AF_MODE_EDOF;
                break;

            case "fixed":
                afMode = CameraCharacteristics.CONTROL_AF_MODE_AUTO;
                break;

            case "infinity":
                afMode = CameraCharacteristics.CONTROL_AF_MODE_OFF;
                focusDistance = 0;
                break;

            case "macro":
                afMode = CameraCharacteristics.CONTROL_AF_MODE_MACRO;
                break;

            case "manual":
                afMode = CameraCharacteristics.CONTROL_AF_MODE_OFF;

                break;
        }
    }

    @Override
    public final void setGpsAltitude(double value) {
    }

    @Override
    public final void setGpsLatitude(double value) {
    }

    @Override
    public final void setGpsLongitude(double value) {
    }

    @Override
    public final void setGpsProcessingMethod(String value) {
    }

    @Override
    public final void setGpsTimestamp(long value) {
    }

    @Override
    public final void setJpegQuality(int value) {
        jpegQuality = value;
    }

    @Override
    public final void setMeteringAreas(List meteringAreas) {
        if (manager.proxy == null || manager.proxy.activeArray == null) return;
        // Same rule as setFocusAreas: exactly one area is converted, anything else restores the
        // default region.
        if (meteringAreas != null && meteringAreas.size() == 1) {
            meteringArea = (Camera.Area) meteringAreas.get(0);
            meteringRegions[0] = toMeteringRectangle(meteringArea);
        } else {
            meteringRegions[0] = Camera2ManagerImpl.DEFAULT_REGION;
        }
    }

    @Override
    public final void setPictureSize(int width, int height) {

        if (manager.DEBUG) Log.i("Camera2impl", "setPictureSize:"+pictureWidth+","+pictureHeight);
        // Marks the parameters dirty only when the size actually changes.
        if (!(this.pictureWidth==width && this.pictureHeight==height)) {
            this.pictureWidth = width;
            this.pictureHeight = height;
            parametersDirty = true;
        }
    }
    @Override
    public final void setPreviewFpsRange(int min, int max) {
        // Callers pass thousandths of a frame per second, e.g. 30000 becomes 30; integer division
        // drops any remainder.
        previewFpsMin = min/1000;
        previewFpsMax = max/1000;
    }

    @Override
    public final void setPreviewSize(int width, int height) {
        if (manager.DEBUG) Log.i("Camera2impl", "setPreviewSize:"+width+","+height);
        if (!(width == previewWidth && height == previewHeight)) {
            previewHeight = height;
            previewWidth  = width;
            parametersDirty = true;
        }
    }

    @Override
    public final void setRotation(int value) {
        jpegRotation = value;
    }

    @Override
    public final void setSceneMode(String value) {
        sceneMode = value;
        // Unknown names update sceneMode but keep the previous index, so applyToRequest keeps the
        // old scene.
        for (int i=0; i<sceneModeNames.length; i++) {
            if (value.equals(sceneModeNames[i])) {
                sceneModeIndex = i;
                break;
            }
        }
    }

    @Override
    public final void setWhiteBalance(String value) {
        whiteBalance = value;
        // Same rule as setSceneMode: the string always changes, the index only on a match.
        for (int w=0; w<whiteBalanceNames.length; w++) {
            if (whiteBalanceNames[w].equals(whiteBalance)) {
                whiteBalanceIndex=w;
                break;
            }
        }
    }

    @Override
    public final void setZoom(int value) {
        zoom = value;
    }

    @Override
    public final void setRecordingHint(boolean hint) {
        // Only a real change counts; turning the hint on also turns video snapshot off, matching
        // setVideoSnapshot, which refuses while the hint is on.
        if (hint != recordingHint) {
            recordingHint = hint;
            if (recordingHint) {
                if (videoSnapshot) videoSnapshot = false;
            }
            parametersDirty = true;
        }
    }
}
