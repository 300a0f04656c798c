package com.solronia.camera;

import android.content.SharedPreferences;

/**
 * One setting of the camera: its key, the values it offers and its default. The value lives in the
 * SharedPreferences it is given. The entries are the shown labels and the stored values too
 * (callers parse and store entries directly). A setting without entries takes free text.
 */
final class ListPreference {
	SharedPreferences sharedPreferences;
	final String key;
	CharSequence[] entries;
	String defaultValue;

	ListPreference(SharedPreferences sharedPreferences, String key, CharSequence[] entries,
			String defaultValue) {
		this.sharedPreferences = sharedPreferences;
		this.key = key;
		this.entries = entries;
		this.defaultValue = defaultValue;
	}

	/**
	 * The stored value, else the default.
	 */
	String getValue() {
		return sharedPreferences.getString(key, defaultValue);
	}

	void setValue(String value) {
		sharedPreferences.edit().putString(key, value).apply();
	}

	void setValueIndex(int index) {
		setValue(entries[index].toString());
	}

	/**
	 * The index of the value among the entries, or -1.
	 */
	int findIndexOfValue(String value) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].toString().equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
