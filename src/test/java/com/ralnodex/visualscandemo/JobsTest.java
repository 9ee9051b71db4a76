/*
 * End-to-end tests of every job a user does with datasets, from login to analytics, each starting
 * again from the launcher through AppDriver. The back end and the app's files are shared within a
 * run. Each test therefore uses its own user name and checks only its own rows and files. The
 * analytics test turns the analytics switch off and restores it before ending.
 */
package com.ralnodex.visualscandemo;

import static com.ralnodex.visualscandemo.AppDriver.EMPTY_DATASET;
import static com.ralnodex.visualscandemo.AppDriver.answer;
import static com.ralnodex.visualscandemo.AppDriver.camera;
import static com.ralnodex.visualscandemo.AppDriver.datasets;
import static com.ralnodex.visualscandemo.AppDriver.downloaded;
import static com.ralnodex.visualscandemo.AppDriver.downloadedFile;
import static com.ralnodex.visualscandemo.AppDriver.downloads;
import static com.ralnodex.visualscandemo.AppDriver.entries;
import static com.ralnodex.visualscandemo.AppDriver.find;
import static com.ralnodex.visualscandemo.AppDriver.frame;
import static com.ralnodex.visualscandemo.AppDriver.idle;
import static com.ralnodex.visualscandemo.AppDriver.launch;
import static com.ralnodex.visualscandemo.AppDriver.learn;
import static com.ralnodex.visualscandemo.AppDriver.login;
import static com.ralnodex.visualscandemo.AppDriver.menu;
import static com.ralnodex.visualscandemo.AppDriver.next;
import static com.ralnodex.visualscandemo.AppDriver.saveDataset;
import static com.ralnodex.visualscandemo.AppDriver.tap;
import static com.ralnodex.visualscandemo.AppDriver.texts;
import static com.ralnodex.visualscandemo.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.ralnodex.visualscandemo.camera.CameraActivity;
import com.ralnodex.visualscandemo.camera.CameraLearnActivity;
import com.ralnodex.visualscandemo.show.LabelDialog;
import com.ralnodex.visualscandemo.show.ShowListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** One test a job, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Back at the login gives no OK result, so the launcher finishes without starting anything. A
     * completed login opens the list.
     */
    @Test
    public void logsIn() throws Exception {
        Activity main = launch();
        Intent forLogin = shadowOf(main).peekNextStartedActivity();
        Activity login = next(main);
        assertEquals("Version 1.0", ((TextView) login.findViewById(R.id.login_textview_version)).getText().toString());
        EditText name = login.findViewById(R.id.login_edittext_username);
        assertEquals("User name", name.getHint().toString());
        name.setText("nobody");
        login.onBackPressed();
        // The result is delivered by hand, as Android would once the login screen finishes.
        shadowOf(main).receiveResult(forLogin, shadowOf(login).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        assertTrue(login("ann") instanceof ShowListActivity);
        // A fresh launch pre-fills the field with the name stored at the last completed login.
        assertEquals("ann", ((EditText) next(launch()).findViewById(R.id.login_edittext_username)).getText().toString());
    }

    /**
     * Listing shows the user's own datasets and shared ones, then the local dataset. Synchronising
     * animates its button and removes downloaded files no dataset points to.
     */
    @Test
    public void listsAndSyncs() throws Exception {
        // An empty user makes a dataset shared; another user's dataset must not be listed.
        saveDataset("", "Shared", EMPTY_DATASET);
        saveDataset("bea", "Older", EMPTY_DATASET);
        saveDataset("someone", "Not shown", EMPTY_DATASET);
        saveDataset("bea", "Newer", EMPTY_DATASET);
        Activity show = login("bea");
        List<String> titles = new ArrayList<String>();
        for (ParseObject dataset : datasets(show)) {
            titles.add(dataset.getString("title"));
        }
        // The user's own datasets come first, newest first; the shared one is only checked to be
        // present.
        assertEquals("Newer", titles.get(0));
        assertEquals("Older", titles.get(1));
        assertTrue(titles.contains("Shared"));
        assertFalse(titles.contains("Not shown"));
        // The local dataset is the last cell, and right after login its file exists as an empty
        // dataset.
        assertEquals("VisualScan Test", titles.get(titles.size() - 1));
        assertTrue(show.findViewById(R.id.about_button).isEnabled());
        assertTrue(show.findViewById(R.id.camera_button).isEnabled());
        assertArrayEquals(EMPTY_DATASET, Files.readAllBytes(new File(downloads(show), "dataset_local.bin").toPath()));

        File unlinked = new File(downloads(show), "gone.bin");
        unlinked.createNewFile();
        show.findViewById(R.id.synchronize_button).performClick();
        // The button shows an animation while the sync runs and drops it once the queued work has
        // been idled.
        assertTrue(show.findViewById(R.id.synchronize_button).getBackground() instanceof AnimationDrawable);
        idle();
        assertFalse(show.findViewById(R.id.synchronize_button).getBackground() instanceof AnimationDrawable);
        assertFalse(unlinked.exists());
    }

    /**
     * Tapping a cloud-only dataset downloads it through a dialog with a title and a progress bar.
     */
    @Test
    public void downloadsADataset() throws Exception {
        // 5000 bytes with only the last one set, so a truncated download would not match.
        byte[] content = new byte[5000];
        content[4999] = 7;
        ParseObject dataset = saveDataset("cid", "To download", content);
        Activity show = login("cid");
        tap(show, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("To download", ((TextView) dialog.findViewById(R.id.download_title)).getText().toString());
        assertNotNull(dialog.findViewById(R.id.download_progressbar));

        File file = downloadedFile(show, dataset);
        // The download runs off the main thread, so the test waits for the dialog to close instead
        // of idling once.
        waitFor(() -> !dialog.isShowing());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        idle();
        // Once stored, the cell turns blue, the colour of locally stored datasets.
        assertEquals(R.drawable.item_blue, shadowOf(((GridView) show.findViewById(R.id.gridview_items)).getChildAt(0).getBackground()).getCreatedFromResId());
    }

    /**
     * Learns a scene into the local dataset, then scans with it from the dataset's action dialog.
     */
    @Test
    public void scans() throws Exception {
        Activity show = login("dan");
        learn(show, "mug", 1);
        tap(show, datasets(show).size() - 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_dataset_scan).performClick();
        CameraActivity camera = (CameraActivity) next(show);

        // Scene 2, a checkerboard, must not match the learned gradient, so no label appears.
        frame(camera, 2);
        assertFalse(camera.isShowingLabel());
        frame(camera, 1);
        assertTrue(camera.isShowingLabel());
        LabelDialog label = (LabelDialog) ShadowDialog.getLatestDialog();
        assertEquals("mug", ((TextView) label.findViewById(R.id.label_id)).getText().toString());
        // A recognition vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) camera.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());

        // The description button searches the web for the label and closes the label dialog.
        label.btnDescription.performClick();
        Intent search = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("mug", search.getStringExtra(SearchManager.QUERY));
        assertFalse(camera.isShowingLabel());

        long now = SystemClock.uptimeMillis();
        // A touch on the preview asks the camera to autofocus.
        camera.findViewById(R.id.camera_preview).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shadowOf(camera(camera)).hasRequestedAutoFocus());
        camera.findViewById(R.id.camera_close).performClick();
        assertTrue(camera.isFinishing());
    }

    /**
     * Learns through the context menu rather than the tap dialog that learn() uses.
     */
    @Test
    public void learns() throws Exception {
        Activity show = login("eve");
        menu(show, datasets(show).size() - 1, R.string.showlist_item_learn);
        Activity learn = next(show);
        assertTrue(learn instanceof CameraLearnActivity);
        // An empty label is refused with a toast, and the label is then given in the latest
        // dialog.
        answer("", AlertDialog.BUTTON_POSITIVE);
        assertEquals(show.getString(R.string.camera_learn_label_error), ShadowToast.getTextOfLatestToast());
        answer("mug", AlertDialog.BUTTON_POSITIVE);

        learn.findViewById(R.id.camera_add).performClick();
        frame(learn, 1);
        // Add followed by one frame learns it: a toast confirms it and the device vibrates.
        assertEquals(show.getString(R.string.camera_learn_label_add), ShadowToast.getTextOfLatestToast());
        assertEquals(500, shadowOf((Vibrator) learn.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        learn.findViewById(R.id.camera_update).performClick();
        assertTrue(learn.isFinishing());
        // Update writes the learned entry, so the file's leading count becomes 1.
        assertEquals(1, entries(new File(downloads(show), "dataset_local.bin")));
    }

    /**
     * Clean empties the local dataset whatever it held before.
     */
    @Test
    public void cleans() throws Exception {
        Activity show = login("fay");
        File local = new File(downloads(show), "dataset_local.bin");
        try (FileOutputStream fos = new FileOutputStream(local)) {
            // A file whose leading count reads as 1, followed by two more bytes.
            fos.write(new byte[] {0, 0, 0, 1, 9, 9});
        }
        menu(show, datasets(show).size() - 1, R.string.showlist_item_clean);
        assertArrayEquals(EMPTY_DATASET, Files.readAllBytes(local.toPath()));
    }

    /**
     * Upload turns the learned local dataset into a titled cloud dataset, stored locally and
     * usable at once.
     */
    @Test
    public void uploads() throws Exception {
        Activity show = login("gus");
        learn(show, "mug", 1);
        File local = new File(downloads(show), "dataset_local.bin");
        // The learned bytes are kept to check that the upload carries exactly them.
        byte[] learned = Files.readAllBytes(local.toPath());
        menu(show, datasets(show).size() - 1, R.string.showlist_item_upload);
        answer("My set", AlertDialog.BUTTON_POSITIVE);

        // Exactly one cloud record for this user, stored under the fixed cloud file name.
        List<ParseObject> uploaded = find("Datasets", "user", "gus");
        assertEquals(1, uploaded.size());
        assertEquals("dataset_cloud.bin", uploaded.get(0).getString("filename"));
        assertEquals("My set", uploaded.get(0).getString("title"));
        // The uploaded file is also kept as the new dataset's downloaded copy, so no download is
        // needed to use it.
        assertArrayEquals(learned, Files.readAllBytes(downloadedFile(show, uploaded.get(0)).toPath()));
        assertArrayEquals(EMPTY_DATASET, Files.readAllBytes(local.toPath()));
        assertEquals("upload ok", ShadowToast.getTextOfLatestToast());
        // The new dataset heads the list, newest first.
        assertEquals("My set", datasets(show).get(0).getString("title"));

        // The tap opens the camera directly because a copy is already stored, and the copy still
        // recognises the learned scene.
        tap(show, 0);
        CameraActivity camera = (CameraActivity) next(show);
        frame(camera, 1);
        assertEquals("mug", ((LabelDialog) ShadowDialog.getLatestDialog()).label);
    }

    /**
     * Deleting one's own downloaded dataset removes the local copy and the back-end record.
     */
    @Test
    public void deletes() throws Exception {
        // A downloaded dataset of the user's own, synced so the list treats it as stored.
        ParseObject dataset = saveDataset("hal", "Mine", EMPTY_DATASET);
        Activity show = login("hal");
        File file = downloaded(show, dataset);
        show.findViewById(R.id.synchronize_button).performClick();
        idle();

        menu(show, 0, R.string.showlist_item_delete);
        // Delete completes off the main thread; the list loses the cell once it does.
        waitFor(() -> !"Mine".equals(datasets(show).get(0).getString("title")));
        assertFalse(file.exists());
        assertTrue(find("Datasets", "user", "hal").isEmpty());
    }

    /**
     * The about button opens the about screen, which shows the application's name.
     */
    @Test
    public void showsAbout() throws Exception {
        Activity show = login("ida");
        show.findViewById(R.id.about_button).performClick();
        Activity about = next(show);
        assertTrue(about instanceof AboutActivity);
        assertTrue(texts(about.getWindow().getDecorView()).contains("VisualScan Demo"));
    }

    /**
     * Every opening, camera start, learned frame and recognised frame is counted on the user's
     * single analytics row, with frames saved under their label. Nothing more is counted once the
     * back end's configuration turns analytics off.
     */
    @Test
    public void countsAnalytics() throws Exception {
        Activity show = login("jon");
        // A second login under the same name counts a second opening on the same row; show stays
        // the first list screen.
        login("jon");
        learn(show, "cup", 1);
        show.findViewById(R.id.camera_button).performClick();
        Activity camera = next(show);
        frame(camera, 1);

        List<ParseObject> rows = find("Analytics", "username", "jon");
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).get("openedApp"));
        assertEquals(1, rows.get(0).get("startedCameraLearn"));
        assertEquals(1, rows.get(0).get("executedLearntImage"));
        assertEquals(1, rows.get(0).get("startedCamera"));
        assertEquals(1, rows.get(0).get("executedRecognizedImage"));
        assertEquals("cup", find("LearntImage", "username", "jon").get(0).getString("label"));
        assertEquals("cup", find("RecognizedImage", "username", "jon").get(0).getString("label"));

        // Turns analytics off in the back end's configuration. A new login reads it, so opening
        // the camera again must not count.
        ParseObject config = find("Config", "analytics", true).get(0);
        config.put("analytics", false);
        config.saveInBackground();
        try {
            login("jon");
            show.findViewById(R.id.camera_button).performClick();
            next(show);
            assertEquals(1, find("Analytics", "username", "jon").get(0).get("startedCamera"));
        } finally {
            // Restores both the back-end switch and the static tracking switch, so later tests
            // count again.
            config.put("analytics", true);
            config.saveInBackground();
            VisualScanAnalytics.trackAppEnabled(true);
        }
    }
}
