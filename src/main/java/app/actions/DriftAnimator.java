/*
 * Moves the screensaver content one step through a fixed cycle of offsets on each run. It then
 * reposts itself on the dream's handler 60 seconds later, so it keeps going until that handler's
 * callbacks are removed.
 */
package app.actions;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.valsavo.launcher.StayDream;

import java.util.List;

import app.common.Pair;

// Moves the screensaver content to the next offset every minute.
public final class DriftAnimator implements Runnable {
    public final StayDream dream;

    public DriftAnimator(StayDream dream) {
        this.dream = dream;
    }

    @Override
    public final void run() {
        StayDream dream = this.dream;
        int next = dream.pageIndex + 1;
        List offsets = StayDream.offsets;
        // The index wraps with a modulo, so with 4 offsets the stored pageIndex goes 1, 2, 3, 0,
        // 1.
        Pair offset = (Pair) offsets.get(dream.pageIndex = next % offsets.size());
        int offsetX = ((Number) offset.first).intValue();
        int offsetY = ((Number) offset.second).intValue();
        View content = dream.content;
        if (content != null) {
            ViewPropertyAnimator animate = content.animate();
            if (animate != null) {
                // The offsets are converted to pixels by dream.dp, and each move is animated over
                // 4 seconds.
                ViewPropertyAnimator translationX = animate.translationX(dream.dp(offsetX));
                if (translationX != null) {
                    ViewPropertyAnimator translationY = translationX.translationY(dream.dp(offsetY));
                    if (translationY != null) {
                        translationY.setDuration(4000L);
                    }
                }
            }
        }
        dream.handler.postDelayed(this, 60000L);
    }
}
