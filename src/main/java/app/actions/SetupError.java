/*
 * Reports a setup failure on the UI thread: mode 0 means the final pairing failed, and any other
 * mode means a code request failed.
 */
package app.actions;

import com.valsavo.launcher.SetupActivity;

public final class SetupError implements Runnable {
    public final int mode;
    public final SetupActivity activity;
    public final Exception error;

    public SetupError(SetupActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        Throwable error = this.error;
        SetupActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                // Re-enables the finish button so that another attempt can be made.
                activity.finishButton.setEnabled(true);
                activity.setStatus("Could not connect: " + error.getMessage());
                return;
            default:
                // Clearing the in-flight flag and reposting SetupStep mode 0 after 15 seconds
                // makes code requests keep retrying while the dashboard is unreachable.
                activity.codeRequestInFlight = false;
                activity.tvCodeView.setText("—");
                activity.pairingHintView.setText("Can't reach the dashboard (" + error.getMessage()
                        + "). Check the TV's internet connection; retrying…");
                activity.mainHandler.postDelayed(new SetupStep(activity, 0), 15000L);
                return;
        }
    }
}
