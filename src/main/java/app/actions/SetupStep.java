/*
 * Drives the pairing-code side of setup. Mode 1 runs off the UI thread: it asks the kiosk guard
 * for a code and hands the JSON reply or the failure back to the activity's UI thread as a
 * PairResult or a SetupError. Those in turn repost this class with mode 2 or mode 0, so polling
 * and retries keep cycling through here.
 */
package app.actions;

import app.text.StringUtils;

import android.widget.EditText;

import com.valsavo.launcher.SetupActivity;

import org.json.JSONObject;

// Setup steps posted to the UI thread or a worker: 0 retries the code request,
// 1 asks the dashboard for a pairing code, anything else polls for pairing.
public final class SetupStep implements Runnable {
    public final int mode;
    public final SetupActivity activity;

    public SetupStep(SetupActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SetupActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.requestPairingCode();
                return;
            case 1:
                try {
                    KioskActions guard = KioskActions.guardInstance;
                    String serverUrl = activity.baseUrl;
                    EditText name = activity.nameInput;
                    String tvName = StringUtils.trim(name.getText().toString()).toString();
                    // An empty typed name falls back to the activity's default TV name.
                    JSONObject response = guard.claimDevice(serverUrl, tvName.length() == 0 ? activity.deviceName() : tvName);
                    activity.runOnUiThread(new PairResult(activity, response));
                } catch (Exception e) {
                    // SetupError mode 1 shows the failure and reposts mode 0 after 15 seconds, so
                    // failed code requests keep retrying.
                    activity.runOnUiThread(new SetupError(activity, e, 1));
                }
                return;
            default:
                SetupActivity.maybeRefreshCode(activity);
                return;
        }
    }
}
