/*
 * The shared immutable empty list.
 */
package app.collections;

import java.io.Serializable;
import java.util.RandomAccess;

/**
 * Shared through the single instance. Its size is 0, so every get fails.
 */
public final class EmptyValues extends AbstractReadOnlyList<Object> implements RandomAccess, Serializable {
    public static final EmptyValues instance = new EmptyValues();

    @Override
    public int computeSize() {
        return 0;
    }

    @Override
    public Object get(int index) {
        // Every index, even 0, throws.
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }
}
