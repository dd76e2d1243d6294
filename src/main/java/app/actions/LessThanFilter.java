/*
 * A predicate over map entries that is true when the entry's numeric value is below the fixed
 * threshold.
 */
package app.actions;

import app.checks.Checks;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

import java.util.Map;

public final class LessThanFilter extends Lambda implements Function1 {
    public final long threshold;

    public LessThanFilter(long threshold) {
        super(1);
        this.threshold = threshold;
    }

    @Override
    public final Object invoke(Object inputData) {
        Checks.checkParameter((Map.Entry) inputData, "it");
        Object value = ((Map.Entry) inputData).getValue();
        Checks.checkExpressionValue(value, "<get-value>(...)");
        // The comparison is strict: with threshold 100, a value of 99 gives true and 100 gives
        // false.
        return Boolean.valueOf(((Number) value).longValue() < this.threshold);
    }
}
