/*
 * Promotes the sync service to a foreground service with notification id 1 and an explicit service
 * type.
 */
package app.actions;

import android.app.Notification;

import com.valsavo.launcher.SyncService;

public abstract class ForegroundNotifier {
    // 1073741824 is the special-use foreground service type.
    public static void promote(SyncService service, Notification notification) {
        service.startForeground(1, notification, 1073741824);
    }
}
