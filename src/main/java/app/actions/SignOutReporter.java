/*
 * Records one app's sign-out outcome in the batch's shared results; once every target has an
 * outcome, hands one summary to the reporter on the main thread.
 */
package app.actions;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * All reporters of one batch share the same results and targets lists; each is meant to record its
 * app's outcome with one invoke.
 */
public final class SignOutReporter {
    public final List<String> results;
    public final Context context;
    public final String pkg;
    public final List<String> targets;
    public final Function1 reporter;

    public SignOutReporter(List<String> results, Context context, String pkg, List<String> targets, Function1 reporter) {
        this.results = results;
        this.context = context;
        this.pkg = pkg;
        this.targets = targets;
        this.reporter = reporter;
    }

    public final void invoke(boolean ok) {
        String summary;
        // All reporters of the batch lock this shared list, so concurrent outcomes are added one
        // at a time and only the call that completes the count builds the summary.
        synchronized (results) {
            // Each entry is "+" or "-" followed by the package name.
            results.add((ok ? "+" : "-") + pkg);
            if (results.size() != targets.size()) {
                return;
            }
            List<String> failed = new ArrayList<>();
            for (String result : results) {
                if (result.startsWith("-")) {
                    failed.add(label(result.substring(1)));
                }
            }
            // With 3 targets and one failure, this gives "Signed out of 2 of 3 app(s)." followed
            // by "Not signed out:" and that app's label.
            int done = results.size() - failed.size();
            summary = "Signed out of " + done + " of " + results.size() + " app(s).";
            if (!failed.isEmpty()) {
                summary += "\nNot signed out: " + String.join(", ", failed);
            }
        }
        // The reporter is posted outside the lock; with no reporter, the summary is dropped.
        if (reporter != null) {
            final String text = summary;
            UiDispatcher.mainHandler.post(() -> reporter.invoke(text));
        }
    }

    /**
     * Falls back to the package name when it is not installed or its label cannot be read.
     */
    private String label(String packageName) {
        try {
            return context.getPackageManager().getApplicationLabel(
                    context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return packageName;
        }
    }
}
