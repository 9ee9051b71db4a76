package com.ralnodex.visualscandemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user and Android do: the launcher first, then the screens it opens. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        ShadowActivity shadow = shadowOf(from);
        Intent intent = shadow.peekNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        if (forResult != null) {
            intent = forResult.intent;
        } else {
            shadow.getNextStartedActivity();
        }
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** From the launcher: types the name at the login, presses Login and returns the screen that opens. */
    public static Activity login(String username) throws ClassNotFoundException {
        Activity main = launch();
        Intent forLogin = shadowOf(main).peekNextStartedActivity();
        Activity login = next(main);
        ((EditText) login.findViewById(R.id.login_edittext_username)).setText(username);
        login.findViewById(R.id.login_button_login).performClick();
        shadowOf(main).receiveResult(forLogin, shadowOf(login).getResultCode(), null);
        return next(main);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
            texts.add(text.length() > 0 || !(view instanceof EditText) ? text.toString() : "[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
