/*
 * Runs one launcher settings menu entry selected by the action number. Most entries open a dialog
 * whose buttons hand the work to listener classes; others launch a system home screen or the app
 * picker. Dialogs use the device-default alert theme and are shown through AppUtils.showDialog.
 * Several entries read the live config from KioskActions.configInstance at the moment the entry
 * runs. Instances also define equality, hashing and a text form based on key, label, flags,
 * activity and a strategy object.
 */
package app.actions;

import app.checks.Checks;
import app.collections.EmptyValues;
import app.collections.ListsKt;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.hashing.Hashing;
import app.util.AppUtils;

import com.valsavo.launcher.LauncherActivity;
import com.valsavo.launcher.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.PackageReference;
import kotlin.jvm.internal.Reflection;

public final class SettingsAction implements Runnable, Serializable {
    public final int action;
    public final LauncherActivity activity;
    public final String key;
    /**
     * Filled lazily with this instance on the first toString call. It is transient, so it is not
     * serialized and is filled again after deserialization.
     */
    public transient SettingsAction cachedSelf;
    public final int flags;
    public final String label;
    /**
     * Always false because the only constructor sets it, so currentStrategy always takes its
     * second branch.
     */
    public final boolean standalone;

    /**
     * The action number selects the branch in run(). Flags and standalone are fixed here rather than
     * taken from the caller.
     */
    public SettingsAction(LauncherActivity launcherActivity, String key, String label, int action) {
        this.action = action;
        this.activity = launcherActivity;
        this.key = key;
        this.label = label;
        this.standalone = false;
        this.flags = 0;
    }

