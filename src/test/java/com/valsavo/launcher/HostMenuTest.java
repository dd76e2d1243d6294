/*
 * Walks through host menu entries by opening the menu with showHostMenu, so no PIN is typed,
 * choosing items by label and pressing dialog buttons. Results are checked in the live config from
 * configInstance, the home screen texts, toasts, and the activities and services the launcher
 * starts.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.actions.Config;
import app.actions.KioskActions;
import app.actions.KioskPolicy;

/** Each host menu entry, as the host uses it after the PIN. */
public class HostMenuTest extends HomeTestBase {

    /**
     * Matches adapter items by exact text and gives -1 when the label is absent, which pick turns
     * into a failed assert.
     */
    private static int indexOf(AlertDialog dialog, String label) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    private void choose(String label) {
        launcher.showHostMenu();
        idle();
        pick(label);
    }

    private static void pick(String label) {
        // Each call takes the newest dialog. After choose, a pick clicks in the host menu, and a
        // second pick clicks in whatever dialog that item opened.
        AlertDialog dialog = dialog();
        int index = indexOf(dialog, label);
        assertTrue(label + " offered", index >= 0);
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static Config config() {
        return KioskActions.configInstance.getConfig();
    }

    private List<String> menu() {
        launcher.showHostMenu();
        idle();
        // Splitting on | gives one entry per visible text in the dialog, menu items included.
        return List.of(dialogText().split("\\|"));
    }

    @Test
    public void appPickersChooseTheAllowedSignOutAndCastApps() {
        choose("Apps guests can open");
        // Picking Games toggles it on, and confirming appends it after the two allowed apps, so
        // the home screen shows it.
        pick("Games");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("com.example.films", "com.example.music", "com.example.games"), config().allowedApps);
        assertTrue(texts().contains("Games"));
        choose("Sign-out apps");
        pick("Films");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("com.example.films"), config().signOutApps);
        choose("Cast-only apps");
        pick("Music");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(config().castApps.contains("com.example.music"));
    }

    @Test
    public void lockGuestNameCastingAndPin() {
        // Menu labels follow the state: once the TV is locked, the entry reads Unlock the TV. The
        // casting entry shows its current value, and choosing it turns casting off.
        choose("Lock the TV");
        assertTrue(config().locked);
        choose("Unlock the TV");
        assertFalse(config().locked);
        choose("Guest name");
        ((EditText) findEditText(dialog().getWindow().getDecorView())).setText(" Ben ");
        // The guest name is trimmed before the welcome line is rebuilt.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts().contains("Welcome, Ben"));
        choose("Allow casting: on");
        assertFalse(config().allowCasting);
        choose("Change PIN");
        setFields("5678", "5678");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(KioskActions.configInstance.verifyPin("5678"));
    }

    private static void setFields(String first, String second) {
        // Both PIN fields are reached through the parent of the first EditText, as its first and
        // second children.
        android.view.ViewGroup column = (android.view.ViewGroup) ((EditText) findEditText(dialog().getWindow().getDecorView())).getParent();
        ((EditText) column.getChildAt(0)).setText(first);
        ((EditText) column.getChildAt(1)).setText(second);
    }

    @Test
    public void screenSaverChooser() {
        choose("Screen saver");
        // The first pick chooses the style and opens a second list for the delay. Choosing Off
        // later disables the screen saver.
        pick("The TV's own screen saver");
        pick("5 minutes");
        assertTrue(config().screensaverEnabled);
        assertEquals(5, config().screensaverMinutes);
        assertEquals("tv", config().screensaverStyle);
        choose("Screen saver");
        pick("Off");
        assertFalse(config().screensaverEnabled);
    }

    @Test
    public void signGuestsOutShowsTheResult() {
        choose("Sign guests out");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", config().guestName);
        // Signing out clears the guest name and, with no sign-out apps set, reports that nothing
        // was signed out.
        assertTrue(dialogText().contains("No apps are set to be signed out."));
    }

    @Test
    public void maintenanceStartsAndEnds() {
        choose("Maintenance (30 minutes)");
        assertTrue(KioskActions.isMaintenanceActive());
        choose("End maintenance");
        assertFalse(KioskActions.isMaintenanceActive());
    }

    @Test
    public void entriesFollowTheModeAndDashboardStatusSyncsNow() {
        // Standalone mode offers connecting and no Dashboard entry. Dashboard mode offers
        // disconnecting and a Dashboard status entry showing the last sync error.
        assertTrue(menu().contains("Connect to a dashboard"));
        assertFalse(menu().contains("Dashboard"));
        KioskActions.prefs.edit().putString("mode", "dashboard").putString("server_url", "http://127.0.0.1:9")
                .putString("last_sync_error", "Connection refused").commit();
        assertTrue(menu().contains("Disconnect from the dashboard"));
        pick("Dashboard");
        assertTrue(dialogText().contains("Last error: Connection refused"));
        // Drains the services already started, so the next one is what the neutral Sync now button
        // sends.
        while (shadowOf(launcher).getNextStartedService() != null) {
            // the starts before Sync now
        }
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("com.valsavo.launcher.SYNC_NOW", shadowOf(launcher).getNextStartedService().getAction());
    }

    @Test
    public void systemEntries() {
        // Google TV home is not found here, and Reboot ends in a toast. The other entries start
        // Android settings, accessibility settings, or the launcher itself.
        choose("Phone settings page");
        assertTrue(dialogText().contains("Phone settings page"));
        choose("Google TV home");
        assertEquals("Google TV home not found.", ShadowToast.getTextOfLatestToast());
        choose("Android settings");
        assertEquals("android.settings.SETTINGS", shadowOf(launcher).getNextStartedActivity().getAction());
        choose("Lock-down service");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(launcher).getNextStartedActivity().getAction());
        choose("Restart launcher");
        assertEquals(LauncherActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        choose("Reboot");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rebooting needs device owner or the lock-down service.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceOwnerCanReleaseOwnership() {
        DevicePolicyManager dpm = launcher.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(launcher, AdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        // With the app as device owner, applyPolicy sets lock task packages and the menu drops the
        // Lock-down service entry. Releasing ownership empties the lock task list.
        KioskPolicy.instance.applyPolicy(launcher);
        assertTrue(dpm.getLockTaskPackages(admin).length > 0);
        assertFalse(menu().contains("Lock-down service"));
        pick("Release device owner");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }
}
