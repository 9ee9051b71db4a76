/*
 * A scale-themed dialog showing a label, description and buy buttons, and a close button.
 * Description and buy both use the one caller-supplied listener, read in onCreate, so it must be
 * set before the first show. The label is read in onStart, so a new value set between shows
 * appears the next time the dialog starts.
 */
package com.ralnodex.visualscandemo.show;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralnodex.visualscandemo.R;

/**
 * Given a label, this dialog will show a simple text box including a description and buy contextual button.
 */
public class LabelDialog extends Dialog implements View.OnClickListener {
    public String   label = "";

    private TextView    txtLabel;
    public Button       btnDescription;
    public Button       btnBuy;
    private Button      btnClose;

    public View.OnClickListener listener;

    public LabelDialog(Context context) {
        super(context, R.style.DialogScaleTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* set dialog specific properties */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.label);

        txtLabel = (TextView) findViewById(R.id.label_id);

        btnDescription = (Button)   findViewById(R.id.label_button_description);
        // Both buttons share one listener, which can tell them apart by comparing the view to the
        // public btnDescription and btnBuy fields.
        btnDescription.setOnClickListener(listener);

        btnBuy      = (Button)      findViewById(R.id.label_button_buy);
        btnBuy.setOnClickListener(listener);

        btnClose    = (Button)      findViewById(R.id.label_button_close);
        btnClose.setOnClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set here, not in onCreate, so each start shows the current label.
        txtLabel.setText(label);
    }

    @Override
    public void onClick(View v) {
        if (v == btnClose) {
            // Closing goes through cancel(), so any cancel listener registered on the dialog runs.
            cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
