package app.actions;

import app.checks.Checks;
import kotlin.jvm.internal.Lambda;
import app.text.StringUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valsavo.launcher.LauncherActivity;

import java.util.List;

import app.util.AppUtils;
import kotlin.jvm.internal.Ref;

/**
 * Action selected by {@code mode}: 0 launches an app, 1 shows an info dialog with
 * an optional review QR code, any other runs a command and stores its result.
 */
public final class LaunchTask extends Lambda implements Runnable {

    /**
     * The activity in modes 0 and 1; in the command mode, the holder whose field a receives the
     * result.
     */
    public final Object context;
    /**
     * The label in mode 0, the Config in mode 1, and the SettingsServer in the command mode.
     */
    public final Object payload;
    /**
     * The package in mode 0, the dialog title in mode 1, and the command type otherwise.
     */
    public final String text;
    public final int mode;

    public LaunchTask(Object context, Object payload, String text, int mode) {
        super(0);
        this.mode = mode;
        this.context = context;
        this.payload = payload;
        this.text = text;
    }

    /** Launches {@code pkg}, preferring its TV launch intent. */
    public LaunchTask(LauncherActivity activity, String pkg, String label) {
        super(0);
        this.mode = 0;
        this.context = activity;
        this.text = pkg;
        this.payload = label;
    }

    @Override
    public final void run() {
        Intent addFlags;
        switch (this.mode) {
            case 0:
                LauncherActivity launcherActivity = (LauncherActivity) this.context;
                String str = this.text;
                PackageManager packageManager = launcherActivity.getPackageManager();
                // The leanback intent is tried first so TV apps open at their TV entry point; the
                // plain launch intent is the fallback.
                Intent leanbackLaunchIntentForPackage = packageManager.getLeanbackLaunchIntentForPackage(str);
                if (leanbackLaunchIntentForPackage == null) {
                    leanbackLaunchIntentForPackage = packageManager.getLaunchIntentForPackage(str);
                }
                if (leanbackLaunchIntentForPackage != null) {
                    addFlags = leanbackLaunchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    addFlags = null;
                }
                // Null means the package has neither intent, for example when it has no launcher
                // activity; the user then gets a toast and no status changes.
                if (addFlags == null) {
                    launcherActivity.showToast("That app can't be opened.");
                    return;
                }
                Handler handler = UiDispatcher.mainHandler;
                String str2 = (String) this.payload;
                Checks.checkParameter(str2, "<set-?>");
                // Status and foreground package are set before startActivity; if the start then
                // throws, both go back to what they were.
                String previousApp = UiDispatcher.currentApp;
                UiDispatcher.currentApp = str2;
                KioskActions.claimInstance.setForegroundPackage(str, launcherActivity.getPackageName());
                try {
                    launcherActivity.startActivity(addFlags);
                    return;
                } catch (Exception e) {
                    // The start can still fail after an intent was found; the user sees the same
                    // toast as when there is no intent.
                    UiDispatcher.currentApp = previousApp;
                    KioskActions.claimInstance.setForegroundPackage(null, launcherActivity.getPackageName());
                    launcherActivity.showToast("That app can't be opened.");
                    return;
                }
            case 1:
                LauncherActivity activity2 = (LauncherActivity) this.context;
                List list = Config.DEFAULT_CAST_APPS;
                String accentColor = ((Config) this.payload).accentColor;
                // Accent colour from the config, with a fixed fallback; it tints the focused panel
                // border and the QR caption.
                int fallback = AppUtils.parseColorOr(accentColor, -875199);
                LinearLayout linearLayout = new LinearLayout(activity2);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(activity2.dp(24), activity2.dp(12), activity2.dp(24), activity2.dp(4));
                // wrapContent is reused for the panel's height and for both dimensions of the QR
                // column.
                int i4 = activity2.wrapContent;
                String string = ((Config) this.payload).checkoutInstructions;
                // The instructions panel and the QR column's start margin both depend on this same
                // check, so they appear or are left out together.
                if (!StringUtils.isBlank(string)) {
                    ScrollView scrollView = new ScrollView(activity2);
                    scrollView.setFocusable(false);
                    scrollView.setPadding(activity2.dp(10), activity2.dp(6), activity2.dp(10), activity2.dp(6));
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    stateListDrawable.addState(new int[]{android.R.attr.state_focused}, KioskActions.makeRoundedDrawable(352321535, 12, activity2, fallback, 3));
                    stateListDrawable.addState(new int[0], KioskActions.makeRoundedDrawable(0, 12, activity2, 0, 0));
                    scrollView.setBackground(stateListDrawable);
                    TextView createLabel = KioskActions.createLabel(activity2, string, 18.0f, Color.WHITE, false);
                    createLabel.setLineSpacing(0.0f, 1.15f);
                    scrollView.addView(createLabel);
                    // Posted rather than run at once, so it acts only after the view has been
                    // added and the dialog built.
                    scrollView.post(new FocusHelper(2, scrollView));
                    // A width of 0 with weight 1 lets the panel take all the width the QR column
                    // leaves.
                    linearLayout.addView(scrollView, new LinearLayout.LayoutParams(0, i4, 1.0f));
                }
                String str3 = ((Config) this.payload).reviewUrl;
                // The QR column also needs a non-null bitmap; if createQrBitmap returns null, the
                // dialog shows only the instructions.
                if (StringUtils.startsWith(str3, "https://")) {
                    Bitmap createQrBitmap = AppUtils.createQrBitmap(str3, activity2.dp(170));
                    if (createQrBitmap != null) {
                        LinearLayout linearLayout2 = new LinearLayout(activity2);
                        linearLayout2.setOrientation(LinearLayout.VERTICAL);
                        linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
                        ImageView imageView = new ImageView(activity2);
                        imageView.setImageBitmap(createQrBitmap);
                        imageView.setBackground(KioskActions.makeRoundedDrawable(-1, 8, activity2, 0, 0));
                        imageView.setPadding(activity2.dp(6), activity2.dp(6), activity2.dp(6), activity2.dp(6));
                        linearLayout2.addView(imageView, new LinearLayout.LayoutParams(activity2.dp(182), activity2.dp(182)));
                        TextView createLabel2 = KioskActions.createLabel(activity2, "Enjoyed your stay?\nScan to leave a review", 15.0f, fallback, true);
                        createLabel2.setGravity(Gravity.CENTER);
                        createLabel2.setPadding(0, activity2.dp(8), 0, 0);
                        linearLayout2.addView(createLabel2);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(i4, i4);
                        // The margin separates the QR column from the instructions panel and is
                        // left out when that panel is absent.
                        if (!StringUtils.isBlank(string)) {
                            layoutParams.setMarginStart(activity2.dp(24));
                        }
                        linearLayout.addView(linearLayout2, layoutParams);
                    }
                }
                // When neither part is added, the dialog shows only the title and the OK button.
                AlertDialog.Builder positiveButton = new AlertDialog.Builder(activity2, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(this.text).setView(linearLayout).setPositiveButton("OK", null);
                Checks.checkExpressionValue(positiveButton, "setPositiveButton(...)");
                AppUtils.showDialog(positiveButton);
                return;
            default:
                SettingsServer settingsServer = (SettingsServer) this.payload;
                Context context = settingsServer.context;
                String type = this.text;
                Checks.checkExpressionValue(type, "$type");
                // Runs the command with the server's context and a null third argument; the result
                // is stored in the holder's field element, where the caller can read it after
                // run() returns.
                CommandResult commandResult = KioskActions.handleCommand(context, type, null);
                ((Ref.ObjectRef) this.context).element = commandResult;
                return;
        }
    }
}
