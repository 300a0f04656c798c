/*
 * Tests tap to focus and the face display against StandInCamera. The private tap helper taps the
 * preview a quarter of the way in from its top left. It then searches only the requests sent since
 * the tap for an AF trigger start. The tests check where the focus ring sits and what state it
 * shows, the metering area in sensor coordinates, and the faces the face view draws, including
 * what a camera switch does to each.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.View;

import com.solronia.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusAndFacesTest {
    /** Taps the preview a quarter of its size in from its top left; returns the AF trigger sent, or null. */
    private static CaptureRequest tap(PhotoModule module) throws InterruptedException {
        // Requests before this index were sent before the tap and are skipped.
        int sent = StandInCamera.requests.size();
        AppTestSupport.tap(module.cameraView, 0.25f, 0.25f);
        AppTestSupport.run(200);
        // The new requests are read while holding the list's lock.
        synchronized (StandInCamera.requests) {
            return StandInCamera.requests.subList(sent, StandInCamera.requests.size()).stream()
                    .filter(r -> Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(r.get(CaptureRequest.CONTROL_AF_TRIGGER)))
                    .findFirst().orElse(null);
        }
    }

    @Test
    public void tapFocusesOnTheTappedAreaAndShowsSuccess() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        float x = module.cameraView.getWidth() / 4f;
        float y = module.cameraView.getHeight() / 4f;
        CaptureRequest trigger = tap(module);

        // The focus ring must be centred on the tap, within a pixel.
        assertEquals(x, module.focusView.getX() + module.focusView.getWidth() / 2f, 1);
        assertEquals(y, module.focusView.getY() + module.focusView.getHeight() / 2f, 1);
        MeteringRectangle area = trigger.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        Rect array = ((Camera2ProxyImpl) module.cameraProxy).activeArray;
        // The AF region's centre must fall a quarter of the way into the active array, within a
        // 50th of its size; on an array 4000 wide, for example, that is within 80 of 1000.
        assertEquals(array.width() / 4f, area.getX() + area.getWidth() / 2f, array.width() / 50f);
        assertEquals(array.height() / 4f, area.getY() + area.getHeight() / 2f, array.height() / 50f);
        assertEquals(FocusView.STATE_SUCCESS, module.focusView.state);
    }

    @Test
    public void focusFailsOnThisRunsAnswerAndFixedFocusIsDoneAtOnce() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        tap(module);
        assertEquals(FocusView.STATE_SUCCESS, module.focusView.state);
        // With StandInCamera.lensLocks false the AF trigger is still sent, but the ring shows
        // failure.
        StandInCamera.lensLocks = false;
        assertNotNull(tap(module));
        assertEquals(FocusView.STATE_FAIL, module.focusView.state);

        ControlsTest.tapControl(module, module.cameraIdButton);
        for (int i = 0; i < 100 && module.focusListener == null; i++) {
            AppTestSupport.run(50);
        }
        assertEquals(1, module.cameraId);
        // On camera 1 no AF trigger is sent, and the ring shows success straight away.
        assertNull(tap(module));
        assertEquals(FocusView.STATE_SUCCESS, module.focusView.state);
    }

    @Test
    public void facesInCaptureResultsReachTheFaceView() throws Exception {
        PhotoModule module = AppTestSupport.launchAsUser().get().photoModule;
        // toggleButtons[3] turns face detection on, which sets the simple face detect mode checked
        // below.
        ControlsTest.tapControl(module, module.toggleButtons[3]);
        // One face in sensor coordinates, spanning 100 to 200 across and 100 to 240 down, with a
        // score of 90.
        Face[] faces = {new Face(new Rect(100, 100, 200, 240), 90)};
        StandInCamera.faces = faces;
        StandInCamera.tick();
        AppTestSupport.run(0);

        assertEquals(CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE,
                (int) StandInCamera.lastRequest().get(CaptureRequest.STATISTICS_FACE_DETECT_MODE));
        assertArrayEquals(faces, module.faceView.faces);
        View view = module.faceView;
        assertEquals(View.VISIBLE, view.getVisibility());
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        Rect array = ((Camera2ProxyImpl) module.cameraProxy).activeArray;
        // Samples the face's left edge at y 170, about midway down, scaled from the active array
        // to the view; a yellow outline is expected there.
        assertEquals(Color.YELLOW, drawn.getPixel(100 * view.getWidth() / array.width(),
                170 * view.getHeight() / array.height()));

        // Camera 1 has face detection off: the faces of camera 0 are no longer shown.
        ControlsTest.tapControl(module, module.cameraIdButton);
        for (int i = 0; i < 100 && module.focusListener == null; i++) {
            AppTestSupport.run(50);
        }
        assertEquals(View.GONE, view.getVisibility());
    }
}
