/*
 * Click handler of the setup screen's buttons: 0 picks standalone, 1 picks dashboard, 2 submits.
 */
package app.actions;

import android.view.View;

import com.valsavo.launcher.SetupActivity;

/**
 * A single listener class serves three buttons; the mode given at construction picks the action.
 */
public final class SetupClickListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final int mode;

    public SetupClickListener(SetupActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.setMode("standalone");
                return;
            case 1:
                activity.setMode("dashboard");
                return;
            // Any mode other than 0 or 1, not only 2, submits.
            default:
                activity.submit();
                return;
        }
    }
}
