/*
 * Stand-in for ZXing's package-private MatrixUtil.buildMatrix and MaskUtil's penalty rule 1,
 * handed on to the real classes by reflection.
 */
package qrencoder;

import com.google.zxing.common.BitArray;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.ByteMatrix;

public final class MatrixMaskUtil {
    private MatrixMaskUtil() {
    }

    /** MaskUtil.applyMaskPenaltyRule1Internal */
    public static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {
        return (Integer) EncoderStatics.call(cls("MaskUtil"), null, "applyMaskPenaltyRule1Internal",
                new Class[]{ByteMatrix.class, boolean.class}, matrix, isHorizontal);
    }

    /** MatrixUtil.buildMatrix; ecLevel 1..4 is L, M, Q, H. */
    public static void buildMatrix(BitArray dataBits, int ecLevel, Version version, int maskPattern, ByteMatrix matrix) {
        // A WriterException from ZXing's buildMatrix comes out here as an IllegalStateException,
        // where ZXing would throw it directly.
        EncoderStatics.call(cls("MatrixUtil"), null, "buildMatrix",
                new Class[]{BitArray.class, ErrorCorrectionLevel.class, Version.class, int.class, ByteMatrix.class},
                dataBits, EncoderStatics.level(ecLevel), version, maskPattern, matrix);
    }

    static Class<?> cls(String name) {
        try {
            return Class.forName("com.google.zxing.qrcode.encoder." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
