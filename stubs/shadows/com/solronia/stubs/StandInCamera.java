/*
 * Stand-in for the camera device (test side). Robolectric opens a camera and configures a session
 * but never answers a capture; this registers two cameras with their characteristics and builds
 * the capture results that ShadowStandInCaptureSession reports. Tests set the knobs below.
 */
package com.solronia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

public final class StandInCamera {
    /** Every request the app sent through capture or setRepeatingRequest, oldest first. */
    public static final List<CaptureRequest> requests = Collections.synchronizedList(new ArrayList<>());
    /** true: an AF trigger ends FOCUSED_LOCKED; false: NOT_FOCUSED_LOCKED. */
    public static volatile boolean lensLocks = true;
    /** Faces reported while a request asks for face detection. */
    public static volatile Face[] faces = new Face[0];
    /** Every YUV frame written into a reader, oldest first. */
    public static final List<ShadowStandInImageReader.Frame> yuvFrames = new ArrayList<>();
    /** ISO and exposure time (ns) reported while auto exposure runs. */
    public static volatile int sensitivity = 400;
    public static volatile long exposureTime = 10_000_000L;
    /**
     * 0: the camera holds still on the test picture. Else it pans over a patterned scene, which
     * moves this many pixels left (negative: right) in each repeating frame a tick delivers.
     */
    public static volatile int sweep;
    /** How far the scene has moved: what the left edge of a frame shows of it. */
    public static volatile int swept;

    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final Rational COMPENSATION_STEP = new Rational(1, 3);

    /** Session with the live repeating request, and the handler the app gave for its callbacks. */
    static volatile ShadowStandInCaptureSession session;
    static volatile Handler cameraHandler;
    /** AF state held after a trigger until a cancel, or -1. */
    private static int afLock = -1;

    private StandInCamera() {
    }

