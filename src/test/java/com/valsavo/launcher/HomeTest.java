/*
 * Exercises the home screen set up by HomeTestBase: what the config shows, opening apps and TV
 * inputs, the info dialogs, and the back-key path to the PIN prompt and host menu. Tests change
 * KioskActions.cachedConfig or prefs, re-render or idle, and then read back every text on screen.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.actions.Config;
import app.actions.InputInfo;
import app.actions.KioskActions;
import app.actions.LaunchTask;
import app.actions.SwitchChannelTask;
import app.actions.UiDispatcher;

/** The home screen, as a guest uses it, and the way into the host menu. */
public class HomeTest extends HomeTestBase {
    @Test
    public void homeShowsWhatTheConfigHolds() throws Exception {
        List<String> texts = texts();
        for (String expected : new String[]{"ValsaVo", "Welcome, Anna", "Casa-Guest", "Password: sunny", "Films", "Music",
                "Weather", "Checkout", "10:00", "House info"}) {
            assertTrue(expected + " in " + texts, texts.contains(expected));
        }
        assertFalse("not an allowed app", texts.contains("Games"));
        // A group listing an allowed and a disallowed app keeps its title but shows only the
        // allowed app.
        KioskActions.cachedConfig = KioskActions.cachedConfig.mergeJson(new JSONObject().put("app_groups", new JSONArray()
                .put(new JSONObject().put("title", "Films & games").put("apps", new JSONArray().put("com.example.films").put("com.example.games")))));
        launcher.renderHome();
        texts = texts();
        assertTrue(texts.contains("Films & games") && texts.contains("Films"));
        assertFalse("a group shows only allowed apps", texts.contains("Games"));
        // A message shows while message_until lies ahead, here one minute. The lock command then
        // hides the apps and adds the locked notice.
        KioskActions.prefs.edit().putString("message", "Pool closes at 8").putLong("message_until", System.currentTimeMillis() + 60_000).commit();
        KioskActions.handleCommand(launcher, "lock", null);
        idle();
        texts = texts();
        assertTrue(texts.contains("Pool closes at 8"));
        assertTrue(texts.contains("This TV is locked. Please contact your host."));
        assertFalse("no apps while locked", texts.contains("Films"));
    }

    @Test
    public void openingAnAppStartsIt() {
        click("Films");
        // After the launcher is paused and stopped, the dispatcher reports the app screen and the
        // started app's label.
        controller.pause().stop();
        assertEquals("app", UiDispatcher.currentScreen);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.films", started.getComponent().getPackageName());
        assertEquals("Films", UiDispatcher.currentApp);
        // A package that isn't installed is not launched; the task shows a toast instead.
        new LaunchTask(launcher, "com.example.gone", "Gone").run();
        assertEquals("That app can't be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingToATvInput() {
        // The input id goes into a passthrough content URI with its slashes percent-encoded as
        // %2F. An input with a null id still hashes the same way twice.
        new SwitchChannelTask(launcher, new InputInfo("com.example/.Hdmi/HW1", "HDMI 1"), 0).run();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://android.media.tv/passthrough/com.example%2F.Hdmi%2FHW1", started.getData().toString());
        assertEquals("HDMI 1", UiDispatcher.currentApp);
        assertEquals("an input without an id hashes", new InputInfo(null, "HDMI 1").hashCode(), new InputInfo(null, "HDMI 1").hashCode());
    }

    @Test
    public void weatherCheckoutAndHouseInfoDialogs() {
        click("Weather");
        assertTrue(dialogText(), dialogText().contains("Sunny"));
        click("Checkout");
        // The checkout title is read from the framework's alertTitle view, found by resource name.
        assertEquals("Checkout 10:00", ((TextView) dialog().findViewById(dialog().getContext().getResources()
                .getIdentifier("alertTitle", "id", "android"))).getText().toString());
        assertTrue(dialogText().contains("Leave the keys on the table."));
        assertTrue(dialogText().contains("Scan to leave a review"));
        click("House info");
        assertTrue(dialogText().contains("Towels are in the hall."));
    }

    @Test
    public void backSevenTimesAsksForThePinAndLocksOutAfterFiveWrong() {
        // Six back presses show no dialog, and enterPin's seven presses bring up the PIN prompt.
        // The first wrong PIN gives a toast, and five wrong PINs give the lockout message.
        pressBack(6);
        assertNull(ShadowAlertDialog.getLatestDialog());
        enterPin("0000");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++) {
            enterPin("0000");
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many wrong PINs. Try again in "));
        // With the lock cleared, the right PIN opens the host menu.
        KioskActions.prefs.edit().putLong("pin_locked_until", 0L).commit();
        enterPin("1234");
        assertTrue(dialogText().contains("Apps guests can open"));
    }
}
