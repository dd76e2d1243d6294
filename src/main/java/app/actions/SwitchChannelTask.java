/*
 * Runs one of three actions, picked by mode, when run() is called. Mode 0 records the input's label
 * as the last status, then switches the TV to a passthrough input by viewing its channel URI; if
 * that fails it shows a toast. Modes 1 and 2 apply a config, using either the SettingsServer's
 * context or the SyncService as the context.
 */
package app.actions;

import app.checks.Checks;
import kotlin.jvm.internal.Lambda;

import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Handler;

import com.valsavo.launcher.LauncherActivity;
import com.valsavo.launcher.SyncService;


/** Action selected by {@code mode}: 0 switches to a passthrough TV input, otherwise applies a config. */
public final class SwitchChannelTask extends Lambda implements Runnable {

    /**
     * The LauncherActivity in mode 0, the SettingsServer in mode 1, and the SyncService in other
     * modes.
     */
    public final Object owner;

    /**
     * An InputInfo in mode 0 and a Config otherwise.
     */
    public final Object data;
    public final int mode;

    public SwitchChannelTask(Object owner, Object data, int mode) {
        super(0);
        this.mode = mode;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                LauncherActivity launcherActivity = (LauncherActivity) this.owner;
                Handler handler = UiDispatcher.mainHandler;
                InputInfo inputInfo = (InputInfo) this.data;
                String label = inputInfo.label;
                Checks.checkParameter(label, "<set-?>");
                // Set before the switch is attempted, so the status changes even when the intent
                // cannot be started.
                UiDispatcher.currentApp = label;
                try {
                    // Building the URI is inside the try as well, so a failure there or in
                    // startActivity gives the same toast naming the input.
                    Uri uriBuildChannelUriForPassthroughInput = TvContract.buildChannelUriForPassthroughInput(inputInfo.id);
                    Intent addFlags = new Intent("android.intent.action.VIEW", uriBuildChannelUriForPassthroughInput).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Checks.checkExpressionValue(addFlags, "addFlags(...)");
                    launcherActivity.startActivity(addFlags);
                    return;
                } catch (Exception e) {
                    launcherActivity.showToast("Can't switch to " + inputInfo.label + ".");
                    return;
                }
            }
            case 1: {
                KioskActions.applyConfig(((SettingsServer) this.owner).context, (Config) this.data);
                return;
            }
            default: {
                KioskActions.applyConfig((SyncService) this.owner, (Config) this.data);
                return;
            }
        }
    }
}
