/*
 * Runs one dashboard command through KioskActions.handleCommand with the service, the version
 * string and the command JSON. The CommandResult is left in ua's field a, where the caller can
 * read it after a() returns.
 */
package app.actions;

import com.valsavo.launcher.SyncService;

import org.json.JSONObject;

public final class SyncCallbackTask extends o.d_2 implements n.a_2 {
    public final o.f_2 ua;
    public final SyncService service;
    public final String ver;
    public final JSONObject cmd;

    public SyncCallbackTask(o.f_2 ua, SyncService service, String ver, JSONObject cmd) {
        this.ua = ua;
        this.service = service;
        this.ver = ver;
        this.cmd = cmd;
    }

    @Override
    public final void a() {
        String ver = this.ver;
        CommandResult result = KioskActions.handleCommand(service, ver, cmd);
        ua.a = result;
    }
}
