/*
 * Handles a click in one of two kinds of dialog, picked by the constructor that was used. In mode
 * 0 it reads the number at the clicked row of a choice list and writes it, together with the type
 * string, into a copy of the current config, which is then applied. In mode 1 it checks a PIN
 * entry against a digit pattern and against its confirmation field, saves it when both checks
 * pass, and reports the outcome in a toast.
 */
package app.actions;

import app.checks.Checks;

import android.content.DialogInterface;
import android.widget.EditText;

import com.valsavo.launcher.LauncherActivity;

import java.util.List;
import java.util.regex.Pattern;


/**
 * Dialog click handler with two modes: mode 0 applies the chosen number of a
 * single-choice list to the config, mode 1 validates and saves a new PIN from an
 * entry and a confirmation field.
 */
public final class ChoicePinClickListener implements DialogInterface.OnClickListener {

    /**
     * Fixed by the constructor: 0 for the choice list, 1 for the PIN dialog.
     */
    public final int mode;

    /**
     * The choice list in mode 0 and the PIN entry field in mode 1; onClick casts it back according
     * to mode.
     */
    public final Object primary;
    public final LauncherActivity activity;
    /**
     * The type string in mode 0 and the confirmation field in mode 1.
     */
    public final Object secondary;

    /** Single-choice list row: stores the chosen value in the config. */
    public ChoicePinClickListener(LauncherActivity activity, List item, String type) {
        this.mode = 0;
        this.activity = activity;
        this.primary = item;
        this.secondary = type;
    }

    /** PIN-change dialog: checks the entry against its confirmation before saving it. */
    public ChoicePinClickListener(EditText first, LauncherActivity activity, EditText second) {
        this.mode = 1;
        this.primary = first;
        this.activity = activity;
        this.secondary = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object primary = this.primary;
        LauncherActivity activity = this.activity;
        Object secondary = this.secondary;

        switch (mode) {
            case 0: {
                List choices = (List) primary;
                String type = (String) secondary;
                dialog.dismiss();
                // which is the clicked row, so choices must hold a Number at that index; the row's
                // text is not read.
                int selected = ((Number) choices.get(which)).intValue();
                Config config = KioskActions.configInstance.getConfig();
                // Copies the latest config from configState rather than one captured at
                // construction, so any other edits made meanwhile are kept; the chosen value and
                // type go into the copy.
                KioskActions.applyConfig(activity, Config.copy(config, null, null, null, false, false, null, true, selected, type, -469762049));
                break;
            }
            default: {
                EditText first = (EditText) primary;
                EditText second = (EditText) secondary;
                String value = first.getText().toString();
                // Accepts 4 to 8 digits and nothing else; for example 1234 passes, while 123 and
                // 12a4 fail.
                Pattern compile = Pattern.compile("^\\d{4,8}$");
                Checks.checkExpressionValue(compile, "compile(...)");
                Checks.checkParameter(value, "input");
                String message;
                if (!compile.matcher(value).matches()) {
                    message = "PIN must be 4-8 digits.";
                } else {
                    CharSequence text = second.getText();
                    // The fields are compared only after the pattern passes, so a malformed entry
                    // always gets the format message, even when both fields match.
                    if (!value.equals(text.toString())) {
                        message = "The PINs don't match.";
                    } else {
                        KioskActions.setPin(value);
                        String mode = KioskActions.getMode();
                        // In dashboard mode the toast also warns that the dashboard can override
                        // the new PIN.
                        message = Checks.areEqual(mode, "dashboard") ? "PIN changed. The dashboard can override it." : "PIN changed.";
                    }
                }
                activity.showToast(message);
                break;
            }
        }
    }
}
