package com.solronia.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronia.snap.cn.R;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Panorama mode (pref_pasm_key "1"): its views over activity.root, the camera, the capture and the
 * save. The camera opens as in photo mode (CameraController); its preview frames also go into a YUV
 * reader and come in, as bitmaps, through onFrame. Stopping waits for the tracker
 * (PanoramaFinishTask); then DecodeThread shows the small mosaic as the thumbnail and
 * ImageSaveThread stores the full one, each reporting to messageHandler (PanoramaHandler).
 */
final class PanoramaController implements View.OnClickListener, CameraController.Module,
		ImageReader.OnImageAvailableListener {
	/** This mode's index in the mode picker. */
	static final int MODE_INDEX = 1;
	static final int JPEG_QUALITY = 90;
	/** Slider value at start: a sweep of value + 1 frame widths. */
	static final int DEFAULT_SWEEP = 3;
	static final int MAX_SWEEP = 7;
	/** How long the screen stays on after a capture, in ms. */
	static final long SCREEN_DELAY = 2 * 60 * 1000;
	/** Size of the frames tracked, one the camera offers for YUV. */
	static final int FRAME_WIDTH = 320;
	static final int FRAME_HEIGHT = 240;
	/** The status texts of ui.uiHandler's states 1 to 4. */
	static final int[] STATE_TEXTS = {0, R.string.panorama_ready, R.string.panorama_idle,
			R.string.panorama_capturing, R.string.panorama_too_fast};

	final CameraActivity activity;
	final PanoramaTracker tracker = new PanoramaTracker();
	final Handler messageHandler = new PanoramaHandler(this);
	final FrameSemaphore frameSemaphore = new FrameSemaphore();
	final Object progressLock = new Object();
	final PanoramaOrientationListener orientationListener;
	final Dialogs dialogs;
	final Ui ui;
	final FrameLayout canvasView;
	final PanoramaPreview preview;
	final PanoramaProgressView progressView;
	final LinearLayout controlsView;
	final ModePickerView flipView;
	final PanoramaSlider slider;
	final Button shutter;
	final CameraController cameraController = new CameraController(this);
	final SurfaceTexture previewTexture = new SurfaceTexture(false);
	Camera2ProxyImpl cameraProxy;
	ImageReader frameReader;
	boolean destroyed;
	volatile boolean polling;
	/** A save runs; no new capture starts until releaseBusy. */
	boolean busy;
	/** The sweep went right to left. */
	boolean reverse;
	/** 0 preview, 1 capturing. */
	int mode;
	int orientation;
	int compensation;
	/** Preview pixels per quarter frame width of the sweep. */
	float scaleX;
	float scaleY;
	int resultWidth;
	int resultHeight;
	int resultOrientation;

	PanoramaController(final CameraActivity activity) {
		this.activity = activity;
		tracker.listener = new PanoramaMotionListener(this);
		orientationListener = new PanoramaOrientationListener(this, activity);
		dialogs = new Dialogs(activity);
		ui = new Ui(activity);

		preview = new PanoramaPreview(activity, this);
		preview.setVisibility(View.INVISIBLE);
		preview.setOnClickListener(new ShowControlsClickListener(this));
		activity.preview = preview;
		progressView = new PanoramaProgressView(activity);
		progressView.setVisibility(View.GONE);
		flipView = new ModePickerView(activity, new FlipAnimationClickListener(this),
				new ModeSelectListener(this));
		flipView.setSelected(MODE_INDEX);
		slider = new PanoramaSlider(activity, new SliderValueListener(this));
		slider.setMax(MAX_SWEEP);
		slider.setProgress(DEFAULT_SWEEP);
		onSliderChanged(DEFAULT_SWEEP);
		shutter = new Button(activity);
		shutter.setOnClickListener(this);

		controlsView = new LinearLayout(activity);
		controlsView.setOrientation(LinearLayout.VERTICAL);
		controlsView.setGravity(Gravity.CENTER_HORIZONTAL);
		controlsView.addView(flipView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		controlsView.addView(slider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		controlsView.addView(shutter);
		final FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		// Above the activity's thumbnail.
		controlsParams.bottomMargin = 130;

		canvasView = new FrameLayout(activity);
		canvasView.setBackgroundColor(Color.BLACK);
		canvasView.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		canvasView.addView(ui.text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		canvasView.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		canvasView.addView(controlsView, controlsParams);
		activity.root.addView(canvasView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		updateUi();
	}

	void onResume() {
		orientationListener.enable();
		updateUi();
		cameraController.open();
	}

	/** A capture under way is stopped and saved; the camera is closed. */
	void onPause() {
		orientationListener.disable();
		stopPanorama(this);
		closeCamera();
	}

	void release() {
		destroyed = true;
		closeCamera();
		synchronized (tracker) {
			tracker.running = false;
			tracker.notifyAll();
		}
		dismissProgress();
		dialogs.dismissDialog();
		messageHandler.removeMessages(PanoramaHandler.MSG_CLEAR_SCREEN_DELAY);
		activity.root.removeView(canvasView);
	}

	/** Camera thread: opens the back camera and reads its parameters. */
	@Override
	public void openCamera() {
		final Camera2ProxyImpl proxy = new Camera2ManagerImpl(activity, 0).proxy;
		proxy.reconnect();
		proxy.getParameters();
		cameraProxy = proxy;
	}

	/** Camera thread: starts the preview with the frame reader as a second target of its requests. */
	@Override
	public void startPreview() {
		if (cameraProxy == null) {
			return;
		}
		frameReader = ImageReader.newInstance(FRAME_WIDTH, FRAME_HEIGHT, ImageFormat.YUV_420_888, 2);
		frameReader.setOnImageAvailableListener(this, cameraProxy.manager.mHandler);
		cameraProxy.setPreviewTexture(previewTexture);
		cameraProxy.addSurfaceTarget(frameReader.getSurface(), false);
	}

	/** Closes the camera and the frame reader; nothing when none is open. */
	void closeCamera() {
		if (cameraProxy != null) {
			cameraProxy.release();
			cameraProxy = null;
		}
		if (frameReader != null) {
			frameReader.close();
			frameReader = null;
		}
	}

	/** Camera thread: turns the newest preview frame into a bitmap and hands it to onFrame. */
	@Override
	public void onImageAvailable(final ImageReader reader) {
		final Image image = reader.acquireLatestImage();
		if (image == null) {
			return;
		}
		final Image.Plane[] planes = image.getPlanes();
		final Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
		Camera2ManagerImpl.nativeProcessYuv(new ByteBuffer[] {planes[0].getBuffer(), planes[1].getBuffer(),
				planes[2].getBuffer()}, frame, FRAME_WIDTH, FRAME_HEIGHT, planes[1].getRowStride(),
				planes[1].getPixelStride(), planes[0].getRowStride());
		image.close();
		activity.runOnUiThread(() -> onFrame(frame));
	}

	/**
	 * A camera frame, on the UI thread: shown in the preview, handed to the engine while a capture
	 * runs, then one PanoramaFrameTask step.
	 */
	void onFrame(final Bitmap frame) {
		preview.setFrame(frame);
		if (tracker.running) {
			tracker.previewWidth = frame.getWidth();
			tracker.previewHeight = frame.getHeight();
			tracker.processor.addFrame(frame);
		}
		new PanoramaFrameTask(this).run();
	}

	/** The shutter starts a capture, or stops the one running; a capture waits for the save. */
	@Override
	public void onClick(final View view) {
		if (mode == 1) {
			stopPanorama(this);
		} else if (!busy) {
			startCapture();
		}
	}

	void startCapture() {
		tracker.reset();
		resultOrientation = orientation;
		mode = 1;
		synchronized (tracker) {
			tracker.running = true;
		}
		messageHandler.removeMessages(PanoramaHandler.MSG_CLEAR_SCREEN_DELAY);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateUi();
	}

	/**
	 * Ends tracking (the motion listener, the shutter or a pause); PanoramaFinishTask goes on once
	 * the tracker is idle. Nothing when no capture runs.
	 */
	static void stopPanorama(final PanoramaController controller) {
		final PanoramaTracker tracker = controller.tracker;
		if (tracker.running) {
			controller.reverse = tracker.lastX < 0;
			new PanoramaFinishTask(controller).execute();
			synchronized (tracker) {
				tracker.running = false;
				tracker.notifyAll();
			}
		}
	}

	/**
	 * Moves the preview along with the sweep, by the scaled offset, and tells the user to slow down
	 * past a quarter frame width per frame.
	 */
	static void scrollPanorama(final PanoramaController controller, final float speedX,
			final float speedY, final float offsetX, final float offsetY) {
		controller.preview.setTranslationX(offsetX);
		controller.preview.setTranslationY(offsetY);
		if (Math.abs(speedX) > controller.scaleX || Math.abs(speedY) > controller.scaleY) {
			controller.ui.uiHandler.postState(4);
		}
	}

	/**
	 * The sweep stops after value + 1 frame widths: the preview has then scrolled 160 pixels, the
	 * limit of PanoramaMotionListener. Offsets come in quarter frame widths.
	 */
	void onSliderChanged(final int value) {
		scaleX = 160f / (4 * (value + 1));
		scaleY = scaleX;
	}

	/** Tracking has ended: the small mosaic is decoded for the thumbnail before the full save. */
	void onPanoramaDone() {
		busy = true;
		progressView.reset();
		startWorker(new DecodeThread(this));
	}

	/** Runs a save step off the UI thread with the progress shown, polled until dismissProgress. */
	void startWorker(final Thread worker) {
		polling = true;
		progressView.setVisibility(View.VISIBLE);
		worker.start();
	}

	void dismissProgress() {
		polling = false;
		synchronized (progressLock) {
			progressLock.notifyAll();
		}
		progressView.setVisibility(View.GONE);
	}

	void showThumbnail(final Bitmap bitmap) {
		activity.thumbnail.setImageBitmap(bitmap);
		activity.thumbnail.setVisibility(View.VISIBLE);
	}

	/** The capture is over: back to the preview; the screen may turn off after SCREEN_DELAY. */
	void finishCapture() {
		mode = 0;
		messageHandler.removeMessages(PanoramaHandler.MSG_CLEAR_SCREEN_DELAY);
		messageHandler.sendEmptyMessageDelayed(PanoramaHandler.MSG_CLEAR_SCREEN_DELAY, SCREEN_DELAY);
		updateUi();
	}

	void releaseBusy() {
		busy = false;
		updateUi();
	}

	void updateUi() {
		shutter.setText(mode == 1 ? R.string.panorama_stop : R.string.panorama_start);
		shutter.setEnabled(!busy);
		slider.setEnabled(mode == 1);
	}

	void toggleControls() {
		controlsView.setVisibility(controlsView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}

	/** Fits the preview, at the frames' aspect ratio, into width x height and undoes the scroll. */
	void layoutPreview(final int width, final int height) {
		preview.setTranslationX(0);
		preview.setTranslationY(0);
		if (tracker.previewWidth != 0 && tracker.previewHeight != 0) {
			final float scale = Math.min((float) width / tracker.previewWidth,
					(float) height / tracker.previewHeight);
			preview.setLayoutParams(new FrameLayout.LayoutParams(Math.round(tracker.previewWidth * scale),
					Math.round(tracker.previewHeight * scale), Gravity.CENTER));
		}
	}

	/** The device orientation when the capture started. */
	int getRotation() {
		return resultOrientation;
	}

	/**
	 * The mosaic as JPEG, full size when hires (its size kept as the result size). Null when nothing
	 * was captured; invalid when the engine could not build it.
	 */
	FrameData takeFrame(final boolean hires) {
		if (tracker.frameCount == 0) {
			return null;
		}
		final byte[] jpeg = tracker.processor.createMosaicJpeg(hires, JPEG_QUALITY);
		final int width = tracker.processor.mosaicWidth;
		final int height = tracker.processor.mosaicHeight;
		if (hires) {
			resultWidth = width;
			resultHeight = height;
		}
		return jpeg == null ? new FrameData(this) : new FrameData(this, jpeg, width, height);
	}

	/** Writes the JPEG and its MediaStore row; the Uri, or null when it could not be written. */
	Uri saveImage(final byte[] data, final int width, final int height, final int rotation) {
		final long dateTaken = System.currentTimeMillis();
		final String title = FileNameUtils.createName(dateTaken);
		final Uri uri = StorageUtils.newImage(activity, title, dateTaken, width, height, ImageFormat.JPEG);
		if (uri == null || !StorageUtils.insertImage(activity, activity.getContentResolver(), uri, title,
				null, rotation, data, width, height, ImageFormat.JPEG, JPEG_QUALITY, null)) {
			return null;
		}
		return uri;
	}

	/** Guards the engine's full-size build; acquire waits without being interrupted. */
	static final class FrameSemaphore extends Semaphore {
		FrameSemaphore() {
			super(1);
		}

		@Override
		public void acquire() {
			acquireUninterruptibly();
		}
	}

	/** The status line over the preview, set through uiHandler's states. */
	static final class Ui {
		final TextView text;
		final UiHandler uiHandler;

		Ui(final Context context) {
			text = new TextView(context);
			text.setTextColor(Color.WHITE);
			uiHandler = new UiHandler(text);
		}
	}

	/**
	 * Shows a state's text on the UI thread: 1 preview ready, 2 waiting for the shutter, 3 capturing,
	 * 4 too fast.
	 */
	static final class UiHandler extends Handler {
		final TextView text;
		int state;

		UiHandler(final TextView text) {
			super(Looper.getMainLooper());
			this.text = text;
		}

		/** Drops the states on their way and sends this one unless it is shown: the newest wins. */
		void postState(final int newState) {
			removeCallbacksAndMessages(null);
			if (newState != state) {
				sendEmptyMessage(newState);
			}
		}

		@Override
		public void handleMessage(final Message msg) {
			state = msg.what;
			text.setText(STATE_TEXTS[state]);
		}
	}

	/** The dialog telling the user that the panorama could not be saved. */
	static final class Dialogs implements DialogInterface.OnClickListener {
		final Activity activity;
		AlertDialog dialog;
		Runnable action;

		Dialogs(final Activity activity) {
			this.activity = activity;
		}

		/**
		 * Shows the failure for a width x height picture at orientation; OK runs action. The one
		 * caller passes no cancelAction or dismissListener.
		 */
		void showDialog(final int width, final int height, final int orientation, final Runnable action,
				final Runnable cancelAction, final DialogInterface.OnDismissListener dismissListener) {
			dismissDialog();
			this.action = action;
			final boolean turned = orientation % 180 != 0;
			dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.panorama_save_failed)
					.setMessage(activity.getString(R.string.panorama_save_failed_body,
							turned ? height : width, turned ? width : height))
					.setPositiveButton(android.R.string.ok, this)
					.show();
		}

		void dismissDialog() {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

		@Override
		public void onClick(final DialogInterface d, final int which) {
			action.run();
		}
	}
}
