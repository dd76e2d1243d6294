/*
 * Checks the kiosk policy that the launcher applies as device owner, and the accessibility
 * lock-down service that covers a TV without device owner. Two shadows replace platform behaviour.
 * ClearingDevicePolicyManager reports every app-data clear as a success. SearchableNode finds
 * on-screen nodes by text only while an app-details settings intent is the next started activity,
 * so the service can press buttons only after it has opened that page. Sign-out and reboot are run
 * with no route, with the service alone, and with device owner alone; clearing
 * GuardService.instance drops the service route between these runs.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.UserManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import app.actions.KioskActions;
import app.actions.KioskPolicy;
import app.actions.MenuCallback;
import app.actions.UiDispatcher;

/** The kiosk policy as device owner, and the lock-down service on a TV without it. */
@Config(shadows = {KioskTest.ClearingDevicePolicyManager.class, KioskTest.SearchableNode.class})
public class KioskTest extends HomeTestBase {

    /** The platform clears app data for a device owner and reports success. */
    @Implements(DevicePolicyManager.class)
    public static class ClearingDevicePolicyManager extends ShadowDevicePolicyManager {
        /**
         * The listener receives success for whatever package is asked, so the device-owner
         * sign-out counts each app as cleared without a real package behind it.
         */
        @Implementation
        protected void clearApplicationUserData(ComponentName admin, String pkg, Executor executor,
                                                DevicePolicyManager.OnClearApplicationUserDataListener listener) {
            // The callback goes through the executor the caller passed, so the result arrives on
            // the thread the code under test chose rather than on the calling thread.
            executor.execute(() -> listener.onApplicationUserDataCleared(pkg, true));
        }
    }

    /** Finds nodes by their text, as the platform does on a real screen, while an app's settings page is in front. */
    @Implements(AccessibilityNodeInfo.class)
    public static class SearchableNode extends ShadowAccessibilityNodeInfo {
        /**
         * Robolectric injects the real node this shadow belongs to, which becomes the root that
         * collect starts from.
         */
        @RealObject
        AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // peek leaves the intent in the queue, so signOutByEachRoute can still drain and
            // inspect the same started activities afterwards.
            Intent front = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // Any other front screen gives an empty list, so a search for "Clear data" before the
            // settings page is opened finds nothing.
            if (front != null && android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(front.getAction())) {
                collect(node, text, found);
            }
            return found;
        }

