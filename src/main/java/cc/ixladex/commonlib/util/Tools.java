package cc.ixladex.commonlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device and package facts: a stable id for this install, the version name, the SD card path.
 */
public class Tools {

    private static final String KEY_UNIQUE_ID = "commonlib_unique_id";

    private Tools() {
    }

    /**
     * Settings.Secure.ANDROID_ID, or, where that is empty, a random UUID made once and kept in the
     * default SharedPreferences.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        synchronized (Tools.class) {
            id = preferences.getString(KEY_UNIQUE_ID, null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_UNIQUE_ID, id).apply();
            }
        }
        return id;
    }

    /**
     * The versionName of the context's package, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The path of the primary external storage.
     */
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
