package com.bravetec.fruitlinks;

import android.content.Context;

/**
 * The player's settings, read from the app's SharedPreferences.
 */
public class SettingsStore {
    static final String PREFS_NAME = "settings";
    public boolean muted;

    private SettingsStore(Context context) {
        // Read once, here; a later change needs a fresh getInstance call. A missing key counts as
        // not muted.
        muted = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("muted", false);
    }

    /** Reads the settings as they stand now. */
    public static SettingsStore getInstance(Context context) {
        return new SettingsStore(context);
    }
}
