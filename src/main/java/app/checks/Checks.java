/*
 * Null and equality checks that the decompiled Kotlin code calls at its boundaries.
 */
package app.checks;

import java.util.Collection;
import java.util.Iterator;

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

    /** The elements in iteration order (a collection's toArray, built from its iterator). */
    public static Object[] toArray(Collection<?> collection) {
        return toTypedArray(collection, new Object[0]);
    }

    /** Collection.toArray(T[]): fills array when it is large enough (null after the last), else a new one. */
    public static Object[] toTypedArray(Collection<?> collection, Object[] array) {
        int size = collection.size();
        Object[] out = array.length >= size ? array
                : (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size);
        Iterator<?> it = collection.iterator();
        for (int i = 0; i < size; i++) {
            out[i] = it.next();
        }
        if (out.length > size) {
            out[size] = null;
        }
        return out;
    }
}
