/*
 * A list iterator over an AbstractReadOnlyList that rejects every change.
 */
package app.collections;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ReadOnlyListIterator extends ArrayIterator implements ListIterator {

    public ReadOnlyListIterator(AbstractReadOnlyList list, int index) {
        // The cursor is set again after the bounds check. Valid starts run from 0 to the size
        // inclusive, where the size places the cursor after the last element.
        super(0, list);
        if (index < 0 || index > list.computeSize()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.computeSize());
        }
        this.index = index;
    }

    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public Object previous() {
        // Steps back before reading: with the cursor at 2, previous returns element 1 and leaves
        // the cursor at 1.
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        index--;
        return ((AbstractReadOnlyList) source).get(index);
    }

    @Override
    public int nextIndex() {
        // nextIndex is the cursor itself and previousIndex is one less, so it is -1 at the start.
        return index;
    }

    @Override
    public int previousIndex() {
        return index - 1;
    }

    @Override
    public void set(Object element) {
        // Both set and add throw every time, so the list cannot be changed through this iterator.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public void add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
