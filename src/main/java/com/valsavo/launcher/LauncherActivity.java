/*
 * The HOME screen guests see, drawn in code from the config: logo or company name, the welcome
 * with the guest name, room, notice, the host's message, the apps guests may open (in the config's
 * groups where given), TV inputs, and cards for Wi-Fi (with its QR code), weather, checkout and
 * house info, over the background image. While the TV is locked the lock message stands in place
 * of the apps. Back pressed 7 times asks for the host PIN and opens the host menu. While setup has
 * not run it opens SetupActivity instead.
 */
package com.valsavo.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.actions.ActionClickListener;
import app.actions.ActionViewClickListener;
import app.actions.AppGroup;
import app.actions.AppInfo;
import app.actions.ArrowFocusListener;
import app.actions.Config;
import app.actions.DialogClickListener;
import app.actions.FocusOnShowListener;
import app.actions.HouseActions;
import app.actions.ImageStore;
import app.actions.InputInfo;
import app.actions.KioskActions;
import app.actions.KioskPolicy;
import app.actions.LaunchTask;
import app.actions.MultiChoiceListener;
import app.actions.SelectionConfirmListener;
import app.actions.SettingsAction;
import app.actions.SettingsActions;
import app.actions.SwitchChannelTask;
import app.actions.UiDispatcher;
import app.actions.WeatherClickListener;
import app.common.Pair;
import app.util.AppUtils;
import kotlin.jvm.functions.Function1;

/**
 * The activity registers itself as UiDispatcher.launcher on create and clears that entry on
 * destroy.
 */
public final class LauncherActivity extends Activity {
    /**
     * Shared by the layout params built below for wrap-content widths and heights.
     */
    public final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Counts consecutive Back presses; any other key resets it.
     */
    private int backPresses;

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Prefs are initialised before the mode is read just below.
        KioskActions.initPrefs(this);
        UiDispatcher.launcher = this;
        // The sync service and kiosk policy start only once setup has chosen a mode; in "unset"
        // mode onResume sends the user to SetupActivity instead.
        if (!KioskActions.getMode().equals("unset")) {
            AppUtils.startSyncService(this, false);
            KioskPolicy.instance.applyPolicy(this);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // SyncService.checkForeground reads "home" here to end usage timing while the launcher is
        // in front; onStop sets it back to "app".
        UiDispatcher.currentScreen = "home";
        // Returns before renderHome and lock task, so nothing of the home screen runs before
        // setup.
        if (KioskActions.getMode().equals("unset")) {
            startActivity(new Intent(this, SetupActivity.class));
            return;
        }
        // The home screen is redrawn on every resume, so config changes made while away show up.
        renderHome();
        // Lock task is used only as device owner and outside maintenance; a failure to start it is
        // logged and the screen still shows.
        if (KioskPolicy.isDeviceOwner(this) && !KioskActions.isMaintenanceActive()) {
            try {
                startLockTask();
            } catch (Exception e) {
                Log.w("ValsaVo.Kiosk", "startLockTask", e);
            }
        }
    }

    @Override
    protected final void onStop() {
        // Leaving the launcher counts as being in an app until the next onResume.
        UiDispatcher.currentScreen = "app";
        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        // Clears the shared reference only if it still points at this instance, so a newer
        // launcher stays registered.
        if (UiDispatcher.launcher == this) {
            UiDispatcher.launcher = null;
        }
        super.onDestroy();
    }

