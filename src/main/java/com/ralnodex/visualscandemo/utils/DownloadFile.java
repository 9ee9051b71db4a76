/*
 * Downloads one URL on an AsyncTask into a given directory, naming the file after the URL's last
 * path segment. start stores the callbacks and launches the task, and cancel flags it to stop.
 * Progress goes to the progress callback as a percentage, and completion goes to the done
 * callback. That callback gets the path on success, (null, true, false) on an I/O error and (null,
 * true, true) after cancellation. Each call to start replaces the stored task, so cancel reaches
 * only the latest one.
 */
package com.ralnodex.visualscandemo.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile {

    /**
     * The read timeout applies to each blocking read, and the connect timeout applies to opening
     * the connection.
     */
    public static final int URL_READ_TIMEOUT = 50000; // in milliseconds
    public static final int URL_CONNECTION_TIMEOUT = 5000; // in milliseconds

    /**
     * Also serves as the chunk size used to estimate progress.
     */
    private static final int MAX_BUFFER_SIZE = 1024; // in bytes

    protected String url = null;
    protected OnDoneCallback doneCallback = null;
    protected OnProgressCallback progressCallback = null;
    protected AsyncTask<String,Integer,String> downloadTask = null;

    public interface OnDoneCallback { void done(String file, boolean bErr, boolean bCancelled); }
    public interface OnProgressCallback  { void progress(int percComplete); }

    public void start(String url, String pathname, OnDoneCallback doneCallback, OnProgressCallback progressCallback) {

        this.url = url;

        this.doneCallback = doneCallback;
        this.progressCallback = progressCallback;

        downloadTask = new DownloadFileTask();
        downloadTask.execute(url, pathname);
    }

    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    protected String getFilename(String url) {
        String name = url;
        int slash = url.lastIndexOf(File.separator);
        if (slash > 0) {
            name = url.substring(slash + 1);
        }
        return name;
    }

    private class DownloadFileTask extends AsyncTask<String,Integer,String> {

        @Override
        protected String doInBackground(String... strings) {

            // Arguments arrive in the order start passes them: URL first, directory second.
            String pathname = strings[1];
            String filename = getFilename(strings[0]);

            // Kept so it can be returned on success or used to delete the partial file on error.
            String filepath = String.format("%s/%s", pathname, filename);

            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL fileUrl = new URL(strings[0]);

                URLConnection connection = fileUrl.openConnection();
                connection.setConnectTimeout(URL_CONNECTION_TIMEOUT);
                connection.setReadTimeout(URL_READ_TIMEOUT);
                connection.setUseCaches(true);
                // The timeouts are set before connecting, because they must be in place before the
                // connection opens.
                connection.connect();
                is = connection.getInputStream();

                File dir = new File(pathname);
                // The result of mkdirs is ignored; if the directory cannot be made, opening the
                // output stream throws and takes the error path.
                dir.mkdirs();
                File outputFile = new File(dir, filename);
                fos = new FileOutputStream(outputFile);

                // The length in 1024-byte chunks. For example, 10240 bytes gives 10 chunks, so each
                // read adds 10 percent. Reads can return fewer bytes, so progress is approximate. An
                // unknown length (-1) leaves progress at 0 until the end.
                float totalChunks = (float)connection.getContentLength() / MAX_BUFFER_SIZE;

                // A zero or negative total gives an increment of 0 instead of dividing by it.
                float progress_inc = totalChunks > 0 ? 100.f / totalChunks : 0.f;
                float progress = 0.f;

                byte[] buffer = new byte[MAX_BUFFER_SIZE];
                int length = 0;
                while ((length = is.read(buffer)) != -1) {
                    // Cancellation is checked once per chunk. cancel(true) therefore stops the
                    // loop after at most one more read, deletes the partial file and returns null,
                    // after which AsyncTask calls onCancelled instead of onPostExecute.
                    if (!isCancelled()) {
                        fos.write(buffer, 0, length);
                        progress += progress_inc;
                        publishProgress(Math.round(progress));
                    }
                    else {
                        is.close();
                        fos.close();
                        outputFile.delete();
                        return null;
                    }
                }

                is.close();
                fos.close();
            }
            catch (IOException e) {
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                // Removes any partly written file; the null path then marks the failure for
                // onPostExecute.
                File file = new File(filepath);
                file.delete();
                filepath = null;
            }

            return filepath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            // Runs on the UI thread, so the callback may update views.
            if (progressCallback != null) progressCallback.progress(percent[0]);
        }

        @Override
        protected void onPostExecute(String file) {
            super.onPostExecute(file);

            // Progress is forced to 100 before completion, even when the download failed.
            if (progressCallback != null) progressCallback.progress(100);
            // The error flag is true exactly when no path was produced; the cancelled flag is
            // always false here.
            if (doneCallback != null) doneCallback.done(file, file == null, false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Cancellation always reports no file, error set and cancelled set.
            if (doneCallback != null) doneCallback.done(null, true, true);
        }
    }
}
