/*
 * Stand-in for ZXing's package-private GenericGFPoly: a polynomial over GenericGF with the members
 * AppUtils.encodeQrMatrix reads.
 */
package reedsolomon;

public final class GenericGFPoly {
    public final GenericGF field;
    /** Coefficients, highest degree first, without leading zeros. */
    public final int[] coefficients;

    public GenericGFPoly(GenericGF field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int first = 0;
        while (first < coefficients.length - 1 && coefficients[first] == 0) {
            first++;
        }
        // Always copies the given array, unlike ZXing, whose GenericGFPoly keeps the caller's
        // array itself when its first coefficient is non-zero or it has one element.
        this.coefficients = java.util.Arrays.copyOfRange(coefficients, first, coefficients.length);
    }

    public int getDegree() {
        return coefficients.length - 1;
    }

    public boolean isZero() {
        return coefficients[0] == 0;
    }

    /** XOR of the coefficients, aligned at the lowest degree. */
    public GenericGFPoly addOrSubtract(GenericGFPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] small = coefficients.length < other.coefficients.length ? coefficients : other.coefficients;
        int[] large = coefficients.length < other.coefficients.length ? other.coefficients : coefficients;
        int[] sum = large.clone();
        int diff = large.length - small.length;
        for (int i = 0; i < small.length; i++) {
            sum[diff + i] ^= small[i];
        }
        return new GenericGFPoly(field, sum);
    }
}
