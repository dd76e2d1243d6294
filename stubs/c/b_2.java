/*
 * Stand-in for ZXing's package-private GenericGFPoly: a polynomial over c.a_2 with the members
 * AppUtils.encodeQrMatrix reads (field, coefficients, degree, isZero, addOrSubtract).
 */
package c;

public final class b_2 {
    /** The field. */
    public final a_2 a;
    /** Coefficients, highest degree first, without leading zeros. */
    public final int[] b;

    public b_2(a_2 field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.a = field;
        int first = 0;
        while (first < coefficients.length - 1 && coefficients[first] == 0) {
            first++;
        }
        this.b = java.util.Arrays.copyOfRange(coefficients, first, coefficients.length);
    }

    /** degree */
    public int b() {
        return b.length - 1;
    }

    /** isZero */
    public boolean c() {
        return b[0] == 0;
    }

    /** addOrSubtract: XOR of the coefficients, aligned at the lowest degree. */
    public b_2 a(b_2 other) {
        if (!a.equals(other.a)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (c()) {
            return other;
        }
        if (other.c()) {
            return this;
        }
        int[] small = b.length < other.b.length ? b : other.b;
        int[] large = b.length < other.b.length ? other.b : b;
        int[] sum = large.clone();
        int diff = large.length - small.length;
        for (int i = 0; i < small.length; i++) {
            sum[diff + i] ^= small[i];
        }
        return new b_2(a, sum);
    }
}
