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
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.ralnodex.visualscan.NativeVisualScan;
import com.ralnodex.visualscandemo.show.GridAdapter;
import com.ralnodex.visualscandemo.show.ShowListActivity;
import com.ralnodex.visualscandemo.utils.AnalyticsUtils;
import com.ralnodex.visualscandemo.utils.DownloadFile;
import com.ralnodex.visualscandemo.utils.DownloadFileUtils;
import com.ralnodex.visualscandemo.utils.GridItemUtils;
import com.ralnodex.visualscandemo.utils.ParseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cellsShowTheirStateAndCutLongTitles() throws Exception {
        ParseObject cloud = saveDataset("lea", "A title of exactly forty characters long", EMPTY_DATASET);
        ParseObject stored = saveDataset("lea", "Short", EMPTY_DATASET);
        ShowListActivity show = (ShowListActivity) login("lea");
        downloaded(show, stored);
        ParseObject local = datasets(show).get(datasets(show).size() - 1);

        assertEquals(R.drawable.item_grey, GridItemUtils.getColorResource(show, cloud));
        assertEquals(R.drawable.icon_dataset_down, GridItemUtils.getIconResource(show, cloud));
        assertEquals(R.drawable.item_blue, GridItemUtils.getColorResource(show, stored));
        assertEquals(R.drawable.icon_dataset, GridItemUtils.getIconResource(show, stored));
        assertEquals(R.drawable.item_blue, GridItemUtils.getColorResource(show, local));
        assertEquals(R.drawable.icon_dataset_add, GridItemUtils.getIconResource(show, local));

        GridAdapter adapter = new GridAdapter(show, Arrays.asList(cloud, stored));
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

        show.deleteUnlinkedDataset(new ArrayList<ParseObject>(Arrays.asList(listed)));
        assertTrue(listedFile.exists());
        assertFalse(droppedFile.exists());
        assertTrue(new File(downloads(show), "dataset_local.bin").exists());
    }

    @Test
    public void failedOrInterruptedDownloadsRemoveTheirFile() throws Exception {
        File folder = Files.createTempDirectory("downloads").toFile();
        final List<Boolean> errors = new ArrayList<Boolean>();
        new DownloadFile().start(folder.toURI() + "missing.bin", folder.getPath(),
                (file, error, cancelled) -> errors.add(error), null);
        waitFor(() -> errors.size() == 1);
        assertTrue(errors.get(0));
        assertFalse(new File(folder, "missing.bin").exists());

        File big = new File(folder, "big.bin");
        Files.write(big.toPath(), new byte[1 << 20]);
        File target = Files.createTempDirectory("target").toFile();
        final DownloadFile download = new DownloadFile();
        final List<Boolean> cancels = new ArrayList<Boolean>();
        download.start(big.toURI().toString(), target.getPath(),
                (file, error, cancelled) -> cancels.add(error && cancelled && file == null), percent -> download.cancel());
        waitFor(() -> cancels.size() == 1);
        assertTrue(cancels.get(0));
        assertFalse(new File(target, "big.bin").exists());
    }

    @Test
    public void uploadNeedsAUserNameAndReportsAFailedSave() throws Exception {
        Activity anonymous = login("");
        menu(anonymous, datasets(anonymous).size() - 1, R.string.showlist_item_upload);
        assertEquals(anonymous.getString(R.string.showlist_dataset_upload_username), ShadowToast.getTextOfLatestToast());

        Activity show = login("ned");
        File folder = new File(URI.create(((ParseFile) saveDataset("other", "x", EMPTY_DATASET).get("data")).getUrl())).getParentFile();
        File away = new File(folder.getPath() + ".away");
        assertTrue(folder.renameTo(away));
        try {
            assertTrue(folder.createNewFile());
            menu(show, datasets(show).size() - 1, R.string.showlist_item_upload);
            answer("Lost", AlertDialog.BUTTON_POSITIVE);
            assertEquals(show.getString(R.string.showlist_dataset_upload_error), ShadowToast.getTextOfLatestToast());
            assertTrue(find("Datasets", "user", "ned").isEmpty());
            assertArrayEquals(EMPTY_DATASET, Files.readAllBytes(new File(downloads(show), "dataset_local.bin").toPath()));
        } finally {
            folder.delete();
            away.renameTo(folder);
        }
    }

    @Test
    public void deleteOfAnotherUsersDatasetKeepsItsRecord() throws Exception {
        ParseObject shared = saveDataset("", "Shared by nobody", EMPTY_DATASET);
        Activity show = login("ole");
        File file = downloaded(show, shared);
        show.findViewById(R.id.synchronize_button).performClick();
        idle();
        int position = 0;
        while (!"Shared by nobody".equals(datasets(show).get(position).getString("title"))) {
            position++;
        }
        menu(show, position, R.string.showlist_item_delete);
        waitFor(() -> !file.exists());
        idle();
        assertEquals(1, find("Datasets", "title", "Shared by nobody").size());
    }

    @Test
    public void learnAsksForALabelAndToSaveOnlyAfterAdd() throws Exception {
        Activity show = login("pia");
        menu(show, datasets(show).size() - 1, R.string.showlist_item_learn);
        Activity cancelled = next(show);
        answer("", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        menu(show, datasets(show).size() - 1, R.string.showlist_item_learn);
        Activity closed = next(show);
        answer("cup", AlertDialog.BUTTON_POSITIVE);
        AlertDialog labelDialog = ShadowAlertDialog.getLatestAlertDialog();
        closed.findViewById(R.id.camera_close).performClick();
        assertTrue(closed.isFinishing());
        assertTrue(labelDialog == ShadowAlertDialog.getLatestAlertDialog());

        menu(show, datasets(show).size() - 1, R.string.showlist_item_learn);
        Activity learn = next(show);
        answer("cup", AlertDialog.BUTTON_POSITIVE);
        learn.findViewById(R.id.camera_add).performClick();
        frame(learn, 1);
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
    public void analyticsCountsAnEmptyUserNameAsUndefined() {
        List<ParseObject> before = find("Analytics", "username", "(undefined)");
        int opened = before.isEmpty() ? 0 : (Integer) before.get(0).get("openedApp");
        AnalyticsUtils.trackAppInitialize("");
        idle();
        assertEquals(opened + 1, find("Analytics", "username", "(undefined)").get(0).get("openedApp"));
    }

    @Test
    public void j11_helperCalls() throws Exception {
        Context context = login("quinn");
        File folder = downloads((Activity) context);
        File first = new File(folder, "1-a.bin");
        File second = new File(folder, "2-b.bin");
        first.createNewFile();
        second.createNewFile();
        DownloadFileUtils.clearDownloadedFiles(context, Arrays.asList("file:/cloud/1-a.bin"));
        assertFalse(first.exists());
        assertTrue(second.exists());
        DownloadFileUtils.clearDownloadedFiles(context);
        assertEquals(0, folder.listFiles().length);

        assertTrue(ParseUtils.isConnected(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ParseUtils.isConnected(context));

        assertTrue(ParseUtils.isFilenameValid("scan_1 b"));
        for (String name : new String[] {"", "a/b", "a.b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b"}) {
            assertFalse(name, ParseUtils.isFilenameValid(name));
        }

        File source = new File(folder, "dataset_local.bin");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        ParseFile file = ParseUtils.createParseFile(source.getPath());
        assertNull(ParseUtils.createParseFile(new File(folder, "none.bin").getPath()));
        final List<Boolean> saved = new ArrayList<Boolean>();
        file.saveInBackground(e -> saved.add(e == null));
        idle();
        assertEquals(Arrays.asList(true), saved);
        assertTrue(file.getUrl().endsWith("-dataset_local.bin"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(URI.create(file.getUrl())).toPath()));
        assertNotNull(ParseUtils.createParseFile("a/b/image.jpg", new byte[] {4}));
    }
}