    public final int dp(int value) {
        return KioskActions.dpToPx(this, value);
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public final void launchActivity(Intent intent) {
        try {
            // Adds NEW_TASK; if starting fails, for example when nothing handles the intent, a
            // toast is shown instead of crashing.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            showToast("That can't be opened on this TV.");
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any other key breaks the Back sequence and gets default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPresses = 0;
            return super.onKeyDown(keyCode, event);
        }
        // The seventh consecutive Back opens the PIN prompt and restarts the count; Back is always
        // consumed, so it never leaves home.
        if (++backPresses >= 7) {
            backPresses = 0;
            showPinPrompt();
        }
        return true;
    }

    public final void showPinPrompt() {
        EditText field = KioskActions.createEditText(this, "Host PIN", "", true);
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Host menu").setView(KioskActions.column(this, field))
                .setPositiveButton("OK", new DialogClickListener(field, this, 0)).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(new FocusOnShowListener(field));
        dialog.show();
        KioskActions.styleDialog(dialog);
    }

    /**
     * Each row pairs a label with its action, and ActionClickListener gets the rows so that the
     * chosen item's index picks its Runnable.
     */
    public final void showHostMenu() {
        Config cfg = KioskActions.configInstance.getConfig();
        boolean deviceOwner = KioskPolicy.isDeviceOwner(this);
        String mode = KioskActions.getMode();
        ArrayList<Pair<String, Runnable>> rows = new ArrayList<>();
        rows.add(new Pair<>("Apps guests can open", new HouseActions(this, cfg, 1)));
        rows.add(new Pair<>("Sign-out apps", new HouseActions(this, cfg, 2)));
        rows.add(new Pair<>("Cast-only apps", new SettingsAction(this, "castApps", "castApps()V", 7)));
        // Toggle labels show the current state, so the menu must be rebuilt after a change to read
        // correctly.
        rows.add(new Pair<>(cfg.locked ? "Unlock the TV" : "Lock the TV", new HouseActions(this, cfg, 3)));
        rows.add(new Pair<>("Change PIN", new SettingsAction(this, "changePin", "changePin()V", 3)));
        rows.add(new Pair<>("Guest name", new SettingsAction(this, "guestName", "guestName()V", 6)));
        rows.add(new Pair<>(cfg.allowCasting ? "Allow casting: on" : "Allow casting: off", new SettingsActions(this, 12)));
        rows.add(new Pair<>("Screen saver", new SettingsAction(this, "screenSaver", "screenSaver()V", 8)));
        rows.add(new Pair<>("Sign guests out", new SettingsActions(this, 2)));
        // Only one maintenance row appears: end while maintenance is active, otherwise start a
        // 30-minute session.
        rows.add(KioskActions.isMaintenanceActive()
                ? new Pair<>("End maintenance", new SettingsActions(this, 3))
                : new Pair<>("Maintenance (30 minutes)", new SettingsActions(this, 5)));
        // Dashboard rows depend on the mode: open or disconnect when connected, connect otherwise.
        if (mode.equals("dashboard")) {
            rows.add(new Pair<>("Dashboard", new SettingsAction(this, "dashboard", "dashboard()V", 4)));
            rows.add(new Pair<>("Disconnect from the dashboard", new SettingsAction(this, "disconnect", "disconnect()V", 1)));
        } else {
            rows.add(new Pair<>("Connect to a dashboard", new SettingsActions(this, 6)));
        }
        rows.add(new Pair<>("Phone settings page", new SettingsAction(this, "phonePage", "phonePage()V", 5)));
        // The lock-down service row appears only without device owner, where GuardService does the
        // locking; the release row below appears only with device owner.
        if (!deviceOwner) {
            rows.add(new Pair<>("Lock-down service", new SettingsAction(this, "lockDown", "lockDown()V", 2)));
        }
        rows.add(new Pair<>("Google TV home", new SettingsAction(this, "tvHome", "tvHome()V", 0)));
        rows.add(new Pair<>("Android settings", new SettingsActions(this, 4)));
        rows.add(new Pair<>("Restart launcher", new SettingsActions(this, 7)));
        rows.add(new Pair<>("Reboot", new SettingsActions(this, 9)));
        if (deviceOwner) {
            rows.add(new Pair<>("Release device owner", new SettingsActions(this, 11)));
        }
        // Labels are built index-aligned with rows, which the click listener relies on.
        String[] labels = new String[rows.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = rows.get(i).first;
        }
        AppUtils.showDialog(new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Host menu").setItems(labels, new ActionClickListener(0, rows)));
    }

    /** A multi-choice list of the TV's apps plus extra; the callback gets the chosen packages. */
    public final void showAppPicker(String title, List<String> selected, List<AppInfo> extra, Function1 callback) {
        // Copies the launcher apps so extra can be appended; labels and checked share indices with
        // items.
        ArrayList<AppInfo> items = new ArrayList<>(AppUtils.listLauncherApps(this));
        items.addAll(extra);
        String[] labels = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).label;
            // Pre-ticks the packages already selected; the dialog and Save listeners share this
            // checked array, so ticks made in the dialog reach the callback.
            checked[i] = selected.contains(items.get(i).pkg);
        }
        AppUtils.showDialog(new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title).setMultiChoiceItems(labels, checked, new MultiChoiceListener(checked))
                .setPositiveButton("Save", new SelectionConfirmListener(items, selected, callback, checked))
                .setNegativeButton("Cancel", null));
    }

    /** Draws the home screen from the current config. */
    public final void renderHome() {
        Config cfg = KioskActions.configInstance.getConfig();
        // parseColorOr falls back to the given colours when the config's colour strings don't
        // parse.
        int accent = AppUtils.parseColorOr(cfg.accentColor, -875199);
        int textColor = AppUtils.parseColorOr(cfg.textColor, -1);
        // Stored in KioskActions.accentColor so that code reading it follows the current config.
        KioskActions.accentColor = accent;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(48), dp(32), dp(48), dp(32));

        // Without a stored logo, the company name is shown in accent colour instead.
        Bitmap logo = ImageStore.instance.loadBitmap(this, "logo", dp(96));
        if (logo != null) {
            ImageView logoView = new ImageView(this);
            logoView.setImageBitmap(logo);
            logoView.setAdjustViewBounds(true);
            page.addView(logoView, new LinearLayout.LayoutParams(wrapContent, dp(72)));
        } else {
            page.addView(KioskActions.createLabel(this, cfg.companyName, 22f, accent, true));
        }
        page.addView(KioskActions.createLabel(this,
                cfg.guestName.isEmpty() ? "Welcome" : "Welcome, " + cfg.guestName, 40f, textColor, true));
        // addText skips empty fields, so unset config text leaves no blank line.
        addText(page, cfg.welcomeMessage, 20f, textColor);
        addText(page, cfg.roomName, 18f, Color.LTGRAY);
        addText(page, cfg.notice, 18f, accent);
        // The host-message banner appears only while a message is set.
        String message = KioskActions.configInstance.getMessage();
        if (!message.isEmpty()) {
            LinearLayout banner = KioskActions.createCard(this, accent, false);
            banner.addView(KioskActions.createLabel(this, "Message from your host", 15f, accent, true));
            banner.addView(KioskActions.createLabel(this, message, 22f, Color.WHITE, true));
            page.addView(banner, spaced());
        }

        // While locked, the lock card replaces apps and inputs; the info cards below are still
        // drawn.
        if (cfg.locked) {
            LinearLayout lock = KioskActions.createCard(this, accent, false);
            lock.addView(KioskActions.createLabel(this, cfg.lockMessage, 26f, Color.WHITE, true));
            page.addView(lock, spaced());
        } else {
            List<AppInfo> installed = AppUtils.listLauncherApps(this);
            // Without groups, one "Apps" row lists allowedApps in their order; with groups, each
            // group lists its apps filtered by allowedApps, so a grouped app that isn't allowed is
            // left out.
            if (cfg.appGroups.isEmpty()) {
                addAppRow(page, "Apps", installed, cfg.allowedApps, cfg.allowedApps, accent);
            }
            for (AppGroup group : cfg.appGroups) {
                addAppRow(page, group.title, installed, group.apps, cfg.allowedApps, accent);
            }
            if (cfg.showInputs) {
                LinearLayout inputs = null;
                // The inputs row is created on the first input, so no empty heading appears when
                // there are none.
                for (InputInfo input : (List<InputInfo>) AppUtils.listTvPassthroughInputs(this)) {
                    inputs = inputs != null ? inputs : row(page, "TV inputs");
                    inputs.addView(tile(input.label, new SwitchChannelTask(this, input, 0), accent), spacedSide());
                }
            }
        }

        LinearLayout cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.HORIZONTAL);
        // The Wi-Fi card needs an SSID; the password line shows only when set, and the QR code is
        // skipped when createQrBitmap returns null.
        if (!cfg.wifiSsid.isEmpty()) {
            LinearLayout wifi = KioskActions.createCard(this, accent, false);
            wifi.setMinimumWidth(dp(260));
            wifi.addView(KioskActions.createLabel(this, "Wi-Fi", 15f, accent, true));
            wifi.addView(KioskActions.createLabel(this, cfg.wifiSsid, 20f, Color.WHITE, true));
            if (!cfg.wifiPassword.isEmpty()) {
                wifi.addView(KioskActions.createLabel(this, "Password: " + cfg.wifiPassword, 16f, Color.WHITE, false));
            }
            Bitmap qr = AppUtils.createQrBitmap(AppUtils.buildWifiQrPayload(cfg.wifiSsid, cfg.wifiPassword, cfg.wifiSecurity), dp(120));
            if (qr != null) {
                ImageView qrView = new ImageView(this);
                qrView.setImageBitmap(qr);
                wifi.addView(qrView, new LinearLayout.LayoutParams(dp(120), dp(120)));
            }
            cards.addView(wifi, spacedSide());
        }
        // The summary uses the first entry of "days", e.g. text "Sunny", min 3, max 9 gives "Sunny
        // 3° / 9°"; with no days it shows "place". Bad JSON is logged and the card is skipped.
        if (!cfg.weatherJson.isEmpty()) {
            try {
                JSONObject weather = new JSONObject(cfg.weatherJson);
                JSONArray days = weather.optJSONArray("days");
                JSONObject today = days != null ? days.optJSONObject(0) : null;
                String summary = today == null ? weather.optString("place")
                        : today.optString("text") + "  " + today.optString("min") + "° / " + today.optString("max") + "°";
                LinearLayout card = infoCard(cards, "Weather", summary, accent);
                card.setOnClickListener(new WeatherClickListener(this, weather));
            } catch (Exception e) {
                Log.w("ValsaVo.Home", "weather", e);
            }
        }
        // The dialog title carries the time when one is set, e.g. "Checkout 11:00".
        String checkoutTitle = cfg.checkoutTime.isEmpty() ? "Checkout" : "Checkout " + cfg.checkoutTime;
        // The card appears if there is a time, instructions or an https review URL; with no time,
        // infoCard leaves out the line.
        if (!cfg.checkoutTime.isEmpty() || !cfg.checkoutInstructions.isEmpty() || cfg.reviewUrl.startsWith("https://")) {
            infoCard(cards, "Checkout", cfg.checkoutTime, accent)
                    .setOnClickListener(new ActionViewClickListener(new LaunchTask(this, cfg, checkoutTitle, 1), 0));
        }
        if (!cfg.houseInfo.isEmpty()) {
            infoCard(cards, "House info", "", accent)
                    .setOnClickListener(new ActionViewClickListener(new HouseActions(this, cfg, 0), 0));
        }
        // The cards row is added even when it holds no cards.
        page.addView(cards, spaced());

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.addView(page);
        // The background is loaded at the longer screen side; without one, a gradient starting
        // from primaryColor is used.
        Bitmap background = ImageStore.instance.loadBitmap(this, "background",
                Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
        if (background != null) {
            scroll.setBackground(new BitmapDrawable(getResources(), background));
        } else {
            scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{AppUtils.parseColorOr(cfg.primaryColor, -15322545), -16116190}));
        }
        // Each render replaces the whole previous view tree.
        setContentView(scroll);
    }

    private void addText(LinearLayout page, String text, float size, int color) {
        if (!text.isEmpty()) {
            page.addView(KioskActions.createLabel(this, text, size, color, false));
        }
    }

    /**
     * Tiles follow the order of packages and include only apps that are installed and allowed; a
     * package listed twice gets two tiles.
     */
    private void addAppRow(LinearLayout page, String title, List<AppInfo> installed, List<String> packages, List<String> allowed, int accent) {
        LinearLayout apps = null;
        for (String pkg : packages) {
            for (AppInfo app : installed) {
                if (app.pkg.equals(pkg) && allowed.contains(pkg)) {
                    // The heading and row are created on the first match, so a group with no
                    // showable apps leaves no empty heading.
                    apps = apps != null ? apps : row(page, title);
                    apps.addView(tile(app.label, new LaunchTask(this, app.pkg, app.label), accent), spacedSide());
                }
            }
        }
    }

    /**
     * Adds a heading and an empty horizontal row to the page and returns the row for tiles.
     */
    private LinearLayout row(LinearLayout page, String title) {
        TextView heading = KioskActions.createLabel(this, title, 18f, Color.LTGRAY, true);
        heading.setPadding(0, dp(20), 0, dp(8));
        page.addView(heading);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        page.addView(row);
        return row;
    }

    /**
     * A focusable card at least 180dp wide that runs the action on click.
     */
    private LinearLayout tile(String label, Runnable action, int accent) {
        LinearLayout card = KioskActions.createCard(this, accent, true);
        card.setMinimumWidth(dp(180));
        card.addView(KioskActions.createLabel(this, label, 18f, Color.WHITE, true));
        card.setOnClickListener(new ActionViewClickListener(action, 0));
        return card;
    }

    /** A focusable card with a title, a line and an arrow that lights up with focus. */
    private LinearLayout infoCard(LinearLayout cards, String title, String line, int accent) {
        LinearLayout card = KioskActions.createCard(this, accent, true);
        card.addView(KioskActions.createLabel(this, title, 15f, accent, true));
        if (!line.isEmpty()) {
            card.addView(KioskActions.createLabel(this, line, 18f, Color.WHITE, false));
        }
        TextView arrow = KioskActions.createLabel(this, "›", 22f, Color.WHITE, true);
        // The arrow starts dimmed, and ArrowFocusListener changes it as the card gains or loses
        // focus.
        arrow.setAlpha(0.55f);
        card.addView(arrow);
        card.setOnFocusChangeListener(new ArrowFocusListener(arrow, this));
        // The card adds itself to the cards row and is returned so the caller can attach its click
        // action.
        cards.addView(card, spacedSide());
        return card;
    }

    private LinearLayout.LayoutParams spaced() {
        // Full width with a 16dp gap above, for blocks stacked down the page.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, wrapContent);
        params.topMargin = dp(16);
        return params;
    }

    private LinearLayout.LayoutParams spacedSide() {
        // A 16dp end margin spaces tiles and cards within a horizontal row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wrapContent, wrapContent);
        params.setMarginEnd(dp(16));
        return params;
    }
}
