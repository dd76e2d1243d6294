package com.valsavo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        KioskActions.initPrefs(org.robolectric.RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
