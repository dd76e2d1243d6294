/*
 * Runs one dashboard command through KioskActions.handleCommand with the service, the version
 * string and the command JSON. The CommandResult is left in ua's field a, where the caller can
 * read it after a() returns.
 */
package app.actions;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import com.valsavo.launcher.SyncService;

import org.json.JSONObject;

public final class SyncCallbackTask extends Lambda implements Runnable {
    public final Ref.ObjectRef ua;
    public final SyncService service;
    public final String ver;
    public final JSONObject cmd;

    public SyncCallbackTask(Ref.ObjectRef ua, SyncService service, String ver, JSONObject cmd) {
        super(0);
        this.ua = ua;
        this.service = service;
        this.ver = ver;
        this.cmd = cmd;
    }

    @Override
    public final void run() {
        String ver = this.ver;
        CommandResult result = KioskActions.handleCommand(service, ver, cmd);
        ua.element = result;
    }
}