    @Override
    public final void run() {
        String empty = "";
        final LauncherActivity launcherActivity = this.activity;
        // Numbers 0 to 7 each pick their own case; every other number, including negatives, opens
        // the screen-saver chooser.
        switch (this.action) {
            case 0: {
                // Packages are tried in list order, and the first one that resolves a MAIN/HOME
                // activity is launched. Later packages are never checked.
                for (String packageName : KioskPolicy.tvLauncherPackages) {
                    Intent setPackage = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME").setPackage(packageName);
                    Checks.checkExpressionValue(setPackage, "setPackage(...)");
                    if (launcherActivity.getPackageManager().resolveActivity(setPackage, 0) != null) {
                        launcherActivity.launchActivity(setPackage);
                        return;
                    }
                }
                // Reached only when no listed package resolves, including when the list is empty.
                launcherActivity.showToast("Google TV home not found.");
                return;
            }
            case 1: {
                SettingsActions settingsActions = new SettingsActions(launcherActivity, 0);
                // SettingsActions kind 0 runs only from the Disconnect button; Cancel just closes
                // the dialog.
                AlertDialog.Builder negativeButton = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Disconnect from the dashboard?").setMessage("The TV switches to standalone mode and keeps its current settings, logo and PIN.").setPositiveButton("Disconnect", new ActionClickListener(settingsActions));
                Checks.checkExpressionValue(negativeButton.setNegativeButton("Cancel", null), "setNegativeButton(...)");
                AppUtils.showDialog(negativeButton);
                return;
            }
            case 2: {
                // Appends fixed guidance to the localized disclosure text so the user knows which
                // entry to turn on once the settings screen opens.
                String body = launcherActivity.getString(R.string.guard_disclosure) + "\n\nIf you agree, choose \"Lobbyview lock-down\" on the next screen, turn it on, then press Home. You can turn it off there at any time.";
                // This kind 13 action runs only after the user presses the agree button.
                SettingsActions settingsActions = new SettingsActions(launcherActivity, 13);
                Checks.checkParameter(body, "body");
                AlertDialog.Builder negativeButton = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Lobbyview uses an accessibility service").setMessage(body).setPositiveButton("Agree and open settings", new ActionClickListener(settingsActions));
                Checks.checkExpressionValue(negativeButton.setNegativeButton("Cancel", null), "setNegativeButton(...)");
                AppUtils.showDialog(negativeButton);
                return;
            }
            case 3: {
                // Both fields are built the same way. Comparing and saving them is left to
                // ChoicePinClickListener, which receives both fields.
                EditText pinField = KioskActions.createEditText(launcherActivity, "New PIN (4-8 digits)", "", true);
                EditText editText = KioskActions.createEditText(launcherActivity, "Repeat new PIN", "", true);
                AlertDialog.Builder negativeButton = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Change PIN").setView(KioskActions.column(launcherActivity, pinField, editText)).setPositiveButton("Save", new ChoicePinClickListener(pinField, launcherActivity, editText));
                Checks.checkExpressionValue(negativeButton.setNegativeButton("Cancel", null), "setNegativeButton(...)");
                AppUtils.showDialog(negativeButton);
                return;
            }
            case 4: {
                SharedPreferences sp = KioskActions.prefs;
                // When prefs has not been set, this case throws instead of showing the dashboard
                // dialog.
                if (sp == null) {
                    Checks.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                // Zero, the default for a missing key, is shown as never. Any other value is read
                // as epoch milliseconds and formatted in the device's default date and time style.
                long lastSync = sp.getLong("last_sync_at", 0L);
                StringBuilder sb = new StringBuilder();
                KioskActions kioskActions = KioskActions.configInstance;
                sb.append("Server: " + KioskActions.getPref("server_url", "") + "\n");
                sb.append("Last sync: " + (lastSync == 0 ? "never" : DateFormat.getDateTimeInstance().format(new Date(lastSync))) + "\n");
                // The error and update lines appear only when their stored text is non-empty, so a
                // clean sync shows just the server and time lines.
                if (KioskActions.getPref("last_sync_error", "").length() > 0) {
                    sb.append("Last error: " + KioskActions.getPref("last_sync_error", "") + "\n");
                }
                if (kioskActions.loadLastUpdateResult().length() > 0) {
                    sb.append("App update: " + kioskActions.loadLastUpdateResult() + "\n");
                }
                sb.append("\nSettings and apps are managed from the dashboard.");
                String message = sb.toString();
                Checks.checkExpressionValue(message, "toString(...)");
                // OK only dismisses the dialog; Sync now hands off to ActionClickListener kind 1.
                AlertDialog.Builder neutralButton = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Dashboard").setMessage(message).setPositiveButton("OK", null).setNeutralButton("Sync now", new ActionClickListener(1, launcherActivity));
                Checks.checkExpressionValue(neutralButton, "setNeutralButton(...)");
                AppUtils.showDialog(neutralButton);
                return;
            }
            case 5: {
                String iPv4Address = AppUtils.getLocalIpv4Address();
                // Without a local IPv4 address there is no URL to show, so only a short message
                // dialog appears.
                if (iPv4Address == null) {
                    AlertDialog.Builder positiveButton = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Phone settings page").setMessage("The TV has no network connection.").setPositiveButton("OK", null);
                    Checks.checkExpressionValue(positiveButton, "setPositiveButton(...)");
                    AppUtils.showDialog(positiveButton);
                } else {
                    // The URL joins the address with the fixed port 8080 over plain http.
                    String url = "http://" + iPv4Address + ":8080";
                    LinearLayout column = new LinearLayout(launcherActivity);
                    column.setOrientation(LinearLayout.VERTICAL);
                    // Gravity 1 centers each child horizontally within the column.
                    column.setGravity(Gravity.CENTER_HORIZONTAL);
                    column.setPadding(launcherActivity.dp(24), launcherActivity.dp(8), launcherActivity.dp(24), launcherActivity.dp(8));
                    column.addView(KioskActions.createLabel(launcherActivity, "On a phone on the same Wi-Fi, open:", 16.0f, Color.WHITE, false));
                    column.addView(KioskActions.createLabel(launcherActivity, url, 24.0f, Color.WHITE, true));
                    // The QR code encodes the same URL at 160dp square. If creation returns null,
                    // the dialog still shows the URL text without the image.
                    Bitmap qrBitmap = AppUtils.createQrBitmap(url, launcherActivity.dp(160));
                    if (qrBitmap != null) {
                        ImageView imageView = new ImageView(launcherActivity);
                        imageView.setImageBitmap(qrBitmap);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(launcherActivity.dp(160), launcherActivity.dp(160));
                        layoutParams.topMargin = launcherActivity.dp(12);
                        column.addView(imageView, layoutParams);
                    }
                    TextView createLabel = KioskActions.createLabel(launcherActivity, "Sign in with the host PIN.", 14.0f, Color.LTGRAY, false);
                    createLabel.setPadding(0, launcherActivity.dp(8), 0, 0);
                    column.addView(createLabel);
                    AlertDialog.Builder positiveButton = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Phone settings page").setView(column).setPositiveButton("Done", null);
                    Checks.checkExpressionValue(positiveButton, "setPositiveButton(...)");
                    AppUtils.showDialog(positiveButton);
                }
                return;
            }
            case 6: {
                // The field starts with the current guest name, so saving it unchanged keeps that
                // name. DialogClickListener mode 1 does the saving.
                EditText nameField = KioskActions.createEditText(launcherActivity, "Guest name (leave empty for none)", KioskActions.configInstance.getConfig().guestName, false);
                AlertDialog.Builder negativeButton = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Guest name").setView(KioskActions.column(launcherActivity, nameField)).setPositiveButton("Save", new DialogClickListener(nameField, launcherActivity, 1));
                Checks.checkExpressionValue(negativeButton.setNegativeButton("Cancel", null), "setNegativeButton(...)");
                AppUtils.showDialog(negativeButton);
                return;
            }
            case 7: {
                List apps;
                try {
                    // getApplicationInfo throws when the package is absent. Reaching the next line
                    // therefore means the package is installed, and it is offered as an extra
                    // picker entry.
                    launcherActivity.getPackageManager().getApplicationInfo("com.google.android.apps.mediashell", 0);
                    apps = AppUtils.singletonListOf(new AppInfo("com.google.android.apps.mediashell", "Chromecast (casting to apps not installed here)"));
                } catch (Exception ex) {
                    // Any failure of the lookup leaves the picker with EmptyValues.instance as its extra list.
                    apps = EmptyValues.instance;
                }
                Config config = KioskActions.configInstance.getConfig();
                MenuCallback callback = new MenuCallback(launcherActivity, 0);
                // The current castApps list is the starting selection, and MenuCallback kind 0
                // stores whatever the user picks.
                launcherActivity.showAppPicker("Cast-only apps", config.castApps, apps, callback);
                return;
            }
            default: {
                Config config = KioskActions.configInstance.getConfig();
                Collection modes = ListsKt.listOf((Object[]) new String[]{"Off", "Lobbyview screen saver", "The TV's own screen saver"});
                // Maps the config to a list position: disabled gives 0, enabled with style tv
                // gives 2, and enabled with any other style gives 1. For example, enabled with
                // style "lobby" preselects the Lobbyview screen saver.
                int index = !config.screensaverEnabled ? 0 : (!Checks.areEqual(config.screensaverStyle, "tv") ? 1 : 2);
                // checkSelfPermission returns 0 only when the permission is granted, so the title
                // gets the setup hint whenever it is missing. The choices stay available either
                // way.
                if (launcherActivity.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != 0) {
                    empty = " (needs adb setup, see SETUP.md)";
                }
                // The listener receives the config read before the dialog opened, not one read at
                // click time.
                AlertDialog.Builder negativeButton = new AlertDialog.Builder(launcherActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Screen saver" + empty).setSingleChoiceItems((CharSequence[]) modes.toArray(new String[0]), index, new DialogClickListener(launcherActivity, config));
                Checks.checkExpressionValue(negativeButton.setNegativeButton("Cancel", null), "setNegativeButton(...)");
                AppUtils.showDialog(negativeButton);
                return;
            }
        }
    }

    /**
     * Builds a fresh object on every call, choosing its class by the standalone field.
     */
    public final ClassBasedDeclarationContainer currentStrategy() {
        if (this.standalone) {
            Reflection.getOrCreateKotlinClass(SettingsAction.class);
            return new PackageReference(LauncherActivity.class, "");
        } else {
            Reflection.getOrCreateKotlinClass(SettingsAction.class);
            return new ClassReference(LauncherActivity.class);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        if (obj instanceof SettingsAction) {
            SettingsAction settingsAction = (SettingsAction) obj;
            // Two actions are equal when key, label, flags, activity and strategy all match. The
            // action number and the standalone field are not compared directly.
            if (!this.key.equals(settingsAction.key) || !this.label.equals(settingsAction.label) || this.flags != settingsAction.flags || !this.activity.equals(settingsAction.activity) || !this.currentStrategy().equals(settingsAction.currentStrategy())) {
                z = false;
            }
            return z;
        }
        if (obj instanceof SettingsAction) {
            SettingsAction self = this.cachedSelf;
            if (self == null) {
                Reflection.getOrCreateKotlinClass(SettingsAction.class);
                self = this;
                this.cachedSelf = self;
            }
            return obj.equals(self);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        this.currentStrategy();
        // Hashes only key, strategy and label, all of which equals also compares, so equal actions
        // feed the same values into the hash.
        return Hashing.combine(this.key, this.currentStrategy().hashCode() * 31, 31) + this.label.hashCode();
    }

    @Override
    public final String toString() {
        SettingsAction self = this.cachedSelf;
        if (self == null) {
            Reflection.getOrCreateKotlinClass(SettingsAction.class);
            this.cachedSelf = this;
            self = this;
        }
        // By this point cachedSelf is always this instance, so the method falls through to the
        // text below.
        if (self != this) {
            return self.toString();
        }
        String name = this.key;
        // A key of "<init>" yields the constructor wording; any other key is quoted as a function
        // name.
        return "<init>".equals(name) ? "constructor (Kotlin reflection is not available)" : "function " + name + " (Kotlin reflection is not available)";
    }
}
