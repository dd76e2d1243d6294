/*
 * Given a Config, returns a copy in which the held list fills one of two Config.copy slots, chosen
 * by kind. MenuCallback kinds 2 and 3 pass these to KioskActions.updateConfig.
 */
package app.actions;

import app.checks.Checks;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class StateUpdater extends Lambda implements Function1 {
    public final int kind;
    public final List items;

    public StateUpdater(List items, int kind) {
        super(1);
        this.kind = kind;
        this.items = items;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 passes the list as the second copy argument. Every other kind passes it as the
        // third, each with its own trailing constant.
        switch (this.kind) {
            case 0:
                Config it = (Config) obj;
                Checks.checkParameter(it, "it");
                return Config.copy(it, null, this.items, null, false, false, null, false, 0, null, -16385);
            default:
                Config it2 = (Config) obj;
                Checks.checkParameter(it2, "it");
                return Config.copy(it2, null, null, this.items, false, false, null, false, 0, null, -32769);
        }
    }
}
