/*
 * Drives SetupActivity through its form and through launch extras. A finished standalone setup
 * stores a PIN, sets the mode, starts SyncService and the launcher, and closes the setup screen.
 * Bad PINs leave the mode unset and open nothing. Once setup is done, the screen opens again only
 * with the stored one-time nonce.
 */
package com.valsavo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.actions.KioskActions;

public class SetupTest extends TvTestBase {

    private SetupActivity open(Intent intent) {
        // setup() runs create, start and resume, so any extras are handled as on a real launch.
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    /**
     * Every check that a standalone setup has finished, shared by the form route and the extras
     * route.
     */
    private static void assertFinishedStandalone(SetupActivity setup) {
        assertTrue(KioskActions.configInstance.hasPin());
        assertTrue(KioskActions.configInstance.verifyPin("1234"));
        assertEquals("standalone", KioskActions.getMode());
        assertEquals(SyncService.class.getName(), shadowOf(setup).getNextStartedService().getComponent().getClassName());
        assertEquals(LauncherActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void standaloneSetupStoresPinAndOpensLauncher() {
        SetupActivity setup = open(new Intent());
        setup.standaloneButton.performClick();
        setup.pinInput.setText("1234");
        setup.pinRepeatInput.setText("1234");
        setup.finishButton.performClick();
        assertFinishedStandalone(setup);
        // Only the PIN that was entered verifies, so 1235 fails.
        assertFalse(KioskActions.configInstance.verifyPin("1235"));
    }

    @Test
    public void badPinsAreRefusedAndNothingIsStored() {
        SetupActivity setup = open(new Intent());
        // Three digits are below the allowed range of 4 to 8.
        setup.pinInput.setText("123");
        setup.pinRepeatInput.setText("123");
        setup.finishButton.performClick();
        assertEquals("The PIN must be 4-8 digits.", setup.statusView.getText().toString());
        setup.pinInput.setText("1234");
        // Two valid PINs that differ are refused with a different message.
        setup.pinRepeatInput.setText("1235");
        setup.finishButton.performClick();
        assertEquals("The PINs don't match.", setup.statusView.getText().toString());
        assertFalse(KioskActions.configInstance.hasPin());
        assertEquals("unset", KioskActions.getMode());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void provisioningExtrasSubmitAtOnce() {
        // Extras giving both mode and PIN finish setup during the launch, with no clicks.
        SetupActivity setup = open(new Intent().putExtra("mode", "standalone").putExtra("pin", "1234"));
        assertFinishedStandalone(setup);
    }

    @Test
    public void provisioningWithoutPinWaitsPrefilled() {
        // Without a PIN the screen only fills in the pairing code and name, and waits.
        SetupActivity setup = open(new Intent().putExtra("mode", "dashboard").putExtra("pairing_code", "ABC123")
                .putExtra("device_name", "Lobby TV"));
        assertEquals("dashboard", setup.mode);
        assertEquals("ABC123", setup.pairingCodeInput.getText().toString());
        assertEquals("Lobby TV", setup.nameInput.getText().toString());
        assertEquals("unset", KioskActions.getMode());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void afterSetupTheScreenOpensOnlyWithTheOneTimeNonce() {
        // The mode marks setup as done, and setup_nonce holds the value a repair launch must
        // bring.
        KioskActions.prefs.edit().putString("mode", "standalone").putString("setup_nonce", "abc").commit();
        // Without the nonce the screen closes at once.
        assertTrue(open(new Intent()).isFinishing());
        // The matching nonce opens the screen for pairing only.
        SetupActivity repair = open(new Intent().putExtra("nonce", "abc").putExtra("mode", "dashboard"));
        assertFalse(repair.isFinishing());
        assertTrue(repair.pairingOnly);
        // The same nonce a second time closes the screen, so each nonce works once.
        assertTrue(open(new Intent().putExtra("nonce", "abc")).isFinishing());
    }
}
