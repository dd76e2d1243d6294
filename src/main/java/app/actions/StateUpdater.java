/*
 * Given a Config, returns a copy in which the held list fills one of two Config.copy slots, chosen
 * by kind. MenuCallback kinds 2 and 3 pass these to KioskActions.updateConfig.
 */
package app.actions;

import java.util.List;

public final class StateUpdater extends o.d_2 implements n.l_2 {
    public final int kind;
    public final List items;

    public StateUpdater(List list, int i) {
        super();
        this.kind = i;
        this.items = list;
    }

    @Override
    public final Object b(Object obj) {
        // Kind 0 passes the list as the second copy argument. Every other kind passes it as the
        // third, each with its own trailing constant.
        switch (this.kind) {
            case 0:
                Config it = (Config) obj;
                o.c_2.e(it, "it");
                return Config.copy(it, null, this.items, null, false, false, null, false, 0, null, -16385);
            default:
                Config it2 = (Config) obj;
                o.c_2.e(it2, "it");
                return Config.copy(it2, null, null, this.items, false, false, null, false, 0, null, -32769);
        }
    }
}
