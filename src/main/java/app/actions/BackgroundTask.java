/*
 * Work moved off the main thread: mode 4 polls the dashboard once for the TV-side pairing code and
 * hands the reply (null on failure) to the setup screen; mode 1 runs an action on its own thread.
 */
package app.actions;

import com.valsavo.launcher.SetupActivity;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final Object owner;
    public final Object arg;
    public final int mode;

    public BackgroundTask(Object owner, Object arg, int mode) {
        this.owner = owner;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 4: {
                SetupActivity activity = (SetupActivity) owner;
                JSONObject reply;
                try {
                    reply = KioskActions.guardInstance.pollClaim(activity.baseUrl, (String) arg);
                } catch (Exception e) {
                    reply = null;
                }
                activity.runOnUiThread(new PairResult(reply, activity));
                return;
            }
            default:
                new Thread((Runnable) arg).start();
                return;
        }
    }
}
