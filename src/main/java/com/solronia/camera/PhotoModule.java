/*
 * Runs photo mode. The constructor lays out the overlays and control rows on the activity root and
 * applies the stored settings. onResume has the controller open the camera, and openCamera and
 * startPreview then fill the setting lists from the camera, push the settings into the parameters
 * and start the preview. A shutter tap runs capture directly, or through handler message 24 once
 * the timer runs out; capture passes this module as shutter and byte-array callback (the latter
 * writes the DNG) plus a new PhotoJpegCallback. That callback reads and writes this module's burst
 * counters, timings, state, lowLightFrames and pendingJpeg, calls the static helpers below to go
 * on with or stop a burst, and resumes the preview, which puts state back from 3 to 1.
 */
package com.solronia.camera;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.Face;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronia.snap.cn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Photo mode: the camera with its preview, the shutter and the photo controls. Captures go
 * through PhotoJpegCallback to the save thread; HDR takes two exposures (burstIndex 1 and 2), a burst
 * takes burstCount shots, each next shot after burstDelay (message 24).
 */
final class PhotoModule implements Handler.Callback, View.OnClickListener, View.OnTouchListener,
        ShutterCallback, JpegCallback, AutoFocusListener, PreviewCallback, FaceDetectionListener,
        CameraController.Module, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read by the JPEG callback: while set, focus handling and the next burst shot are skipped
     * there, and face boxes are hidden when bursts are not supported.
     */
    static boolean sLocked;
    /**
     * When set on a camera that is not legacy, the JPEG callback queues its saves as RAW10 instead
     * of JPEG.
     */
    static boolean recordingHint;
    /**
     * Core count reported by the native side, read once in the static initializer.
     */
    static int coreCount;

    static {
        // The native libraries must be loaded before nativeCores runs on the next line; a native
        // call with no library loaded throws UnsatisfiedLinkError.
        HDRActivity.loadNativeLibraries();
        coreCount = nativeCores();
    }

    final CameraActivity activity;
    final ContentResolver mContentResolver;
    /**
     * Bound to the main looper with this module as callback, so handleMessage and every posted
     * refresh run on the UI thread.
     */
    final Handler mHandler;
    final PreferenceGroup preferenceGroup;
    final CameraController controller;
    /**
     * Drains the save queue; release stops it by setting finished under the thread's own monitor.
     */
    final PhotoSaveThread saveThread;
    final MediaSaver mediaSaver = new MediaSaver();
    final LocationProvider locationProvider;
    final PreferencePopup popup;
    final MediaActionSound shutterSound = new MediaActionSound();
    final SurfaceTexture previewTexture = new SurfaceTexture(false);
    final OrientationEventListener orientationListener;
    ControlsPanel controlsPanel;

    CameraManager.CameraProxy cameraProxy;
    CameraParameters parameters;
    /** Set once the camera is open; taps before that are ignored. */
    PhotoModule focusListener;
    int cameraId;
    /**
     * 3 from capture until the JPEG callback ends, when captureNow or resumePreview set 1; the
     * callback may set 8 in between when focus was still pending. onClick ignores taps while this
     * is 3.
     */
    int state;
    int timerSeconds;
    /**
     * Set by release and cleared by onResume; while set, the JPEG callback returns without
     * touching any state.
     */
    boolean released;
    /**
     * While set, the JPEG callback holds the data in pendingJpeg and saves it through saveJpeg
     * instead of the normal save path, and skips focus and burst handling.
     */
    boolean frozen;
    boolean queueing;
    boolean cancelPending;
    boolean focusWaiting;
    boolean postPending;
    int postDelay;
    Runnable postCaptureRunnable;

    View cameraView;
    FocusView focusView;
    FaceView faceView;
    GridLines gridView;
    LinearLayout controls;
    View isoPanel;
    TextView burstProgress;
    View captureButton;
    View quickButton;
    View flashButton;
    View burstButton;
    View pictureSizeButton;
    View flashModeButton;
    View hdrButton;
    View lowLightButton;
    View rawButton;
    View postProcessButton;
    View sceneButton;
    View locationButton;
    View stableButton;
    View whiteBalanceButton;
    View meteringButton;
    View focusAreaButton;
    View isoButton;
    View shutterButton;
    View isoPanelButton;
    View focusModeButton;
    View timerButton;
    View cameraIdButton;
    View panoramaButton;
    View[] toggleButtons;

    /**
     * burstEnabled with burstIndex 1 or 2 marks the two HDR exposures; burstCount, burstDone and
     * burstDelay drive a burst of separate shots. A burstCount of 0 means bursts are off.
     */
    boolean burstEnabled;
    int burstIndex;
    int burstCount;
    int burstDone;
    /**
     * Milliseconds between burst shots, used as the delay of message 24.
     */
    long burstDelay = 300;

    /**
     * Smoothed device orientation in degrees; capture copies it into jpegR for the shot.
     */
    int orientation;
    int baseOrientation;
    int jpegR;
    int jpegQuality = 85;
    String sceneMode;
    long imageTimestamp;
    /**
     * Reset to 0 by capture and set by the raw callback, so a nonzero value tells the JPEG
     * callback that raw data arrived and its timings start from there.
     */
    long rawPictureTime;
    long shutterStartTime;
    long shutterCallbackTime;
    long shutterLagTime;
    long displayToJpegTime;
    long jpegCallbackStart;
    long jpegFinishTime;
    byte[] pendingJpeg;
    /**
     * Ten slots, matching the limit of ten raw low-light frames in the JPEG callback.
     */
    byte[][] lowLightFrames = new byte[10][];
    int lowLightImageCount;
    SoundPool soundPool;
    int soundId;
    Uri underUri;
    String underPath;

    PhotoModule(CameraActivity activity) {
        this.activity = activity;
        mContentResolver = activity.getContentResolver();
        mHandler = new Handler(Looper.getMainLooper(), this);
        preferenceGroup = new PreferenceGroup(activity);
        locationProvider = new LocationProvider(activity);
        popup = new PreferencePopup(this);
        controller = new CameraController(this);
        saveThread = new PhotoSaveThread(this);
        // Integer.parseInt throws on a stored id that is not a number.
        cameraId = Integer.parseInt(preferenceGroup.getString("pref_camera_id_key", "0"));

        cameraView = activity.glRootView;
        // The touch listener runs first: onTouch moves the ring on ACTION_DOWN and returns false,
        // so the click still reaches the tap listener.
        cameraView.setOnClickListener(new FocusTapListener(this));
        cameraView.setOnTouchListener(this);
        FrameLayout root = activity.root;
        gridView = new GridLines(activity);
        root.addView(gridView);
        faceView = new FaceView(activity);
        root.addView(faceView);
        focusView = new FocusView(activity);
        focusView.setVisibility(View.INVISIBLE);
        // The focus ring is 120 by 120 pixels; onTouch centres it on the touch from these sizes.
        root.addView(focusView, new FrameLayout.LayoutParams(120, 120));
        burstProgress = new TextView(activity);
        burstProgress.setVisibility(View.GONE);
        root.addView(burstProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        // One listener serves all setting buttons; only Pano (a lambda) and Quick and Shutter
        // (this module) have their own.
        ControlClickListener listener = new ControlClickListener(this);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        isoPanel = panel;
        isoButton = addButton(panel, "ISO", listener);
        shutterButton = addButton(panel, "Shutter", listener);
        isoPanel.setVisibility(View.GONE);
        root.addView(isoPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        LinearLayout indicators = new LinearLayout(activity);
        burstButton = addButton(indicators, "Burst", listener);
        hdrButton = addButton(indicators, "HDR", listener);
        lowLightButton = addButton(indicators, "Night", listener);
        rawButton = addButton(indicators, "RAW", listener);
        postProcessButton = addButton(indicators, "Post", listener);
        sceneButton = addButton(indicators, "Scene", listener);
        locationButton = addButton(indicators, "GPS", listener);
        stableButton = addButton(indicators, "Stable", listener);
        whiteBalanceButton = addButton(indicators, "WB", listener);
        meteringButton = addButton(indicators, "Meter", listener);
        focusAreaButton = addButton(indicators, "Area", listener);
        focusModeButton = addButton(indicators, "AF", listener);
        timerButton = addButton(indicators, "Timer", listener);
        controls.addView(scrolling(indicators));
        LinearLayout toggles = new LinearLayout(activity);
        // One button per TOGGLE_KEYS entry, labelled from TOGGLE_LABELS at the same index, so the
        // label array must be at least as long.
        toggleButtons = new View[PreferenceKeys.TOGGLE_KEYS.length];
        for (int i = 0; i < toggleButtons.length; i++) {
            toggleButtons[i] = addButton(toggles, PreferenceKeys.TOGGLE_LABELS[i], listener);
        }
        controls.addView(scrolling(toggles));
        LinearLayout bar = new LinearLayout(activity);
        panoramaButton = addButton(bar, "Pano", view -> ModeSelectListener.selectMode(activity, PanoramaController.MODE_INDEX));
        flashButton = addButton(bar, "Torch", listener);
        flashModeButton = addButton(bar, "Flash", listener);
        pictureSizeButton = addButton(bar, "Size", listener);
        isoPanelButton = addButton(bar, "Manual", listener);
        cameraIdButton = addButton(bar, "Switch", listener);
        controls.addView(bar);
        // The shutter row must be the last child of controls: setControlsVisibility leaves only
        // the last child out of its loop.
        LinearLayout shutterBar = new LinearLayout(activity);
        quickButton = addButton(shutterBar, "Quick", this);
        captureButton = addButton(shutterBar, "Shutter", this);
        controls.addView(shutterBar);
        // Stays invisible until onPreviewReady or the first focus tap calls setControlsVisibility.
        controls.setVisibility(View.INVISIBLE);
        // Above the activity's thumbnail (120 px, bottom end).
        FrameLayout.LayoutParams above = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        above.bottomMargin = 120;
        root.addView(controls, above);

        // Built after every button, because refreshSettings, called next, uses controlsPanel and
        // sets the texts of isoButton and shutterButton.
        controlsPanel = new ControlsPanel(this);
        // cameraProxy is still null here, so only the activity, the views and the module fields
        // are updated. The stored id equals cameraId, read above from the same preference, so no
        // camera switch happens.
        refreshSettings();
        preferenceGroup.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Follows the device as PanoramaOrientationListener does; each shot is stored turned by it.
        orientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                // ORIENTATION_UNKNOWN comes while the device lies flat; the last orientation is
                // kept then.
                if (degrees != ORIENTATION_UNKNOWN) {
                    orientation = FileNameUtils.smoothOrientation(degrees, orientation);
                }
            }
        };
    }

    /** A button of a row; the buttons of a row that does not scroll share its width. */
    private View addButton(LinearLayout parent, String label, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(listener);
        button.setAllCaps(false);
        button.setPadding(2, button.getPaddingTop(), 2, button.getPaddingBottom());
        // Weight 1 shares the width of a row that does not scroll among its buttons.
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /** The row in a view that scrolls sideways, so that every button of it can be reached. */
    private View scrolling(View row) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.addView(row);
        return scroll;
    }

    /** A choice stored through any control takes effect before the next shot. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Posting defers the refresh so that it runs later on the main looper through mHandler,
        // not inside the preference callback.
        mHandler.post(this::refreshSettings);
    }

    void onResume() {
        // Cleared before the camera opens, so JPEG callbacks are handled again.
        released = false;
        orientationListener.enable();
        controller.open();
    }

    void onPause() {
        // Does not set released, so a JPEG callback still on its way after the close is handled.
        orientationListener.disable();
        closeCamera();
    }

    /** Ends the module: the camera is closed and the save thread stops once its queue is empty. */
    void release() {
        // Set first, so a JPEG callback arriving during or after the close returns at once.
        released = true;
        preferenceGroup.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        closeCamera();
        // notifyAll needs the monitor of saveThread; without the lock it throws
        // IllegalMonitorStateException.
        synchronized (saveThread) {
            saveThread.finished = true;
            saveThread.notifyAll();
        }
    }

    private void closeCamera() {
        // Removes any pending message 24, so no shot is started on a closed camera, and re-enables
        // the shutter button.
        stopBurst(this);
        faceView.setVisible(false);
        // Taps are ignored until startPreview sets this again.
        focusListener = null;
        if (cameraProxy != null) {
            cameraProxy.release();
            cameraProxy = null;
        }
    }

    /** Camera thread: opens the device and applies the stored settings to its parameters. */
    public void openCamera() {
        Camera2ProxyImpl proxy = new Camera2ManagerImpl(activity, cameraId).proxy;
        proxy.reconnect();
        // Published in CameraHolder before the parameters are read.
        CameraHolder.camera = proxy;
        parameters = proxy.getParameters();
        proxy.setPreviewCallback(this);
        proxy.setFaceDetectionListener(this);
        faceView.activeArray = proxy.activeArray;
        // Must be set before applySettings, which ends by calling cameraProxy.setParameters.
        cameraProxy = proxy;
        offerSupportedValues(parameters);
        applySettings();
    }

    /**
     * Offers in each camera setting the values the open camera supports, as its characteristics
     * give them; a setting the camera reports nothing for keeps its own values.
     */
    private void offerSupportedValues(CameraParameters params) {
        offer("pref_camera_flashmode_key", params.getSupportedFlashModes());
        offer("pref_camera_whitebalance_key", params.getSupportedWhiteBalance());
        offer("pref_camera_scenemode_key", params.getSupportedSceneModes());
        offer("pref_camera_focusmode_key", params.getSupportedFocusModes());
        offer("pref_camera_iso_key", params.get("iso-values"));
        offer("pref_shutter_key", params.get("shutter-values"));
        offer("pref_camera_sharpness_key", params.get("sharpness-values"));
        offer("pref_camera_denoise_key", params.get("denoise-values"));
        // Zoom entries are the indexes of the zoom ratios: four ratios give "0,1,2,3", and an
        // empty list leaves just "0".
        StringBuilder zooms = new StringBuilder("0");
        for (int i = 1; i < params.getZoomRatios().size(); i++) {
            zooms.append(',').append(i);
        }
        offer("pref_camera_zoom_key", zooms);
        // One entry per exposure step with commas between: min -2 and max 2 give "-2,-1,0,1,2".
        StringBuilder exposures = new StringBuilder();
        for (int i = params.getMinExposureCompensation(); i <= params.getMaxExposureCompensation(); i++) {
            exposures.append(i).append(i < params.getMaxExposureCompensation() ? "," : "");
        }
        offer("pref_camera_exposure_key", exposures);
        // Picture sizes get their own list because the first entry, "Fast", is not a camera size.
        refreshPictureSizes(this);
    }

    /** Sets the entries of a setting from a list or a comma-separated string; null changes nothing. */
    private void offer(String key, Object values) {
        if (values != null) {
            ListPreference pref = preferenceGroup.findPreference(key);
            // A List is copied element by element into a CharSequence array; anything else goes
            // through toString and is split at commas, so "a,b" gives two entries.
            pref.entries = values instanceof List ? ((List<?>) values).toArray(new CharSequence[0])
                    : values.toString().split(",");
        }
    }

    /** Camera thread: builds the session on the preview texture and starts the preview. */
    public void startPreview() {
        // Also reached after closeCamera has cleared the proxy; nothing starts then.
        if (cameraProxy == null) {
            return;
        }
        cameraProxy.setPreviewTexture(previewTexture);
        cameraProxy.startPreview();
        // From here on, taps on the preview are reported for focusing.
        focusListener = this;
        startFaceDetection();
    }

    void switchCamera(int id) {
        preferenceGroup.findPreference("pref_camera_id_key").setValue(String.valueOf(id));
        // The listener is off while useCamera swaps the stored preferences for the new camera, so
        // the swap posts no refreshSettings for each changed key.
        preferenceGroup.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        preferenceGroup.useCamera(activity, String.valueOf(id));
        preferenceGroup.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // cameraId must match the stored id before refreshSettings runs; otherwise that call would
        // come straight back here.
        cameraId = id;
        closeCamera();
        // Runs with cameraProxy null, so only the UI and module fields are updated; the camera
        // gets the settings in openCamera.
        refreshSettings();
        controller.open();
    }

    /**
     * Applies the stored preferences to the activity, the module and the camera; a camera id picked
     * in the settings list switches to that camera.
     */
    void refreshSettings() {
        int id = Integer.parseInt(preferenceGroup.getString("pref_camera_id_key", "0"));
        if (id != cameraId) {
            // The switch closes the old camera and opens the new one, whose openCamera applies the
            // settings, so nothing more is done here.
            switchCamera(id);
            return;
        }
        activity.shutterMuted = preferenceGroup.isOn("pref_camera_silent_key");
        gridView.setVisibility(preferenceGroup.isOn("pref_camera_grid_key") ? View.VISIBLE : View.GONE);
        locationProvider.setEnabled(preferenceGroup.isOn("pref_camera_recordlocation_key"));
        int count = Integer.parseInt(preferenceGroup.getString("pref_camera_burst_key", "1"));
        // A stored count of 1 means a single shot and turns bursts off: "5" gives 5, "1" gives 0.
        burstCount = count > 1 ? count : 0;
        timerSeconds = Integer.parseInt(preferenceGroup.getString("pref_camera_timer_key", "0"));
        ((TextView) isoButton).setText("ISO " + preferenceGroup.getString("pref_camera_iso_key", "auto"));
        ((TextView) shutterButton).setText("Shutter " + preferenceGroup.getString("pref_shutter_key", "auto"));
        controlsPanel.refreshPrefs();
        // The camera part runs only with an open camera; the constructor and switchCamera reach
        // this before one is open.
        if (cameraProxy != null) {
            applySettings();
            if (preferenceGroup.isOn("pref_camera_facedetection_key")) {
                startFaceDetection();
            } else {
                faceView.setVisible(false);
                cameraProxy.stopFaceDetection();
            }
        }
    }

    /** Hands the stored camera settings to the parameters and the camera. */
    private void applySettings() {
        Camera2Parameters params = (Camera2Parameters) parameters;
        boolean lowLight = preferenceGroup.isOn("pref_lowlight_key");
        boolean raw = preferenceGroup.isOn("pref_raw_key") && params.isRawSupported();
        // The dirty flag is raised only when low light or raw actually changes, not on every call.
        if (params.lowLightMode != lowLight || params.rawCapture != raw) {
            params.lowLightMode = lowLight;
            params.rawCapture = raw;
            params.parametersDirty = true;
        }
        ListPreference sizes = preferenceGroup.findPreference("pref_camera_picturesize_key");
        // "Fast" takes the smallest size.
        String[] wh = (sizes.getValue().contains("x") ? sizes.getValue() : sizes.entries[1].toString()).split("x");
        params.setPictureSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        CameraSize preview = params.getPreferredPreviewSize();
        params.setPreviewSize(preview.width, preview.height);
        // A torch lit by the torch button stays lit.
        params.setFlashMode(flashButton.isSelected() ? "torch" : preferenceGroup.findPreference("pref_camera_flashmode_key").getValue());
        params.setWhiteBalance(preferenceGroup.getString("pref_camera_whitebalance_key", "auto"));
        sceneMode = preferenceGroup.getString("pref_camera_scenemode_key", "auto");
        params.setSceneMode(sceneMode);
        params.setFocusMode(preferenceGroup.getString("pref_camera_focusmode_key", "auto"));
        params.setExposureCompensation(Integer.parseInt(preferenceGroup.getString("pref_camera_exposure_key", "0")));
        // The zoom value is an index into the zoom ratios offered in offerSupportedValues.
        params.setZoom(Integer.parseInt(preferenceGroup.getString("pref_camera_zoom_key", "1")));
        params.set("iso", preferenceGroup.getString("pref_camera_iso_key", "auto"));
        params.set("shutter", preferenceGroup.getString("pref_shutter_key", "auto"));
        params.set("saturation", preferenceGroup.getString("pref_camera_saturation_key", "0"));
        params.set("denoise", preferenceGroup.getString("pref_camera_denoise_key", "denoise-off"));
        params.set("sharpness", preferenceGroup.getString("pref_camera_sharpness_key", "0"));
        params.setJpegQuality(jpegQuality);
        // Everything above only changes the parameters object; this call hands them to the camera.
        cameraProxy.setParameters(params);
    }

    /**
     * The quick button opens the controls panel; the shutter button starts the self-timer, or
     * takes the picture (or the first of a burst); a tap while a capture runs is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == quickButton) {
            // The panel is anchored at the button's horizontal centre and the bottom of the root
            // view; this works with no camera open.
            controlsPanel.show((int) (view.getX() + view.getWidth() / 2), activity.root.getHeight());
            return;
        }
        if (cameraProxy == null || state == 3) {
            return;
        }
        // Disables the shutter button; stopBurst enables it again, either through message 24 or
        // when the burst count is reached.
        if (timerSeconds > 0 || burstCount > 0) {
            setTimerCapture(this, true);
        }
        if (timerSeconds > 0) {
            // A 3-second timer sends message 24 after 3000 ms, and handleMessage then calls
            // capture.
            mHandler.sendEmptyMessageDelayed(24, timerSeconds * 1000L);
        } else {
            capture();
        }
    }

    private void capture() {
        if (cameraProxy == null) {
            return;
        }
        // A low-light shot is a burst of its own, so low light on takes the place of HDR.
        if (burstIndex == 0 && preferenceGroup.isOn("pref_camera_hdr_key") && !((Camera2Parameters) parameters).lowLightMode) {
            burstEnabled = true;
            burstIndex = 1;
        }
        if (burstIndex > 0) {
            // First the under-exposed frame, then the over-exposed one.
            parameters.setExposureCompensation(burstIndex == 1
                    ? parameters.getMinExposureCompensation() : parameters.getMaxExposureCompensation());
        }
        // Blocks further shutter taps until the JPEG callback puts state back to 1.
        setState(3);
        shutterStartTime = System.currentTimeMillis();
        imageTimestamp = shutterStartTime;
        rawPictureTime = 0;
        // The rotation is fixed at the shutter press; the JPEG callback uses jpegR for sizes and
        // saves.
        jpegR = orientation;
        parameters.setRotation(jpegR);
        // The location is read now, so the JPEG callback saves the position at the moment of the
        // shot, not when the data arrives.
        cameraProxy.takePicture(this, this, null, new PhotoJpegCallback(this, locationProvider.getLocation()));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 24:
                // A burst turned off while it runs ends here, so the next one counts from zero.
                if (burstCount == 0 && !burstEnabled) {
                    stopBurst(this);
                }
                capture();
                break;
            case 25:
                Toast.makeText(activity, R.string.hdr_out_of_memory, Toast.LENGTH_LONG).show();
                break;
            case 28:
                Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_LONG).show();
                break;
            default:
                // false lets the Handler handle any other message itself.
                return false;
        }
        return true;
    }

    @Override
    public void onShutter() {
        // The JPEG callback measures the shutter lag from this time when no raw data arrived.
        shutterCallbackTime = System.currentTimeMillis();
        if (!activity.shutterMuted) {
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
    }

    /**
     * The RAW_SENSOR data of a raw capture, saved beside the JPEG as a DNG with the frame's
     * capture result.
     */
    @Override
    public void onPictureTaken(byte[] data) {
        rawPictureTime = System.currentTimeMillis();
        // The DNG takes the name a JPEG taken at this time would get, with ".jpg" replaced by
        // ".dng".
        File file = new File(StorageUtils.getFilePath(FileNameUtils.createName(rawPictureTime)).replace(".jpg", ".dng"));
        file.getParentFile().mkdirs();
        Camera2ProxyImpl proxy = (Camera2ProxyImpl) cameraProxy;
        // try-with-resources closes both the stream and the DngCreator, also when writing fails.
        try (FileOutputStream out = new FileOutputStream(file);
             DngCreator dng = new DngCreator(proxy.manager.characteristics, proxy.lastCaptureResult)) {
            dng.writeByteBuffer(out, ((Camera2Parameters) parameters).rawSize, ByteBuffer.wrap(data), 0);
        } catch (IOException e) {
            // Sent to the main looper, so the failure toast is shown on the UI thread.
            mHandler.sendEmptyMessage(28);
        }
    }

    /** Moves the focus ring to the touch; the click that follows reports it to onFocusTap. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            focusView.setX(event.getX() - focusView.getWidth() / 2f);
            focusView.setY(event.getY() - focusView.getHeight() / 2f);
        }
        // Returning false leaves the event unconsumed, so the click listener still sees the tap.
        return false;
    }

    /** Shows the controls and focuses on the area around the ring whose corner is at x, y. */
    void onFocusTap(int x, int y) {
        setControlsVisibility(View.VISIBLE);
        // Maps the ring centre from view pixels to -1000..1000: on a 1080-wide view, a ring 120
        // wide at x 480 has its centre at 540, which gives 0.
        int cx = (x + focusView.getWidth() / 2) * 2000 / cameraView.getWidth() - 1000;
        int cy = (y + focusView.getHeight() / 2) * 2000 / cameraView.getHeight() - 1000;
        // A 200 by 200 area around the centre, clamped to the range: a centre at 950 gives a right
        // edge of 1000.
        Rect area = new Rect(Math.max(cx - 100, -1000), Math.max(cy - 100, -1000),
                Math.min(cx + 100, 1000), Math.min(cy + 100, 1000));
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        // Cleared by onAutoFocus; the JPEG callback reads it to decide whether the capture ends at
        // once.
        focusWaiting = true;
        mHandler.post(new FocusAnimationRunnable(this));
        cameraProxy.autoFocus(this);
    }

    void startFocusAnimation(FocusView view) {
        view.showStart();
    }

    @Override
    public void onAutoFocus(boolean focused) {
        focusWaiting = false;
        if (focused) {
            focusView.showFocusSuccess();
        } else {
            focusView.showFocusFail();
        }
    }

    @Override
    public void onPreviewReady() {
        setControlsVisibility(View.VISIBLE);
    }

    @Override
    public void onFaceDetection(Face[] faces) {
        faceView.setFaces(faces);
    }

    /** Called on the UI thread and, when the preview starts, on the camera thread. */
    void startFaceDetection() {
        if (cameraProxy != null && preferenceGroup.isOn("pref_camera_facedetection_key")
                && parameters.getMaxNumDetectedFaces() > 0) {
            // May run on the camera thread, so the view change is sent to the UI thread.
            activity.runOnUiThread(() -> faceView.setVisible(true));
            cameraProxy.startFaceDetection();
        }
    }

    static void resetFaceDetection(PhotoModule module) {
        module.faceView.setFaces(null);
    }

    /** The capture is over and the next one may start. */
    void captureNow() {
        setState(1);
    }

    void setState(int state) {
        this.state = state;
    }

    /** While shots are taken by the timer or a burst, the shutter button is disabled. */
    static void setTimerCapture(PhotoModule module, boolean on) {
        // true disables the shutter button and false enables it.
        module.captureButton.setEnabled(!on);
    }

    static void updateBurstProgress(PhotoModule module) {
        module.burstProgress.setVisibility(View.VISIBLE);
    }

    static void showBurstProgress(PhotoModule module, int done, int count) {
        module.burstProgress.setText(done + "/" + count);
    }

    static void stopBurst(PhotoModule module) {
        // Drops a scheduled next shot, so nothing is captured after the burst is stopped.
        module.mHandler.removeMessages(24);
        module.burstDone = 0;
        module.burstProgress.setVisibility(View.GONE);
        setTimerCapture(module, false);
    }

    /** Both HDR exposures are taken: the exposure goes back to the user's setting. */
    static void onBurstComplete(PhotoModule module) {
        module.burstEnabled = false;
        // Back to 0, so the next capture may start a new HDR pair.
        module.burstIndex = 0;
        // Undoes the minimum and maximum exposure capture set for the two HDR shots.
        module.parameters.setExposureCompensation(
                Integer.parseInt(module.preferenceGroup.getString("pref_camera_exposure_key", "0")));
    }

    static void resumePreview(PhotoModule module) {
        if (module.cameraProxy != null) {
            module.cameraProxy.startPreview();
        }
        // Set even with no camera, so the next tap is not ignored.
        module.setState(1);
    }

    /**
     * Offers "Fast", then the JPEG sizes of the open camera from small to large as the picture-size
     * entries; the largest is the default.
     */
    static void refreshPictureSizes(PhotoModule module) {
        // Sorted on a copy by area, smallest first: 4000x3000 and 640x480 give "Fast", "640x480",
        // "4000x3000".
        List<CameraSize> sizes = new ArrayList<CameraSize>(module.parameters.getSupportedPictureSizes());
        sizes.sort(Comparator.comparingInt(size -> size.width * size.height));
        CharSequence[] names = new CharSequence[sizes.size() + 1];
        names[0] = "Fast";
        for (int i = 1; i < names.length; i++) {
            names[i] = sizes.get(i - 1).width + "x" + sizes.get(i - 1).height;
        }
        ListPreference pref = module.preferenceGroup.findPreference("pref_camera_picturesize_key");
        pref.entries = names;
        // The largest size is the default; with no sizes reported the default is "Fast".
        pref.defaultValue = names[names.length - 1].toString();
    }

    static String getPreferenceValue(PhotoModule module, String key, int defaultStringResId) {
        return module.preferenceGroup.getString(key, module.activity.getString(defaultStringResId));
    }

    /** Drops what an earlier HDR shot left behind before a new pair starts. */
    static void prepareHdrBuffers(PhotoModule module) {
        module.underUri = null;
        module.underPath = null;
    }

    void prepareImageSave() {
        imageTimestamp = System.currentTimeMillis();
        CameraSize size = parameters.getPictureSize();
        // Prepares the file for the next save with the unrotated picture size and the capture's
        // jpegR.
        mediaSaver.prepareNewImage(activity, imageTimestamp, size.width, size.height, jpegR, ImageFormat.JPEG);
    }

    /** The collected low-light frame that carries the picture. */
    byte[] getJpegData() {
        // Needs at least one collected frame; the count goes back to 0 so the next night shot
        // fills the slots again.
        byte[] data = lowLightFrames[lowLightImageCount - 1];
        lowLightImageCount = 0;
        return data;
    }

    void queuePendingJpeg() {
        // saveJpeg clears the flag again once the data is queued.
        queueing = true;
        saveJpeg();
    }

    void saveJpeg() {
        prepareImageSave();
        CameraSize size = parameters.getPictureSize();
        // Saved with no location and burst index 0; the orientation is read from the JPEG itself.
        saveThread.enqueueSave(pendingJpeg, mediaSaver.getUri(), mediaSaver.getTitle(), null,
                size.width, size.height, JpegUtils.getOrientation(pendingJpeg), ImageFormat.JPEG, 0);
        // Dropping the reference lets the array be freed once the save thread is done with it.
        pendingJpeg = null;
        queueing = false;
    }

    void loadChargingSound() {
        // The pool and the sound are made on the first flash shot and kept for later ones.
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            soundId = soundPool.load("/system/media/audio/ui/camera_focus.ogg", 1);
        }
    }

    /** Shows or hides the controls, all but the last row (Quick and Shutter), which shows from the first call on. */
    void setControlsVisibility(int visibility) {
        controls.setVisibility(View.VISIBLE);
        // The controls have four children, so the first three rows follow visibility and the
        // shutter row stays visible.
        for (int i = 0; i < controls.getChildCount() - 1; i++) {
            controls.getChildAt(i).setVisibility(visibility);
        }
    }

    void setControlsVisible(boolean visible, boolean animate) {
        setControlsVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (!visible) {
            // Hiding the controls also hides the panel that the quick button opened.
            controlsPanel.panelView.setVisibility(View.INVISIBLE);
        }
    }

    void setFlashIcon(boolean visible, boolean on) {
        flashButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // applySettings reads this selected state to keep the torch on.
        flashButton.setSelected(on);
    }

    void setIsoPanelVisible(boolean visible) {
        isoPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    static native void nativeBitmaptoFrame(Bitmap bitmap, int width, int height, int slot);

    static native void nativeHDR(byte[] out, int contrast, int cores, int saturation,
                                 int globalContrast, int scale, int threshold);

    static native int nativeCores();

    static native boolean nativeHasNEON();
}
