package com.talromex.mway.mobilepartner.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in one SharedPreferences file. A key must be read back with the
 * type it was written with: reading it as another type throws ClassCastException, as
 * SharedPreferences does (the "my_answer" migration in LoginManager and ServiceManager relies on
 * that).
 */
public class SettingUtils {

    private static final String PREFS_NAME = "mobilepartner_settings";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getSetting(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static boolean getSetting(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static int getSetting(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    /**
     * Writes synchronously, so the value is on disk even if the process is killed right after.
     */
    public static boolean setSetting(Context context, String key, String value) {
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean setSetting(Context context, String key, boolean value) {
        return getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean setSetting(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean delSetting(Context context, String key) {
        return getPreferences(context).edit().remove(key).commit();
    }
}
