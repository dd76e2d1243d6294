/*
 * Background work for the sync service, chosen by mode. Mode 0 loops while the service runs in
 * dashboard mode: it calls sync and, after a failure, waits on syncLock with a growing delay. The
 * other mode runs housekeeping and keeps it on a 30-second schedule through the service handler.
 * Both read and change service fields and shared KioskActions state from a worker thread.
 */
package app.actions;

import android.os.Handler;
import android.util.Log;

import com.valsavo.launcher.SyncService;

import java.util.Objects;

// Mode 0 runs the dashboard sync loop with backoff; any other mode runs the
// periodic housekeeping and reschedules itself.
public final class SyncRunnable implements Runnable {
    public final int mode;
    public final SyncService service;

    public SyncRunnable(SyncService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    {
                        SyncService syncService = this.service;
                        while (true) {
                            long delay = 2000L;
                            while (true) {
                                // The loop returns only once running is cleared or the mode leaves
                                // dashboard; both are checked before every attempt.
                                if (syncService.running) {
                                    KioskActions config = KioskActions.configInstance;
                                    if (Objects.equals(KioskActions.getMode(), "dashboard")) {
                                        // The flag is cleared before each attempt so that a
                                        // request arriving during the sync is still seen
                                        // afterwards.
                                        syncService.syncRequested = false;
                                        boolean done;
                                        try {
                                            syncService.sync(config.getPendingAcks().isEmpty() ? 25 : 0);
                                            done = true;
                                        } catch (Exception e) {
                                            // A failure is not recorded when a new sync was
                                            // requested meanwhile, because the loop retries at
                                            // once.
                                            if (!syncService.syncRequested) {
                                                String message = e.getMessage();
                                                if (message == null) {
                                                    message = e.getClass().getSimpleName();
                                                }
                                                KioskActions.savePref("last_sync_error", message);
                                                Log.w("ValsaVo.Sync", "sync failed: " + KioskActions.getPref("last_sync_error", ""));
                                            }
                                            // done also means "retry at once": true breaks to the
                                            // outer loop, which resets the delay to 2 seconds and
                                            // syncs again without waiting.
                                            done = syncService.syncRequested;
                                        }
                                        if (done) {
                                            break;
                                        }
                                        synchronized (syncService.syncLock) {
                                            // Checking inside the lock skips the wait when a
                                            // request has already arrived; otherwise the wait ends
                                            // on the timeout or when syncLock is notified.
                                            if (!syncService.syncRequested) {
                                                syncService.syncLock.wait(delay);
                                            }
                                        }
                                        // Consecutive failures wait 2, 4, 8, 16 and 32 seconds,
                                        // and after that 60 seconds each time.
                                        delay *= 2;
                                        if (delay > 60000L) {
                                            delay = 60000L;
                                        }
                                        continue;
                                    }
                                }
                                return;
                            }
                        }
                    }
                default:
                    {
                        SyncService syncService = this.service;
                        try {
                            KioskActions config = KioskActions.configInstance;
                            long maintenanceUntil = KioskActions.maintenanceUntil();
                            // A value of 0 or less means no maintenance window; a positive time
                            // that has already passed ends maintenance on the main thread through
                            // SyncCallback mode 0.
                            if (1L <= maintenanceUntil && maintenanceUntil <= System.currentTimeMillis()) {
                                UiDispatcher.runOnMain(new SyncCallback(syncService, 0));
                            }
                            syncService.checkSchedule();
                            syncService.checkForeground();
                            if (Objects.equals(KioskActions.getMode(), "dashboard")) {
                                syncService.sendHeartbeat(System.currentTimeMillis());
                            }
                            KioskActions.volumeInstance.applyVolumeLimit(syncService);
                            // A stored message is cleared once no message is active any more, and
                            // the UI is refreshed so it disappears.
                            if (KioskActions.getPref("message", "").length() > 0 && config.getMessage().length() == 0) {
                                KioskActions.savePref("message", "");
                                UiDispatcher.refreshAll();
                            }
                        } catch (Throwable e) {
                            Log.w("ValsaVo.Sync", "housekeeping failed", e);
                        }
                        Handler handler = syncService.handler;
                        SyncRunnable housekeeping = syncService.housekeeping;
                        // Removing before posting leaves at most one housekeeping run pending,
                        // even when a run starts early.
                        handler.removeCallbacks(housekeeping);
                        Handler postHandler = syncService.handler;
                        postHandler.postDelayed(housekeeping, 30000L);
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // An interrupt during the wait therefore escapes run() and ends the sync loop.
            throw rethrow(thrown);
        }
    }

    // Lets the checked exception from wait() leave run() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
