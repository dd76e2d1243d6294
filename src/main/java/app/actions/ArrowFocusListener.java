/*
 * Animates a row when its focus changes. On focus the arrow label fades to full opacity, and the
 * row grows by 4 percent and rises by 10 dp, all over 140 ms. On blur the arrow dims back to 0.55
 * and the row returns to its normal scale and height.
 */
package app.actions;

import app.checks.Checks;

import android.view.View;
import android.widget.TextView;

import com.valsavo.launcher.LauncherActivity;


/** Fades the row's arrow and scales and lifts the row when its focus changes. */
public final class ArrowFocusListener implements View.OnFocusChangeListener {

    public final TextView arrow;
    public final LauncherActivity activity;

    public ArrowFocusListener(TextView textView, LauncherActivity activity) {
        this.arrow = textView;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        View view2 = this.arrow;
        Checks.checkParameter(view2, "$arrow");
        LauncherActivity activity = this.activity;
        Checks.checkParameter(activity, "this$0");
        view2.animate().alpha(hasFocus ? 1.0f : 0.55f).setDuration(140L).start();
        // A pivot at the left edge and the vertical centre keeps the row's left edge in place as
        // it grows, so it expands to the right and evenly up and down.
        view.setPivotX(0.0f);
        view.setPivotY(view.getHeight() / 2.0f);
        view.animate().scaleX(hasFocus ? 1.04f : 1.0f).scaleY(hasFocus ? 1.04f : 1.0f).translationZ(hasFocus ? activity.dp(10) : 0.0f).setDuration(140L).start();
    }
}
