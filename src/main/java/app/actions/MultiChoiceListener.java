/*
 * Keeps a caller-owned flag array in step with a multi-choice dialog. The index i must be within
 * the array or the write throws.
 */
package app.actions;

import android.content.DialogInterface;

// Records each item's checked state in the shared array.
public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    public final boolean[] checked;

    @Override
    public void onClick(DialogInterface dialog, int i, boolean isChecked) {
        checked[i] = isChecked;
    }

    public MultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }
}
