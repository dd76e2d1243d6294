/*
 * The kiosk policy. As device owner, applyPolicy makes the launcher the persistent HOME screen,
 * sets the user restrictions, hides the assistant (while the config hides it) and allows lock task
 * for the launcher and the apps guests may open; all of this is lifted while maintenance is on or
 * the TV is not set up. KioskActions.releaseOwnership undoes it. Without device owner the
 * lock-down accessibility service (GuardService) keeps guests to the allowed apps instead.
 */
package app.actions;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.valsavo.launcher.AdminReceiver;
import com.valsavo.launcher.GuardService;
import com.valsavo.launcher.LauncherActivity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.util.AppUtils;

public final class KioskPolicy {
    public static final KioskPolicy instance = new KioskPolicy();

    /** The TV's own home screens, in order of preference. */
    public static final String[] tvLauncherPackages = {
            "com.google.android.apps.tv.launcherx", "com.google.android.tvlauncher", "com.google.android.leanbacklauncher"};

    /** User restrictions set under device owner. */
    public static final String[] userRestrictions = {
            "no_install_unknown_sources", "no_factory_reset", "no_add_user", "no_safe_boot",
            "no_debugging_features", "no_modify_accounts"};

    /** The assistant apps, hidden under device owner while the config hides the assistant. */
    public static final String[] hiddenApps = {"com.google.android.katniss", "com.google.android.googlequicksearchbox"};

    public static boolean isDeviceOwner(Context ctx) {
        try {
            return getDevicePolicyManager(ctx).isDeviceOwnerApp(ctx.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    public static DevicePolicyManager getDevicePolicyManager(Context ctx) {
        return ctx.getSystemService(DevicePolicyManager.class);
    }

    public static ComponentName getAdminComponent(Context ctx) {
        return new ComponentName(ctx, AdminReceiver.class);
    }

    public static boolean isLockTaskActive(Context ctx) {
        return ctx.getSystemService(ActivityManager.class).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /** Whether the lock-down service is running or turned on in the accessibility settings. */
    public static boolean isLockDownActive(Context ctx) {
        String enabled = Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services");
        return AppUtils.isGuardServiceRunning()
                || (enabled != null && enabled.contains(new ComponentName(ctx, GuardService.class).flattenToString()));
    }

    /** Reboots as device owner, or through the lock-down service's power menu; false when neither can. */
    public static boolean rebootDevice(Context ctx) {
        if (isDeviceOwner(ctx)) {
            try {
                getDevicePolicyManager(ctx).reboot(getAdminComponent(ctx));
                return true;
            } catch (Exception e) {
                Log.w("ValsaVo.Kiosk", "reboot", e);
            }
        }
        final GuardService service = GuardService.instance;
        if (service == null || !service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG)) {
            return false;
        }
        service.handler.postDelayed(() -> {
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            if (root != null) {
                for (String label : new String[]{"Restart", "Reboot"}) {
                    List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(label);
                    if (!nodes.isEmpty() && GuardService.click(nodes.get(0))) {
                        return;
                    }
                }
            }
        }, 1500L);
        return true;
    }

    public final void applyPolicy(Context ctx) {
        KioskActions.initPrefs(ctx);
        if (isDeviceOwner(ctx)) {
            DevicePolicyManager dpm = getDevicePolicyManager(ctx);
            ComponentName admin = getAdminComponent(ctx);
            Config cfg = KioskActions.configInstance.getConfig();
            boolean lifted = KioskActions.isMaintenanceActive() || KioskActions.getMode().equals("unset");
            try {
                IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addCategory(Intent.CATEGORY_DEFAULT);
                dpm.addPersistentPreferredActivity(admin, home, new ComponentName(ctx, LauncherActivity.class));
            } catch (Exception e) {
                Log.w("ValsaVo.Kiosk", "Failed: set home", e);
            }
            for (String restriction : userRestrictions) {
                try {
                    if (lifted) {
                        dpm.clearUserRestriction(admin, restriction);
                    } else {
                        dpm.addUserRestriction(admin, restriction);
                    }
                } catch (Exception e) {
                    Log.w("ValsaVo.Kiosk", "Failed: " + restriction, e);
                }
            }
            for (String pkg : hiddenApps) {
                try {
                    dpm.setApplicationHidden(admin, pkg, !lifted && cfg.hideAssistant);
                } catch (Exception e) {
                    Log.w("ValsaVo.Kiosk", "Failed: hide " + pkg, e);
                }
            }
            try {
                Set<String> packages = new LinkedHashSet<>();
                if (!lifted) {
                    packages.add(ctx.getPackageName());
                    packages.addAll(cfg.allowedApps);
                    if (cfg.allowCasting) {
                        packages.addAll(cfg.castApps);
                    }
                    packages.addAll(cfg.extraPackages);
                }
                dpm.setLockTaskPackages(admin, packages.toArray(new String[0]));
            } catch (Exception e) {
                Log.w("ValsaVo.Kiosk", "Failed: lock task", e);
            }
        }
        AppUtils.applyScreensaverSettings(ctx);
    }
}
