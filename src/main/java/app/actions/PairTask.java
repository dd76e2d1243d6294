/*
 * Runs off the UI thread to get the device token that completes setup. It either reuses the token
 * already stored by the code flow or pairs with the typed code through the kiosk guard. On success
 * it hands the token, URL and PIN choice to SetupFinisher on the UI thread. Any failure, including
 * an empty token, goes to SetupError mode 0.
 */
package app.actions;

import com.valsavo.launcher.SetupActivity;

import java.util.Objects;

public final class PairTask implements Runnable {
    public final SetupActivity activity;
    public final String pairing;
    public final String url;
    public final String tvName;
    /**
     * When true, SetupFinisher keeps the existing PIN and pin is not stored.
     */
    public final boolean keepPin;
    public final String pin;

    public PairTask(SetupActivity activity, String pairing, String url, String tvName, boolean keepPin, String pin) {
        this.activity = activity;
        this.pairing = pairing;
        this.url = url;
        this.tvName = tvName;
        this.keepPin = keepPin;
        this.pin = pin;
    }

    @Override
    public final void run() {
        SetupActivity activity = this.activity;
        String pairing = this.pairing;
        String url = this.url;
        String tvName = this.tvName;
        boolean keepPin = this.keepPin;
        String pin = this.pin;
        try {
            // A token from the code flow is reused unless a pairing code was typed in.
            String token = activity.dashboardCode.length() > 0 && pairing.length() == 0
                    ? activity.dashboardCode
                    : KioskActions.guardInstance.pairDevice(url, pairing, tvName).optString("token");
            Objects.requireNonNull(token);
            if (token.length() == 0) {
                throw new IllegalStateException("The dashboard did not return a device token.");
            }
            activity.runOnUiThread(new SetupFinisher(activity, keepPin, pin, url, token));
        } catch (Exception e) {
            activity.runOnUiThread(new SetupError(activity, e, 0));
        }
    }
}
