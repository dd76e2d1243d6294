/*
 * Immutable, serializable two-value tuple with structural equality on both components. ImageStore
 * uses it to hold a timestamp and bitmap as one cache value.
 */
package app.common;

import java.io.Serializable;

import app.checks.Checks;

public final class Pair<A, B> implements Serializable {

    public final A first;

    public final B second;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Pair)) return false;
        Pair that = (Pair) obj;
        return Checks.areEqual(this.first, that.first) && Checks.areEqual(this.second, that.second);
    }

    @Override
    public int hashCode() {
        // Null components count as 0, so a pair of two nulls hashes to 0.
        int h1 = this.first == null ? 0 : this.first.hashCode();
        int h2 = this.second == null ? 0 : this.second.hashCode();
        return h1 * 31 + h2;
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
