/*
 * Holds the sync service and reacts to screen, dream and volume broadcasts. Screen-off and
 * dream-start set UiDispatcher flags and report the service's own package to the claim instance.
 * Screen-on and dream-stop clear those flags. Volume changes reapply the volume limit and return
 * early. Every other path, including null or unknown actions, ends by calling cancelSync on the
 * service.
 */
package app.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsavo.launcher.SyncService;

public final class ScreenReceiver extends BroadcastReceiver {
    public final SyncService service;

    public ScreenReceiver(SyncService syncService) {
        this.service = syncService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Switching on the hash and then confirming with equals stops a hash collision from
            // matching the wrong action.
            int hashCode = action.hashCode();
            KioskActions claimInstance = KioskActions.claimInstance;
            switch (hashCode) {
                case -2128145023:
                    if (action.equals("android.intent.action.SCREEN_OFF")) {
                        UiDispatcher.ready = true;
                        String packageName = this.service.getPackageName();
                        claimInstance.setForegroundPackage(null, packageName);
                        break;
                    }
                    break;
                case -1940635523:
                    if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                        KioskActions.volumeInstance.applyVolumeLimit(context);
                        // Only this branch returns before cancelSync, so a volume change never
                        // cancels a sync.
                        return;
                    }
                    break;
                case -1454123155:
                    if (action.equals("android.intent.action.SCREEN_ON")) {
                        UiDispatcher.ready = false;
                        break;
                    }
                    break;
                case 244891622:
                    if (action.equals("android.intent.action.DREAMING_STARTED")) {
                        UiDispatcher.busy = true;
                        String packageName2 = this.service.getPackageName();
                        claimInstance.setForegroundPackage(null, packageName2);
                        break;
                    }
                    break;
                case 257757490:
                    if (action.equals("android.intent.action.DREAMING_STOPPED")) {
                        UiDispatcher.busy = false;
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached after every screen or dream change, for unknown actions and when the action is
        // null.
        this.service.cancelSync();
    }
}
