/*
 * Stand-in for Kotlin's internal regex match result (kotlin.text.MatcherMatchResult) as
 * AppUtils.parseTimeOfDay uses it: the matcher, the input and the lazily made group list.
 */
package kotlinregex;

import java.util.regex.Matcher;

public final class MatcherMatchResult {
    public final Matcher matcher;
    public final String input;
    /** Made on first use. */
    public GroupValues groupValues;

    public MatcherMatchResult(Matcher matcher, String input) {
        this.matcher = matcher;
        this.input = input;
    }
}
