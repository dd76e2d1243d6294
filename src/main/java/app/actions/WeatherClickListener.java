/*
 * Shows the forecast in a dialog when a view is clicked. It reads the days array from the forecast
 * JSON and builds one row per day, holding day, icon and temperature labels of fixed width and a
 * description label that sizes to its text. A faded credit line follows the rows. The title
 * includes the place when one is given, and nothing happens at all when the forecast has no days
 * array.
 */
package app.actions;

import app.checks.Checks;

import android.app.AlertDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsavo.launcher.LauncherActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

/** Opens a dialog listing the forecast's days, with the data credit below. */
public final class WeatherClickListener implements View.OnClickListener {

    public final LauncherActivity activity;
    /**
     * Parsed forecast with optional days, credit and place keys; missing keys fall back to
     * defaults in onClick.
     */
    public final JSONObject forecast;

    public WeatherClickListener(LauncherActivity activity, JSONObject forecast) {
        this.activity = activity;
        this.forecast = forecast;
    }

    @Override
    public final void onClick(View view) {
        LauncherActivity activity = this.activity;
        Checks.checkParameter(activity, "this$0");
        JSONObject forecast = this.forecast;
        JSONArray optJSONArray = forecast.optJSONArray("days");
        // Without a days array the click does nothing and no dialog appears.
        if (optJSONArray != null) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(4));
            int length = optJSONArray.length();
            for (int i3 = 0; i3 < length; i3++) {
                JSONObject optJSONObject = optJSONArray.optJSONObject(i3);
                // Entries that are not objects are skipped, so a malformed day drops only its own
                // row.
                if (optJSONObject != null) {
                    LinearLayout linearLayout2 = new LinearLayout(activity);
                    linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
                    linearLayout2.setPadding(0, activity.dp(6), 0, activity.dp(6));
                    String optString = optJSONObject.optString("day");
                    Checks.checkExpressionValue(optString, "optString(...)");
                    // The fixed widths of 90, 44 and 110 dp keep the first three columns aligned
                    // from row to row; only the description label at the end is sized to its
                    // content.
                    linearLayout2.addView(KioskActions.createLabel(activity, optString, 18.0f, Color.WHITE, true), new LinearLayout.LayoutParams(activity.dp(90), activity.wrapContent));
                    String optString2 = optJSONObject.optString("icon");
                    Checks.checkExpressionValue(optString2, "optString(...)");
                    linearLayout2.addView(KioskActions.createLabel(activity, optString2, 22.0f, Color.WHITE, false), new LinearLayout.LayoutParams(activity.dp(44), activity.wrapContent));
                    // optInt gives 0 for a missing or non-numeric value, so a day without min and
                    // max shows as 0–0°.
                    linearLayout2.addView(KioskActions.createLabel(activity, optJSONObject.optInt("min") + "–" + optJSONObject.optInt("max") + "°", 18.0f, Color.WHITE, true), new LinearLayout.LayoutParams(activity.dp(110), activity.wrapContent));
                    String optString3 = optJSONObject.optString("text");
                    Checks.checkExpressionValue(optString3, "optString(...)");
                    linearLayout2.addView(KioskActions.createLabel(activity, optString3, 17.0f, Color.WHITE, false), new LinearLayout.LayoutParams(activity.wrapContent, activity.wrapContent));
                    linearLayout.addView(linearLayout2);
                }
            }
            // Uses the forecast's own credit when it has one, and the default text otherwise.
            String optString4 = forecast.optString("credit", "Weather: MET Norway");
            Checks.checkExpressionValue(optString4, "optString(...)");
            TextView textView = new TextView(activity);
            textView.setText(optString4);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            textView.setTextColor(Color.WHITE);
            textView.setShadowLayer(4.0f, 0.0f, 1.0f, 1711276032);
            textView.setAlpha(0.6f);
            textView.setPadding(0, activity.dp(10), 0, 0);
            linearLayout.addView(textView);
            String optString5 = forecast.optString("place");
            // An empty or absent place gives the plain title, while place Bergen gives "Weather ·
            // Bergen"; the OK button has no listener, so pressing it only closes the dialog.
            AlertDialog.Builder positiveButton = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(optString5 != null && optString5.length() > 0 ? "Weather · " + optString5 : "Weather").setView(linearLayout).setPositiveButton("OK", null);
            Checks.checkExpressionValue(positiveButton, "setPositiveButton(...)");
            AppUtils.showDialog(positiveButton);
        }
    }
}
