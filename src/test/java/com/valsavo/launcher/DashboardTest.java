/*
 * Drives SetupActivity through pairing with the in-JVM DashboardServer. It covers a typed code,
 * the TV's own code registered on the server, error messages, an unreachable server, and a
 * reconnect started from the host menu. Each test clicks the dashboard button, waits for the
 * pending code, then checks what lands in the prefs: mode, server URL, device token and PIN.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import dashboard.DashboardServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.actions.KioskActions;
import app.actions.SettingsActions;

/** Pairing with the dashboard stand-in, as a host does it on the setup screen. */
public class DashboardTest extends DashboardTestBase {
    protected SetupActivity dashboardSetup(Intent intent) throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        setup.dashboardButton.performClick();
        // The pending code comes from the server off the main thread, so waitFor keeps idling
        // until it is set.
        waitFor(() -> setup.pendingCode.length() > 0);
        return setup;
    }

    private static void typePin(SetupActivity setup) {
        setup.pinInput.setText("1234");
        setup.pinRepeatInput.setText("1234");
    }

    private void assertPaired(SetupActivity setup, String name) {
        assertEquals("dashboard", KioskActions.getMode());
        // A successful pairing stores dashboard mode, the server URL and the token the server
        // issued for this TV name, then finishes the setup screen.
        assertEquals(server.url(), KioskActions.getPref("server_url", ""));
        assertEquals(server.tv(name).token, KioskActions.getPref("device_token", ""));
        assertTrue(KioskActions.configInstance.verifyPin("1234"));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void pairByTypedCode() throws Exception {
        SetupActivity setup = dashboardSetup(new Intent());
        typePin(setup);
        setup.pairingCodeInput.setText(server.pairingCode());
        setup.nameInput.setText("Lobby TV");
        setup.finishButton.performClick();
        waitFor(setup::isFinishing);
        assertPaired(setup, "Lobby TV");
    }

    @Test
    public void pairByTheCodeTheTvShows() throws Exception {
        SetupActivity setup = dashboardSetup(new Intent());
        typePin(setup);
        String shown = setup.tvCodeView.getText().toString();
        // The TV shows a seven-character code, and addTv registers it on the server as a host
        // would. Advancing the main looper by three seconds lets the screen's delayed work run and
        // pick up the pairing.
        assertEquals(7, shown.length());
        server.addTv(shown, "Room 4 TV");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(setup::isFinishing);
        assertPaired(setup, "Room 4 TV");
    }

    @Test
    public void pairingErrorsAreShown() throws Exception {
        SetupActivity setup = dashboardSetup(new Intent());
        typePin(setup);
        // An empty code is refused with a prompt. A code the server doesn't know comes back as a
        // status message once the finish button is enabled again, and the mode stays unset.
        setup.finishButton.performClick();
        assertTrue(setup.statusView.getText().toString().startsWith("Enter the pairing code from your dashboard"));
        setup.pairingCodeInput.setText("000000");
        setup.finishButton.performClick();
        waitFor(() -> setup.finishButton.isEnabled());
        assertEquals("Could not connect: Unknown pairing code", setup.statusView.getText().toString());
        assertEquals("unset", KioskActions.getMode());
    }

    @Test
    public void unreachableDashboardIsRetried() throws Exception {
        server.stop();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.dashboardButton.performClick();
        waitFor(() -> setup.pairingHintView.getText().toString().startsWith("Can't reach the dashboard"));
        // With no server, the code view shows a dash. The server restarts on the same port, cut
        // from the URL by dropping everything up to its last colon. Fifteen seconds of looper time
        // then let the setup screen try again.
        assertEquals("—", setup.tvCodeView.getText().toString());
        server = new DashboardServer(Integer.parseInt(System.getProperty("dashboard.url").replaceAll(".*:", "")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> setup.pendingCode.length() > 0);
        assertEquals(7, setup.tvCodeView.getText().length());
    }

    @Test
    public void hostMenuReconnectsWithAOneTimeNonce() throws Exception {
        KioskActions.setPin("1234");
        KioskActions.prefs.edit().putString("mode", "standalone").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The host menu action starts a dashboard-mode intent. Opening setup with it is
        // pairing-only, so no PIN is typed and the old one stays valid.
        new SettingsActions(launcher, 6).run();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals("dashboard", intent.getStringExtra("mode"));
        SetupActivity setup = dashboardSetup(intent);
        assertTrue(setup.pairingOnly);
        setup.pairingCodeInput.setText(server.pairingCode());
        setup.finishButton.performClick();
        waitFor(setup::isFinishing);
        assertEquals("dashboard", KioskActions.getMode());
        assertTrue("the PIN is kept", KioskActions.configInstance.verifyPin("1234"));
        // Reusing the same intent finishes the setup screen at once, since its nonce is spent.
        assertTrue("the nonce works once", Robolectric.buildActivity(SetupActivity.class, intent).setup().get().isFinishing());
    }
}
