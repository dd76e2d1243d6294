/*
 * Pairs with the dashboard server before each test, stores the device token and dashboard mode,
 * and creates SyncService. Most tests call sync by hand and then check prefs, the stored config
 * and what the server received: status, acks, usage and installer sessions. The background loop
 * started through onStartCommand is covered separately, for backoff after failures and for
 * SYNC_NOW cutting a wait short. Other tests cover scheduled sign-outs, the self-update checks,
 * installer results, the housekeeping run, screen broadcasts, and disconnecting to standalone
 * mode.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;

import dashboard.DashboardServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.actions.ImageStore;
import app.actions.KioskActions;
import app.actions.SettingsActions;
import app.actions.SyncRunnable;
import app.actions.UiDispatcher;
import app.util.AppUtils;

/** The sync with the dashboard stand-in: what goes up, what comes down. */
public class SyncTest extends DashboardTestBase {
    private DashboardServer.Tv tv;
    private SyncService service;

    @Before
    public void pair() throws Exception {
        // Pairs with the server's current code, which returns the TV record holding the token and
        // whatever the server later receives.
        tv = server.pair(server.pairingCode(), "Lobby TV");
        KioskActions.prefs.edit().putString("mode", "dashboard").putString("server_url", server.url())
                .putString("device_token", tv.token).commit();
        service = Robolectric.buildService(SyncService.class).create().get();
        // The tests sync by hand: housekeeping's first run ends before they start.
        service.handler.getLooper().quitSafely();
        // Waits until the housekeeping thread has really ended, so no run of it overlaps a test.
        service.handler.getLooper().getThread().join();
    }

