/*
 * Handles each captured frame the camera delivers after a shot, using only state held in the
 * shared PhotoModule. It records shutter-lag timings and may start the capture animation. It then
 * picks the next step of the capture sequence: capture again, show focus success, schedule the
 * next burst shot or stop the burst. The frame is routed by mode and format to the save thread
 * with a matching ImageFormat, or kept as a pending JPEG when the preview is frozen. Afterwards it
 * notifies the activity, posts any pending post-capture runnable, cancels autofocus and resumes
 * the preview.
 */
package com.solronia.camera;

import android.graphics.ImageFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.solronia.snap.common.Features;

/**
 * Bound to one capture: location is passed with every save request this callback makes.
 */
final class PhotoJpegCallback implements JpegCallback {
	final PhotoModule photoModule;
    final Location location;

    public PhotoJpegCallback(PhotoModule module, Location loc) {
        this.photoModule = module;
        this.location = loc;
    }

    @Override
    public final void onPictureTaken(byte[] jpegData) {
        // Once the module is released nothing is touched, not even the timings.
        if (photoModule.released) {
            return;
        } else {
            // When the activity wants the shutter muted but it cannot be muted through the proxy,
            // message 22 is posted one second later. This happens below API 17, where the call is
            // skipped, or when enableShutterSound(false) returns false.
            if (photoModule.activity.shutterMuted && (Build.VERSION.SDK_INT < 17 || !photoModule.cameraProxy.enableShutterSound(false))) {
                photoModule.mHandler.sendEmptyMessageDelayed(22, 1000L);
            }

            photoModule.jpegCallbackStart = System.currentTimeMillis();
            // Timings start from the raw picture time when one was recorded, otherwise from the
            // shutter callback time. For example, shutter start 1000, raw 1150 and JPEG 1400 give
            // a lag of 150 ms and 250 ms from display to JPEG.
            if (photoModule.rawPictureTime != 0L) {
                photoModule.shutterLagTime = photoModule.rawPictureTime - photoModule.shutterStartTime;
                photoModule.displayToJpegTime = photoModule.jpegCallbackStart - photoModule.rawPictureTime;
            } else {
                photoModule.shutterLagTime = photoModule.shutterCallbackTime - photoModule.shutterStartTime;
                photoModule.displayToJpegTime = photoModule.jpegCallbackStart - photoModule.shutterCallbackTime;
            }
            Log.v("CAM_PhotoModule", "mPictureDisplayedToJpegCallbackTime = " + photoModule.displayToJpegTime + "ms");

            // Faces are hidden when there is no capture animation, or while locked on a device
            // without burst support.
            if (!Features.HAS_CAPTURE_ANIMATION || PhotoModule.sLocked && !Features.SUPPORTS_BURST) {
                photoModule.faceView.setVisible(false);
            }


            // The animation needs the feature, the activity setting and the preference all on. The
            // preview must not be frozen, burstIndex must not be 1, and no cancel may be pending.
            if (Features.HAS_CAPTURE_ANIMATION && !photoModule.frozen && photoModule.activity.animationEnabled && photoModule.burstIndex != 1 && !photoModule.cancelPending && photoModule.preferenceGroup.isOn("pref_capture_animation_key", "on")) {
                PreviewRenderer renderer = (PreviewRenderer) photoModule.activity.renderer;
                // The result can be negative because Java's % keeps the sign: orientation 90 with
                // base 270 gives -180.
                int rotation = (photoModule.orientation - photoModule.baseOrientation) % 360;
                // Orientation, animator state and render state change together under
                // renderer.lock. An animator in state 1 moves to state 2 stamped with the current
                // uptime, while one in any other state keeps its start time.
                synchronized (renderer.lock) {
                    renderer.animator.setOrientation(rotation);
                    CaptureAnimator animator = renderer.animator;
                    if (animator.state == 1) {
                        animator.state = 2;
                        animator.startTime = SystemClock.uptimeMillis();
                    }

                    renderer.glView.requestRender();
                    renderer.animState = 1;
                }
            }

            photoModule.focusView.hideFocus();

            // None of the follow-up capture logic runs while the preview is frozen or the module
            // is locked.
            if (!photoModule.frozen && !PhotoModule.sLocked) {
                if (!Features.SUPPORTS_FOCUS) {
                    photoModule.mHandler.sendEmptyMessageDelayed(1, 300L);
                } else if (!photoModule.focusWaiting && !CameraHolder.isLegacy() || "1".equals(photoModule.parameters.get("mtk-cam-mode"))) {
                    photoModule.captureNow();
                } else {
                    photoModule.focusView.showFocusSuccess();
                    photoModule.focusView.focusLocked = false;
                    PhotoModule.resetFaceDetection(photoModule);
                    photoModule.startFaceDetection();
                    photoModule.setState(8);
                }

                // For the frame with burstIndex 1 under burst, timer capture is set and message 24
                // follows after burstDelay; that frame is not counted below.
                if (photoModule.burstEnabled && photoModule.burstIndex == 1) {
                    PhotoModule.setTimerCapture(photoModule, true);
                    photoModule.mHandler.sendEmptyMessageDelayed(24, photoModule.burstDelay);
                }

                // Each shot (an HDR pair once) counts toward burstCount. The burst stops when the
                // count is reached; otherwise the next shot is scheduled after burstDelay.
                if (photoModule.burstCount > 0 && !(photoModule.burstEnabled && photoModule.burstIndex == 1)) {
                    // For example, with burstCount 3 the first two frames raise burstDone to 1 and
                    // 2 and each schedules another shot. The third reaches 3 and stops the burst.
                    ++photoModule.burstDone;
                    PhotoModule.updateBurstProgress(photoModule);
                    PhotoModule.showBurstProgress(photoModule, photoModule.burstDone, photoModule.burstCount);
                    if (photoModule.burstDone >= photoModule.burstCount) {
                        PhotoModule.stopBurst(photoModule);
                    } else {
                        photoModule.mHandler.sendEmptyMessageDelayed(24, photoModule.burstDelay);
                    }
                }
            }

            // A null frame skips saving, but the end-of-capture steps below still run.
            if (jpegData != null) {
                if (!photoModule.frozen) {
                    // Width and height swap when jpegR plus the orientation read from the JPEG is
                    // a quarter turn. For example, 4000x3000 with jpegR 90 and orientation 0 gives
                    // 3000x4000, while 90 plus 90 is 180 and keeps 4000x3000.
                    CameraSize source = photoModule.parameters.getPictureSize();
                    int jpegOrientation = JpegUtils.getOrientation(jpegData);
                    int width;
                    int height;
                    if ((photoModule.jpegR + jpegOrientation) % 180 == 0) {
                        width = source.width;
                        height = source.height;
                    } else {
                        width = source.height;
                        height = source.width;
                    }
                    // The charging sound needs the preference on, flash set to on or detected in
                    // the frame, and the shutter not muted. The sound is loaded before each play.
                    if (photoModule.preferenceGroup.isOn("pref_flash_charging_sound_key")
                            && ("on".equals(photoModule.parameters.getFlashMode()) || JpegUtils.hasFlash(jpegData))
                            && !photoModule.activity.shutterMuted) {
                        photoModule.loadChargingSound();
                        photoModule.soundPool.play(photoModule.soundId, 1.0F, 1.0F, 0, 0, 1.0F);
                    }
                    // The frame with burstIndex 1 is queued with no uri or title, and the save
                    // thread handles it by that index.
                    if (photoModule.burstIndex == 1) {
                        Uri uri = null;
                        String title = null;

                        // A legacy camera in video snapshot mode queues YUV_420_888 with jpegR as
                        // orientation, and every other case queues JPEG with the frame's own
                        // orientation. On a legacy camera the parameters must be a
                        // Camera2Parameters for this cast.
                        if (!CameraHolder.isLegacy() || !((Camera2Parameters) photoModule.parameters).videoSnapshot) {
                            photoModule.saveThread.enqueueSave(jpegData, uri, title, this.location, width, height, jpegOrientation, ImageFormat.JPEG,
                                    photoModule.burstIndex);
                        } else {
                            photoModule.saveThread.enqueueSave(jpegData, uri, title, this.location, width, height,
                                    photoModule.jpegR, ImageFormat.YUV_420_888, photoModule.burstIndex);
                        }
                    } else {

                        Uri uri = null;
                        String title = null;

                        // A picture-format of yuv422sp marks frames as raw input for low light
                        // collection.
                        boolean rawImage = "yuv422sp".equals(photoModule.parameters.get("picture-format"));

                        // raw low light frames get a file only with the last frame; the second HDR
                        // exposure gets none, as the HDR path saves under rows of its own
                        if ((!rawImage || photoModule.lowLightImageCount == 9) && (photoModule.burstIndex != 2
                                || ((Camera2Parameters) photoModule.parameters).lowLightMode)) {
                            // prepareImageSave must run before the uri and title are read from the
                            // media saver.
                            photoModule.prepareImageSave();
                            uri = photoModule.mediaSaver.getUri();
                            title = photoModule.mediaSaver.getTitle();
                        }

                        // lowLightMode is read through a cast whenever the first test passes, so
                        // the parameters must be a Camera2Parameters here. Low light mode and
                        // legacy video snapshot go to YUV_420_888, and a recording hint on a
                        // non-legacy camera goes to RAW10. Raw input is collected, and the rest is
                        // saved as JPEG.
                        if ((!CameraHolder.isLegacy() || !((Camera2Parameters) photoModule.parameters).videoSnapshot) && !((Camera2Parameters) photoModule.parameters).lowLightMode) {
                            if (PhotoModule.recordingHint && !CameraHolder.isLegacy()) {
                                photoModule.saveThread.enqueueSave(jpegData, uri, title, this.location, width, height, photoModule.jpegR,
                                        ImageFormat.RAW10, photoModule.burstIndex);
                            } else if (rawImage) {
                                // Frames are collected up to ten. The file is prepared while the
                                // count is still 9, so the tenth frame carries the uri. At 10, one
                                // NV16 request is queued; later frames are dropped.
                                if (photoModule.lowLightImageCount < 10) {
                                    photoModule.lowLightFrames[photoModule.lowLightImageCount++] = jpegData;
                                    if (photoModule.lowLightImageCount == 10) {
                                        photoModule.saveThread.enqueueSave(jpegData, uri, title, this.location, width, height, jpegOrientation, ImageFormat.NV16,
                                                photoModule.burstIndex);
                                    }
                                }
                            } else {
                                photoModule.saveThread.enqueueSave(jpegData, uri, title, this.location, width, height, jpegOrientation, ImageFormat.JPEG,
                                        photoModule.burstIndex);
                            }
                        } else {
                            photoModule.saveThread.enqueueSave(jpegData, uri, title, this.location, width, height, photoModule.jpegR,
                                    ImageFormat.YUV_420_888, photoModule.burstIndex);
                        }
                    }

                    // Under burst, burstIndex advances once per saved frame. After the second
                    // frame it reaches 3, the burst completes, and timer capture stays set only if
                    // burstDone is above zero.
                    if (photoModule.burstEnabled && photoModule.burstIndex > 0) {
                        ++photoModule.burstIndex;
                        if (photoModule.burstIndex == 3) {
                            PhotoModule.onBurstComplete(photoModule);
                            PhotoModule.setTimerCapture(photoModule, photoModule.burstDone > 0);
                        }
                    }
                } else {
                    // A frozen preview keeps the frame as pendingJpeg: when not queueing it is
                    // queued, otherwise it is saved now.
                    photoModule.pendingJpeg = jpegData;
                    if (!photoModule.queueing) {
                        photoModule.queuePendingJpeg();
                    } else {
                        photoModule.saveJpeg();
                    }
                }
            }

            // These steps run for every unreleased callback, frozen or locked alike.
            photoModule.activity.onJpegReady();
            // jpegFinishTime covers the whole callback, measured from jpegCallbackStart.
            photoModule.jpegFinishTime = System.currentTimeMillis() - photoModule.jpegCallbackStart;
            Log.v("CAM_PhotoModule", "mJpegCallbackFinishTime = " + photoModule.jpegFinishTime + "ms");

            photoModule.jpegCallbackStart = 0L;
            if (photoModule.postPending && photoModule.postDelay > 0) {
                photoModule.mHandler.post(photoModule.postCaptureRunnable);
            }

            // Autofocus is cancelled before the preview resumes.
            photoModule.cameraProxy.cancelAutoFocus();
            PhotoModule.resumePreview(photoModule);
        }
    }
}
