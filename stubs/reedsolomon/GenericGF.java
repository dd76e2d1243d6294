/*
 * Stand-in for ZXing's GenericGF (com.google.zxing.common.reedsolomon), whose table fields and
 * multiply are not public: GF(256) arithmetic as AppUtils.encodeQrMatrix uses it.
 */
package reedsolomon;

public final class GenericGF {
    /** The QR code field: primitive polynomial x^8 + x^4 + x^3 + x^2 + 1, generator base 0. */
    public static final GenericGF QR_CODE_FIELD_256 = new GenericGF(0x011D, 256, 0);

    public final int[] expTable;
    public final int[] logTable;
    /** The zero polynomial. */
    public final GenericGFPoly zero;
    public final int size;
    public final int generatorBase;

    public GenericGF(int primitive, int size, int generatorBase) {
        this.size = size;
        this.generatorBase = generatorBase;
        this.expTable = new int[size];
        this.logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
        this.zero = new GenericGFPoly(this, new int[]{0});
    }

    public int multiply(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        return expTable[(logTable[x] + logTable[y]) % (size - 1)];
    }
}
