/*
 * A read-only view of list[from, to).
 */
package app.collections;

/**
 * The view keeps a reference to the backing list and stores only its bounds, so every read goes
 * through the backing list's get.
 */
public final class SubList<E> extends AbstractReadOnlyList<E> {
    public final AbstractReadOnlyList<E> list;
    public final int from;
    public final int to;

    public SubList(AbstractReadOnlyList<E> list, int from, int to) {
        // Accepts 0 <= from <= to <= size; from == to gives an empty view. With size 5, (2, 5)
        // passes, while (2, 6) and (3, 2) throw.
        if (from < 0 || to > list.computeSize() || from > to) {
            throw new IndexOutOfBoundsException("fromIndex: " + from + ", toIndex: " + to + ", size: " + list.computeSize());
        }
        this.list = list;
        this.from = from;
        this.to = to;
    }

    @Override
    public int computeSize() {
        // The size comes from the bounds fixed at construction, not from the backing list.
        return to - from;
    }

    @Override
    public E get(int index) {
        if (index < 0 || index >= to - from) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + (to - from));
        }
        // Shifts the index by from: with from 2, index 1 reads the backing list's element 3.
        return list.get(from + index);
    }
}
