/*
 * A title-less dialog showing a caller-set title and two buttons whose click handlers the caller
 * supplies. onCreate reads title and both listeners only once, when the dialog is first built.
 * They must be set before the first show; later setter calls change the fields but not the buttons
 * already wired.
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
 * Used to show a dialog to a specific grid item to allow adding new objects
 * and initiating the visual scanning process.
 */
public class ActionDialog extends Dialog {
    private Button btnAdd;
    private Button btnScan;

    public String                       title;
    private View.OnClickListener listenerAdd;
    private View.OnClickListener listenerScan;

    public ActionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* set dialog specific properties */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.action);

        TextView txtTitle = (TextView)  findViewById(R.id.action_title);
        txtTitle.setText(title);
        btnAdd      = (Button) findViewById(R.id.action_dataset_add);
        btnAdd.setOnClickListener(listenerAdd);
        btnScan     = (Button) findViewById(R.id.action_dataset_scan);
        btnScan.setOnClickListener(listenerScan);
    }

    /**
     * Stored only; it takes effect at the next onCreate.
     */
    public void setDatasetAddButton(View.OnClickListener listener) {
        this.listenerAdd = listener;
    }
    public void setDatasetScanButton(View.OnClickListener listener) {
        this.listenerScan = listener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
