/*
 * Tests the rules underneath the user jobs: how grid cells look, which downloaded files a cleanup
 * keeps, and how downloads fail and cancel. Others check when upload and delete refuse or report
 * failure, how the camera screens cope with a busy camera, and when learning asks to save. Further
 * tests cover how analytics rows are keyed and the utility helpers. Failures are produced for
 * real: a missing file URL, a held-back HTTP body, a storage folder replaced by a file, a record
 * deleted behind the app's back, and a shadow camera that refuses to open.
 */
package com.ralnodex.visualscandemo;

import static com.ralnodex.visualscandemo.AppDriver.EMPTY_DATASET;
import static com.ralnodex.visualscandemo.AppDriver.answer;
import static com.ralnodex.visualscandemo.AppDriver.datasets;
import static com.ralnodex.visualscandemo.AppDriver.downloaded;
import static com.ralnodex.visualscandemo.AppDriver.downloads;
import static com.ralnodex.visualscandemo.AppDriver.find;
import static com.ralnodex.visualscandemo.AppDriver.frame;
import static com.ralnodex.visualscandemo.AppDriver.idle;
import static com.ralnodex.visualscandemo.AppDriver.login;
import static com.ralnodex.visualscandemo.AppDriver.menu;
import static com.ralnodex.visualscandemo.AppDriver.next;
import static com.ralnodex.visualscandemo.AppDriver.saveDataset;
import static com.ralnodex.visualscandemo.AppDriver.serve;
import static com.ralnodex.visualscandemo.AppDriver.url;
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
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.ralnodex.visualscan.NativeVisualScan;
import com.ralnodex.visualscandemo.show.DownloadDialog;
import com.ralnodex.visualscandemo.show.GridAdapter;
import com.ralnodex.visualscandemo.show.ShowListActivity;
import com.ralnodex.visualscandemo.utils.AnalyticsUtils;
import com.ralnodex.visualscandemo.utils.DownloadFile;
import com.ralnodex.visualscandemo.utils.DownloadFileUtils;
import com.ralnodex.visualscandemo.utils.GridItemUtils;
import com.ralnodex.visualscandemo.utils.ParseUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Each cell's colour and icon follow the dataset's state, and the adapter shortens long
     * titles.
     */
    @Test
    public void cellsShowTheirStateAndCutLongTitles() throws Exception {
        // This title has exactly 40 characters and must be shortened; the other stays as it is.
        ParseObject cloud = saveDataset("lea", "A title of exactly forty characters long", EMPTY_DATASET);
        ParseObject stored = saveDataset("lea", "Short", EMPTY_DATASET);
        ShowListActivity show = (ShowListActivity) login("lea");
        // Only the second dataset gets a stored copy, so the first stays cloud-only.
        downloaded(show, stored);
        ParseObject local = datasets(show).get(datasets(show).size() - 1);

        // A cloud-only dataset is grey with a download icon, a stored one blue with the plain
        // icon, and the local one blue with the add icon.
        assertEquals(R.drawable.item_grey, GridItemUtils.getColorResource(show, cloud));
        assertEquals(R.drawable.icon_dataset_down, GridItemUtils.getIconResource(show, cloud));
        assertEquals(R.drawable.item_blue, GridItemUtils.getColorResource(show, stored));
        assertEquals(R.drawable.icon_dataset, GridItemUtils.getIconResource(show, stored));
        assertEquals(R.drawable.item_blue, GridItemUtils.getColorResource(show, local));
        assertEquals(R.drawable.icon_dataset_add, GridItemUtils.getIconResource(show, local));

        GridAdapter adapter = new GridAdapter(show, Arrays.asList(cloud, stored));
        // The 40-character title is shown as its first 35 characters followed by three dots, 38 in
        // all.
        assertEquals("A title of exactly forty characters...", ((TextView) adapter.getView(0, null, null).findViewById(R.id.grid_item_title)).getText().toString());
        assertEquals("Short", ((TextView) adapter.getView(1, null, null).findViewById(R.id.grid_item_title)).getText().toString());
    }

    @Test
    public void unlinkedCleanupKeepsTheLocalAndListedFiles() throws Exception {
        ParseObject listed = saveDataset("max", "Listed", EMPTY_DATASET);
        ParseObject dropped = saveDataset("max", "Dropped", EMPTY_DATASET);
        ShowListActivity show = (ShowListActivity) login("max");
        File listedFile = downloaded(show, listed);
        File droppedFile = downloaded(show, dropped);

        // The list passed is what still exists in the cloud. The unlisted download is deleted,
        // while the listed copy and the local dataset file survive.
        show.deleteUnlinkedDataset(new ArrayList<ParseObject>(Arrays.asList(listed)));
        assertTrue(listedFile.exists());
        assertFalse(droppedFile.exists());
        assertTrue(new File(downloads(show), "dataset_local.bin").exists());
    }

    /**
     * A failing download and a cancelled one each report once and leave no file, whether cancelled
     * directly or by closing the dialog.
     */
    @Test
    public void failedOrInterruptedDownloadsRemoveTheirFileAndReportOnce() throws Exception {
        File folder = Files.createTempDirectory("downloads").toFile();
        final List<Boolean> errors = new ArrayList<Boolean>();
        // A file: URL to a missing file fails: the listener is called once with the error set, and
        // no partial file is left.
        new DownloadFile().start(folder.toURI() + "missing.bin", folder.getPath(),
                (file, error, cancelled) -> errors.add(error), null);
        waitFor(() -> errors.size() == 1);
        assertTrue(errors.get(0));
        assertFalse(new File(folder, "missing.bin").exists());

        File target = Files.createTempDirectory("target").toFile();
        CountDownLatch rest = new CountDownLatch(1);
        // Two servers, so the plain download and the dialog each have their own latch holding back
        // the body after the first KiB.
        HttpServer server = serve(new byte[8192], rest);
        CountDownLatch restOutside = new CountDownLatch(1);
        HttpServer serverOutside = serve(new byte[8192], restOutside);
        try {
            final DownloadFile download = new DownloadFile();
            final List<Boolean> cancels = new ArrayList<Boolean>();
            final List<Boolean> onMain = new ArrayList<Boolean>();
            // The listener records true only if the cancel is reported as both an error and a
            // cancel, with no file.
            download.start(url(server, "big.bin"), target.getPath(),
                    (file, error, cancelled) -> cancels.add(error && cancelled && file == null), percent -> {
                        // Progress arrives on the main looper. The first report cancels the
                        // download and only then releases the server, so the cancel comes while
                        // bytes are still due.
                        onMain.add(Looper.myLooper() == Looper.getMainLooper());
                        download.cancel();
                        rest.countDown();
                    });
            waitFor(() -> cancels.size() == 1);
            assertTrue(cancels.get(0));
            // Exactly one progress report: none follow the cancel.
            assertEquals(Arrays.asList(true), onMain);
            assertFalse(new File(target, "big.bin").exists());

            // The dialog needs a live activity, taken from a fresh login.
            DownloadDialog dialog = new DownloadDialog(login("uma"));
            dialog.url = url(serverOutside, "outside.bin");
            dialog.path = target.getPath();
            dialog.title = "Outside";
            final List<String> results = new ArrayList<String>();
            dialog.show((error, cancelled) -> results.add(error + " " + cancelled));
            ProgressBar bar = dialog.findViewById(R.id.download_progressbar);
            // 1024 of the 8192 bytes arrive at once, so progress is above zero while the rest is
            // held back.
            waitFor(() -> bar.getProgress() > 0);
            File partial = new File(target, "outside.bin");
            assertTrue(partial.exists());
            dialog.cancel(); // as a touch outside the dialog does
            // Releasing the server after the cancel checks that the late bytes do not bring the
            // file back.
            restOutside.countDown();
            waitFor(() -> !partial.exists());
            idle();
            // The dialog reports exactly once, as both an error and a cancel.
            assertEquals(Arrays.asList("true true"), results);
        } finally {
            server.stop(0);
            serverOutside.stop(0);
        }
    }

    @Test
    public void uploadNeedsAUserNameAndReportsAFailedSave() throws Exception {
        // With an empty user name the upload stops at once with a toast asking for one.
        Activity anonymous = login("");
        menu(anonymous, datasets(anonymous).size() - 1, R.string.showlist_item_upload);
        assertEquals(anonymous.getString(R.string.showlist_dataset_upload_username), ShadowToast.getTextOfLatestToast());

        Activity show = login("ned");
        // The folder holding saved Parse files is found from a saved file's URL. It is moved away
        // and replaced by a plain file, so the next save fails.
        File folder = new File(URI.create(((ParseFile) saveDataset("other", "x", EMPTY_DATASET).get("data")).getUrl())).getParentFile();
        File away = new File(folder.getPath() + ".away");
        assertTrue(folder.renameTo(away));
        try {
            assertTrue(folder.createNewFile());
            menu(show, datasets(show).size() - 1, R.string.showlist_item_upload);
            answer("Lost", AlertDialog.BUTTON_POSITIVE);
            // The failed save shows the error toast, creates no record and leaves the local
            // dataset as it was.
            assertEquals(show.getString(R.string.showlist_dataset_upload_error), ShadowToast.getTextOfLatestToast());
            assertTrue(find("Datasets", "user", "ned").isEmpty());
            assertArrayEquals(EMPTY_DATASET, Files.readAllBytes(new File(downloads(show), "dataset_local.bin").toPath()));
        } finally {
            // Restores the storage folder whatever happened, since later tests save files there.
            folder.delete();
            away.renameTo(folder);
        }
    }

    @Test
    public void deleteKeepsAnotherUsersRecordAndReportsAFailedDelete() throws Exception {
        // A shared dataset and one of this user's, both downloaded and then synced.
        ParseObject shared = saveDataset("", "Shared by nobody", EMPTY_DATASET);
        ParseObject mine = saveDataset("ole", "Gone elsewhere", EMPTY_DATASET);
        Activity show = login("ole");
        File file = downloaded(show, shared);
        File mineFile = downloaded(show, mine);
        show.findViewById(R.id.synchronize_button).performClick();
        idle();
        // Deleting the shared dataset removes only the local copy; the shared record stays in the
        // back end.
        menu(show, position(show, "Shared by nobody"), R.string.showlist_item_delete);
        waitFor(() -> !file.exists());
        idle();
        assertEquals(1, find("Datasets", "title", "Shared by nobody").size());

        // Its record is already gone from the back end, so deleting it there fails.
        find("Datasets", "title", "Gone elsewhere").get(0).deleteInBackground(e -> { });
        idle();
        // With its record already gone, the delete still removes the local file, shows the error
        // toast and closes the dialog.
        menu(show, position(show, "Gone elsewhere"), R.string.showlist_item_delete);
        waitFor(() -> show.getString(R.string.showlist_dataset_delete_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mineFile.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Linear search over the grid's datasets for the title; a title that is absent runs past the
     * end and throws IndexOutOfBoundsException.
     */
    private static int position(Activity show, String title) {
        int position = 0;
        while (!title.equals(datasets(show).get(position).getString("title"))) {
            position++;
        }
        return position;
    }

    /** A camera that another app holds: opening it fails as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Replaces Camera.open in tests using this shadow, so every screen that opens a camera
         * gets the exception.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Both camera screens show the open error, survive a touch on the preview without a camera,
     * and still finish on Close.
     */
    @Test
    @Config(shadows = BusyCamera.class)
    public void aBusyCameraShowsTheErrorAndBothCameraScreensStillClose() throws Exception {
        Activity show = login("tess");
        show.findViewById(R.id.camera_button).performClick();
        Activity camera = next(show);
        assertEquals(show.getString(R.string.camera_error_open), ShadowToast.getTextOfLatestToast());
        camera.findViewById(R.id.camera_preview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        camera.findViewById(R.id.camera_close).performClick();
        assertTrue(camera.isFinishing());

        // Clears the toasts so that the learn screen's error is not confused with the camera
        // screen's.
        ShadowToast.reset();
        menu(show, datasets(show).size() - 1, R.string.showlist_item_learn);
        Activity learn = next(show);
        assertEquals(show.getString(R.string.camera_error_open), ShadowToast.getTextOfLatestToast());
        answer("cup", AlertDialog.BUTTON_POSITIVE);
        learn.findViewById(R.id.camera_preview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        learn.findViewById(R.id.camera_close).performClick();
        assertTrue(learn.isFinishing());
    }

    @Test
    public void learnAsksForALabelAndToSaveOnlyAfterAdd() throws Exception {
        Activity show = login("pia");
        menu(show, datasets(show).size() - 1, R.string.showlist_item_learn);
        Activity cancelled = next(show);
        // Cancelling the label dialog finishes the learn screen.
        answer("", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        menu(show, datasets(show).size() - 1, R.string.showlist_item_learn);
        Activity closed = next(show);
        answer("cup", AlertDialog.BUTTON_POSITIVE);
        AlertDialog labelDialog = ShadowAlertDialog.getLatestAlertDialog();
        closed.findViewById(R.id.camera_close).performClick();
        assertTrue(closed.isFinishing());
        // Closing with nothing added asks nothing: the latest alert is still the label dialog.
        assertTrue(labelDialog == ShadowAlertDialog.getLatestAlertDialog());

        menu(show, datasets(show).size() - 1, R.string.showlist_item_learn);
        Activity learn = next(show);
        answer("cup", AlertDialog.BUTTON_POSITIVE);
        learn.findViewById(R.id.camera_add).performClick();
        frame(learn, 1);
        // Back after adding asks whether to save. Refusing finishes the screen and leaves the
        // local dataset empty.
        learn.onBackPressed();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(show.getString(R.string.camera_learn_save_title), shadowOf(save).getTitle().toString());
        save.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(learn.isFinishing());
        assertArrayEquals(EMPTY_DATASET, Files.readAllBytes(new File(downloads(show), "dataset_local.bin").toPath()));
        // The recogniser still holds the frame it was not asked to save: leave it out of later tests.
        NativeVisualScan.detectorAddLearnedDataset(new File(downloads(show), "unsaved.bin").getPath());
    }

    @Test
    public void analyticsCountsEachUserNameOnItsOwnRowAndAnEmptyOneAsUndefined() {
        // A row for the empty name may already exist, so its count is read first and the check is
        // made relative to it.
        List<ParseObject> before = find("Analytics", "username", "(undefined)");
        int opened = before.isEmpty() ? 0 : (Integer) before.get(0).get("openedApp");
        // An empty user name is counted on the row named (undefined).
        AnalyticsUtils.trackAppInitialize("");
        idle();
        assertEquals(opened + 1, find("Analytics", "username", "(undefined)").get(0).get("openedApp"));

        AnalyticsUtils.trackAppInitialize("rosa");
        idle();
        AnalyticsUtils.trackAppInitialize("ros");
        idle();
        // A name and its prefix get separate rows: the longer name's count is not raised by the
        // shorter one, which has a single row of its own.
        assertEquals(1, find("Analytics", "username", "rosa").get(0).get("openedApp"));
        assertEquals(1, find("Analytics", "username", "ros").size());
    }

    @Test
    public void helperCalls() throws Exception {
        Context context = login("quinn");
        File folder = downloads((Activity) context);
        File first = new File(folder, "1-a.bin");
        File second = new File(folder, "2-b.bin");
        first.createNewFile();
        second.createNewFile();
        // With URLs, clearDownloadedFiles deletes the downloaded files matching their last path
        // segment and keeps the others. Without URLs it empties the folder, local dataset
        // included.
        DownloadFileUtils.clearDownloadedFiles(context, Arrays.asList("file:/cloud/1-a.bin"));
        assertFalse(first.exists());
        assertTrue(second.exists());
        DownloadFileUtils.clearDownloadedFiles(context);
        assertEquals(0, folder.listFiles().length);

        // isConnected follows the active network and reports false when there is none.
        assertTrue(ParseUtils.isConnected(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ParseUtils.isConnected(context));

        // Letters, digits, underscore and space are accepted; the empty name and each of / . : * ?
        // " < > | are refused.
        assertTrue(ParseUtils.isFilenameValid("scan_1 b"));
        for (String name : new String[] {"", "a/b", "a.b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b"}) {
            assertFalse(name, ParseUtils.isFilenameValid(name));
        }

        File source = new File(folder, "dataset_local.bin");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // createParseFile reads the file at the path and returns null when it does not exist.
        ParseFile file = ParseUtils.createParseFile(source.getPath());
        assertNull(ParseUtils.createParseFile(new File(folder, "none.bin").getPath()));
        final List<Boolean> saved = new ArrayList<Boolean>();
        file.saveInBackground(e -> saved.add(e == null));
        idle();
        assertEquals(Arrays.asList(true), saved);
        // The stored file's URL ends in a hyphen and the original name, and its content is
        // unchanged.
        assertTrue(file.getUrl().endsWith("-dataset_local.bin"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(URI.create(file.getUrl())).toPath()));
        // The name-and-bytes form also accepts a name containing path separators.
        assertNotNull(ParseUtils.createParseFile("a/b/image.jpg", new byte[] {4}));
    }
}
