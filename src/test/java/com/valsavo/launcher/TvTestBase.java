/*
 * Robolectric tests that extend this class share its setup and helpers. Before each test the
 * static fields of KioskActions, UiDispatcher and GuardService are reset, and the preferences are
 * built again. Tests then call idle to drain the main looper and textsIn to read the text a screen
 * shows.
 */
package com.valsavo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.actions.KioskActions;
import app.actions.UiDispatcher;

/** A TV-sized Robolectric run with the app's static state cleared before each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public abstract class TvTestBase {
    @Before
    public void clearAppState() {
        KioskActions.prefs = null;
        KioskActions.cachedConfig = null;
        KioskActions.usagePackage = null;
        UiDispatcher.launcher = null;
        UiDispatcher.currentScreen = "home";
        UiDispatcher.currentApp = "";
        UiDispatcher.busy = false;
        UiDispatcher.ready = false;
        GuardService.instance = null;
        // The preferences are rebuilt only after the reset above. Each test gets them from its own
        // Robolectric application.
        KioskActions.initPrefs(org.robolectric.RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        // Runs the tasks already posted to the main looper. Work posted by handlers takes effect
        // before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every TextView under view, in layout order. */
    protected static List<String> textsIn(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof check is part of the loop condition. A view that is not a group adds
        // nothing here, and the cast never runs on it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(textsIn(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
