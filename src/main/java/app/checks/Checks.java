/*
 * Null and equality checks that the decompiled Kotlin code calls at its boundaries.
 */
package app.checks;

import java.util.Collection;

public final class Checks {
    private Checks() {
    }

    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void throwUninitializedPropertyAccessException(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    public static Object[] toArray(Collection<?> collection) {
        return collection.toArray(new Object[0]);
    }

    public static Object[] toTypedArray(Collection<?> collection, Object[] array) {
        return collection.toArray(array);
    }
}
