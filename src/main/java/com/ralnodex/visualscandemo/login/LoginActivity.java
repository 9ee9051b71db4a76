/*
 * Shows a login screen that fills its text field with the username restored by the application
 * object. When the login button is tapped, it copies the edited text back into that object, stores
 * it, and finishes with RESULT_OK. restoreUsername runs before username is read, so the field
 * shows the saved value and not whatever the object held at startup.
 */
package com.ralnodex.visualscandemo.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnodex.visualscandemo.R;
import com.ralnodex.visualscandemo.VisualScanApplication;

/**
 * Simple login activity to request and store the username.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    protected VisualScanApplication VisualScanApp;
    protected EditText  edtUsername;
    protected Button    btnLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        /* get global application variables */
        VisualScanApp = (VisualScanApplication) getApplication();

        /* set application version string */
        TextView txtVersion = (TextView) findViewById(R.id.login_textview_version);
        // Produces the app_version string, a space, then "1.0".
        String   strVersion = String.format("%s %s", getString(R.string.app_version), "1.0");
        txtVersion.setText(strVersion);

        /* get user defined username */
        VisualScanApp.restoreUsername();
        edtUsername = (EditText) findViewById(R.id.login_edittext_username);
        edtUsername.setText(VisualScanApp.username);
        // The hint is set only when the restored name is empty, so a saved name is never hidden
        // behind hint text.
        if (VisualScanApp.username.length() == 0) {
            edtUsername.setHint(getString(R.string.login_str_username));
        }
        btnLogin    = (Button) findViewById(R.id.login_button_login);
        btnLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity is the single click listener, so it compares the source view to the login
        // button.
        if (v == btnLogin) {
            // The field is assigned before storeUsername is called.
            VisualScanApp.username = edtUsername.getText().toString();
            VisualScanApp.storeUsername();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

}
