/*
 * Stand-in for Kotlin's internal groupValues list of a regex match: group i, or "" when the group
 * did not take part.
 */
package s;

import java.util.AbstractList;

public final class d_2 extends AbstractList<String> {
    public final e_2 match;

    public d_2(e_2 match) {
        this.match = match;
    }

    @Override
    public String get(int index) {
        String group = match.a.group(index);
        return group == null ? "" : group;
    }

    @Override
    public int size() {
        return match.a.groupCount() + 1;
    }
}
