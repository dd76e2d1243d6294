/*
 * Drives StayDream as the system would and checks the AppUtils code that writes the system's
 * screen-saver settings. The dream test hands the service a real PhoneWindow through reflection,
 * attaches it, then advances main-looper time to see the content page and drift. The settings test
 * shows that nothing is written without WRITE_SECURE_SETTINGS, that the launcher's dream and a
 * timeout are set once the permission is granted, and that a saved original dream can be put back.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import app.actions.Config;
import app.actions.ImageStore;
import app.actions.KioskActions;
import app.util.AppUtils;

/** The screen saver, started as the system starts a dream, and the settings that choose it. */
public class ScreenSaverTest extends TvTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dreamShowsTheWelcomeAndDrifts() throws Exception {
        // The dream reads the cached config, so a guest name and clock position are set before it
        // is created.
        KioskActions.cachedConfig = new Config().mergeJson(new JSONObject().put("guest_name", "Anna")
                .put("screensaver_clock_position", "top_right"));
        StayDream dream = Robolectric.buildService(StayDream.class).create().get();
        // The launcher icon serves as a real PNG to store as the screen-saver image.
        assertTrue(ImageStore.instance.saveImage(dream, "screensaver", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"))));
        // The system gives the dream its window (on Android 15 through DreamActivity, which needs
        // the dream manager), then calls onAttachedToWindow and onDreamingStarted.
        Field window = android.service.dreams.DreamService.class.getDeclaredField("mWindow");
        window.setAccessible(true);
        // A PhoneWindow with its own binder token and window manager, whose decor view is added so
        // that views get laid out as on a screen.
        com.android.internal.policy.PhoneWindow phoneWindow = new com.android.internal.policy.PhoneWindow(dream);
        phoneWindow.setWindowManager(dream.getSystemService(android.view.WindowManager.class), new android.os.Binder(), "dream", true);
        phoneWindow.getWindowManager().addView(phoneWindow.getDecorView(), phoneWindow.getAttributes());
        // Sets the private window field before onAttachedToWindow, which needs a window to put its
        // content into.
        window.set(dream, phoneWindow);
        dream.onAttachedToWindow();
        List<String> shown = textsIn(dream.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Welcome, Anna"));
        // The stored image sits as the first child of the content's parent, so it is drawn behind
        // the welcome content.
        assertTrue("the stored image is shown", ((android.view.ViewGroup) dream.content.getParent()).getChildAt(0) instanceof android.widget.ImageView);
        dream.onDreamingStarted();
        idle();
        // 61 seconds of main-looper time moves the dream on to page index 2 and shifts the content
        // to -32 dp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(2, dream.pageIndex);
        assertEquals(dream.dp(-32), (int) dream.content.getTranslationX());
    }

    @Test
    public void settingsNameTheDreamOnlyWithThePermission() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        KioskActions.prefs.edit().putString("mode", "standalone").commit();
        KioskActions.cachedConfig = new Config().mergeJson(new JSONObject().put("screensaver_minutes", 5));
        // Without WRITE_SECURE_SETTINGS the call writes nothing, and the setting stays unset.
        AppUtils.applyScreensaverSettings(app);
        assertNull("nothing without the permission", Settings.Secure.getString(app.getContentResolver(), "screensaver_components"));
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        AppUtils.applyScreensaverSettings(app);
        assertEquals(new ComponentName(app, StayDream.class).flattenToString(),
                Settings.Secure.getString(app.getContentResolver(), "screensaver_components"));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "screensaver_enabled"));
        // Five screen-saver minutes become a timeout of 5 × 60 × 1000 = 300000 ms.
        assertEquals(300_000, Settings.System.getInt(app.getContentResolver(), "screen_off_timeout"));
        Settings.Secure.putString(app.getContentResolver(), "screensaver_components", "com.tv/.Ambient");
        // The dream that was chosen before the launcher took over is kept under original_dream.
        KioskActions.prefs.edit().putString("original_dream", "com.tv/.Ambient").commit();
        KioskActions.cachedConfig = Config.copy(KioskActions.cachedConfig, null, null, null, false, false, null, true, 5, "tv", ~0x10000000);
        AppUtils.applyScreensaverSettings(app);
        // With this config the saved original dream is written back in place of StayDream.
        assertEquals("com.tv/.Ambient", Settings.Secure.getString(app.getContentResolver(), "screensaver_components"));
    }
}
