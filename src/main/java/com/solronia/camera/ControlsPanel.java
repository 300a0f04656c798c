package com.solronia.camera;

import android.animation.ObjectAnimator;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solronia.camera.ui.ActionListener;
import com.solronia.camera.ui.ActionView;
import com.solronia.camera.ui.RevealTarget;

/**
 * The quick controls panel of photo mode: a grid of actions over the viewfinder, added to the
 * activity's root. It opens centred at a point with a circular reveal from its corner nearest that
 * point and hides by itself after HIDE_DELAY_MS; a tap on the viewfinder around the actions, or
 * opening the settings, fades it out. At the end of a hide the module hides its controls.
 */
final class ControlsPanel {
	static final long HIDE_DELAY_MS = 5000;
	static final long HIDE_ANIMATION_MS = 200;
	static final String[] LABELS = {"Burst", "HDR", "Silent", "Grid", "Stable", "Timer", "Fast",
			"Camera", "Settings", "Centre"};
	/**
	 * The settings of the first actions, in LABELS order; their views show whether they are on.
	 */
	static final String[] TOGGLE_KEYS = {"pref_camera_burst_key", "pref_camera_hdr_key",
			"pref_camera_silent_key", "pref_camera_grid_key", "pref_camera_stable_key",
			"pref_camera_timer_key", "pref_camera_picturesize_key"};
	static final int FAST_MODE = 6;

	boolean animating;
	final SettingsList settingsList;
	final View panelView;
	HideControlsRunnable pendingHide;
	final PreferenceGroup prefs;
	final RevealTarget revealView;
	final PhotoModule module;
	final ActionView[] actionViews;

	ControlsPanel(PhotoModule module) {
		this.module = module;
		prefs = module.preferenceGroup;
		settingsList = new SettingsList(this);
		CameraActivity activity = module.activity;
		ActionListener[] listeners = {new BurstToggleListener(this), new HdrToggleListener(this),
				new SilentToggleListener(this), new GridToggleListener(this),
				new StableToggleListener(this), new TimerToggleListener(this),
				new FastModeToggleListener(this), new CameraIdToggleListener(this),
				new SettingsClickListener(this), new CenterViewListener(this)};
		RevealTarget grid = new RevealTarget(activity);
		grid.setColumnCount(2);
		grid.setUseDefaultMargins(true);
		actionViews = new ActionView[listeners.length];
		for (int i = 0; i < listeners.length; i++) {
			actionViews[i] = new ActionView(activity, LABELS[i], listeners[i]);
			grid.addView(actionViews[i]);
		}
		grid.setVisibility(View.INVISIBLE);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.setOnClickListener(view -> hide(true));
		// Invisible rather than gone, so that it keeps its size and lets touches through.
		frame.setVisibility(View.INVISIBLE);
		activity.root.addView(frame, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		panelView = frame;
		revealView = grid;
	}

	/**
	 * Opens the panel at (x, y) in panelView's coordinates and schedules its hide. Does nothing
	 * while it is already shown (animating is set from the reveal until the hide ends).
	 */
	void show(int x, int y) {
		if (animating) {
			return;
		}
		refreshPrefs();
		setCenter(x, y);
		revealView.setVisibility(View.INVISIBLE);
		panelView.setVisibility(View.VISIBLE);
		Display display = module.activity.getWindowManager().getDefaultDisplay();
		// Corner 1: the reveal starts at the nearest corner (0 would put top-left at top-right).
		panelView.post(new RevealRunnable(this, x, y, display, revealView, 1));
		if (pendingHide != null) {
			panelView.removeCallbacks(pendingHide);
		}
		pendingHide = new HideControlsRunnable(this);
		panelView.postDelayed(pendingHide, HIDE_DELAY_MS);
	}

	/**
	 * Cancels the pending hide and fades the actions out; ViewfinderHideListener ends a hide
	 * started by a tap on the viewfinder, ControlsHideListener any other.
	 */
	void hide(boolean viewfinder) {
		if (pendingHide != null) {
			panelView.removeCallbacks(pendingHide);
			pendingHide = null;
		}
		ObjectAnimator fade = ObjectAnimator.ofFloat(revealView, View.ALPHA, 0f);
		fade.setDuration(HIDE_ANIMATION_MS);
		fade.addListener(viewfinder ? new ViewfinderHideListener(this)
				: new ControlsHideListener(this));
		fade.start();
	}

	/**
	 * Applies a changed setting: the module applies its settings to the running camera and shows
	 * the new values in the panel (refreshPrefs).
	 */
	void applyPreference(ListPreference preference) {
		module.refreshSettings();
	}

	static int distanceSq(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		return dx * dx + dy * dy;
	}

	/**
	 * Shows each setting action as selected when it is on: fast mode at "Fast", the others away
	 * from their first entry ("off", one shot, 0 s).
	 */
	void refreshPrefs() {
		for (int i = 0; i < TOGGLE_KEYS.length; i++) {
			ListPreference pref = prefs.findPreference(TOGGLE_KEYS[i]);
			String value = pref.getValue();
			actionViews[i].setSelected(
					i == FAST_MODE ? "Fast".equals(value) : !pref.entries[0].equals(value));
		}
	}

	/**
	 * Moves the actions so that they are centred at (x, y) in panelView, kept inside it.
	 */
	void setCenter(int x, int y) {
		revealView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = revealView.getMeasuredWidth();
		int height = revealView.getMeasuredHeight();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) revealView.getLayoutParams();
		params.leftMargin = Math.max(0, Math.min(x - width / 2, panelView.getWidth() - width));
		params.topMargin = Math.max(0, Math.min(y - height / 2, panelView.getHeight() - height));
		revealView.setLayoutParams(params);
	}
}
