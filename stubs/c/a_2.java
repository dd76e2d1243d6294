/*
 * Stand-in for ZXing's GenericGF (com.google.zxing.common.reedsolomon), whose table fields and
 * multiply are not public: GF(256) arithmetic under the names AppUtils.encodeQrMatrix uses.
 */
package c;

public final class a_2 {
    /** The QR code field: primitive polynomial x^8 + x^4 + x^3 + x^2 + 1, generator base 0. */
    public static final a_2 g = new a_2(0x011D, 256, 0);

    /** exp table. */
    public final int[] a;
    /** log table. */
    public final int[] b;
    /** The zero polynomial. */
    public final b_2 c;
    public final int d;
    public final int f;

    public a_2(int primitive, int size, int generatorBase) {
        this.d = size;
        this.f = generatorBase;
        this.a = new int[size];
        this.b = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            a[i] = x;
            x <<= 1;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        for (int i = 0; i < size - 1; i++) {
            b[a[i]] = i;
        }
        this.c = new b_2(this, new int[]{0});
    }

    /** multiply */
    public int a(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        return a[(b[x] + b[y]) % (d - 1)];
    }
}
