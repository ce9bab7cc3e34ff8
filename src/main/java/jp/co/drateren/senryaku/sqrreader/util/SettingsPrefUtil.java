/*
 * Static helpers read and write two string settings in the app-private "settings"
 * SharedPreferences file. Each call opens the file by name and needs no shared state. Getters
 * return an empty string for a key that has never been written.
 */
package jp.co.drateren.senryaku.sqrreader.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefUtil {

    private static final String KEY_URL = "setting_url_key";
    private static final String KEY_CACHE_CLEAR = "setting_cache_clear_key";
    public static final String PREF_FILE_NAME = "settings";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getUrl(Context context) {
        SharedPreferences shared = getSharedPreferences(context);
        // The empty-string default lets callers tell "never set" apart from a stored URL.
        return shared.getString(KEY_URL, "");
    }

    public static void setUrl(Context context, String url) {
        SharedPreferences shared = getSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(KEY_URL, url);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // later getUrl in the same process sees the new value.
        editor.apply();
    }

    public static String getCacheClear(Context context) {
        SharedPreferences shared = getSharedPreferences(context);
        return shared.getString(KEY_CACHE_CLEAR, "");
    }

    public static void setCacheClear(Context context, String clearStr) {
        SharedPreferences shared = getSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        // The string is stored exactly as passed, with no check of its format.
        editor.putString(KEY_CACHE_CLEAR, clearStr);
        editor.apply();
    }
}
