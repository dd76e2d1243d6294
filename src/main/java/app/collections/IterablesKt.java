/*
 * Gives a Collection's true size and 10 for any other Iterable, which callers use as an initial
 * list capacity.
 */
package app.collections;

import app.checks.Checks;

import java.util.Collection;

public abstract class IterablesKt extends ListsKt {

    public static int sizeOrDefault(Iterable iterable) {
        Checks.checkParameter(iterable, "<this>");
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