        /**
         * The walk is depth-first with each parent before its children, and it matches by
         * substring, so searching "OK" would also match any longer label that contains it.
         */
        private static void collect(AccessibilityNodeInfo node, String text, List<AccessibilityNodeInfo> found) {
            if (node.getText() != null && node.getText().toString().contains(text)) {
                found.add(node);
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                collect(node.getChild(i), text, found);
            }
        }
    }

    // The admin receiver component in the launcher's package, used both to make the launcher
    // device owner and as the admin for every policy query.
    private final ComponentName admin = new ComponentName("com.valsavo.launcher", AdminReceiver.class.getName());

    // Marks the launcher as device owner on the shadow, which the policy and sign-out code need
    // before they take the device-owner route.
    private DevicePolicyManager deviceOwner() {
        DevicePolicyManager dpm = launcher.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(admin);
        return dpm;
    }

    private GuardService guard() {
        // buildService only creates the service, so onServiceConnected is called by hand, as the
        // system would call it once accessibility is enabled.
        GuardService guard = Robolectric.buildService(GuardService.class).create().get();
        guard.onServiceConnected();
        return guard;
    }

    private static AccessibilityEvent windowOf(String pkg) {
        // A window-state change carrying only a package name is enough for the guard to decide
        // whether the app now in front is allowed.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        return event;
    }

    @Test
    public void adminBootAndUpdateApplyThePolicyAndStartSync() {
        DevicePolicyManager dpm = deviceOwner();
        new AdminReceiver().onEnabled(launcher, new Intent());
        // Enabling the admin has already written the lock-task list, and the allowed films app is
        // on it.
        assertTrue(List.of(dpm.getLockTaskPackages(admin)).contains("com.example.films"));
        // Drains every service start queued so far, so the assertion after the boot broadcast sees
        // only the start that boot causes.
        while (shadowOf(launcher.getApplication()).getNextStartedService() != null) {
            // the launcher's own start
        }
        new BootReceiver().onReceive(launcher, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SyncService.class.getName(), shadowOf(launcher.getApplication()).getNextStartedService().getComponent().getClassName());
        // A package update reopens the launcher itself rather than starting sync.
        new BootReceiver().onReceive(launcher, new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
        assertEquals(LauncherActivity.class.getName(), shadowOf(launcher.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The mode "unset" means setup never finished, and boot must then start nothing.
        KioskActions.prefs.edit().putString("mode", "unset").commit();
        while (shadowOf(launcher.getApplication()).getNextStartedService() != null) {
            // the starts above
        }
        new BootReceiver().onReceive(launcher, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("nothing on a TV not set up", shadowOf(launcher.getApplication()).getNextStartedService());
    }

    @Test
    public void ownerPolicyIsLiftedForMaintenanceAndRestored() {
        installApp("com.google.android.katniss", "Google");
        DevicePolicyManager dpm = deviceOwner();
        UserManager users = launcher.getSystemService(UserManager.class);
        KioskPolicy.instance.applyPolicy(launcher);
        List<ComponentName> homes = new ArrayList<>();
        // The persistent preferred activities recorded for the launcher's package give the home
        // component, which must be LauncherActivity alone.
        shadowOf(launcher.getPackageManager()).getPersistentPreferredActivities(new ArrayList<IntentFilter>(), homes, launcher.getPackageName());
        assertEquals(List.of(new ComponentName(launcher, LauncherActivity.class)), homes);
        assertTrue(users.hasUserRestriction("no_factory_reset"));
        assertTrue(dpm.isApplicationHidden(admin, "com.google.android.katniss"));
        // The lock-task list holds the launcher itself and the allowed apps, not just one entry.
        assertTrue(List.of(dpm.getLockTaskPackages(admin)).containsAll(
                List.of(launcher.getPackageName(), "com.example.films", "com.example.music", "com.google.android.apps.mediashell")));
        // Maintenance lifts every restriction, unhides hidden apps and empties the lock-task list,
        // so a host can work on the TV freely.
        KioskActions.startMaintenance(launcher, 30);
        assertFalse(users.hasUserRestriction("no_factory_reset"));
        assertFalse(dpm.isApplicationHidden(admin, "com.google.android.katniss"));
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        // Ending maintenance puts the restriction and the lock-task list back.
        KioskActions.endMaintenance(launcher);
        assertTrue(users.hasUserRestriction("no_factory_reset"));
        assertTrue(dpm.getLockTaskPackages(admin).length > 0);
        // Releasing ownership lifts the policy for good, with the same outcome as maintenance but
        // without a timer to restore it.
        KioskActions.releaseOwnership(launcher);
        assertFalse(users.hasUserRestriction("no_factory_reset"));
        assertFalse(dpm.isApplicationHidden(admin, "com.google.android.katniss"));
    }

    @Test
    public void lockDownServiceSendsGuestsBackFromAppsNotAllowed() {
        GuardService guard = guard();
        guard.onAccessibilityEvent(windowOf("com.example.films"));
        assertNull("an allowed app is left alone", shadowOf(guard).getNextStartedActivity());
        guard.onAccessibilityEvent(windowOf("com.example.games"));
        // An app off the allowed list is answered by starting the launcher, which sends the guest
        // back home.
        assertEquals(LauncherActivity.class.getName(), shadowOf(guard).getNextStartedActivity().getComponent().getClassName());
        KioskActions.startMaintenance(launcher, 30);
        // Clears the launch from the earlier event, so the null check covers only the event sent
        // during maintenance.
        shadowOf(guard).clearNextStartedActivities();
        guard.onAccessibilityEvent(windowOf("com.example.games"));
        assertNull("maintenance lets the host in", shadowOf(guard).getNextStartedActivity());
    }

    @Test
    public void hostMessageOverlayGoesAfterTwentySecondsAndScreenTurnsOff() throws Exception {
        GuardService guard = guard();
        // Marks an app as in front, so the message is shown as an overlay from the service rather
        // than on the launcher screen.
        UiDispatcher.currentScreen = "app";
        assertEquals("Shown", KioskActions.handleCommand(launcher, "show_message", new JSONObject().put("text", "Hello")).message);
        assertNotNull(guard.overlayView);
        // Twenty seconds of main-looper time is exactly enough for the timed removal of the
        // overlay to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(guard.overlayView);
        assertTrue(KioskActions.handleCommand(launcher, "screen_off", null).ok);
        // With the service connected, screen_off is carried out as the lock-screen global action.
        assertTrue(shadowOf(guard).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN));
    }

    private String signOut(String... pkgs) throws Exception {
        // Replaces the config so that pkgs is the list of apps to sign out of; the report below
        // counts against its size, for example 3 packages give "of 3 app(s)".
        KioskActions.updateConfig(launcher, cfg -> app.actions.Config.copy(cfg, null, null, List.of(pkgs), false, false, null, false, 0, null, ~0x8000));
        // The current dialog is kept so that the loop can wait for a new one, the report, to
        // replace it.
        android.app.AlertDialog before = dialog();
        KioskActions.resetGuestData(launcher, new MenuCallback(launcher, 1));
        // The reset runs off the main thread and posts its report, so this polls up to 600 times
        // 25 ms, 15 s in all, idling the main looper each time.
        for (int i = 0; i < 600 && dialog() == before; i++) {
            Thread.sleep(25);
            idle();
        }
        return dialogText();
    }

    @Test
    public void signOutByEachRoute() throws Exception {
        // Without the service or device owner no route can clear data, so nothing is signed out
        // and the app is named by its label.
        assertTrue(signOut("com.example.films").contains("Signed out of 0 of 1 app(s).\nNot signed out: Films"));
        GuardService guard = guard();
        // Builds a screen holding "Clear data" and "OK" buttons, which SearchableNode only reveals
        // once the app-details page has been opened.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String label : new String[]{"Clear data", "OK"}) {
            AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
            button.setText(label);
            button.setClickable(true);
            shadowOf(root).addChild(button);
        }
        shadowOf(guard).setRootInActiveWindow(root);
        String report = signOut("com.example.films", "com.example.music", "com.example.games");
        assertTrue(report, report.contains("Signed out of 3 of 3 app(s)."));
        List<String> opened = new ArrayList<>();
        // Drains every activity the service started, recording action and data, for example the
        // settings action followed by package:com.example.films.
        for (Intent started; (started = shadowOf(guard).getNextStartedActivity()) != null; ) {
            opened.add(started.getAction() + " " + started.getData());
        }
        assertTrue(opened.toString(), opened.contains(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.example.films"));
        GuardService.instance = null;
        // With the service gone, device owner is the only route left, and the shadow's clear call
        // makes it succeed.
        deviceOwner();
        assertTrue(signOut("com.example.films").contains("Signed out of 1 of 1 app(s)."));
    }

    @Test
    public void rebootByEachRoute() {
        // With neither the service nor device owner present, a reboot cannot be asked for and
        // false is returned.
        assertFalse(KioskPolicy.rebootDevice(launcher));
        GuardService guard = guard();
        assertTrue(KioskPolicy.rebootDevice(launcher));
        // Through the service, a reboot opens the power dialog rather than restarting the device
        // at once.
        assertTrue(shadowOf(guard).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG));
        GuardService.instance = null;
        deviceOwner();
        assertTrue(KioskPolicy.rebootDevice(launcher));
    }
}
