/*
 * Grows a view to the given scale while it has focus.
 */
package app.actions;

import android.view.View;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final float scale;

    public FocusScaleListener(float scale) {
        this.scale = scale;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        float target = hasFocus ? scale : 1.0f;
        view.animate().scaleX(target).scaleY(target).setDuration(140L).start();
    }
}
