/*
 * Stand-in for ZXing's package-private MinimalEncoder (the QR_COMPACT path), handing each call
 * on to the real class by reflection.
 */
package qrencoder;

import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.Version;

import java.nio.charset.Charset;

public final class MinimalEncoder {
    static final Class<?> CLS = MatrixMaskUtil.cls("MinimalEncoder");
    public final Object real;
    public final String stringToEncode;
    public final ECIEncoderSet encoders;
    /** 1..4 is L, M, Q, H. */
    public final int ecLevel;

    public MinimalEncoder(String contents, Charset priorityCharset, boolean isGS1, int ecLevel) {
        try {
            java.lang.reflect.Constructor<?> ctor = CLS.getDeclaredConstructor(String.class, Charset.class, boolean.class,
                    com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.class);
            ctor.setAccessible(true);
            // The real constructor throws its runtime exceptions directly. Here they arrive
            // wrapped in an IllegalStateException, because newInstance wraps them and this catch
            // wraps them again.
            this.real = ctor.newInstance(contents, priorityCharset, isGS1, EncoderStatics.level(ecLevel));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        this.stringToEncode = contents;
        this.ecLevel = ecLevel;
        this.encoders = (ECIEncoderSet) EncoderStatics.field(CLS, real, "encoders");
    }

    /** versionSize 1, 2, 3 is SMALL, MEDIUM, LARGE. */
    public static Version getVersion(int versionSize) {
        Class<?> sizes = MatrixMaskUtil.cls("MinimalEncoder$VersionSize");
        return (Version) EncoderStatics.call(CLS, null, "getVersion", new Class[]{sizes}, sizes.getEnumConstants()[versionSize - 1]);
    }

    public ResultList encodeSpecificVersion(Version version) {
        return new ResultList(this, EncoderStatics.call(CLS, real, "encodeSpecificVersion", new Class[]{Version.class}, version));
    }
}
