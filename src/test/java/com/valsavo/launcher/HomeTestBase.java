/*
 * Sets up a standalone TV before each test: PIN 1234, three installed apps of which two are
 * allowed, and a config with a guest, Wi-Fi, weather, checkout and house info, then starts
 * LauncherActivity. The helpers search the view tree by exact text, click the nearest clickable
 * ancestor, read the latest dialog and send back keys. Each action is followed by idling so posted
 * work shows up.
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

/** A standalone TV with a config and three apps (two allowed), on its home screen. */
public abstract class HomeTestBase extends TvTestBase {
    protected org.robolectric.android.controller.ActivityController<LauncherActivity> controller;
    protected LauncherActivity launcher;

    protected static void installApp(String pkg, String label) {
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Each app gets a main activity with an ACTION_MAIN and LEANBACK_LAUNCHER filter, so a
        // query for TV launcher activities finds it. It also gets a label for its card.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
    }

    @Before
    public void setUpTv() throws Exception {
        KioskActions.setPin("1234");
        // A set PIN and standalone mode give the TV the state it has after setup.
        KioskActions.prefs.edit().putString("mode", "standalone").commit();
        installApp("com.example.films", "Films");
        installApp("com.example.music", "Music");
        installApp("com.example.games", "Games");
        // Games is installed but left out of allowed_apps, so tests can check that it stays
        // hidden.
        KioskActions.cachedConfig = new Config().mergeJson(new JSONObject()
                .put("guest_name", "Anna").put("wifi_ssid", "Casa-Guest").put("wifi_password", "sunny")
                .put("allowed_apps", new JSONArray().put("com.example.films").put("com.example.music"))
                .put("weather", new JSONObject().put("place", "Lisbon").put("days", new JSONArray()
                        .put(new JSONObject().put("day", "Today").put("min", 14).put("max", 22).put("text", "Sunny"))))
                .put("checkout_time", "10:00").put("checkout_instructions", "Leave the keys on the table.")
                .put("review_url", "https://example.org/review").put("house_info", "Towels are in the hall."));
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
    }

    protected List<String> texts() {
        return textsIn(launcher.getWindow().getDecorView());
    }

    protected View find(String text) {
        return find(launcher.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string. Returns null
     * when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The clickable card that holds the text. */
    protected void click(String text) {
        View view = find(text);
        // Card texts sit inside a clickable container, so this climbs parents until one has a
        // click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String dialogText() {
        // Joining with | lets a menu's texts be split back into single entries.
        return String.join("|", textsIn(dialog().getWindow().getDecorView()));
    }


    protected void pressBack(int times) {
        for (int i = 0; i < times; i++) {
            // Keys go straight to onKeyDown, with no key-up event.
            launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        idle();
    }

    protected void enterPin(String pin) {
        // Seven back presses open the PIN prompt. The first EditText in that dialog takes the PIN,
        // and the positive button submits it.
        pressBack(7);
        EditText field = (EditText) findEditText(dialog().getWindow().getDecorView());
        field.setText(pin);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first; returns the first EditText found, or null.
     */
    protected static View findEditText(View view) {
        if (view instanceof EditText) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
