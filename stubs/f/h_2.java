/*
 * Stand-in for ZXing's package-private MinimalEncoder (the QR_COMPACT path), handing each call
 * on to the real class by reflection.
 */
package f;

import com.google.zxing.qrcode.decoder.Version;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public final class h_2 {
    static final Class<?> CLS = d_2.cls("MinimalEncoder");
    public final Object real;
    /** stringToEncode */
    public final String a_3;
    /** The charset encoders; c.a[i] is encoder i. */
    public final Encoders c;
    /** ecLevel, 1..4 */
    public final int d;

    public h_2(String contents, Charset priorityCharset, boolean isGS1, int ecLevel) {
        try {
            java.lang.reflect.Constructor<?> ctor = CLS.getDeclaredConstructor(String.class, Charset.class, boolean.class,
                    com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.class);
            ctor.setAccessible(true);
            this.real = ctor.newInstance(contents, priorityCharset, isGS1, c_2.level(ecLevel));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        this.a_3 = contents;
        this.d = ecLevel;
        this.c = new Encoders((CharsetEncoder[]) c_2.field(com.google.zxing.common.ECIEncoderSet.class,
                c_2.field(CLS, real, "encoders"), "encoders"));
    }

    /** getVersion(VersionSize): 1, 2, 3 = SMALL, MEDIUM, LARGE. */
    public static Version e(int versionSize) {
        Class<?> sizes = d_2.cls("MinimalEncoder$VersionSize");
        return (Version) c_2.call(CLS, null, "getVersion", new Class[]{sizes}, sizes.getEnumConstants()[versionSize - 1]);
    }

    /** encodeSpecificVersion */
    public g_2 d(Version version) {
        return new g_2(this, c_2.call(CLS, real, "encodeSpecificVersion", new Class[]{Version.class}, version));
    }

    public static final class Encoders {
        public final CharsetEncoder[] a;

        Encoders(CharsetEncoder[] encoders) {
            this.a = encoders;
        }
    }
}
