/*
 * Runs a stored action when a view is clicked; both values of kind call the same action, so kind
 * does not change the behaviour.
 */
package app.actions;

import kotlin.jvm.internal.Lambda;

import android.view.View;

import com.valsavo.launcher.LauncherActivity;


/** Click listener that runs the given action; both kinds behave alike. */
public final class ActionViewClickListener implements View.OnClickListener {

    public final Lambda action;
    public final int kind;

    public ActionViewClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = (Lambda) action;
    }

    @Override
    public final void onClick(View view) {
        int i = LauncherActivity.TEXT_COLOR;
        Lambda action = this.action;
        switch (kind) {
            case 0:
                ((Runnable) action).run();
                return;
            default:
                ((Runnable) action).run();
                return;
        }
    }
}
