/*
 * Restores kiosk state when a broadcast reaches this receiver, but only on a device that has
 * finished setup. It opens the shared preferences if needed and reads the saved mode. For any mode
 * other than unset it reapplies the kiosk policy and starts the sync service. After an app update
 * it also brings the launcher to the front.
 */
package com.valsavo.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.actions.KioskActions;
import app.actions.KioskPolicy;
import app.util.AppUtils;

import app.checks.Checks;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String string;
        Checks.checkParameter(context, "context");
        Checks.checkParameter(intent, "intent");
        // Same lazy opening as in AdminReceiver: the store is opened only when no handle exists
        // yet.
        if (KioskActions.prefs == null) {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("valsavo", 0);
            Checks.checkExpressionValue(sharedPreferences, "getSharedPreferences(...)");
            KioskActions.prefs = sharedPreferences;
        }
        SharedPreferences sharedPreferences2 = KioskActions.prefs;
        if (sharedPreferences2 == null) {
            Checks.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        String string2 = sharedPreferences2.getString("mode", "unset");
        if (string2 == null) {
            string = "unset";
        } else {
            string = string2;
        }
        // Setup never completed: a missing or null mode counts as unset, so no policy is applied
        // and no sync service is started.
        if (string.equals("unset")) {
            return;
        }
        KioskPolicy.instance.applyPolicy(context);
        AppUtils.startSyncService(context, false);
        // Only a package-replaced broadcast relaunches the launcher; a failure to start it is
        // logged and the receiver still returns normally.
        if (Checks.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            try {
                context.startActivity(new Intent(context, LauncherActivity.class).addFlags(268566528));
            } catch (Exception e) {
                Log.w("ValsaVo.Actions", "bringHome", e);
            }
        }
    }
}
