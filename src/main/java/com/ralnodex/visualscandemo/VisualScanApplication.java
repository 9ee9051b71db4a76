/*
 * Keeps the user name in memory and copies it to and from a private preferences file.
 * restoreUsername loads it, giving "" when none is stored. After the field changes, storeUsername
 * must be called for the name to survive a restart.
 */
package com.ralnodex.visualscandemo;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * Global application state: the user name, kept in the app's shared preferences.
 */
public class VisualScanApplication extends Application {
    private static final String PREFERENCES_NAME = "VisualScan";
    private static final String PREFERENCES_USERNAME = "username";

    /** Never null: "" when no name is stored. */
    public String username = "";

    public void restoreUsername() {
        username = getPreferences().getString(PREFERENCES_USERNAME, "");
    }

    public void storeUsername() {
        getPreferences().edit().putString(PREFERENCES_USERNAME, username).commit();
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }
}
