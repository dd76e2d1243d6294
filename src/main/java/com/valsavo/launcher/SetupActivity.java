/*
 * Runs first-time setup and later re-pairing for the TV. onCreate builds the whole form in code,
 * picks standalone or dashboard mode, and may prefill and auto-submit from intent extras. setMode
 * shows the dashboard fields and calls requestPairingCode. Worker threads and maybeRefreshCode
 * keep a TV-side code current until it expires, the mode changes or the screen is destroyed.
 * submit validates the host PIN. It then either saves standalone mode and returns to the launcher,
 * or hands the code, name and PIN to a PairTask thread. The fields destroyed, mode and
 * codeRequestInFlight decide whether those loops continue.
 */
package com.valsavo.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.actions.BackgroundTask;
import app.actions.KioskActions;
import app.actions.KioskPolicy;
import app.actions.PairTask;
import app.actions.SetupClickListener;
import app.actions.SetupStep;
import app.util.AppUtils;

import java.util.regex.Pattern;

import app.checks.Checks;

import app.text.StringUtils;

public final class SetupActivity extends Activity {
    /**
     * Always 0; assigned in the static initializer.
     */
    public static final int DEFAULT_FLAG;
    /**
     * Set in onDestroy; requestPairingCode and maybeRefreshCode stop starting threads once it is
     * true.
     */
    public boolean destroyed;
    public EditText nameInput;
    public EditText pairingCodeInput;
    /**
     * True only when an already set-up device opened this screen with the matching nonce; the mode
     * buttons are then left out.
     */
    public boolean pairingOnly;
    public EditText pinInput;
    public EditText pinRepeatInput;
    public TextView statusView;
    public TextView tvCodeView;
    /**
     * After setMode it is always either standalone or dashboard; submit and maybeRefreshCode
     * branch on it.
     */
    public String mode = "standalone";
    /**
     * The trailing slash is removed once at construction; the result is passed to PairTask
     * unchanged.
     */
    public final String baseUrl = StringUtils.trimEnd(System.getProperty("dashboard.url", "https://dashboard.example"), '/');
    /**
     * Main-looper handler; onDestroy clears everything still queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to each polling BackgroundTask that maybeRefreshCode starts.
     */
    public String pendingCode = "";
    /**
     * Wall-clock milliseconds. The initial 0 counts as already expired, so the first
     * maybeRefreshCode call requests a new code.
     */
    public long codeDeadline = 0;
    /**
     * Blocks a second concurrent code request; maybeRefreshCode clears it when polling stops or
     * the code expires.
     */
    public boolean codeRequestInFlight = false;
    /**
     * A non-empty value lets submit proceed without a typed code and makes requestPairingCode do
     * nothing.
     */
    public String dashboardCode = "";
    public Button standaloneButton;
    public Button dashboardButton;
    public LinearLayout dashboardFields;
    public TextView pairingHintView;
    public Button finishButton;

    static {
        DEFAULT_FLAG = 0;
    }

