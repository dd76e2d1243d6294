/*
 * Puts focus in a dialog's text field when the dialog appears; it is attached as the dialog's
 * OnShowListener.
 */
package app.actions;

import app.checks.Checks;

import android.content.DialogInterface;
import android.widget.EditText;


/** Moves focus to the dialog's input field once the dialog is shown. */
public final class FocusOnShowListener implements DialogInterface.OnShowListener {

    public final EditText field;

    public FocusOnShowListener(EditText editText) {
        this.field = editText;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        EditText field = this.field;
        Checks.checkParameter(field, "$field");
        // Runs on every show event, so focus returns to the field each time the dialog is shown.
        field.requestFocus();
    }
}
