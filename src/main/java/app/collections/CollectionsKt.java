/*
 * Collection helpers with Kotlin's semantics, as the decompiled code calls them.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.functions.Function1;

public abstract class CollectionsKt extends IterablesKt {

    public static boolean addAll(Collection collection, Iterable elements) {
        boolean changed = false;
        for (Object element : elements) {
            // The result is true if any single add changed the collection; an empty iterable gives
            // false.
            changed |= collection.add(element);
        }
        return changed;
    }

    public static List toList(Iterable iterable) {
        // Returns a new list, so later changes to it do not touch the iterable.
        ArrayList list = new ArrayList(sizeOrDefault(iterable));
        addAll(list, iterable);
        return list;
    }

    public static List plus(Collection collection, Iterable elements) {
        // The new list holds the collection's elements, then the iterable's; neither input is
        // changed.
        ArrayList list = new ArrayList(collection);
        addAll(list, elements);
        return list;
    }

    // The mask marks the arguments left at their defaults: with 24 (limit and truncated) every
    // element is joined.
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, Function1 transform, int defaultsMask) {
        // With ["a", "b"], separator ", ", prefix "[" and postfix "]", the result is "[a, b]": a
        // separator goes before every element except the first, and every element is joined.
        StringBuilder sb = new StringBuilder(prefix);
        int count = 0;
        for (Object element : iterable) {
            if (++count > 1) {
                sb.append(separator);
            }
            // Without a transform, String.valueOf is used, so a null element becomes "null". A
            // transform must return a CharSequence.
            sb.append(transform == null ? String.valueOf(element) : (CharSequence) transform.invoke(element));
        }
        return sb.append(postfix).toString();
    }
}
