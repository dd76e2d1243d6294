/*
 * Carries out settings-menu actions, picked by mode, each run through run(). Several modes come in
 * pairs: one mode shows a confirm dialog whose positive button wraps a new SettingsActions with
 * the mode that does the work, so 2 confirms 1, 9 confirms 8 and 11 confirms 10. The other modes
 * reset to standalone, reset guest data, start or end maintenance, open system settings, start
 * dashboard setup with a fresh nonce, reapply the policy and return home, or update the config.
 * The preference-writing modes depend on KioskActions.prefs having been set first.
 */
package app.actions;

import app.checks.Checks;
import kotlin.jvm.internal.Lambda;
import app.collections.ArraysKt;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.valsavo.launcher.LauncherActivity;
import com.valsavo.launcher.SetupActivity;

import java.security.SecureRandom;

import app.util.AppUtils;

/**
 * Settings-menu actions on a {@link LauncherActivity}, selected by {@code mode}.
 */
public final class SettingsActions extends Lambda implements Runnable {

    public final LauncherActivity activity;
    public final int mode;

    public SettingsActions(LauncherActivity activity, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        LauncherActivity activity = this.activity;
        switch (mode) {
            case 0:
                SharedPreferences prefs = KioskActions.prefs;
                // When prefs is unset, this branch always ends by throwing, so nothing is written.
                if (prefs == null) {
                    Checks.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                // commit writes synchronously, so the empty token and then the standalone mode are
                // stored before the sync service restarts and the home screen redraws.
                prefs.edit().putString("device_token", "").commit();
                KioskActions.saveConfigHash("");
                SharedPreferences prefs2 = KioskActions.prefs;
                if (prefs2 == null) {
                    Checks.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                prefs2.edit().putString("mode", "standalone").commit();
                AppUtils.startSyncService(activity, true);
                activity.renderHome();
                return;
            case 1:
                KioskActions.resetGuestData(activity, new MenuCallback(activity, 1));
                return;
            case 2:
                // The confirm button runs mode 1, the guest reset; Cancel only closes the dialog.
                SettingsActions callback = new SettingsActions(activity, 1);
                Checks.checkParameter(activity, "ctx");
                AlertDialog.Builder message = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Sign guests out?").setMessage("Clears the data of the chosen apps (e.g. Netflix) and the guest name.");
                message.setPositiveButton("Sign out", new ActionClickListener(callback));
                message.setNegativeButton("Cancel", null);
                Checks.checkExpressionValue(message, "setNegativeButton(...)");
                AppUtils.showDialog(message);
                return;
            case 3:
                KioskActions.endMaintenance(activity);
                return;
            case 4:
                Intent intent = new Intent("android.settings.SETTINGS");
                activity.launchActivity(intent);
                return;
            case 5:
                KioskActions.startMaintenance(activity, 30);
                return;
            case 6:
                activity.getClass();
                // A fresh 16-byte nonce is made for each setup; the same string is saved under
                // setup_nonce and sent as the nonce extra, with mode dashboard.
                byte[] bArr = new byte[16];
                new SecureRandom().nextBytes(bArr);
                String joinBytes = ArraysKt.joinBytes(bArr, SourcePrefsLambda.HEX_FORMATTER);
                SharedPreferences prefs3 = KioskActions.prefs;
                if (prefs3 == null) {
                    Checks.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                prefs3.edit().putString("setup_nonce", joinBytes).commit();
                activity.startActivity(new Intent(activity, SetupActivity.class).putExtra("nonce", joinBytes).putExtra("mode", "dashboard"));
                return;
            case 7:
                Checks.checkParameter(activity, "ctx");
                // The policy is applied before the home activity starts; a failed start is only
                // logged, and activities are recreated on the main thread in either case.
                KioskPolicy.instance.applyPolicy(activity);
                try {
                    activity.startActivity(new Intent(activity, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } catch (Exception e) {
                    Log.w("ValsaVo.Actions", "bringHome", e);
                }
                Handler handler = UiDispatcher.mainHandler;
                UiDispatcher.runOnMain(ActivityAction.RECREATE_ACTIVITIES);
                return;
            case 8:
                KioskPolicy policy = KioskPolicy.instance;
                // Only when rebootDevice returns false does a toast explain what rebooting needs.
                if (!KioskPolicy.rebootDevice(activity)) {
                    activity.showToast("Rebooting needs device owner or the lock-down service.");
                    return;
                }
                return;
            case 9:
                SettingsActions callback2 = new SettingsActions(activity, 8);
                Checks.checkParameter(activity, "ctx");
                // The message is empty, so the title alone asks the question.
                AlertDialog.Builder message2 = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Reboot the TV?").setMessage("");
                message2.setPositiveButton("Reboot", new ActionClickListener(callback2));
                message2.setNegativeButton("Cancel", null);
                Checks.checkExpressionValue(message2, "setNegativeButton(...)");
                AppUtils.showDialog(message2);
                return;
            case 10:
                KioskActions.releaseOwnership(activity);
                return;
            case 11:
                SettingsActions callback3 = new SettingsActions(activity, 10);
                Checks.checkParameter(activity, "ctx");
                AlertDialog.Builder message3 = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Release device owner?").setMessage("This removes all lock-down so you can uninstall ValsaVo. Setting it up again needs adb.");
                message3.setPositiveButton("Release", new ActionClickListener(callback3));
                message3.setNegativeButton("Cancel", null);
                Checks.checkExpressionValue(message3, "setNegativeButton(...)");
                AppUtils.showDialog(message3);
                return;
            case 12:
                // flagCopy is the update passed to updateConfig.
                KioskActions.updateConfig(activity, SourcePrefsLambda.TOGGLE_CASTING);
                return;
            default:
                // The default branch covers every mode above 12 and opens the accessibility
                // settings.
                Intent intent2 = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                activity.launchActivity(intent2);
                return;
        }
    }
}
