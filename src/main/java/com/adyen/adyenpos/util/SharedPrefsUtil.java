/*
 * Keeps string values in the app's default SharedPreferences: save writes with a synchronous
 * commit, get returns the stored string or the caller's default, and remove deletes a key. Get and
 * remove log any exception and swallow it instead of throwing. The two key constants name where
 * the active staff member's name and PIN are kept.
 */
package com.adyen.adyenpos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SharedPrefsUtil {

    private static final String tag = "adyen-ui-" + SharedPrefsUtil.class.getSimpleName();

    public static final String PREFS_ACTIVE_USER_NAME_KEY = "KEY_ACTIVE_USER_NAME";
    public static final String PREFS_ACTIVE_USER_KEY = "KEY_ACTIVE_USER_PIN";

    public static void saveToSharedPrefs(Context context, String key, String value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes before it returns, so a read straight after sees the value; its boolean
        // result is ignored.
        editor.commit();
    }

    public static String getFromSharedPrefs(Context context, String key,
                                            String defaultValue) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // getString throws if the key holds a non-string value; the catch then returns the
            // caller's default unchanged.
            defaultValue = prefs.getString(key, defaultValue);
        } catch (Exception e) {
            Log.e(tag, "No preference was found for given key: " + key);
        }
        return defaultValue;
    }

    public static void removeFromSharedPrefs(Context context, String key) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            Log.e(tag, "No preference to delete was found for given key: " + key);
        }
    }
}
