/*
 * Test helper that steers the app through Robolectric the way a user does. It starts activities
 * from the intents the app itself fires, presses views by their ids, answers dialogs, feeds
 * synthetic camera frames and reads the back end through Parse queries. Almost every step ends
 * with idle(), which runs the queued main-looper work so the effect of a click, callback or
 * background save is visible to the next line. Work done on other threads needs waitFor instead.
 * It also serves bytes over a loopback HTTP server for download tests.
 */
package com.ralnodex.visualscandemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.sun.net.httpserver.HttpServer;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralnodex.visualscandemo.show.GridAdapter;
import com.ralnodex.visualscandemo.utils.DownloadFileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Drives the app as a user and Android do: the launcher first, then the screens it opens. */
public final class AppDriver {
    /**
     * Four zero bytes: entries() reads them as a dataset with 0 entries, and tests compare files
     * against this array to show a dataset was emptied.
     */
    public static final byte[] EMPTY_DATASET = {0, 0, 0, 0};

    private AppDriver() {
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the class started is whatever the manifest
        // marks as launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and idle() then runs
        // whatever those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so each started screen can be taken only
        // once. The activity must have started another one, since a null intent fails at
        // getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** From the launcher: types the name at the login, presses Login and returns the screen that opens. */
    public static Activity login(String username) throws ClassNotFoundException {
        Activity main = launch();
        // Peeked rather than taken, because receiveResult needs the very intent that asked for the
        // login, while next() consumes it.
        Intent forLogin = shadowOf(main).peekNextStartedActivity();
        Activity login = next(main);
        ((EditText) login.findViewById(R.id.login_edittext_username)).setText(username);
        login.findViewById(R.id.login_button_login).performClick();
        // Hands the login's result code back to the launcher as Android would, which makes the
        // launcher start the list and finish.
        shadowOf(main).receiveResult(forLogin, shadowOf(login).getResultCode(), null);
        return next(main);
    }

    public static File downloads(Activity activity) {
        return new File(DownloadFileUtils.getPathname(activity));
    }

    /** Where the app keeps the downloaded copy of the dataset's file. */
    public static File downloadedFile(Activity activity, ParseObject dataset) {
        // The local name is derived from the URL of the ParseFile in the dataset's data field, so
        // the dataset must carry one there.
        return new File(DownloadFileUtils.getPathFilename(activity, ((ParseFile) dataset.get("data")).getUrl()));
    }

    /** Stores an empty dataset as the downloaded copy of the dataset's file. */
    public static File downloaded(Activity activity, ParseObject dataset) throws Exception {
        File file = downloadedFile(activity, dataset);
        Files.write(file.toPath(), EMPTY_DATASET);
        return file;
    }

    public static List<ParseObject> datasets(Activity show) {
        GridView grid = show.findViewById(R.id.gridview_items);
        // The last entry is the local dataset, which learn() and the tests reach through size() -
        // 1.
        return ((GridAdapter) grid.getAdapter()).getDatasetList();
    }

    public static int entries(File dataset) throws Exception {
        try (DataInputStream dis = new DataInputStream(new FileInputStream(dataset))) {
            // Reads only the first four bytes, as a big-endian int holding the entry count: a file
            // starting 0,0,0,1 gives 1.
            return dis.readInt();
        }
    }

    /** Learns one frame of the scene under the label: local cell, Add, the label, Add, Update. */
    public static void learn(Activity show, String label, int scene) throws Exception {
        // The local dataset is the grid's last cell; tapping it opens a dialog with the dataset
        // actions.
        tap(show, datasets(show).size() - 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_dataset_add).performClick();
        Activity learn = next(show);
        // The learn screen asks for a label first, and the positive button accepts it.
        answer(label, AlertDialog.BUTTON_POSITIVE);
        learn.findViewById(R.id.camera_add).performClick();
        frame(learn, scene);
        learn.findViewById(R.id.camera_update).performClick();
        // Update is expected to save and finish the screen; anything else fails the test at once.
        if (!learn.isFinishing()) {
            throw new AssertionError("Update did not leave");
        }
    }

    /** Long-presses the grid cell and picks the context menu entry with that title. */
    public static void menu(Activity show, int position, int title) {
        GridView grid = show.findViewById(R.id.gridview_items);
        // getChildAt counts only the grid's current children, so the position must be one the grid
        // has laid out.
        grid.getChildAt(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Every item whose title matches the string resource, compared as text, is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(show.getString(title))) {
                menu.clickOnItem(i);
            }
        }
        idle();
    }

