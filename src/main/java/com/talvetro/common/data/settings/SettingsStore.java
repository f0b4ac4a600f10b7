package com.talvetro.common.data.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public final class SettingsStore {
	private final SharedPreferences preferences;
	
	public SettingsStore(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * The value stored under key, or "" when none is stored.
	 */
	public String getString(String key) {
		return preferences.getString(key, "");
	}
}
