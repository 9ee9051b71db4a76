/*
 * Runs under Robolectric: the activity from AppDriver.launch is handed to AppDriver.next, and the
 * simple class name of the result is printed, followed by each string AppDriver.texts finds under
 * that activity's window decor view, indented two spaces.
 */
package com.ralnodex.visualscandemo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as Android starts it from the launcher, and prints the texts of the
 * screen that opens. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity main = AppDriver.launch();
        Activity screen = AppDriver.next(main);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppDriver.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
