/*
 * Stores the theme's primary and secondary colours as ints in a separate private SharedPreferences
 * file named "theme", alongside the same generic typed get/set helpers. The colour getters fall
 * back to DEFAULT_COLOR, and contains lets callers tell an unset key from a stored value.
 */
package com.adyen.adyenpos.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class ThemePreferences {

	private SharedPreferences prefs;
	public static final String PREFS_NAME = "theme";

	public static final String PRIMARY_COLOR = "primaryColor";
	/**
	 * The stored key is this exact string; renaming it would leave colours already saved under it
	 * unread.
	 */
	public static final String SECONDARY_COLOR = "secodarycolor";
	public static final String DEFAULT_COLOR_HTML = "#ff3d892d";
	/**
	 * Parsed once at class load from the #AARRGGBB string, so both colours share this default
	 * until they are set.
	 */
	public static final int DEFAULT_COLOR = Color.parseColor(DEFAULT_COLOR_HTML);

	public ThemePreferences(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, 0);
	}

	public boolean contains(String name) {
		return prefs.contains(name);
	}

	public String getPreference(String name) {
		return prefs.getString(name, "");
	}

	public int getPreferenceInt(String name) {
		return prefs.getInt(name, 0);
	}

	public long getPreferenceLong(String name) {
		return prefs.getLong(name, 0L);
	}

	public boolean getPreferenceBoolean(String name) {
		return prefs.getBoolean(name, false);
	}

	public void setPreference(String name, String value) {
		prefs.edit().putString(name, value).commit();
	}

	public void setPreferenceInt(String name, int value) {
		prefs.edit().putInt(name, value).commit();
	}

	public void setPreferenceLong(String name, long value) {
		prefs.edit().putLong(name, value).commit();
	}

	public void setPreferenceBoolean(String name, boolean value) {
		prefs.edit().putBoolean(name, value).commit();
	}

	public int getPrimaryColor() {
		// Reads with DEFAULT_COLOR instead of going through getPreferenceInt, whose 0 default
		// would be fully transparent black.
		return prefs.getInt(PRIMARY_COLOR, DEFAULT_COLOR);
	}

	public void setPrimaryColor(int primaryColor) {
		setPreferenceInt(PRIMARY_COLOR, primaryColor);
	}

	public int getSecondaryColor() {
		return prefs.getInt(SECONDARY_COLOR, DEFAULT_COLOR);
	}

	public void setSecondaryColor(int secondaryColor) {
		setPreferenceInt(SECONDARY_COLOR, secondaryColor);
	}

}
