/*
 * Opens the login screen for a result as soon as the launcher is created. On that result it either
 * opens the dataset list or opens nothing. Either way the launcher then finishes, so it never
 * stays on the back stack.
 */
package com.ralnodex.visualscandemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnodex.visualscandemo.login.LoginActivity;
import com.ralnodex.visualscandemo.show.ShowListActivity;

/**
 * Launcher: asks for the login, then opens the dataset list once the login is completed.
 */
public class MainActivity extends Activity {
    /**
     * Request code that lets onActivityResult tell the login's result apart from any other result.
     */
    private static final int REQUEST_LOGIN = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LoginActivity returns RESULT_OK only when Login was pressed; Back leaves the app.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            startActivity(new Intent(this, ShowListActivity.class));
        }
        finish();
    }
}
