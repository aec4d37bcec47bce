package cc.ixladex.commonlib.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import cc.ixladex.commonlib.application.BaseApplication;

/**
 * Stores objects as Gson JSON in the application's default SharedPreferences.
 */
public class SharedPreferencesHelper {

    private static final Gson GSON = new Gson();

    private SharedPreferencesHelper() {
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
    }

    /**
     * Saves the value as JSON under the key; null is saved as JSON null.
     */
    public static void saveJSON(String key, Object value) {
        preferences().edit().putString(key, GSON.toJson(value)).apply();
    }

    /**
     * The object saved under the key, or null when nothing was saved there.
     */
    public static <T> T getJSON(String key, Class<T> clazz) {
        String json = preferences().getString(key, null);
        if (json == null) {
            return null;
        }
        return GSON.fromJson(json, clazz);
    }
}
