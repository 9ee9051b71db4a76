package com.ralnodex.visualscandemo.show;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnodex.visualscandemo.R;
import com.ralnodex.visualscandemo.utils.DownloadFile;

/**
 * Used to download visual feature datasets.
 * It includes a progress bar and is cancelable.
 */
public class DownloadDialog extends Dialog {
    /**
     * done() gets error=true, cancelled=true when the dialog is cancelled, and cancelled=false
     * with the download's error flag on completion.
     */
    public interface OnDoneCallback {
        void done(boolean error, boolean cancelled);
    }

    public String title;
    public String url;
    public String path;

    private DownloadFile    downloadFile;
    private ProgressBar     progressBar;

    protected OnDoneCallback doneCallback;

    public DownloadDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* set dialog specific properties */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download);

        TextView txtTitle = (TextView) findViewById(R.id.download_title);
        txtTitle.setText(title);
        progressBar = (ProgressBar) findViewById(R.id.download_progressbar);
        progressBar.setProgress(0);
        // The download starts when the dialog is created, so url and path must be set before
        // show().
        downloadFile(url, path);
    }

    @Override
    public void onBackPressed() {
        // The transfer is stopped first; super.onBackPressed() then cancels the dialog, which
        // reports done(true, true).
        if (downloadFile != null) {
            downloadFile.cancel();
        }
        super.onBackPressed();
    }

    @Override
    public void cancel() {
        // Every cancel path (Back, a touch outside, cancel()) stops the transfer.
        if (downloadFile != null) {
            downloadFile.cancel();
        }
        if (doneCallback != null)
            doneCallback.done(true, true);
        super.cancel();
    }

    public void show(OnDoneCallback doneCallback) {
        // Stored before super.show() because showing creates the dialog, which starts the download
        // that reports through this callback.
        this.doneCallback = doneCallback;
        super.show();
    }

    /**
     * Download a file with a given url and store it to a given path.
     * @param url input URL of the file
     * @param path output file (+path)
     */
    public void downloadFile(String url, String path) {
        // Kept in a field so onBackPressed() can cancel the running transfer.
        downloadFile = new DownloadFile();
        downloadFile.start(url, path, new DownloadFile.OnDoneCallback() {
            @Override
            public void done(String filename, boolean error, boolean cancelled) {
                // A cancelled download was already reported through cancel().
                if (doneCallback != null && !cancelled)
                    doneCallback.done(error, false);
                dismiss();
            }
        }, new DownloadFile.OnProgressCallback() {
            @Override
            public void progress(int percent) {
                // Percent is expected in 0..100, the default ProgressBar range.
                progressBar.setProgress(percent);
            }
        });
    }
}
