/*
 * Base for lists that expose elements but reject every mutation. Subclasses supply computeSize and
 * get, and the class builds searching, equality, hashing and iteration on top of them. Iteration
 * goes through ArrayIterator and ReadOnlyListIterator, which read the list back through its size
 * and get. Every add, remove, set, clear and retain throws UnsupportedOperationException.
 */
package app.collections;

import app.actions.ConnectionSetter;
import app.checks.Checks;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class AbstractReadOnlyList<E> implements List<E>, Collection<E> {

    /**
     * This is the single source of the element count. size and isEmpty both delegate here, so it
     * must agree with the indices get accepts.
     */
    public abstract int computeSize();

    @Override
    public final void add(int i, E e) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean addAll(int i, Collection<? extends E> collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    /**
     * A linear scan that stops at the first element Checks.areEqual matches. An empty list returns
     * false without creating an iterator.
     */
    @Override
    public boolean contains(Object element) {
        boolean z = false;
        if (!isEmpty()) {
            Iterator<E> it = iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (Checks.areEqual(it.next(), element)) {
                    z = true;
                    break;
                }
            }
        }
        return z;
    }

    /**
     * An empty argument gives true. Otherwise each element costs a full contains scan, so the
     * check is quadratic in the worst case.
     */
    @Override
    public final boolean containsAll(Collection<? extends Object> elements) {
        boolean z = true;
        Checks.checkParameter(elements, "elements");
        if (!elements.isEmpty()) {
            Iterator<? extends Object> it = elements.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (!contains(it.next())) {
                    z = false;
                    break;
                }
            }
        }
        return z;
    }

    /**
     * Equality follows List rules: any List of the same size whose elements are pairwise equal in
     * order counts as equal, whatever its class.
     */
    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof List)) {
            return false;
        }
        Collection collection = (Collection) other;
        Checks.checkParameter(collection, "other");
        if (size() != collection.size()) {
            return false;
        }
        Iterator it = collection.iterator();
        Iterator<E> it2 = iterator();
        // Both iterators advance together. The sizes were matched above, so the other iterator
        // cannot run out first.
        do {
            if (!it2.hasNext()) {
                return true;
            }
        } while (Checks.areEqual(it2.next(), it.next()));
        return false;
    }

    /**
     * This uses the same formula as List.hashCode, so equal lists hash alike. Example for [1, 2]:
     * 31*1+1 = 32, then 31*32+2 = 994.
     */
    @Override
    public final int hashCode() {
        int hashCode;
        int hashCode2 = 1;
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            E next = it.next();
            if (next != null) {
                hashCode = next.hashCode();
            } else {
                hashCode = 0;
            }
            hashCode2 = (hashCode2 * 31) + hashCode;
        }
        return hashCode2;
    }

    @Override
    public boolean isEmpty() {
        return computeSize() == 0;
    }

    @Override
    public final Iterator<E> iterator() {
        return new ArrayIterator(0, this);
    }

    /**
     * The search walks backwards from the end, and after previous returns a match, nextIndex is
     * that element's index. Example: in [a, b, a], searching for a matches on the first step back,
     * at index 2.
     */
    @Override
    public int lastIndexOf(Object obj) {
        boolean found = false;
        ListIterator<E> listIterator = listIterator(size());
        while (listIterator.hasPrevious()) {
            if (Checks.areEqual(listIterator.previous(), obj)) {
                found = true;
            }
            if (found) {
                return listIterator.nextIndex();
            }
        }
        return -1;
    }

    @Override
    public final boolean remove(Object o) {
        // Like every mutator here, removal throws even when the element is absent, so it cannot
        // serve as a no-op.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean removeAll(Collection<? extends Object> elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean retainAll(Collection<? extends Object> elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final int size() {
        return computeSize();
    }

    @Override
    public final Object[] toArray() {
        return Checks.toArray(this);
    }

    @Override
    public final <T> T[] toArray(T[] array) {
        Checks.checkParameter(array, "array");
        return (T[]) Checks.toTypedArray(this, array);
    }

    @Override
    public final boolean add(E obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean addAll(Collection<? extends E> collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final E set(int i, E obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final ListIterator<E> listIterator() {
        return new ReadOnlyListIterator(this, 0);
    }

    @Override
    public final E remove(int i) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final List<E> subList(int i, int i2) {
        return new SubList(this, i, i2);
    }

    @Override
    public final ListIterator<E> listIterator(int i) {
        return new ReadOnlyListIterator(this, i);
    }

    @Override
    public final String toString() {
        // Elements are joined with ", " inside square brackets, and each one passes through a
        // ConnectionSetter bound to this list.
        return CollectionsKt.joinToString(this, ", ", "[", "]", new ConnectionSetter(1, this), 24);
    }

    /**
     * Positions are counted while iterating. The first match returns its position, and no match
     * gives -1. Example: in [a, b], searching for b returns 1.
     */
    @Override
    public int indexOf(Object element) {
        int index = 0;
        Iterator<E> it = iterator();
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            } else if (Checks.areEqual(it.next(), element)) {
                break;
            } else {
                index++;
            }
        }
        return index;
    }
}
