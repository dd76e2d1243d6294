/*
 * Turns one result value into a launcher action chosen by kind. Kind 0 applies a picked app list
 * to the whole config. Kind 1 reports a sign-out result in a dialog. Kinds 2 and 3 hand the picked
 * list to StateUpdater so KioskActions.updateConfig can write it into the config.
 */
package app.actions;

import app.checks.Checks;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import app.common.Unit;

import android.app.AlertDialog;

import app.util.AppUtils;

import com.valsavo.launcher.LauncherActivity;

import java.util.List;

public final class MenuCallback extends Lambda implements Function1 {
    public final int kind;
    public final LauncherActivity activity;

    public MenuCallback(LauncherActivity launcherActivity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = launcherActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.instance;
        LauncherActivity launcherActivity = this.activity;
        // Any kind above 2 takes the default branch, so it behaves exactly like kind 3.
        switch (this.kind) {
            case 0:
                List sel = (List) obj;
                Checks.checkParameter(sel, "sel");
                // Copies the current config with only the picked list supplied and applies it at
                // once. This is the callback SettingsAction gives the cast-only app picker.
                KioskActions.applyConfig(launcherActivity, Config.copy(KioskActions.configInstance.getConfig(), null, null, null, false, false, sel, false, 0, null, -33554433));
                return unit;
            case 1:
                String result = (String) obj;
                Checks.checkParameter(result, "result");
                Checks.checkParameter(launcherActivity, "ctx");
                // The text passed in is shown verbatim as the dialog body under a fixed title.
                AlertDialog.Builder message = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Sign-out").setMessage(result);
                Checks.checkExpressionValue(message.setPositiveButton("OK", null), "setPositiveButton(...)");
                AppUtils.showDialog(message);
                return unit;
            case 2:
                List sel2 = (List) obj;
                Checks.checkParameter(sel2, "sel");
                // Kinds 2 and 3 differ only in the StateUpdater mode, which decides which config
                // slot receives the list.
                KioskActions.updateConfig(launcherActivity, new StateUpdater(sel2, 0));
                return unit;
            default:
                List sel3 = (List) obj;
                Checks.checkParameter(sel3, "sel");
                KioskActions.updateConfig(launcherActivity, new StateUpdater(sel3, 1));
                return unit;
        }
    }
}
