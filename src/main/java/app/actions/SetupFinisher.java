/*
 * Commits a successful setup on the UI thread. It marks the activity destroyed and drops all of
 * its pending handler callbacks, so no polls or retries run afterwards. It then stores the PIN
 * when chosen, saves the server URL and device token, clears the cached config hash and image
 * sources, switches the mode to dashboard and returns to the launcher.
 */
package app.actions;

import app.text.StringUtils;

import android.content.SharedPreferences;

import com.valsavo.launcher.SetupActivity;

public final class SetupFinisher implements Runnable {
    public final SetupActivity activity;
    public final boolean keepPin;
    public final String pin;
    public final String url;
    public final String token;

    public SetupFinisher(SetupActivity activity, boolean keepPin, String pin, String url, String token) {
        this.activity = activity;
        this.keepPin = keepPin;
        this.pin = pin;
        this.url = url;
        this.token = token;
    }

    @Override
    public final void run() {
        SetupActivity activity = this.activity;
        activity.destroyed = true;
        activity.mainHandler.removeCallbacksAndMessages(null);
        if (!keepPin) {
            KioskActions.setPin(pin);
        }
        KioskActions.savePref("server_url", StringUtils.trimEnd(StringUtils.trim(url).toString(), '/'));
        SharedPreferences sp = KioskActions.prefs;
        // commit() writes synchronously, so the token and mode are on disk before the launcher is
        // shown.
        sp.edit().putString("device_token", token).commit();
        KioskActions.saveConfigHash("");
        KioskActions.savePref("logo_source", "");
        KioskActions.savePref("background_source", "");
        SharedPreferences prefs = KioskActions.prefs;
        prefs.edit().putString("mode", "dashboard").commit();
        activity.returnToLauncher();
    }
}
