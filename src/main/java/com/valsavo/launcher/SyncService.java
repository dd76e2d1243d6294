/*
 * The app's long-running part, a foreground service started at boot and after setup. It runs the
 * phone settings page (SettingsServer) while the TV is set up, housekeeping every 30 s on its
 * handler thread (SyncRunnable mode 1) and, in dashboard mode, the sync loop (SyncRunnable mode 0):
 * each sync sends the status, usage and command acks with the device token and applies the
 * config, PIN, images, commands and update that come back. The action SYNC_NOW asks for a sync
 * now; screen and dream broadcasts (ScreenReceiver) cut a waiting long-poll short.
 */
package com.valsavo.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.actions.CommandResult;
import app.actions.Config;
import app.actions.ConnectionSetter;
import app.actions.ForegroundNotifier;
import app.actions.ImageStore;
import app.actions.KioskActions;
import app.actions.ScreenReceiver;
import app.actions.SettingsServer;
import app.actions.SourcePrefsLambda;
import app.actions.SwitchChannelTask;
import app.actions.SyncCallback;
import app.actions.SyncCallbackTask;
import app.actions.SyncRunnable;
import app.actions.UiDispatcher;
import app.util.AppUtils;
import kotlin.jvm.internal.Ref;

public final class SyncService extends Service {
    public volatile boolean running;
    public volatile boolean syncRequested;
    public final Object syncLock = new Object();
    public final SyncRunnable housekeeping = new SyncRunnable(this, 1);
    public Handler handler;
    /** The open dashboard request, so that cancelSync can end it. */
    public volatile HttpURLConnection connection;
    public Thread loop;
    public SettingsServer settingsServer;
    private ScreenReceiver screenReceiver;

