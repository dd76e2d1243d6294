/*
 * Handles clicks for three launcher dialogs, chosen by mode: checking an entered PIN, storing
 * entered text in the config, and a settings menu whose items either reset the config or open a
 * minutes picker. Modes 0 and 1 read an EditText payload and mode 2 reads a Config payload. The
 * constructor that is used fixes which kind is stored.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.checks.Checks;
import app.collections.IterablesKt;
import app.collections.ListsKt;
import app.text.StringUtils;
import app.util.AppUtils;

import com.valsavo.launcher.LauncherActivity;

import java.util.ArrayList;
import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;     // 0 = PIN entry, 1 = text entry, 2 = option picker

    public final Object payload;

    public final LauncherActivity activity;

    @Override
    public void onClick(DialogInterface di, int which) {
        switch (this.mode) {
            case 0: {
                Checks.checkParameter(this.activity, "this$0");
                // The result's ok flag opens the host menu. Otherwise waitMs tells a lockout apart
                // from a plain wrong entry.
                PinResult result = KioskActions.configInstance.checkPin(((EditText) this.payload).getText().toString());
                if (result.ok) {
                    this.activity.showHostMenu();
                } else {
                    long remaining = result.lockedForMs;
                    // A positive wait means further attempts are blocked for that long, so the
                    // message shows the remaining time instead of a plain rejection.
                    if (remaining > 0) {
                        this.activity.showToast("Too many wrong PINs. Try again in " + AppUtils.formatRemaining(remaining) + ".");
                    } else {
                        this.activity.showToast("Wrong PIN");
                    }
                }
                break;
            }
            case 1: {
                // Surrounding whitespace is trimmed before the text is stored as the config title.
                String title = StringUtils.trim(((EditText) this.payload).getText().toString()).toString();
                KioskActions.applyConfig(this.activity, Config.copy(KioskActions.configInstance.getConfig(), title, null, null, false, false, null, false, 0, null, -33));
                break;
            }
            default: {
                Config config = (Config) this.payload;
                // The menu closes before the chosen action runs, so a follow-up dialog appears on
                // its own.
                di.dismiss();
                switch (which) {
                    case 0: {
                        KioskActions.updateConfig(this.activity, SourcePrefsLambda.COPY_CONFIG);
                        break;
                    }
                    default: {
                        // Item 2 picks "tv", and any other non-zero item picks "valsavo".
                        String style = which == 2 ? "tv" : "valsavo";
                        List options = ListsKt.listOf(new Integer[]{1, 2, 5, 10, 15, 30, 60});
                        ArrayList labels = new ArrayList(IterablesKt.sizeOrDefault(options));
                        for (Object item : options) {
                            int mins = ((Number) item).intValue();
                            // For example, 1 gives "1 minute" and 15 gives "15 minutes".
                            labels.add(mins == 1 ? "1 minute" : mins + " minutes");
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Start after");
                        String[] labelArray = (String[]) labels.toArray(new String[0]);
                        // indexOf gives -1 when the stored minutes are not in the list, which
                        // leaves no item preselected.
                        int selectedIndex = options.indexOf(Integer.valueOf(config.screensaverMinutes));
                        Checks.checkExpressionValue(builder.setSingleChoiceItems(labelArray, selectedIndex, new ChoicePinClickListener(this.activity, options, style)).setNegativeButton("Cancel", null), "setNegativeButton(...)");
                        AppUtils.showDialog(builder);
                        break;
                    }
                }
                break;
            }
        }
    }

    public DialogClickListener(EditText input, LauncherActivity activity, int mode) {
        this.mode = mode;
        this.payload = input;
        this.activity = activity;
    }

    public DialogClickListener(LauncherActivity activity, Config base) {
        this.mode = 2;
        this.activity = activity;
        this.payload = base;
    }
}
