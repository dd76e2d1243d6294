/*
 * A Runnable that is posted so UI steps run later, with its mode set at construction; the
 * single-argument constructor always gives mode 0. The scroll-view check reads laid-out heights,
 * so it only means something after layout. The dialog step moves focus only when nothing useful
 * already holds it.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

// Small UI tasks: 0 runs a callback, 1 runs a sync callback, 2 makes a scroll
// view focusable only when its content overflows, anything else moves focus
// in a dialog to its positive or negative button.
public final class FocusHelper implements Runnable {
    public final int mode;
    public final Object target;

    public FocusHelper(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    public FocusHelper(Runnable action) {
        this.mode = 0;
        this.target = action;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (this.mode) {
            case 0:
                ((Runnable) target).run();
                return;
            case 1:
                ((SyncCallback) target).run();
                return;
            case 2:
                {
                    ScrollView scrollView = (ScrollView) target;
                    // The view becomes focusable only when its first child is taller than it is,
                    // for example 900 px of content in a 600 px view, so focus navigation skips a
                    // view that has nothing to scroll.
                    scrollView.setFocusable(scrollView.getChildAt(0).getHeight() > scrollView.getHeight());
                    return;
                }
            default:
                {
                    AlertDialog dialog = (AlertDialog) target;
                    View currentFocus = dialog.getCurrentFocus();
                    // List dialogs, and dialogs whose focus is already on a text field or button,
                    // are left alone.
                    if (dialog.getListView() == null && !(currentFocus instanceof EditText)
                            && !(currentFocus instanceof Button)) {
                        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (button != null) {
                            // A hidden positive button counts as absent, so focus falls back to
                            // the negative button.
                            if (button.getVisibility() != View.VISIBLE) {
                                button = null;
                            }
                            if (button == null) {
                                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            }
                        } else {
                            button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        }
                        if (button != null) {
                            button.requestFocus();
                        }
                    }
                    return;
                }
        }
    }
}
