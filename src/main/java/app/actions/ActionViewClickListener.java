/*
 * Runs a stored action when a view is clicked; both values of kind call the same action, so kind
 * does not change the behaviour.
 */
package app.actions;

import android.view.View;

import com.valsavo.launcher.LauncherActivity;

import n.a_2;
import o.d_2;

/** Click listener that runs the given action; both kinds behave alike. */
public final class ActionViewClickListener implements View.OnClickListener {

    public final d_2 action;
    public final int kind;

    public ActionViewClickListener(a_2 action, int kind) {
        this.kind = kind;
        this.action = (d_2) action;
    }

    @Override
    public final void onClick(View view) {
        int i = LauncherActivity.TEXT_COLOR;
        d_2 action = this.action;
        switch (kind) {
            case 0:
                ((a_2) action).a();
                return;
            default:
                ((a_2) action).a();
                return;
        }
    }
}
