/*
 * A deferred action run through run() and chosen by mode: 0 ends maintenance, 1 resets guest data,
 * and any other mode reboots the device through KioskPolicy.
 */
package app.actions;

import kotlin.jvm.internal.Lambda;

import android.content.Context;

import com.valsavo.launcher.SyncService;

public final class SyncCallback extends Lambda implements Runnable {
    public final int mode;
    public final Context context;

    public SyncCallback(Context context, int mode) {
        super(0);
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        Context context = this.context;
        switch (this.mode) {
            case 0:
                // Modes 0 and 1 cast the context to SyncService, so they must be built with the
                // service itself, as SyncRunnable does.
                KioskActions.endMaintenance((SyncService) context);
                return;
            case 1:
                KioskActions.resetGuestData((SyncService) context, null);
                return;
            default:
                KioskPolicy.rebootDevice(context);
                return;
        }
    }
}
