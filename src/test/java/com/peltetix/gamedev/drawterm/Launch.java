/*
 * Resolves the app's launcher activity through the package manager and drives it through
 * Robolectric's startup lifecycle. `start()` is shared with `MainActivityTest`; `start_app` runs
 * it once and prints the launched activity's package, class, library loads, content view, displays
 * and fold state.
 */
package com.peltetix.gamedev.drawterm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, from its launcher intent, and prints what it reports. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Android's part: the launcher intent's activity through create, start, resume and window focus. */
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Returns null when the manifest declares no launcher activity, and then `getComponent()`
        // throws a `NullPointerException`.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // `asSubclass` throws a `ClassCastException` if the launcher class is not an `Activity`.
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Returning the controller rather than the activity lets callers go on to pause, stop,
        // resume or destroy it.
        return Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true);
    }

    @Test
    public void start_app() throws Exception {
        // The cast fails if the launcher activity is not a `MainActivity`.
        MainActivity activity = (MainActivity) start().get();
        System.out.println("package: " + activity.getPackageName());
        System.out.println("launched: " + activity.getClass().getName());
        // Holds the names from `getLibraries()` in the order `onCreate` received them.
        System.out.println("SDL loads: " + activity.loadedLibraries);
        System.out.println("content: "
                + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("gameDisplays: " + Arrays.toString(activity.gameDisplays()));
        System.out.println("gameFoldState: " + Arrays.toString(activity.gameFoldState()));
    }
}
