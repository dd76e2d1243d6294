/*
 * Actions on the live launcher screen, run on the main thread through UiDispatcher.runOnMain.
 */
package app.actions;

import android.util.Log;

import com.valsavo.launcher.LauncherActivity;

import kotlin.jvm.internal.Lambda;

public final class ActivityAction extends Lambda implements Runnable {
    public static final ActivityAction STOP_LOCK_TASK = new ActivityAction(0);
    public static final ActivityAction RECREATE_ACTIVITIES = new ActivityAction(1);

    public final int mode;

    public ActivityAction(int mode) {
        super(0);
        this.mode = mode;
    }

    @Override
    public final void run() {
        LauncherActivity activity = UiDispatcher.launcher;
        if (activity == null) {
            return;
        }
        if (mode == 0) {
            try {
                activity.stopLockTask();
            } catch (Exception e) {
                Log.w("ValsaVo.Kiosk", "stopLockTask", e);
            }
        } else {
            activity.recreate();
        }
    }
}
