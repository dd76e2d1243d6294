/*
 * Runs when this app is enabled as a device administrator. It makes sure the shared preferences
 * handle exists, applies the kiosk policy with this context, then refreshes every screen through
 * UiDispatcher.
 */
package com.valsavo.launcher;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.actions.KioskActions;
import app.actions.KioskPolicy;
import app.actions.UiDispatcher;

import app.checks.Checks;

public final class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public final void onEnabled(Context context, Intent intent) {
        Checks.checkParameter(context, "context");
        Checks.checkParameter(intent, "intent");
        // A receiver can run before any activity has set KioskActions.prefs, so the store named
        // valsavo is opened in private mode here; an existing handle is left as it is.
        if (KioskActions.prefs == null) {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("valsavo", 0);
            Checks.checkExpressionValue(sharedPreferences, "getSharedPreferences(...)");
            KioskActions.prefs = sharedPreferences;
        }
        KioskPolicy.instance.applyPolicy(context);
        UiDispatcher.refreshAll();
    }
}
