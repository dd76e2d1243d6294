/*
 * Stand-in for ZXing's package-private MatrixUtil.buildMatrix and MaskUtil's penalty rule 1,
 * handed on to the real classes by reflection.
 */
package f;

import com.google.zxing.common.BitArray;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.ByteMatrix;

public final class d_2 {
    private d_2() {
    }

    /** MaskUtil.applyMaskPenaltyRule1Internal */
    public static int a(ByteMatrix matrix, boolean isHorizontal) {
        return (Integer) c_2.call(cls("MaskUtil"), null, "applyMaskPenaltyRule1Internal",
                new Class[]{ByteMatrix.class, boolean.class}, matrix, isHorizontal);
    }

    /** MatrixUtil.buildMatrix; ecLevel 1..4 is L, M, Q, H. */
    public static void b(BitArray dataBits, int ecLevel, Version version, int maskPattern, ByteMatrix matrix) {
        c_2.call(cls("MatrixUtil"), null, "buildMatrix",
                new Class[]{BitArray.class, ErrorCorrectionLevel.class, Version.class, int.class, ByteMatrix.class},
                dataBits, c_2.level(ecLevel), version, maskPattern, matrix);
    }

    static Class<?> cls(String name) {
        try {
            return Class.forName("com.google.zxing.qrcode.encoder." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
