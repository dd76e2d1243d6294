/*
 * Forward-only iterator for read-only lists and plain arrays. The kind field picks which cast and
 * bounds check apply, and index is the next position to return. Removal always throws.
 */
package app.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Read-only iterator over either an AbstractReadOnlyList or an Object[].
public class ArrayIterator implements Iterator {

    public final int kind; // 0 = AbstractReadOnlyList, otherwise Object[]

    public final Object source;

    public int index;

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0: {
                // The size is recomputed on every call, so the bound follows computeSize rather
                // than a snapshot.
                return this.index < ((AbstractReadOnlyList) this.source).computeSize();
            }
            default: {
                return this.index < ((Object[]) this.source).length;
            }
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0: {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int i = this.index;
                this.index = i + 1;
                // Elements come from the list's own get, so AbstractReadOnlyList subclasses must
                // supply it.
                return ((AbstractReadOnlyList) this.source).get(i);
            }
            default: {
                // The array path relies on the out-of-bounds exception instead of checking first.
                // The catch undoes the increment, so index stays at the array length and later
                // calls throw again.
                try {
                    Object[] objArr = (Object[]) this.source;
                    int i = this.index;
                    this.index = i + 1;
                    return objArr[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
            }
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0: {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            default: {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
    }

    public ArrayIterator(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }
}
