/*
 * A predicate over map entries that is true when the entry's numeric value is below the fixed
 * threshold.
 */
package app.actions;

import java.util.Map;

public final class LessThanFilter extends o.d_2 implements n.l_2 {
    public final long threshold;

    public LessThanFilter(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public final Object b(Object inputData) {
        o.c_2.e((Map.Entry) inputData, "it");
        Object value = ((Map.Entry) inputData).getValue();
        o.c_2.d(value, "<get-value>(...)");
        // The comparison is strict: with threshold 100, a value of 99 gives true and 100 gives
        // false.
        return Boolean.valueOf(((Number) value).longValue() < this.threshold);
    }
}
