/*
 * Builds a list from varargs: a fixed-size Arrays.asList view over the array, or the shared
 * EmptyValues instance when no elements are given.
 */
package app.collections;

import app.util.AppUtils;

import java.util.Arrays;
import java.util.List;

import app.checks.Checks;

public abstract class ListsKt extends AppUtils {

    public static List listOf(Object... elements) {
        List listOf;
        if (elements.length > 0) {
            listOf = Arrays.asList(elements);
            Checks.checkExpressionValue(listOf, "asList(...)");
        } else {
            listOf = EmptyValues.instance;
        }
        return listOf;
    }
}
