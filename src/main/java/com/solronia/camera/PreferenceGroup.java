package com.solronia.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solronia.snap.cn.R;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The camera's settings, each a {@link ListPreference} over the store of the camera in use,
 * {@code <package>_preferences_<camera id>} (the stores the crash screen's Reset clears), in the order
 * the settings list shows them. Which camera is in use is kept in the default SharedPreferences.
 */
final class PreferenceGroup {
	/**
	 * Each row: key, default value, then the entries (which are also the stored values).
	 * Picture size: "Fast" first; PhotoModule.refreshPictureSizes adds the open camera's sizes.
	 */
	private static final String[][] DEFINITIONS = {
			{"pref_camera_id_key", "0", "0", "1"},
			{"pref_camera_picturesize_key", "Fast", "Fast"},
			{"pref_camera_flashmode_key", "off", "off", "auto", "on", "torch"},
			{"pref_camera_hdr_key", "off", "off", "on"},
			{"pref_camera_hdr_intermediates_key", "on", "off", "on"},
			{"pref_camera_hdr_editor_key", "on", "off", "on"},
			{"pref_lowlight_key", "off", "off", "on"},
			{"pref_raw_key", "off", "off", "on"},
			{"pref_camera_burst_key", "1", "1", "3", "5", "10"},
			{"pref_camera_bracketing_key", "0", "0", "3", "5"},
			{"pref_camera_timer_key", "0", "0", "3", "10"},
			{"pref_camera_timer_default_key", "3", "3", "10"},
			{"pref_camera_silent_key", "off", "off", "on"},
			{"pref_camera_grid_key", "off", "off", "on"},
			{"pref_camera_stable_key", "off", "off", "on"},
			{"pref_camera_iso_key", "auto", "auto", "100", "200", "400", "800", "1600"},
			{"pref_shutter_key", "auto", "auto", "30", "60", "125", "250", "500", "1000"},
			{"pref_camera_whitebalance_key", "auto", "auto", "incandescent", "fluorescent",
					"daylight", "cloudy-daylight", "shade"},
			{"pref_camera_scenemode_key", "auto", "auto", "hdr", "night", "portrait",
					"landscape", "action", "sports"},
			{"pref_camera_focusmode_key", "auto", "auto", "continuous-picture", "macro",
					"infinity", "fixed"},
			{"pref_camera_exposure_key", "0", "-2", "-1", "0", "1", "2"},
			{"pref_camera_zoom_key", "1", "0", "1", "2", "3", "4"},
			{"pref_camera_saturation_key", "0", "-2", "-1", "0", "1", "2"},
			{"pref_camera_denoise_key", "denoise-off", "denoise-off", "denoise-on"},
			{"pref_camera_sharpness_key", "0", "0", "1", "2"},
			{"pref_camera_facedetection_key", "off", "off", "on"},
			{"pref_onscreen_focus_area_key", "off", "off", "on"},
			{"pref_onscreen_metering_area_key", "off", "off", "on"},
			{"pref_postprocessing_key", "off", "off", "on"},
			{"pref_camera_recordlocation_key", "off", "off", "on"},
			{"pref_capture_animation_key", "on", "off", "on"},
			{"pref_flash_charging_sound_key", "off", "off", "on"},
	};

	/**
	 * The free-text settings (the HDR merge values) and their defaults.
	 */
	private static final String[] TEXT_KEYS = {"pref_camera_hdr_contrast_key",
			"pref_camera_hdr_saturation_key", "pref_camera_hdr_globalcontrast_key"};
	private static final int[] TEXT_DEFAULTS = {R.string.pref_camera_hdr_contrast_default,
			R.string.pref_camera_hdr_saturation_default,
			R.string.pref_camera_hdr_globalcontrast_default};

	SharedPreferences sharedPreferences;
	final LinkedHashMap<String, ListPreference> preferences = new LinkedHashMap<>();

	PreferenceGroup(Context context) {
		SharedPreferences common = PreferenceManager.getDefaultSharedPreferences(context);
		useCamera(context, common.getString("pref_camera_id_key", "0"));
		for (String[] row : DEFINITIONS) {
			SharedPreferences store = row[0].equals("pref_camera_id_key") ? common : sharedPreferences;
			preferences.put(row[0], new ListPreference(store, row[0],
					Arrays.copyOfRange(row, 2, row.length, CharSequence[].class), row[1]));
		}
		for (int i = 0; i < TEXT_KEYS.length; i++) {
			preferences.put(TEXT_KEYS[i], new ListPreference(sharedPreferences, TEXT_KEYS[i],
					new CharSequence[0], context.getString(TEXT_DEFAULTS[i])));
		}
	}

	/**
	 * Makes the settings those of the camera with that id, kept in its store.
	 */
	void useCamera(Context context, String cameraId) {
		sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences_" + cameraId,
				Context.MODE_PRIVATE);
		for (ListPreference preference : preferences.values()) {
			if (!preference.key.equals("pref_camera_id_key")) {
				preference.sharedPreferences = sharedPreferences;
			}
		}
	}

	/**
	 * The setting of that key, or null for an unknown key.
	 */
	ListPreference findPreference(String key) {
		return preferences.get(key);
	}

	/**
	 * Whether the stored value, else the setting's default, is "on".
	 */
	boolean isOn(String key) {
		return isOn(key, findPreference(key).defaultValue);
	}

	/**
	 * Whether the stored value, else def, is "on".
	 */
	boolean isOn(String key, String def) {
		return "on".equals(getString(key, def));
	}

	/**
	 * The stored value, else def.
	 */
	String getString(String key, String def) {
		ListPreference preference = findPreference(key);
		return (preference == null ? sharedPreferences : preference.sharedPreferences).getString(key, def);
	}
}