    /** Taps the grid cell. */
    public static void tap(Activity show, int position) {
        GridView grid = show.findViewById(R.id.gridview_items);
        // Goes through performItemClick so the grid's item listener receives the position, as a
        // real tap would.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle();
    }

    /** Types into the latest alert dialog's text field and presses its button. */
    public static void answer(String text, int button) {
        // The dialog's custom view must be the EditText itself, or the cast fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    /** The camera a camera screen holds. */
    public static Camera camera(Activity screen) throws ReflectiveOperationException {
        // getDeclaredField looks only at the screen's own class, so mCamera must be declared there
        // and not in a superclass.
        Field field = screen.getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(screen);
    }

    /** Feeds the camera screen one NV21 frame of a scene at the preview size: 0 flat, 1 and 2 two different scenes. */
    public static void frame(Activity screen, int scene) throws ReflectiveOperationException {
        Camera camera = camera(screen);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 holds a full luma plane of w×h bytes followed by chroma at half that size. Filling
        // everything with 128 keeps the chroma neutral, so only the luma drawn below differs
        // between scenes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Scene 1 is a left-to-right ramp from 0 toward 180, plus 60 in the top third: at
                // x = w/2 in the top third that is 90 + 60 = 150. Scene 2 is a 16-pixel
                // checkerboard of 20 and 220, and any other value stays flat at 128.
                int lum = scene == 1 ? x * 180 / w + (y < h / 3 ? 60 : 0) : scene == 2 ? ((x / 16 + y / 16) % 2) * 200 + 20 : 128;
                nv21[y * w + x] = (byte) lum;
            }
        }
        // The frame reaches the screen through the camera's preview callback, so the screen must
        // have set one.
        shadowOf(camera).invokePreviewCallback(nv21);
        idle();
    }

    /** The back end's objects of a class whose key holds the value. */
    public static List<ParseObject> find(String className, String key, Object value) {
        final List<ParseObject> found = new ArrayList<ParseObject>();
        ParseQuery query = new ParseQuery(className);
        // A one-element list makes whereContainedIn an equality match on the key.
        query.whereContainedIn(key, Arrays.asList(value));
        query.findInBackground(new FindCallback() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                found.addAll(objects);
            }
        });
        // The list is filled by the callback, so it is complete only if the query's callback has
        // run by the time idle() returns.
        idle();
        return found;
    }

    /** Saves a cloud dataset whose file holds the given bytes. */
    public static ParseObject saveDataset(String user, String title, byte[] data) {
        ParseObject dataset = new ParseObject("Datasets");
        // An empty user makes the dataset shared with every user, as the listing tests rely on.
        dataset.put("user", user);
        dataset.put("title", title);
        dataset.put("filename", "dataset_cloud.bin");
        dataset.put("data", new ParseFile("dataset_cloud.bin", data));
        dataset.saveInBackground();
        idle();
        return dataset;
    }

    /** Serves the bytes over HTTP on loopback under /name: the first KiB at once, the rest once the latch opens. */
    public static HttpServer serve(final byte[] body, final CountDownLatch rest) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The full length is announced up front, so while the latch is closed a client sees a
            // partial body rather than an ended one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body must be at least 1024 bytes long: 8192 bytes go out as 1024 now and
                // 7168 later.
                out.write(body, 0, 1024);
                out.flush();
                // Waits at most five seconds; after a timeout the remainder is written anyway, so
                // the exchange still ends.
                rest.await(5, TimeUnit.SECONDS);
                out.write(body, 1024, body.length - 1024);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the remainder is never sent, leaving the
                // response short.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String name) {
        InetSocketAddress address = server.getAddress();
        // The path is not checked, since the context answers every path under /; the name only
        // gives the downloaded file its name.
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/" + name;
    }

    public static void idle() {
        // Runs only main-looper tasks that are due; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 10 ms apart, about five seconds plus the looper work, before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The texts a user reads on the view and its children. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An EditText with no text reports its hint in brackets, e.g. [User name]. Any other
            // TextView, buttons included, reports its text even when empty.
            texts.add(text.length() > 0 || !(view instanceof EditText) ? text.toString() : "[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
