/*
 * Stateless singleton value whose toString always returns the text kotlin.Unit.
 */
package app.common;

public final class Unit {

    public static final Unit instance = new Unit();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
