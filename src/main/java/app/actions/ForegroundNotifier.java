/*
 * Promotes the sync service to a foreground service with notification id 1 and an explicit service
 * type.
 */
package app.actions;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.valsavo.launcher.SyncService;

public abstract class ForegroundNotifier {
    public static void promote(SyncService service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
