/*
 * Checks rules kept by KioskActions and Config without any screen: how wrong PINs build into a
 * lockout, that no stored PIN matches nothing, how mergeJson clamps values and keeps missing ones,
 * and which fields Config.copy takes from its arguments. Every test works on the shared prefs and
 * configInstance prepared by TvTestBase.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valsavo.launcher.TvTestBase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class KioskRulesTest extends TvTestBase {

    @Test
    public void wrongPinsLockSignInOutFromTheFifthAndDoubling() {
        KioskActions.setPin("4321");
        KioskActions actions = KioskActions.configInstance;
        // The first four wrong PINs are refused with no lockout. The fifth starts a lockout of 60
        // 000 ms, during which even the right PIN is refused.
        for (int i = 1; i <= 4; i++) {
            PinResult result = actions.checkPin("0000");
            assertFalse(result.ok);
            assertEquals(0L, result.lockedForMs);
        }
        assertEquals(60_000L, actions.checkPin("0000").lockedForMs);
        PinResult locked = actions.checkPin("4321");
        assertFalse("the right PIN is refused while locked out", locked.ok);
        assertTrue(locked.lockedForMs > 0 && locked.lockedForMs <= 60_000L);
        // Zeroing pin_locked_until ends the lockout without waiting. The failure count is kept, so
        // the sixth wrong PIN doubles the lock to 120 000 ms.
        KioskActions.prefs.edit().putLong("pin_locked_until", 0L).commit();
        assertEquals(120_000L, actions.checkPin("0000").lockedForMs);
        KioskActions.prefs.edit().putLong("pin_locked_until", 0L).commit();
        // Once the lock is cleared, the right PIN succeeds and sets pin_failures back to 0.
        assertTrue(actions.checkPin("4321").ok);
        assertEquals(0, KioskActions.prefs.getInt("pin_failures", -1));
    }

    @Test
    public void noStoredPinAcceptsNothing() {
        assertFalse(KioskActions.configInstance.checkPin("").ok);
        assertFalse(KioskActions.configInstance.hasPin());
    }

    @Test
    public void mergeJsonClampsNumbersAndKeepsMissingKeys() throws Exception {
        Config base = new Config();
        // Each value tests one rule: 500 minutes is cut to 240, a volume maximum of 1 is raised to
        // 5, and an unknown style falls back to valsavo. The app list is trimmed and deduplicated,
        // so " a ", "a", "b" becomes a, b, and wifi_security keeps its base value because the key
        // is absent.
        Config merged = base.mergeJson(new JSONObject()
                .put("screensaver_minutes", 500).put("volume_max", 1).put("screensaver_style", "odd")
                .put("guest_name", "Anna").put("allowed_apps", new org.json.JSONArray().put(" a ").put("a").put("b")));
        assertEquals(240, merged.screensaverMinutes);
        assertEquals(5, merged.volumeMax);
        assertEquals("valsavo", merged.screensaverStyle);
        assertEquals("Anna", merged.guestName);
        assertEquals(List.of("a", "b"), merged.allowedApps);
        assertEquals(base.wifiSecurity, merged.wifiSecurity);
        // Serialising with toJson and merging again gives an equal Config. A JSON null weather
        // leaves weatherJson empty.
        assertEquals(merged, new Config().mergeJson(merged.toJson()));
        Config noWeather = base.mergeJson(new JSONObject().put("weather", JSONObject.NULL));
        assertEquals("", noWeather.weatherJson);
    }

    @Test
    public void copyKeepsEveryFieldWhoseMaskBitIsSet() {
        Config base = new Config().mergeJson(new JSONObject(java.util.Map.of("guest_name", "Anna", "locked", true)));
        // With every mask bit set except 0x20, the guest name comes from the argument while locked
        // and allowed apps are kept. Clearing 0x80000 instead lets the passed false replace locked
        // and keeps the name.
        Config renamed = Config.copy(base, "Ben", null, null, false, false, null, false, 0, null, ~0x20);
        assertEquals("Ben", renamed.guestName);
        assertTrue(renamed.locked);
        assertEquals(base.allowedApps, renamed.allowedApps);
        Config unlocked = Config.copy(base, null, null, null, false, false, null, false, 0, null, ~0x80000);
        assertFalse(unlocked.locked);
        assertEquals("Anna", unlocked.guestName);
    }
}
