/*
 * Displays the about layout as a plain screen; it holds no state and reacts only to its own
 * creation.
 */
package com.ralnodex.visualscandemo;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the application's name and version.
 */
public class AboutActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
