/*
 * Mode 0 hands the sync service its open dashboard connection (postJson's configure hook), so
 * cancelSync can end a waiting long-poll; mode 1 is a list's element text for toString.
 */
package app.actions;

import com.valsavo.launcher.SyncService;

import java.net.HttpURLConnection;

import app.common.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ConnectionSetter extends Lambda implements Function1 {
    public final int mode;
    public final Object target;

    public ConnectionSetter(int mode, Object target) {
        super(1);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (mode) {
            case 0:
                ((SyncService) target).connection = (HttpURLConnection) arg;
                return Unit.instance;
            default:
                return arg == target ? "(this Collection)" : String.valueOf(arg);
        }
    }
}
