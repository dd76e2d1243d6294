/*
 * Runs a house-menu action, picked by action, when run() is called. Action 0 shows the house info
 * text in a dialog. Actions 1 and 2 open the app picker over allowedApps or signOutApps, each with
 * a MenuCallback whose number decides what is done with the result. Any other value flips locked,
 * while the info dialog and the pickers read the house config captured at construction.
 */
package app.actions;

import app.checks.Checks;
import kotlin.jvm.internal.Lambda;
import app.collections.EmptyValues;
import java.util.List;

import android.app.AlertDialog;

import com.valsavo.launcher.LauncherActivity;

import app.util.AppUtils;

/**
 * House menu actions selected by {@code action}: the house info dialog, the two
 * app pickers and toggling {@code locked} in the config.
 */
public final class HouseActions extends Lambda implements Runnable {

    public final int action;

    public final LauncherActivity activity;
    /**
     * Snapshot supplying the info text, the picker lists and the current value of locked.
     */
    public final Config house;

    public HouseActions(LauncherActivity launcherActivity, Config config, int action) {
        super(0);
        this.action = action;
        this.activity = launcherActivity;
        this.house = config;
    }

    @Override
    public final void run() {
        // Passed as the third picker argument in both picker cases.
        List emptyValues = EmptyValues.instance;
        LauncherActivity activity = this.activity;
        Config house = this.house;
        switch (this.action) {
            case 0: {
                Checks.checkParameter(activity, "ctx");
                String houseInfo = house.houseInfo;
                Checks.checkParameter(houseInfo, "body");
                AlertDialog.Builder message = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("House info").setMessage(houseInfo);
                message.setPositiveButton("OK", null);
                Checks.checkExpressionValue(message, "setPositiveButton(...)");
                AppUtils.showDialog(message);
                return;
            }
            case 1: {
                MenuCallback callback = new MenuCallback(activity, 2);
                activity.showAppPicker("Apps guests can open", house.allowedApps, emptyValues, callback);
                return;
            }
            case 2: {
                MenuCallback callback2 = new MenuCallback(activity, 3);
                activity.showAppPicker("Sign out of these apps", house.signOutApps, emptyValues, callback2);
                return;
            }
            default: {
                // The new value comes from the captured house.locked, while the copy itself is
                // built from configState's current value.
                boolean z2 = !house.locked;
                Checks.checkParameter(activity, "ctx");
                Config config = KioskActions.configInstance.getConfig();
                KioskActions.applyConfig(activity, Config.copy(config, null, null, null, z2, false, null, false, 0, null, -524289));
                return;
            }
        }
    }
}