    @Override
    public final void onCreate() {
        super.onCreate();
        KioskActions.initPrefs(this);
        HandlerThread thread = new HandlerThread("valsavo-housekeeping");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(housekeeping);
        screenReceiver = new ScreenReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("sync", getString(R.string.sync_channel), NotificationManager.IMPORTANCE_MIN));
        Notification notification = new Notification.Builder(this, "sync")
                .setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name)).build();
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundNotifier.promote(this, notification);
        } else {
            startForeground(1, notification);
        }
        if (!KioskActions.getMode().equals("unset") && settingsServer == null) {
            settingsServer = new SettingsServer(this);
            settingsServer.start();
        }
        if (KioskActions.getMode().equals("dashboard") && (loop == null || !loop.isAlive())) {
            running = true;
            loop = new Thread(new SyncRunnable(this, 0), "valsavo-sync");
            loop.start();
        } else if (intent != null && "com.valsavo.launcher.SYNC_NOW".equals(intent.getAction())) {
            cancelSync();
        }
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        running = false;
        cancelSync();
        unregisterReceiver(screenReceiver);
        handler.getLooper().quitSafely();
        if (settingsServer != null) {
            settingsServer.stop();
        }
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /** Asks the loop for a sync now, ending a waiting long-poll or backoff. */
    public final void cancelSync() {
        syncRequested = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        synchronized (syncLock) {
            syncLock.notifyAll();
        }
    }

    /** One round trip with the dashboard; wait is how long (s) it may hold the reply for news. */
    public final void sync(int wait) throws Exception {
        String server = KioskActions.getPref("server_url", "");
        ArrayList<JSONObject> acks = KioskActions.configInstance.getPendingAcks();
        JSONArray usage = new JSONArray(KioskActions.getPref("usage_pending", "[]"));
        JSONObject body = new JSONObject()
                .put("status", AppUtils.buildStatusJson(this))
                .put("usage", usage)
                .put("acks", new JSONArray(acks))
                .put("wait", wait);
        JSONObject reply;
        try {
            reply = KioskActions.postJson(KioskActions.resolveUrl(server, "/api/v1/sync"),
                    KioskActions.getPref("device_token", ""), body, (wait + 15) * 1000, new ConnectionSetter(0, this));
        } finally {
            connection = null;
        }
        // What was sent is delivered: drop it, keeping what came in meanwhile.
        synchronized (KioskActions.claimInstance) {
            JSONArray pending = new JSONArray(KioskActions.getPref("usage_pending", "[]"));
            JSONArray rest = new JSONArray();
            for (int i = usage.length(); i < pending.length(); i++) {
                rest.put(pending.get(i));
            }
            KioskActions.prefs.edit().putString("usage_pending", rest.toString()).commit();
            ArrayList<JSONObject> left = KioskActions.configInstance.getPendingAcks();
            left.subList(0, Math.min(acks.size(), left.size())).clear();
            KioskActions.savePendingAcks(left);
        }
        JSONObject config = reply.optJSONObject("config");
        if (config != null) {
            Config cfg = new Config().mergeJson(config);
            UiDispatcher.runOnMainAndWait(new SwitchChannelTask(this, cfg, 2));
            KioskActions.saveConfigHash(reply.optString("config_version", ""));
            syncImage("logo", cfg.logoUrl, "logo_source", SourcePrefsLambda.SAVE_LOGO_SOURCE);
            syncImage("background", cfg.backgroundUrl, "background_source", SourcePrefsLambda.SAVE_BACKGROUND_SOURCE);
            syncImage("screensaver", cfg.screensaverImageUrl, "screensaver_source", SourcePrefsLambda.SAVE_SCREENSAVER_SOURCE);
            UiDispatcher.refreshAll();
        }
        JSONObject pin = reply.optJSONObject("pin");
        if (pin != null) {
            KioskActions.storePin(pin.getString("salt"), pin.getString("hash"));
        }
        JSONArray commands = reply.optJSONArray("commands");
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject cmd = commands.getJSONObject(i);
            Ref.ObjectRef holder = new Ref.ObjectRef();
            UiDispatcher.runOnMainAndWait(new SyncCallbackTask(holder, this, cmd.optString("type"), cmd));
            CommandResult result = (CommandResult) holder.element;
            JSONObject ack = new JSONObject().put("id", cmd.opt("id"))
                    .put("ok", result != null && result.ok)
                    .put("message", result != null ? result.message : "Unsupported");
            synchronized (KioskActions.claimInstance) {
                ArrayList<JSONObject> pending = KioskActions.configInstance.getPendingAcks();
                pending.add(ack);
                KioskActions.savePendingAcks(pending);
            }
        }
        JSONObject update = reply.optJSONObject("update");
        if (update != null) {
            KioskActions.saveUpdateResult(AppUtils.applyUpdate(this, update, update.optBoolean("force")));
        }
        KioskActions.prefs.edit().putLong("last_sync_at", System.currentTimeMillis()).putString("last_sync_error", "").commit();
    }

    /** Downloads the image when the config names another URL than the one stored; an empty URL removes it. */
    private void syncImage(String id, String url, String sourceKey, SourcePrefsLambda saveSource) throws Exception {
        if (url.equals(KioskActions.getPref(sourceKey, ""))) {
            return;
        }
        if (url.isEmpty()) {
            ImageStore.instance.evict(this, id);
        } else {
            byte[] bytes = KioskActions.downloadBytes(KioskActions.resolveUrl(KioskActions.getPref("server_url", ""), url),
                    KioskActions.getPref("device_token", ""));
            if (!ImageStore.instance.saveImage(this, id, bytes)) {
                throw new IllegalStateException("The " + id + " image could not be read");
            }
        }
        saveSource.invoke(url);
    }

    /** Runs a scheduled sign-out that has come due since the last one. */
    public final void checkSchedule() {
        long now = System.currentTimeMillis();
        long lastReset = KioskActions.prefs.getLong("last_guest_reset", 0L);
        for (Long at : KioskActions.configInstance.getConfig().scheduledSignOuts) {
            if (lastReset < at && at <= now) {
                UiDispatcher.runOnMain(new SyncCallback(this, 1));
                return;
            }
        }
    }

    /** Ends usage timing while the launcher is in front, the screen is off or the screen saver runs. */
    public final void checkForeground() {
        if (UiDispatcher.ready || UiDispatcher.busy || "home".equals(UiDispatcher.currentScreen)) {
            KioskActions.claimInstance.setForegroundPackage(null, getPackageName());
        }
    }

    /** Asks for a sync when none has run for a minute (and none is failing or open), so the dashboard's view stays fresh. */
    public final void sendHeartbeat(long nowMs) {
        if (connection == null && KioskActions.getPref("last_sync_error", "").isEmpty() && nowMs - KioskActions.prefs.getLong("last_sync_at", 0L) > 60_000L) {
            cancelSync();
        }
    }
}
