package velsatec.com.arduinocommanderapp.utils;

import android.content.Context;

/**
 * Reads and writes strings in the "commanderPrefs" preferences that the rest of the app uses.
 */
public class PrefUtilities {

    /**
     * Returns the string stored under key, or "" when there is none.
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
