/*
 * Takes a host-message overlay off the screen again.
 */
package app.actions;

import android.view.View;
import android.view.WindowManager;

import com.valsavo.launcher.GuardService;

/**
 * Runs once per shown overlay box, usually posted to a handler; the service's overlayView field is
 * the state it shares with the code that shows overlays.
 */
public final class OverlayRemover implements Runnable {
    public final GuardService service;
    public final View box;
    public final WindowManager wm;

    public OverlayRemover(GuardService service, View box, WindowManager wm) {
        this.service = service;
        this.box = box;
        this.wm = wm;
    }

    @Override
    public final void run() {
        try {
            // Any failure here, such as the box already being gone, is ignored, so running this
            // more than once does no harm.
            wm.removeView(box);
        } catch (Exception ignored) {
        }
        // The field is cleared only while it still points to this box, so a newer overlay shown
        // since stays recorded.
        if (service.overlayView == box) {
            service.overlayView = null;
        }
    }
}