    /**
     * Registers camera "0" (autofocus, flash, RAW) and camera "1" (fixed focus, no flash) and
     * resets the knobs and the request record.
     */
    public static void register() {
        requests.clear();
        synchronized (yuvFrames) {
            yuvFrames.clear();
        }
        lensLocks = true;
        faces = new Face[0];
        sensitivity = 400;
        exposureTime = 10_000_000L;
        sweep = 0;
        swept = 0;
        session = null;
        cameraHandler = null;
        afLock = -1;
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(true));
        shadowOf(manager).addCamera("1", characteristics(false));
    }

    /** Delivers one more result of the live repeating request and waits until it is handled. */
    public static void tick() {
        ShadowStandInCaptureSession live = session;
        if (live != null) {
            swept += sweep;
            live.deliverRepeating();
        }
        idle();
    }

    /** Waits until the camera thread has handled everything posted to it so far. */
    public static void idle() {
        Handler handler = cameraHandler;
        if (handler != null) {
            shadowOf(handler.getLooper()).idle();
        }
    }

    /** The last request the app sent, or null. */
    public static CaptureRequest lastRequest() {
        synchronized (requests) {
            return requests.isEmpty() ? null : requests.get(requests.size() - 1);
        }
    }

    /**
     * Colour at (x, y) of a frame of width x height: the test picture, a red/green gradient; while
     * sweeping, the scene seen from swept on, 16-pixel cells whose colours change along x and y.
     */
    public static int colorAt(int x, int y, int width, int height) {
        if (sweep != 0) {
            int column = Math.floorDiv(x + swept, 16);
            return Color.rgb(Math.floorMod(column * 73, 200), y / 16 * 41 % 160,
                    Math.floorMod((column + y / 16) * 151, 200));
        }
        return Color.rgb(x * 255 / Math.max(1, width - 1), y * 255 / Math.max(1, height - 1), 128);
    }

    /** How much brighter a frame of the request is than the test picture: 2^(compensation * step). */
    static float gain(CaptureRequest request) {
        Integer compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        return compensation == null ? 1f
                : (float) Math.pow(2, compensation * COMPENSATION_STEP.doubleValue());
    }

    /**
     * The JPEG frame with an EXIF block (APP1, big-endian TIFF, one IFD entry) whose orientation is
     * the request's JPEG_ORIENTATION (degrees, null for 0), as a camera writes it.
     */
    static ShadowStandInImageReader.Frame withExif(ShadowStandInImageReader.Frame frame, Integer degrees) {
        int[] tags = {1, 6, 3, 8};
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) tags[degrees == null ? 0 : degrees / 90 % 4], 0, 0,
                0, 0, 0, 0};
        ByteBuffer jpeg = frame.buffers[0].duplicate();
        ByteBuffer out = ByteBuffer.allocate(jpeg.remaining() + exif.length);
        out.put(jpeg.get()).put(jpeg.get()).put(exif).put(jpeg).flip();
        return new ShadowStandInImageReader.Frame(new ByteBuffer[] {out}, frame.rowStrides, frame.pixelStrides);
    }

    private static CameraCharacteristics characteristics(boolean back) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        // The builder takes the HAL's formats: JPEG is stored as BLOB; YUV and RAW keep theirs.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(640, 480), new Size(320, 240)}) {
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size)
                    .addOutputSize(ImageFormat.YUV_420_888, size)
                    .addOutputSize(size);
        }
        if (back) {
            map.addOutputSize(ImageFormat.RAW_SENSOR, new Size(640, 480));
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, back
                ? new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW}
                : new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back
                ? new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF,
                        CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                        CameraCharacteristics.CONTROL_AF_MODE_MACRO,
                        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE}
                : new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10f : 0f);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, back
                ? new int[] {CameraCharacteristics.CONTROL_AE_MODE_OFF,
                        CameraCharacteristics.CONTROL_AE_MODE_ON,
                        CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH,
                        CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
                        CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE}
                : new int[] {CameraCharacteristics.CONTROL_AE_MODE_OFF,
                        CameraCharacteristics.CONTROL_AE_MODE_ON});
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, COMPENSATION_STEP);
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
                CameraCharacteristics.CONTROL_AWB_MODE_OFF,
                CameraCharacteristics.CONTROL_AWB_MODE_AUTO,
                CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT,
                CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT,
                CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT,
                CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {
                CameraCharacteristics.CONTROL_SCENE_MODE_ACTION,
                CameraCharacteristics.CONTROL_SCENE_MODE_PORTRAIT,
                CameraCharacteristics.CONTROL_SCENE_MODE_LANDSCAPE,
                CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT,
                CameraCharacteristics.CONTROL_SCENE_MODE_HDR});
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
                new Range<>(100_000L, 1_000_000_000L));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {
                CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF,
                CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE});
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        s.set(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, new int[] {
                CameraCharacteristics.EDGE_MODE_OFF, CameraCharacteristics.EDGE_MODE_FAST,
                CameraCharacteristics.EDGE_MODE_HIGH_QUALITY});
        s.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[] {
                CameraCharacteristics.NOISE_REDUCTION_MODE_OFF,
                CameraCharacteristics.NOISE_REDUCTION_MODE_FAST,
                CameraCharacteristics.NOISE_REDUCTION_MODE_HIGH_QUALITY});
        return c;
    }

    /** The result of one request: AF and AE states, sensor values, colour transform, faces. */
    static synchronized TotalCaptureResult result(CaptureRequest request) {
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        if (afMode == null || afMode == CaptureRequest.CONTROL_AF_MODE_OFF
                || afMode == CaptureRequest.CONTROL_AF_MODE_EDOF) {
            afLock = -1;
        } else {
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                afLock = lensLocks ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        : CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
            } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                afLock = -1;
            }
            if (afLock != -1) {
                afState = afLock;
            } else if (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            }
        }
        result.set(CaptureResult.CONTROL_AF_STATE, afState);

        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Boolean aeLock = request.get(CaptureRequest.CONTROL_AE_LOCK);
        boolean manual = aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF;
        result.set(CaptureResult.CONTROL_AE_STATE, manual ? CaptureResult.CONTROL_AE_STATE_INACTIVE
                : aeLock != null && aeLock ? CaptureResult.CONTROL_AE_STATE_LOCKED
                : CaptureResult.CONTROL_AE_STATE_CONVERGED);
        Integer iso = request.get(CaptureRequest.SENSOR_SENSITIVITY);
        Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        result.set(CaptureResult.SENSOR_SENSITIVITY, manual && iso != null ? iso : sensitivity);
        result.set(CaptureResult.SENSOR_EXPOSURE_TIME,
                manual && exposure != null ? exposure : exposureTime);
        result.set(CaptureResult.COLOR_CORRECTION_TRANSFORM, new ColorSpaceTransform(new int[] {
                1200, 1024, -100, 1024, -76, 1024,
                -80, 1024, 1150, 1024, -46, 1024,
                -20, 1024, -180, 1024, 1224, 1024}));
        result.set(CaptureResult.COLOR_CORRECTION_GAINS, new RggbChannelVector(2.0f, 1.0f, 1.0f, 1.6f));
        Integer faceMode = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
        if (faceMode != null && faceMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
            result.set(CaptureResult.STATISTICS_FACES, faces);
        }
        return result.build();
    }
}
