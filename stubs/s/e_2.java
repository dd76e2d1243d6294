/*
 * Stand-in for Kotlin's internal regex match result (kotlin.text.MatcherMatchResult) as
 * AppUtils.parseTimeOfDay uses it: the matcher, the input and the lazily made group list.
 */
package s;

import java.util.regex.Matcher;

public final class e_2 {
    public final Matcher a;
    public final String input;
    /** groupValues, made on first use. */
    public d_2 b;

    public e_2(Matcher matcher, String input) {
        this.a = matcher;
        this.input = input;
    }
}
