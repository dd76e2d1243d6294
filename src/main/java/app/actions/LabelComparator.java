/*
 * Lowercases both labels with the root locale, so the order does not depend on the device
 * language; labels that differ only in case compare as 0.
 */
package app.actions;

import java.util.Comparator;
import java.util.Locale;

// Orders apps by label, ignoring case.
public final class LabelComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        String label = ((AppInfo) obj).label;
        Locale locale = Locale.ROOT;
        String toLowerCase = label.toLowerCase(locale);
        String toLowerCase2 = ((AppInfo) obj2).label.toLowerCase(locale);
        return toLowerCase == toLowerCase2 ? 0 : toLowerCase.compareTo(toLowerCase2);
    }
}
