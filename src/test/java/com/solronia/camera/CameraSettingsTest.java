/*
 * Checks that camera settings reach the capture requests that StandInCamera records: values picked
 * in the settings lists, ISO and shutter percents on a log scale, a saturation matrix and the zoom
 * crop. Each test launches the app through AppTestSupport, sets values through the UI or directly
 * on CameraParameters, and reads StandInCamera.lastRequest().
 */
package com.solronia.camera;

import static android.hardware.camera2.CaptureRequest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Rect;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Rational;

import com.solronia.stubs.StandInCamera;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    @Test
    public void settingsChosenInListReachNextRequest() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        assertEquals(61, module.preferenceGroup.findPreference("pref_camera_zoom_key").entries.length);
        assertEquals(module.parameters.getSupportedWhiteBalance(),
                Arrays.asList(module.preferenceGroup.findPreference("pref_camera_whitebalance_key").entries));
        Camera2ProxyImpl proxy = (Camera2ProxyImpl) module.cameraProxy;
        // Kept so the test can show that at least one of the choices below replaces the capture
        // session with a new object.
        Object session = proxy.captureSession;
        // Key names paired with values; each name becomes pref_camera_<name>_key, so "picturesize"
        // with "320x240" sets pref_camera_picturesize_key.
        String[] choices = {"flashmode", "on", "whitebalance", "daylight", "scenemode", "night", "exposure", "3",
                "zoom", "20", "focusmode", "macro", "denoise", "denoise-on", "sharpness", "2", "picturesize", "320x240"};
        for (int i = 0; i < choices.length; i += 2) {
            ControlsTest.choose(module, "pref_camera_" + choices[i] + "_key", choices[i + 1]);
        }
        assertNotSame(session, proxy.captureSession);
        // Expected values in the same order as the keys below; flash "on" shows up twice, as
        // CONTROL_AE_MODE_ON_ALWAYS_FLASH and as FLASH_MODE_SINGLE.
        int[] expected = {CONTROL_AE_MODE_ON_ALWAYS_FLASH, FLASH_MODE_SINGLE, CONTROL_AWB_MODE_DAYLIGHT,
                CONTROL_SCENE_MODE_NIGHT, 3, CONTROL_AF_MODE_MACRO, NOISE_REDUCTION_MODE_FAST, EDGE_MODE_HIGH_QUALITY};
        Key<?>[] keys = {CONTROL_AE_MODE, FLASH_MODE, CONTROL_AWB_MODE, CONTROL_SCENE_MODE,
                CONTROL_AE_EXPOSURE_COMPENSATION, CONTROL_AF_MODE, NOISE_REDUCTION_MODE, EDGE_MODE};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i].getName(), expected[i], StandInCamera.lastRequest().get(keys[i]));
        }
        // Zoom step 20 crops to the middle 320 by 240 of a 640 by 480 frame.
        assertEquals(new Rect(160, 120, 480, 360), StandInCamera.lastRequest().get(SCALER_CROP_REGION));
        ControlsTest.choose(module, "pref_camera_iso_key", "800");
        ControlsTest.choose(module, "pref_shutter_key", "250");
        // Setting ISO and shutter by hand turns auto exposure off; a shutter of 250 means 1/250 s,
        // which is 4,000,000 ns.
        assertEquals(CONTROL_AE_MODE_OFF, (int) StandInCamera.lastRequest().get(CONTROL_AE_MODE));
        assertEquals(800, (int) StandInCamera.lastRequest().get(SENSOR_SENSITIVITY));
        assertEquals(4_000_000L, (long) StandInCamera.lastRequest().get(SENSOR_EXPOSURE_TIME));
    }

    @Test
    public void isoAndShutterPercentsMapLiveValuesOnLogScaleBothWays() throws Exception {
        CameraParameters parameters = AppTestSupport.launch().get().photoModule.parameters;
        StandInCamera.sensitivity = 800;
        StandInCamera.exposureTime = 4_000_000L;
        StandInCamera.tick();
        // Live sensor values are read back as settings: ISO 800 with a 4 ms exposure shows as 60
        // and 59 percent.
        String[] live = {"iso-value", "800", "shutter-value", "250", "iso-pct", "60", "shutter-pct", "59"};
        for (int i = 0; i < live.length; i += 2) {
            assertEquals(live[i + 1], parameters.get(live[i]));
        }
        // Each case maps a percent to a value, checked within 1. Shutter percent 59 is 1.2 ×
        // (10000/1.2)^0.59 ≈ 247, and the 250 read above maps back as ln(250/1.2)/ln(10000/1.2) ≈
        // 0.591, which gives 59.
        String[][] cases = {{"iso-pct", "60", "iso", "800"}, {"iso-pct", "0", "iso", "100"},
                {"shutter-pct", "0", "shutter", "1.2"}, {"shutter-pct", "59", "shutter", "247"},
                {"shutter-pct", "100", "shutter", "10000"}};
        for (String[] c : cases) {
            parameters.set(c[0], c[1]);
            assertEquals(c[1], Float.parseFloat(c[3]), Float.parseFloat(parameters.get(c[2])), 1);
        }
    }

    @Test
    public void saturationMatrixGoesOverTheDeviceCorrectionAndZoomCropsAroundCentre() throws Exception {
        PhotoModule module = AppTestSupport.launch().get().photoModule;
        // Each row holds the saturation, then the expected matrix elements (2,2) and (0,2) in
        // 128ths; every saturation also turns auto white balance off.
        for (int[] c : new int[][] {{-2, 153, -2}, {-5, 45, 45}, {2, 295, -65}, {5, 402, -112}}) {
            module.parameters.set("saturation", c[0]);
            module.cameraProxy.setParameters(module.parameters);
            StandInCamera.tick();
            ColorSpaceTransform matrix = StandInCamera.lastRequest().get(COLOR_CORRECTION_TRANSFORM);
            assertEquals(new Rational(c[1], 128), matrix.getElement(2, 2));
            assertEquals(new Rational(c[2], 128), matrix.getElement(0, 2));
            assertEquals(CONTROL_AWB_MODE_OFF, (int) StandInCamera.lastRequest().get(CONTROL_AWB_MODE));
        }
        // Each row is a zoom step and its crop rectangle: step 1 trims 16 by 12 from each side,
        // step 60 leaves the central 160 by 120, and step 61 gives the whole 640 by 480 frame.
        int[][] crops = {{1, 16, 12, 624, 468}, {60, 240, 180, 400, 300}, {61, 0, 0, 640, 480}};
        for (int[] c : crops) {
            module.parameters.setZoom(c[0]);
            module.cameraProxy.setParameters(module.parameters);
            assertEquals(new Rect(c[1], c[2], c[3], c[4]), StandInCamera.lastRequest().get(SCALER_CROP_REGION));
        }
    }
}
