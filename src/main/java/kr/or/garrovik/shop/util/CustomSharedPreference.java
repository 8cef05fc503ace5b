/*
 * Wraps one static SharedPreferences file with typed string, int and boolean getters and setters.
 * The file is opened by init, so init must run before any setter. Getters fall back to the given
 * default on any exception. Setters write asynchronously through apply.
 */
package kr.or.garrovik.shop.util;

import android.content.Context;
import android.content.SharedPreferences;

import kr.or.garrovik.shop.R;

public class CustomSharedPreference {

    public static final String SESSION_ID = "session_id";
    public static final String TOKEN_ID = "token_id";

    /**
     * Null until init runs. After that it is never replaced, so later init calls with another
     * context keep the first file.
     */
    private static SharedPreferences pref;

    public static String getPreferenced(String key, String defaultValue) {
        try {
            // If pref is still null, the NullPointerException is caught below and the default is
            // returned. A key stored with another type throws ClassCastException and also gives
            // the default.
            return pref.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void setPreferenced(String key, String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static int getPreferenced(String key, int defaultValue) {
        try {
            return pref.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean getPreferenced(String key, boolean defaultBoolean) {
        try {
            return pref.getBoolean(key, defaultBoolean);
        } catch (Exception e) {
            return defaultBoolean;
        }
    }

    public static void setPreferenced(String key, boolean value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setPreferenced(String key, int value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void init(Context context) {
        if (pref == null) {
            pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        }
    }
}
