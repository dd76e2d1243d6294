/*
 * Stand-in for Kotlin's internal groupValues list of a regex match: group i, or "" when the group
 * did not take part.
 */
package kotlinregex;

import java.util.AbstractList;

public final class GroupValues extends AbstractList<String> {
    public final MatcherMatchResult match;

    public GroupValues(MatcherMatchResult match) {
        this.match = match;
    }

    @Override
    public String get(int index) {
        String group = match.matcher.group(index);
        return group == null ? "" : group;
    }

    @Override
    public int size() {
        return match.matcher.groupCount() + 1;
    }
}
