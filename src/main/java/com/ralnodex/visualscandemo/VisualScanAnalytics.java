/*
 * Turns a camera frame into a JPEG and saves it, with the user name and label, as a row of one of
 * two back-end classes: one for recognised frames and one for learned frames. Both public methods
 * pass through trackAppImage. That method does work only when the inherited analytics object is
 * set and tracking is on; otherwise the frame is left untouched.
 */
package com.ralnodex.visualscandemo;

import android.graphics.Bitmap;

import com.parse.ParseObject;
import com.ralnodex.visualscandemo.utils.AnalyticsUtils;
import com.ralnodex.visualscandemo.utils.ParseUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Application analytics: the counters of AnalyticsUtils plus the recognized and learned frames.
 */
public class VisualScanAnalytics extends AnalyticsUtils {

    protected static final String ANALYTICS_RECOGNIZED_CLASS = "RecognizedImage";
    protected static final String ANALYTICS_LEARNT_CLASS = "LearntImage";

    protected static final String ANALYTICS_FIELD_LABEL = "label";
    protected static final String ANALYTICS_FIELD_IMAGE = "image";
    protected static final String ANALYTICS_IMAGE_FILENAME = "image.jpg";

    private static final int ANALYTICS_IMAGE_QUALITY = 80;

    public static void trackAppRecognizedImage(String username, String label, ByteBuffer frame, int width, int height) {
        trackAppImage(ANALYTICS_RECOGNIZED_CLASS, username, label, frame, width, height);
    }

    public static void trackAppLearntImage(String username, String label, ByteBuffer frame, int width, int height) {
        trackAppImage(ANALYTICS_LEARNT_CLASS, username, label, frame, width, height);
    }

    /**
     * Stores the colour frame (4 bytes a pixel) as a JPEG under the user name and label, on the
     * same condition as trackAppAction.
     */
    protected static void trackAppImage(String className, String username, String label, ByteBuffer frame, int width, int height) {
        if (analytics != null && tracking) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer reads from the buffer's position and advances it, so the buffer
            // must hold width × height × 4 bytes from there, e.g. 1,228,800 for 640×480. The
            // rewind below returns the position to the start so the caller can keep using the
            // frame.
            bitmap.copyPixelsFromBuffer(frame);
            frame.rewind();

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, ANALYTICS_IMAGE_QUALITY, jpeg);
            // The bitmap is needed only for compression, so its pixel memory is freed at once.
            bitmap.recycle();

            ParseObject image = new ParseObject(className);
            image.put(ANALYTICS_FIELD_USERNAME, username);
            image.put(ANALYTICS_FIELD_LABEL, label);
            image.put(ANALYTICS_FIELD_IMAGE, ParseUtils.createParseFile(ANALYTICS_IMAGE_FILENAME, jpeg.toByteArray()));
            // Saved without a callback, so a failed save is never reported to the caller.
            image.saveInBackground();
        }
    }
}
