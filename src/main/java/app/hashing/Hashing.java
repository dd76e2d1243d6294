/*
 * Hash combining as Kotlin's callable references do it.
 */
package app.hashing;

public final class Hashing {
    private Hashing() {
    }

    public static int combine(String value, int accumulator, int multiplier) {
        return (accumulator + value.hashCode()) * multiplier;
    }
}
