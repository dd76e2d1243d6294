/*
 * Handles the two dashboard replies of the code-pairing flow on the UI thread. Which constructor
 * is used sets the mode. A new-code reply stores the secret and a deadline, shows the code and
 * starts polling through SetupStep mode 2 every 3 seconds. A poll reply either keeps polling or,
 * once a token arrives, stores it and calls submit when the host PIN fields are acceptable.
 */
package app.actions;

import com.valsavo.launcher.R;
import com.valsavo.launcher.SetupActivity;

import java.util.regex.Pattern;

import org.json.JSONObject;

public final class PairResult implements Runnable {
    public final int mode;
    public final SetupActivity activity;
    public final JSONObject response;

    /**
     * Argument order alone picks the path: (response, activity) gives mode 0, the poll-result
     * path, and the reverse order gives mode 1, the new-code path.
     */
    public PairResult(JSONObject response, SetupActivity activity) {
        this.mode = 0;
        this.response = response;
        this.activity = activity;
    }

    public PairResult(SetupActivity activity, JSONObject response) {
        this.mode = 1;
        this.activity = activity;
        this.response = response;
    }

    @Override
    public final void run() {
        JSONObject response = this.response;
        SetupActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                {
                    // Poll result: a token means the TV has been added on the dashboard.
                    String token;
                    if (response != null) {
                        token = response.optString("token");
                    } else {
                        token = null;
                    }
                    // A null reply and a blank token both end up as an empty string, which sends
                    // control to the polling branch.
                    if (token == null) {
                        token = "";
                    }
                    if (token.length() > 0) {
                        activity.codeRequestInFlight = false;
                        // PairTask reuses this stored token in place of a pairing call when no
                        // pairing code was typed.
                        activity.dashboardCode = token;
                        activity.tvCodeView.setText("✓");
                        activity.pairingHintView.setText("Added to your dashboard as \""
                                + (response != null ? response.optString("name") : null) + "\".");
                        String pin = activity.pinInput.getText().toString();
                        pinReady:
                        {
                            // Both fields empty keeps the PIN that is already set.
                            if (pin.length() == 0) {
                                CharSequence repeated = activity.pinRepeatInput.getText();
                                if (repeated.length() == 0 && KioskActions.configInstance.hasPin()) {
                                    break pinReady;
                                }
                            }
                            // Otherwise the first field must be 4 to 8 digits and the second must
                            // match it exactly. For example, 1234 typed twice passes, while 123 or
                            // a mismatch stops here with a prompt and focus on the first field.
                            Pattern pattern = Pattern.compile("^\\d{4,8}$");
                            if (pattern.matcher(pin).matches()) {
                                if (pin.equals(activity.pinRepeatInput.getText().toString())) {
                                    break pinReady;
                                }
                            }
                            activity.setStatus("Connected. Choose a host PIN, then press "
                                    + activity.getString(R.string.setup_finish) + ".");
                            activity.pinInput.requestFocus();
                            return;
                        }
                        activity.submit();
                    } else {
                        activity.mainHandler.postDelayed(new SetupStep(activity, 2), 3000L);
                    }
                    return;
                }
            default:
                {
                    String secret = response.optString("secret");
                    activity.pendingCode = secret;
                    long now = System.currentTimeMillis();
                    // The server lifetime is given in seconds, defaulting to 1800; it is turned
                    // into milliseconds and cut 30 seconds short, so expires_in 600 gives a
                    // deadline of now + 570000 ms.
                    activity.codeDeadline = response.optLong("expires_in", 1800L) * 1000 + now - 30000;
                    String code = response.optString("code");
                    // A six-character code is shown in two groups of three, so 123456 becomes "123
                    // 456"; codes of any other length are shown as sent.
                    if (code.length() == 6) {
                        String head = code.substring(0, 3);
                        String tail = code.substring(3);
                        code = head + " " + tail;
                    }
                    activity.tvCodeView.setText(code);
                    activity.pairingHintView.setText("Your property → Add a TV → Code shown on the TV");
                    activity.mainHandler.postDelayed(new SetupStep(activity, 2), 3000L);
                    return;
                }
        }
    }
}