    /**
     * Builds the screen top to bottom in a vertical LinearLayout inside a ScrollView. Every view
     * field is assigned before setMode runs, because setMode reads dashboardFields and both mode
     * buttons.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        KioskActions actions = KioskActions.configInstance;
        // Called before the KioskActions reads below (getMode, getString, prefs).
        KioskActions.initPrefs(this);
        String nonce = getIntent().getStringExtra("nonce");
        // Once set up, this screen only opens with the one-time nonce handed out by the host menu.
        if (!Checks.areEqual(KioskActions.getMode(), "unset")) {
            // The nonce must be present, non-empty and equal to the stored setup_nonce; otherwise
            // the screen closes at once.
            if (nonce == null || nonce.length() == 0 || !nonce.equals(KioskActions.getPref("setup_nonce", ""))) {
                finish();
                return;
            }
            SharedPreferences sharedPreferences = KioskActions.prefs;
            if (sharedPreferences == null) {
                Checks.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
            // Blanks the stored nonce with a synchronous commit, so the same nonce cannot open the
            // screen a second time.
            sharedPreferences.edit().putString("setup_nonce", "").commit();
            this.pairingOnly = true;
        }
        String modeExtra = getIntent().getStringExtra("mode");
        // A missing mode extra defaults to standalone; setMode later maps any value other than
        // dashboard to standalone too.
        this.mode = modeExtra == null ? "standalone" : modeExtra;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(64), dpToPx(32), dpToPx(64), dpToPx(32));
        root.addView(KioskActions.createLabel(this, this.pairingOnly ? "Connect to a dashboard" : "Welcome to ValsaVo", 32.0f, Color.WHITE, true));
        TextView intro = KioskActions.createLabel(this,
                "Choose how this TV is managed. You can change this later from the host menu (press Back 7 times).",
                16.0f, Color.LTGRAY, false);
        intro.setPadding(0, dpToPx(6), 0, dpToPx(16));
        root.addView(intro);
        LinearLayout modeRow = new LinearLayout(this);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        String standaloneLabel = getString(R.string.setup_standalone);
        Checks.checkExpressionValue(standaloneLabel, "getString(...)");
        Button standalone = KioskActions.createButton(this, standaloneLabel, false);
        standalone.setTag(standaloneLabel);
        standalone.setOnClickListener(new SetupClickListener(this, 0));
        this.standaloneButton = standalone;
        String dashboardLabel = getString(R.string.setup_dashboard);
        Checks.checkExpressionValue(dashboardLabel, "getString(...)");
        Button dashboard = KioskActions.createButton(this, dashboardLabel, false);
        dashboard.setTag(dashboardLabel);
        dashboard.setOnClickListener(new SetupClickListener(this, 1));
        this.dashboardButton = dashboard;
        // Both buttons were just assigned, so this check and the similar field checks in onCreate
        // fail only if the order of these steps changes.
        Button button = this.standaloneButton;
        if (button == null) {
            Checks.throwUninitializedPropertyAccessException("standaloneBtn");
            throw null;
        }
        modeRow.addView(button);
        Button button2 = this.dashboardButton;
        if (button2 == null) {
            Checks.throwUninitializedPropertyAccessException("dashboardBtn");
            throw null;
        }
        // WRAP_CONTENT in both directions, with a 16 dp start margin separating the two mode
        // buttons.
        ViewGroup.MarginLayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.setMarginStart(dpToPx(16));
        modeRow.addView(button2, buttonParams);
        // Re-pairing never offers standalone, so the row is built but left out of the layout.
        if (!this.pairingOnly) {
            root.addView(modeRow);
        }
        // The label depends on whether a PIN exists, because submit lets an existing PIN be kept
        // by leaving both fields empty.
        this.pinInput = KioskActions.createEditText(this, actions.hasPin() ? "New host PIN (leave empty to keep the current one)" : "Host PIN (4-8 digits)", "", true);
        this.pinRepeatInput = KioskActions.createEditText(this, "Repeat host PIN", "", true);
        root.addView(makeHeader("Host PIN, used for the host menu and the phone settings page"));
        EditText editText = this.pinInput;
        if (editText == null) {
            Checks.throwUninitializedPropertyAccessException("pin1");
            throw null;
        }
        root.addView(editText);
        EditText editText2 = this.pinRepeatInput;
        if (editText2 == null) {
            Checks.throwUninitializedPropertyAccessException("pin2");
            throw null;
        }
        root.addView(editText2);
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        this.dashboardFields = fields;
        this.pairingCodeInput = KioskActions.createEditText(this, "Pairing code from the dashboard", "", false);
        // Prefilled with deviceName(); submit falls back to deviceName() again if the field is
        // emptied.
        this.nameInput = KioskActions.createEditText(this, "TV name", deviceName(), false);
        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout enterColumn = new LinearLayout(this);
        enterColumn.setOrientation(LinearLayout.VERTICAL);
        enterColumn.addView(makeHeader("Enter the pairing code from your dashboard"));
        EditText editText3 = this.pairingCodeInput;
        if (editText3 == null) {
            Checks.throwUninitializedPropertyAccessException("code");
            throw null;
        }
        enterColumn.addView(editText3);
        LinearLayout showColumn = new LinearLayout(this);
        showColumn.setOrientation(LinearLayout.VERTICAL);
        showColumn.setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(14));
        showColumn.setBackground(KioskActions.makeRoundedDrawable(872415231, 12, this, 0, 0));
        showColumn.addView(KioskActions.createLabel(this, "Or enter this code in your dashboard", 15.0f, Color.WHITE, true));
        // Placeholder until a pairing code arrives; requestPairingCode resets it to the same
        // ellipsis.
        TextView codeView = KioskActions.createLabel(this, "…", 40.0f, -875199, true);
        codeView.setLetterSpacing(0.12f);
        codeView.setPadding(0, dpToPx(4), 0, dpToPx(2));
        this.tvCodeView = codeView;
        showColumn.addView(codeView);
        this.pairingHintView = KioskActions.createLabel(this, "Your property → Add a TV → Code shown on the TV", 13.0f,
                Color.LTGRAY, false);
        showColumn.addView(this.pairingHintView);
        // Width 0 with weight 1.0 on both columns splits the row evenly. For example, on a 1200 px
        // row with a 48 px start margin, each column gets (1200 - 48) / 2 = 576 px.
        codeRow.addView(enterColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams showParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        showParams.setMarginStart(dpToPx(24));
        showParams.topMargin = dpToPx(18);
        codeRow.addView(showColumn, showParams);
        LinearLayout linearLayout = this.dashboardFields;
        if (linearLayout == null) {
            Checks.throwUninitializedPropertyAccessException("dashboardFields");
            throw null;
        }
        linearLayout.addView(codeRow);
        LinearLayout linearLayout2 = this.dashboardFields;
        if (linearLayout2 == null) {
            Checks.throwUninitializedPropertyAccessException("dashboardFields");
            throw null;
        }
        linearLayout2.addView(makeHeader("TV name"));
        LinearLayout linearLayout3 = this.dashboardFields;
        if (linearLayout3 == null) {
            Checks.throwUninitializedPropertyAccessException("dashboardFields");
            throw null;
        }
        EditText editText4 = this.nameInput;
        if (editText4 == null) {
            Checks.throwUninitializedPropertyAccessException("name");
            throw null;
        }
        linearLayout3.addView(editText4);
        LinearLayout linearLayout4 = this.dashboardFields;
        if (linearLayout4 == null) {
            Checks.throwUninitializedPropertyAccessException("dashboardFields");
            throw null;
        }
        // Part of dashboardFields, so it is hidden in standalone mode, where submit never starts a
        // PairTask.
        TextView warning = KioskActions.createLabel(this, "Connecting replaces this TV's current settings with the dashboard's.",
                14.0f, -875199, false);
        warning.setPadding(0, dpToPx(6), 0, 0);
        linearLayout4.addView(warning);
        LinearLayout linearLayout5 = this.dashboardFields;
        if (linearLayout5 == null) {
            Checks.throwUninitializedPropertyAccessException("dashboardFields");
            throw null;
        }
        // Placed below the PIN fields; setMode hides the whole group in standalone mode.
        root.addView(linearLayout5);
        // Empty until setStatus reports a validation error or progress.
        TextView status = KioskActions.createLabel(this, "", 16.0f, -875199, false);
        status.setPadding(0, dpToPx(12), 0, 0);
        this.statusView = status;
        root.addView(status);
        String finishLabel = getString(R.string.setup_finish);
        Checks.checkExpressionValue(finishLabel, "getString(...)");
        Button finish = KioskActions.createButton(this, finishLabel, true);
        finish.setOnClickListener(new SetupClickListener(this, 2));
        this.finishButton = finish;
        LinearLayout.LayoutParams finishParams = new LinearLayout.LayoutParams(-2, -2);
        finishParams.topMargin = dpToPx(16);
        finishParams.gravity = 8388611;
        root.addView(finish, finishParams);
        // The ScrollView keeps the form reachable when it is taller than the screen; clipping is
        // turned off on it and on root so children can draw outside their bounds.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-15322545, -16116190}));
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.addView(root);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        setContentView(scrollView);
        // Runs after every view exists; in dashboard mode it also starts the first pairing-code
        // request.
        setMode(this.mode);
        // First-time setup may be provisioned through intent extras.
        if (!this.pairingOnly) {
            BaseBundle extras = getIntent().getExtras();
            if (extras != null) {
                String pin = extras.getString("pin");
                // A pin extra fills both PIN fields so they match; submit still checks its format.
                if (pin != null) {
                    EditText editText5 = this.pinInput;
                    if (editText5 == null) {
                        Checks.throwUninitializedPropertyAccessException("pin1");
                        throw null;
                    }
                    editText5.setText(pin);
                    EditText editText6 = this.pinRepeatInput;
                    if (editText6 == null) {
                        Checks.throwUninitializedPropertyAccessException("pin2");
                        throw null;
                    }
                    editText6.setText(pin);
                }
                String pairingCode = extras.getString("pairing_code");
                if (pairingCode != null) {
                    EditText editText7 = this.pairingCodeInput;
                    if (editText7 == null) {
                        Checks.throwUninitializedPropertyAccessException("code");
                        throw null;
                    }
                    editText7.setText(pairingCode);
                }
                String deviceNameExtra = extras.getString("device_name");
                if (deviceNameExtra != null) {
                    EditText editText8 = this.nameInput;
                    if (editText8 == null) {
                        Checks.throwUninitializedPropertyAccessException("name");
                        throw null;
                    }
                    editText8.setText(deviceNameExtra);
                }
                // Auto-submits only when both mode and pin keys are present. For example,
                // mode=standalone with pin=1234 saves at once and returns to the launcher; without
                // pin the form just waits, prefilled.
                if (extras.containsKey("mode") && extras.containsKey("pin")) {
                    submit();
                }
            }
        }
    }

    /**
     * Marks the activity destroyed before clearing the handler, so a later requestPairingCode or
     * maybeRefreshCode call starts no new thread. removeCallbacksAndMessages(null) drops every
     * callback and message still queued.
     */
    @Override
    public final void onDestroy() {
        this.destroyed = true;
        this.mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Prefers device_name from Settings.Global. Any exception is swallowed, and a null result
     * falls back to manufacturer and model joined by one space.
     */
    public final String deviceName() {
        String string = null;
        try {
            string = Settings.Global.getString(getContentResolver(), "device_name");
        } catch (Exception unused) {
        }
        return string != null ? string : Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Shared exit path after setup. It reapplies the kiosk policy and starts the sync service with
     * true (BootReceiver passes false). It then opens LauncherActivity and finishes this screen
     * even if that launch fails; the failure is only logged.
     */
    public final void returnToLauncher() {
        KioskPolicy.instance.applyPolicy(this);
        AppUtils.startSyncService(this, true);
        try {
            startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Exception e) {
            Log.w("ValsaVo.Actions", "bringHome", e);
        }
        finish();
    }

    /**
     * Unit 1 of applyDimension is dp, scaled by display density and truncated toward zero: 18 dp
     * at density 1.5 gives 27 px, and 17 dp gives 25 px (25.5 truncated).
     */
    public final int dpToPx(int i) {
        return (int) TypedValue.applyDimension(1, i, getResources().getDisplayMetrics());
    }

    /**
     * Any value other than dashboard becomes standalone, for example null or "kiosk". The
     * dashboard fields are visible only in dashboard mode, and each toggle is styled by whether it
     * matches the mode. Entering dashboard mode asks for a TV-side code, which requestPairingCode
     * skips if one is held or in flight.
     */
    public final void setMode(String str) {
        this.mode = Checks.areEqual(str, "dashboard") ? "dashboard" : "standalone";
        LinearLayout linearLayout = this.dashboardFields;
        if (linearLayout == null) {
            Checks.throwUninitializedPropertyAccessException("dashboardFields");
            throw null;
        }
        linearLayout.setVisibility(this.mode.equals("dashboard") ? 0 : 8);
        Button button = this.standaloneButton;
        if (button == null) {
            Checks.throwUninitializedPropertyAccessException("standaloneBtn");
            throw null;
        }
        KioskActions.setToggleState(button, Checks.areEqual(this.mode, "standalone"));
        Button button2 = this.dashboardButton;
        if (button2 == null) {
            Checks.throwUninitializedPropertyAccessException("dashboardBtn");
            throw null;
        }
        KioskActions.setToggleState(button2, Checks.areEqual(this.mode, "dashboard"));
        if (Checks.areEqual(this.mode, "dashboard")) {
            requestPairingCode();
        }
    }

    /**
     * Validates and dispatches the form. Standalone finishes synchronously on the UI thread, while
     * dashboard disables Finish and runs the pairing on a new PairTask thread.
     */
    public final void submit() {
        EditText editText = this.pinInput;
        if (editText == null) {
            Checks.throwUninitializedPropertyAccessException("pin1");
            throw null;
        }
        String pin = editText.getText().toString();
        EditText editText2 = this.pinRepeatInput;
        if (editText2 == null) {
            Checks.throwUninitializedPropertyAccessException("pin2");
            throw null;
        }
        String pinRepeat = editText2.getText().toString();
        // Keep the existing PIN only when both fields are empty and a PIN is already stored; with
        // no stored PIN, empty fields go through validation and fail it.
        boolean keepPin = pin.length() == 0 && pinRepeat.length() == 0 && KioskActions.configInstance.hasPin();
        if (!keepPin) {
            // Digits 0-9 only, 4 to 8 of them: "1234" and "12345678" pass, while "123",
            // "123456789" and "12a4" fail. The repeat field is compared only after this format
            // check.
            Pattern compile = Pattern.compile("^\\d{4,8}$");
            Checks.checkExpressionValue(compile, "compile(...)");
            if (!compile.matcher(pin).matches()) {
                setStatus("The PIN must be 4-8 digits.");
                return;
            } else if (!pin.equals(pinRepeat)) {
                setStatus("The PINs don't match.");
                return;
            }
        }
        if (Checks.areEqual(this.mode, "standalone")) {
            if (!keepPin) {
                // Keeping the current PIN skips setPin entirely.
                KioskActions.setPin(pin);
            }
            SharedPreferences sharedPreferences = KioskActions.prefs;
            if (sharedPreferences != null) {
                // commit writes synchronously, so the mode is saved before returnToLauncher
                // leaves; BootReceiver treats any mode other than unset as set up.
                sharedPreferences.edit().putString("mode", "standalone").commit();
                returnToLauncher();
                return;
            } else {
                Checks.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
        }
        EditText editText3 = this.pairingCodeInput;
        if (editText3 == null) {
            Checks.throwUninitializedPropertyAccessException("code");
            throw null;
        }
        // Either a typed code or a TV-side dashboardCode is enough; when both are empty, submit
        // stops here with a hint naming both options.
        String pairingCode = StringUtils.trim(editText3.getText().toString()).toString();
        if (pairingCode.length() == 0 && this.dashboardCode.length() == 0) {
            setStatus("Enter the pairing code from your dashboard, or enter the code on the right in your dashboard.");
            return;
        }
        EditText editText4 = this.nameInput;
        if (editText4 == null) {
            Checks.throwUninitializedPropertyAccessException("name");
            throw null;
        }
        // A blank name falls back to deviceName().
        String tvName = StringUtils.trim(editText4.getText().toString()).toString();
        if (tvName.length() == 0) {
            tvName = deviceName();
        }
        Button button = this.finishButton;
        if (button == null) {
            Checks.throwUninitializedPropertyAccessException("finishBtn");
            throw null;
        }
        // Disabled before the thread starts, so another press cannot start a second PairTask while
        // this one runs.
        button.setEnabled(false);
        setStatus("Connecting…");
        new Thread(new PairTask(this, pairingCode, this.baseUrl, tvName, keepPin, pin)).start();
    }

    /**
     * Must run on the main thread because it changes a view.
     */
    public final void setStatus(String str) {
        TextView textView = this.statusView;
        if (textView != null) {
            textView.setText(str);
        } else {
            Checks.throwUninitializedPropertyAccessException("status");
            throw null;
        }
    }

    /**
     * Builds a bold white section heading with a light drop shadow, 18 dp above and 4 dp below. It
     * is not kept in a field, so the heading text is fixed once added.
     */
    public final TextView makeHeader(String str) {
        TextView textView = new TextView(this);
        textView.setText(str);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textView.setShadowLayer(4.0f, 0.0f, 1.0f, 1711276032);
        textView.setPadding(0, dpToPx(18), 0, dpToPx(4));
        return textView;
    }

    /**
     * Starts at most one code request at a time. It returns early while codeRequestInFlight is
     * set, once dashboardCode is non-empty, or after destroy. Otherwise it sets the flag, shows
     * the placeholder and runs SetupStep on a new thread; in this class only maybeRefreshCode
     * clears the flag.
     */
    public final void requestPairingCode() {
        if (this.codeRequestInFlight || this.dashboardCode.length() > 0 || this.destroyed) {
            return;
        }
        this.codeRequestInFlight = true;
        TextView textView = this.tvCodeView;
        if (textView != null) {
            textView.setText("…");
            new Thread(new SetupStep(this, 1)).start();
        } else {
            Checks.throwUninitializedPropertyAccessException("tvCode");
            throw null;
        }
    }

    // Keeps polling while in dashboard mode; requests a fresh code once the current one has expired.
    public static void maybeRefreshCode(SetupActivity setupActivity) {
        // Leaving dashboard mode or destroying the screen ends the loop and clears the flag, so a
        // later setMode("dashboard") can start a fresh request.
        if (setupActivity.destroyed || !Checks.areEqual(setupActivity.mode, "dashboard")) {
            setupActivity.codeRequestInFlight = false;
        } else if (System.currentTimeMillis() > setupActivity.codeDeadline) {
            setupActivity.codeRequestInFlight = false;
            setupActivity.requestPairingCode();
        } else {
            // The code is still valid, so polling continues with pendingCode on a new thread.
            // codeRequestInFlight stays set, so setMode cannot start a parallel request.
            String str = setupActivity.pendingCode;
            new Thread(new BackgroundTask(setupActivity, str, 4)).start();
        }
    }
}
