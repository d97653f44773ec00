/*
 * Keeps a private SharedPreferences file, named by the caller or "ACleaner" by default, and reads,
 * writes or removes string and int values in it; each write opens its own editor and commits it
 * with apply(), which stores the change asynchronously.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A class for basic manipulations with SharedPreferences
 */

public class PreferencesHelper {
    private SharedPreferences settings;
    public static final String SHOWN_COUNTER = "shown_counter";

    public PreferencesHelper(Context c) {
        settings = c.getSharedPreferences("ACleaner", Context.MODE_PRIVATE);
    }

    public PreferencesHelper(String preferences, Context context) {
        settings = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
    }

    /**
     * A key counts as present only when a non-null string is stored under it.
     */
    boolean isExist(String key) {
        return !(settings.getString(key, null) == null);
    }

    public String getStringfromPref(String key) {
        return settings.getString(key, null);
    }

    /**
     * A missing key reads as 0, so a stored 0 and an absent key look the same.
     */
    public int getIntFromPref(String key){ return settings.getInt(key, 0);}

    void writeString(String key, String value) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.apply();
    }

    public void removeValue(String key) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.remove(key);
        preferencesEditor.apply();
    }

    public void putIntToPref(String key, int value) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putInt(key, value);
        preferencesEditor.apply();
    }

}
