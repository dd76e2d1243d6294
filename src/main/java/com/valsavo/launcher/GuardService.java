/*
 * The lock-down service: an accessibility service for TVs where the app is not device owner. While
 * AppUtils.shouldLock holds, a guest who opens an app that is not allowed is sent back to the
 * launcher. It also tracks the app in front for usage timing, carries host-message overlays,
 * turns the screen off, reboots through the power menu and clears the sign-out apps' data
 * (ClearDataAction).
 */
package com.valsavo.launcher;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.actions.ClearDataAction;
import app.actions.Config;
import app.actions.KioskActions;
import app.actions.UiDispatcher;
import app.util.AppUtils;

public final class GuardService extends AccessibilityService {
    public static volatile GuardService instance;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The host-message overlay on screen, if any. */
    public View overlayView;

    /** Clicks the node or its nearest clickable parent. */
    public static boolean click(AccessibilityNodeInfo node) {
        for (AccessibilityNodeInfo n = node; n != null; n = n.getParent()) {
            if (n.isClickable()) {
                return n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
        }
        return false;
    }

    @Override
    protected final void onServiceConnected() {
        KioskActions.initPrefs(this);
        instance = this;
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) {
            return;
        }
        String pkg = event.getPackageName().toString();
        if (pkg.equals(getPackageName())) {
            UiDispatcher.currentScreen = "home";
        } else if (!isSystemUi(pkg)) {
            UiDispatcher.currentScreen = "app";
            UiDispatcher.currentApp = pkg;
        }
        KioskActions.claimInstance.setForegroundPackage(isSystemUi(pkg) ? null : pkg, getPackageName());
        if (AppUtils.shouldLock(this) && !isAllowed(pkg)) {
            KioskActions.bringLauncherHome(this);
        }
    }

    /** The launcher, system UI, the allowed apps, cast apps while casting is allowed, and the extra packages. */
    public final boolean isAllowed(String pkg) {
        Config cfg = KioskActions.configInstance.getConfig();
        return pkg.equals(getPackageName()) || isSystemUi(pkg) || ClearDataAction.active || cfg.allowedApps.contains(pkg)
                || (cfg.allowCasting && cfg.castApps.contains(pkg)) || cfg.extraPackages.contains(pkg);
    }

    private static boolean isSystemUi(String pkg) {
        return pkg.equals("com.android.systemui") || pkg.equals("android");
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
