/*
 * One function object whose behaviour is picked by a mode number and shared as eight fixed
 * instances. Modes 0, 3 and 4 format a number's low byte as two lowercase hex digits. Modes 1 and
 * 2 return altered copies of a Config through copy$default. Modes 5 to 7 save a string as the
 * logo, background or screensaver source preference and return Unit.instance.
 */
package app.actions;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import app.common.Unit;

import android.content.SharedPreferences;

import java.util.Arrays;

public final class SourcePrefsLambda extends Lambda implements Function1 {
    public static final SourcePrefsLambda INSTANCE = new SourcePrefsLambda(0);
    public static final SourcePrefsLambda COPY_CONFIG = new SourcePrefsLambda(1);
    public static final SourcePrefsLambda TOGGLE_CASTING = new SourcePrefsLambda(2);
    public static final SourcePrefsLambda HEX_FORMATTER = new SourcePrefsLambda(3);
    public static final SourcePrefsLambda BYTE_FORMATTER = new SourcePrefsLambda(4);
    public static final SourcePrefsLambda SAVE_LOGO_SOURCE = new SourcePrefsLambda(5);
    public static final SourcePrefsLambda SAVE_BACKGROUND_SOURCE = new SourcePrefsLambda(6);
    public static final SourcePrefsLambda SAVE_SCREENSAVER_SOURCE = new SourcePrefsLambda(7);
    /**
     * Fixed for each shared instance and used by invoke to choose the branch.
     */
    public final int mode;

    public SourcePrefsLambda(int mode) {
        super(1);
        this.mode = mode;
    }

    /**
     * Each branch casts its argument to the type it expects, so an instance given a value of
     * another type throws ClassCastException.
     */
    @Override
    public final Object invoke(Object it) {
        switch (this.mode) {
            case 0:
                // Only the low eight bits count: 255 and -1 both give "ff", and 10 gives "0a".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) it).byteValue())}, 1));
            case 1:
                {
                    Config config = (Config) it;
                    return Config.copy(config, null, null, null, false, false, null, false, 0, null, -67108865);
                }
            case 2:
                {
                    // Copy with the casting flag inverted.
                    Config config = (Config) it;
                    // Only the casting flag is passed in changed; it flips on every call.
                    return Config.copy(config, null, null, null, false, !config.allowCasting, null, false, 0, null, -16777217);
                }
            case 3:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) it).byteValue())}, 1));
            case 4:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) it).byteValue())}, 1));
            case 5:
                {
                    String source = (String) it;
                    SharedPreferences sp = KioskActions.prefs;
                    // apply() saves in the background and returns at once, unlike the commit()
                    // calls used when setup finishes.
                    sp.edit().putString("logo_source", source).apply();
                    return Unit.instance;
                }
            case 6:
                {
                    String source = (String) it;
                    SharedPreferences sp = KioskActions.prefs;
                    sp.edit().putString("background_source", source).apply();
                    return Unit.instance;
                }
            default:
                {
                    String source = (String) it;
                    SharedPreferences sp = KioskActions.prefs;
                    sp.edit().putString("screensaver_source", source).apply();
                    return Unit.instance;
                }
        }
    }
}