    @Test
    public void syncBringsConfigPinAndLogoAndSendsStatus() throws Exception {
        server.addFile("logo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
        server.setConfig("", new JSONObject().put("guest_name", "Anna").put("logo_url", "/files/logo.png"));
        server.setPin("", "9876");
        // Called with 0 here, while usageReachesTheDashboard passes 25 for its long poll.
        service.sync(0);
        assertEquals("Anna", KioskActions.configInstance.getConfig().guestName);
        assertTrue(KioskActions.configInstance.verifyPin("9876"));
        assertTrue(ImageStore.fileFor(service, "logo").exists());
        // The source URL is stored beside the image.
        assertEquals("/files/logo.png", KioskActions.getPref("logo_source", ""));
        // The stored hash equals the version the server gave this TV.
        assertEquals(tv.configVersion, KioskActions.getPref("config_version_hash", ""));
        assertTrue(KioskActions.prefs.getLong("last_sync_at", 0) > 0);
        assertEquals("dashboard", tv.status.getString("mode"));
        server.setConfig("", new JSONObject().put("guest_name", "Anna"));
        // A config without logo_url, synced again, deletes the stored image.
        service.sync(0);
        assertFalse("an emptied URL removes the image", ImageStore.fileFor(service, "logo").exists());
    }

    @Test
    public void commandsRunAndTheirAcksComeBack() throws Exception {
        // Thirteen types, with "dance" last as the one no handler knows.
        String[] types = {"lock", "unlock", "show_message", "maintenance_30", "end_maintenance", "go_home", "reset_guest_data",
                "screen_on", "screen_off", "reboot", "restart_launcher", "release_owner", "dance"};
        for (String type : types) {
            // Every command carries the same text, which only show_message uses.
            server.queueCommand("", new JSONObject().put("type", type).put("text", "Checkout is at 10"));
        }
        // The first sync runs the commands, idle lets their main-thread work finish, and the
        // second sync sends the acks.
        service.sync(0);
        idle();
        service.sync(0);
        assertEquals(types.length, tv.acks.length());
        JSONObject unknown = tv.acks.getJSONObject(types.length - 1);
        // The unknown command has id 13, the count of commands, so ids follow queue order starting
        // at 1.
        assertEquals(types.length, unknown.getInt("id"));
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("Unsupported", unknown.getString("message"));
        assertEquals("Done", tv.acks.getJSONObject(0).getString("message"));
        assertEquals("Shown", tv.acks.getJSONObject(2).getString("message"));
        assertEquals("Checkout is at 10", KioskActions.configInstance.getMessage());
        // Lock and then unlock leave the TV unlocked.
        assertFalse(KioskActions.configInstance.getConfig().locked);
        // Ack 9 is the reboot, which fails here because neither the service nor device owner is
        // present.
        assertFalse(tv.acks.getJSONObject(9).getBoolean("ok"));
        // Acks that have been sent are no longer pending.
        assertTrue(KioskActions.configInstance.getPendingAcks().isEmpty());
    }

    @Test
    public void failedSyncsBackOffAndSyncNowRecovers() throws Exception {
        // A URL with no scheme fails before any connection, with a "no protocol" error.
        KioskActions.prefs.edit().putString("server_url", "nohost").commit();
        service.onStartCommand(new Intent(), 0, 1);
        waitFor(() -> KioskActions.getPref("last_sync_error", "").startsWith("no protocol"));
        // Port 9 on this machine refuses connections, which gives the next failure.
        KioskActions.prefs.edit().putString("server_url", "http://127.0.0.1:9").commit();
        long firstFailure = System.currentTimeMillis();
        waitFor(() -> KioskActions.getPref("last_sync_error", "").startsWith("Connection refused"));
        // More than 1.5 s passes before the refused connection is reported, matching the first 2 s
        // retry delay.
        assertTrue("the first retry waits 2 s", System.currentTimeMillis() - firstFailure > 1500);
        KioskActions.prefs.edit().putString("server_url", server.url()).commit();
        server.queueCommand("", new JSONObject().put("type", "go_home"));
        long poked = System.currentTimeMillis();
        // SYNC_NOW interrupts the 4 s wait that the second failure started.
        service.onStartCommand(new Intent("com.valsavo.launcher.SYNC_NOW"), 0, 2);
        waitFor(() -> KioskActions.getPref("last_sync_error", "").isEmpty());
        assertTrue("Sync now cuts the 4 s backoff short", System.currentTimeMillis() - poked < 3000);
        waitFor(() -> tv.acks.length() == 1);
        // Gives the loop time to settle into its wait, so the status taken next is the one a new
        // sync must replace.
        Thread.sleep(500);
        JSONObject waiting = tv.status;
        service.onStartCommand(new Intent("com.valsavo.launcher.SYNC_NOW"), 0, 3);
        // A new status object means SYNC_NOW started a fresh exchange.
        waitFor(() -> tv.status != waiting);
        server.queueCommand("", new JSONObject().put("type", "show_message").put("text", "Welcome back"));
        // A command queued while the loop waits is delivered without another poke.
        waitFor(() -> "Welcome back".equals(KioskActions.configInstance.getMessage()));
        // Stops the background loop, which would otherwise keep syncing after the test.
        service.onDestroy();
    }

    @Test
    public void usageReachesTheDashboard() throws Exception {
        server.setConfig("", new JSONObject().put("usage_enabled", true));
        service.sync(0);
        KioskActions.claimInstance.setForegroundPackage("com.example.tv", service.getPackageName());
        // Moves the start of usage back 10 s, so the flush records a visit of that length.
        KioskActions.usageStartMillis -= 10_000;
        KioskActions.claimInstance.flushUsage();
        // Runs the long poll on its own thread; the exception from the cancel below is expected
        // and ignored.
        Thread longPoll = new Thread(() -> {
            try {
                service.sync(25);
            } catch (Exception cut) {
            }
        });
        longPoll.start();
        waitFor(() -> tv.usage.length() == 1);
        // Cuts the poll after the usage has been sent, so the client cannot know whether it
        // arrived.
        service.cancelSync();
        longPoll.join();
        service.sync(0);
        // The client sends the usage again, and the server keeps it only once.
        assertEquals("sent again after the cut, kept once", 1, tv.usage.length());
        assertEquals("com.example.tv", tv.usage.getJSONObject(0).getString("package"));
        // The pending usage queue is empty after a sync that succeeded.
        assertEquals("[]", KioskActions.getPref("usage_pending", ""));
    }

    @Test
    public void aScheduledSignOutRunsWhenDue() throws Exception {
        // A sign-out scheduled one second in the past is already due.
        server.setConfig("", new JSONObject().put("guest_name", "Anna")
                .put("scheduled_signouts", new JSONArray().put(System.currentTimeMillis() - 1000)));
        service.sync(0);
        service.checkSchedule();
        idle();
        // The due sign-out clears the guest name.
        assertEquals("", KioskActions.configInstance.getConfig().guestName);
        // The time of the reset is recorded.
        assertTrue(KioskActions.prefs.getLong("last_guest_reset", 0) > 0);
    }

    @Test
    public void selfUpdateChecksTheDownload() throws Exception {
        DevicePolicyManager dpm = service.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(service, AdminReceiver.class));
        // addFile returns the file's SHA-256 checksum, which the good offer below uses.
        String sha = server.addFile("update.apk", new byte[]{1, 2, 3});
        // An offer whose checksum is not that of the file, which must be refused after download.
        JSONObject bad = new JSONObject().put("version_code", 3).put("url", "/files/update.apk").put("sha256", "00".repeat(32));
        assertEquals("Download was corrupted (checksum mismatch)", AppUtils.applyUpdate(service, bad, true));
        // The upper-case checksum is still accepted, so case does not matter in the comparison.
        server.offerUpdate("", 2, "/files/update.apk", sha.toUpperCase());
        UiDispatcher.currentScreen = "app";
        service.sync(0);
        // The update waits while an app is in front.
        assertEquals("Waiting for the home screen", KioskActions.configInstance.loadLastUpdateResult());
        UiDispatcher.currentScreen = "home";
        service.sync(0);
        // Once home is showing, the same offer starts an install.
        assertEquals("Installing version 2", KioskActions.configInstance.loadLastUpdateResult());
        // Exactly one installer session is opened.
        assertEquals(1, service.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void installerOutcomesAreRecorded() {
        UpdateReceiver receiver = new UpdateReceiver();
        // A failure status is stored together with the installer's message.
        receiver.onReceive(service, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE"));
        assertEquals("Update failed: INSTALL_FAILED_VERSION_DOWNGRADE", KioskActions.configInstance.loadLastUpdateResult());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirmation intent that came with it.
        receiver.onReceive(service, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(service).getNextStartedActivity().getAction());
    }

    @Test
    public void housekeepingAndScreenBroadcasts() throws Exception {
        // Caps the music volume at 50 percent.
        server.setConfig("", new JSONObject().put("volume_limit_enabled", true).put("volume_max", 50).put("volume_quiet_only", false));
        service.sync(0);
        AudioManager audio = service.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // Timestamps of 1 ms after the epoch are long past, so maintenance and the message have
        // both expired.
        KioskActions.prefs.edit().putLong("maintenance_until", 1L).putString("message", "Hello").putLong("message_until", 1L).commit();
        new SyncRunnable(service, 1).run();
        idle();
        // Housekeeping clears expired maintenance to 0 and removes the expired message.
        assertEquals(0L, KioskActions.maintenanceUntil());
        assertEquals("", KioskActions.getPref("message", "x"));
        // The volume is brought down to at most half of the maximum, rounded up; for a maximum of
        // 15 the bound is 8.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) <= (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 1) / 2);
        service.syncRequested = false;
        // Screen-off sets the ready flag and requests a sync, which cuts a waiting long poll
        // short.
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(UiDispatcher.ready);
        assertTrue("a waiting long-poll is cut short", service.syncRequested);
        // The dream starting sets the busy flag.
        service.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        idle();
        assertTrue(UiDispatcher.busy);
    }

    @Test
    public void disconnectLeavesTheTvStandaloneWithItsSettings() throws Exception {
        server.setConfig("", new JSONObject().put("guest_name", "Anna"));
        service.sync(0);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Disconnecting switches the TV to standalone and clears its token, but keeps the synced
        // config.
        new SettingsActions(launcher, 0).run();
        assertEquals("standalone", KioskActions.getMode());
        assertEquals("", KioskActions.getPref("device_token", ""));
        assertEquals("Anna", KioskActions.configInstance.getConfig().guestName);
        assertNotNull(launcher.getWindow().getDecorView());
    }
}
