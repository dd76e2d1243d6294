/*
 * Shared screen state and main-thread dispatch for the live launcher screen.
 */
package app.actions;

import android.os.Handler;
import android.os.Looper;

import com.valsavo.launcher.LauncherActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class UiDispatcher {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The launcher screen while it exists (it is a single task). */
    public static volatile LauncherActivity launcher;
    /** "home" while the launcher shows, "app" once an app or input is opened. */
    public static volatile String currentScreen = "home";
    /** The app or input last opened from the launcher. */
    public static volatile String currentApp = "";
    /** True while the screen saver runs. */
    public static volatile boolean busy;
    /** True while the screen is off. */
    public static volatile boolean ready;

    private UiDispatcher() {
    }

    public static void runOnMain(Runnable action) {
        mainHandler.post(new FocusHelper(action));
    }

    /** Redraws the live launcher from the current config; callable from any thread. */
    public static void refreshAll() {
        mainHandler.post(() -> {
            LauncherActivity activity = launcher;
            if (activity != null) {
                activity.renderHome();
            }
        });
    }

    /** Runs the task on the main thread and waits (30 s at most) until it has run. */
    public static void runOnMainAndWait(Runnable task) throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        done.await(30, TimeUnit.SECONDS);
    }
}
