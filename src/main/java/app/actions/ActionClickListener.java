/*
 * Runs one of three dialog click behaviours, picked by kind. Kind 0 treats value as a list of
 * pairs and runs the action held in the clicked row's pair. Kind 1 treats value as the activity
 * and starts the sync service with true. Kind 2, set by the one-argument constructor, runs the
 * stored action.
 */
package app.actions;

import android.content.DialogInterface;

import com.valsavo.launcher.LauncherActivity;

import java.util.ArrayList;

import app.common.Pair;

import app.util.AppUtils;

/**
 * Dialog click handler selected by {@code kind}: 0 runs the action of the clicked
 * list row, 1 restarts the sync service, any other runs the given action.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {

    /**
     * Its type depends on kind: a list of rows, the activity, or an action.
     */
    public final Object value;
    public final int kind;

    public ActionClickListener(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    /** Positive button of a confirm dialog that runs {@code action}. */
    public ActionClickListener(Runnable action) {
        this.kind = 2;
        this.value = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object value = this.value;
        switch (kind) {
            case 0:
                // Rows are pairs whose second element is the row's action.
                Runnable action = (Runnable) ((Pair) ((ArrayList) value).get(which)).second;
                // which must be a valid index into the row list.
                action.run();
                return;
            case 1:
                LauncherActivity activity = (LauncherActivity) value;
                AppUtils.startSyncService(activity, true);
                return;
            default:
                // Used as the positive button of confirm dialogs, so which is ignored.
                ((Runnable) value).run();
                return;
        }
    }
}
