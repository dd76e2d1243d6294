/*
 * Runs one dashboard command through KioskActions.handleCommand with the service, the command
 * type and the command JSON. The CommandResult is left in resultHolder's field element, where
 * the caller can read it after run() returns.
 */
package app.actions;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import com.valsavo.launcher.SyncService;

import org.json.JSONObject;

public final class SyncCallbackTask extends Lambda implements Runnable {
    public final Ref.ObjectRef resultHolder;
    public final SyncService service;
    public final String type;
    public final JSONObject cmd;

    public SyncCallbackTask(Ref.ObjectRef resultHolder, SyncService service, String type, JSONObject cmd) {
        super(0);
        this.resultHolder = resultHolder;
        this.service = service;
        this.type = type;
        this.cmd = cmd;
    }

    @Override
    public final void run() {
        String type = this.type;
        CommandResult result = KioskActions.handleCommand(service, type, cmd);
        resultHolder.element = result;
    }
}
