/*
 * Clears one app's data without device owner: the lock-down service opens the app's page in the
 * system settings and presses "Clear data" (or Storage, then "Clear storage") and the confirm
 * button, then records the outcome. Runs on its own thread, one app at a time.
 */
package app.actions;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import com.valsavo.launcher.GuardService;

import java.util.List;

public final class ClearDataAction implements Runnable {
    private static final Object LOCK = new Object();
    /** True while a clear drives the settings screens, which the lock-down service then leaves alone. */
    public static volatile boolean active;

    public final GuardService service;
    public final String pkg;
    public final SignOutReporter record;

    public ClearDataAction(GuardService service, String pkg, SignOutReporter record) {
        this.service = service;
        this.pkg = pkg;
        this.record = record;
    }

    @Override
    public final void run() {
        boolean ok = false;
        synchronized (LOCK) {
            active = true;
            try {
                service.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                ok = press(new String[]{"Clear data", "Clear storage"}, new String[]{"Storage & cache", "Storage"})
                        && press(new String[]{"OK", "Delete"}, new String[0]);
            } catch (Exception e) {
                ok = false;
            } finally {
                active = false;
            }
            record.invoke(ok);
            KioskActions.bringLauncherHome(service);
        }
    }

    /** Presses the first of labels that shows within 10 s, stepping through a way label when one shows first. */
    private boolean press(String[] labels, String[] ways) throws InterruptedException {
        for (int attempt = 0; attempt < 20; attempt++) {
            Thread.sleep(500L);
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            if (root == null) {
                continue;
            }
            if (clickFirst(root, labels)) {
                return true;
            }
            clickFirst(root, ways);
        }
        return false;
    }

    private static boolean clickFirst(AccessibilityNodeInfo root, String[] labels) {
        for (String label : labels) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(label);
            for (AccessibilityNodeInfo node : nodes) {
                if (node.getText() != null && node.getText().toString().equalsIgnoreCase(label) && GuardService.click(node)) {
                    return true;
                }
            }
        }
        return false;
    }
}
