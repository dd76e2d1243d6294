/*
 * Runs a stored action when a view is clicked; both values of kind call the same action, so kind
 * does not change the behaviour.
 */
package app.actions;

import android.view.View;


/** Click listener that runs the given action; both kinds behave alike. */
public final class ActionViewClickListener implements View.OnClickListener {

    public final Runnable action;
    public final int kind;

    public ActionViewClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                action.run();
                return;
            default:
                action.run();
                return;
        }
    }
}
