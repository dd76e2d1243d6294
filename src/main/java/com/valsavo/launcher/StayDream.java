/*
 * The screen saver (AppUtils.applyScreensaverSettings points the system at it): the clock at the
 * configured corner, the welcome with the guest name, over the screen saver image (else the
 * background). DriftAnimator moves the content to the next offset every minute against burn-in.
 */
package com.valsavo.launcher;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;

import java.util.List;

import app.actions.Config;
import app.actions.DriftAnimator;
import app.actions.ImageStore;
import app.actions.KioskActions;
import app.collections.ListsKt;
import app.common.Pair;

public final class StayDream extends DreamService {
    /** The drift cycle, in dp. */
    public static final List offsets = ListsKt.listOf(new Pair(0, 0), new Pair(40, -24), new Pair(-32, -40), new Pair(24, 32));

    public final Handler handler = new Handler(Looper.getMainLooper());
    public int pageIndex;
    /**
     * Set in onAttachedToWindow, which runs before onDreamingStarted, so it exists when the first
     * DriftAnimator run is posted.
     */
    public View content;

    public final int dp(int value) {
        return KioskActions.dpToPx(this, value);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Non-interactive, so user input ends the dream instead of reaching the views.
        setInteractive(false);
        setFullscreen(true);
        // Prefs are initialised here because the dream can start without the launcher having run.
        KioskActions.initPrefs(this);
        Config cfg = KioskActions.configInstance.getConfig();
        FrameLayout root = new FrameLayout(this);
        // The black root darkens the image drawn at 0.6 alpha and stays as the backdrop when no
        // image exists.
        root.setBackgroundColor(-16777216);
        int size = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Bitmap image = ImageStore.instance.loadBitmap(this, "screensaver", size);
        // Falls back to the background image; with neither, the screen stays black.
        if (image == null) {
            image = ImageStore.instance.loadBitmap(this, "background", size);
        }
        if (image != null) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(image);
            imageView.setAlpha(0.6f);
            root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        }
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(64), dp(48), dp(64), dp(48));
        TextClock clock = new TextClock(this);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72f);
        clock.setTextColor(-1);
        column.addView(clock);
        column.addView(KioskActions.createLabel(this,
                cfg.guestName.isEmpty() ? "Welcome" : "Welcome, " + cfg.guestName, 28f, -1, true));
        column.addView(KioskActions.createLabel(this, cfg.welcomeMessage, 18f, Color.LTGRAY, false));
        String position = cfg.screensaverClockPosition;
        // "top…" sets TOP, an exact "center" centres on both axes, and anything else is BOTTOM;
        // "…right" sets END, otherwise START. So "top_right" gives TOP|END, and an unknown value
        // gives BOTTOM|START.
        int gravity = (position.startsWith("top") ? Gravity.TOP : position.equals("center") ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM)
                | (position.endsWith("right") ? Gravity.END : position.equals("center") ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        // The same gravity aligns the text inside the column and the column inside the root.
        column.setGravity(gravity);
        root.addView(column, new FrameLayout.LayoutParams(-2, -2, gravity));
        content = column;
        setContentView(root);
    }

    @Override
    public final void onDreamingStarted() {
        super.onDreamingStarted();
        // The first drift step is posted right away on the main-thread handler.
        handler.post(new DriftAnimator(this));
    }

    @Override
    public final void onDreamingStopped() {
        // Removes all pending callbacks, so drifting stops with the dream.
        handler.removeCallbacksAndMessages(null);
        super.onDreamingStopped();
    }
}
