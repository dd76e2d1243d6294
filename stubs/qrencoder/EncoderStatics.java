/*
 * Stand-in for the package-private statics of ZXing's qrcode.encoder.Encoder that
 * AppUtils.encodeQrMatrix calls: it hands each call on to the real Encoder by reflection.
 */
package qrencoder;

import com.google.zxing.common.BitArray;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.Encoder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public final class EncoderStatics {
    /** The code of each character below 0x60, or -1. */
    public static final int[] ALPHANUMERIC_TABLE = (int[]) field(Encoder.class, null, "ALPHANUMERIC_TABLE");
    public static final Charset DEFAULT_BYTE_MODE_ENCODING = (Charset) field(Encoder.class, null, "DEFAULT_BYTE_MODE_ENCODING");

    private EncoderStatics() {
    }

    public static void appendBytes(String content, Mode mode, BitArray bits, Charset encoding) throws app.errors.AppException {
        call(Encoder.class, null, "appendBytes", new Class[]{String.class, Mode.class, BitArray.class, Charset.class},
                content, mode, bits, encoding);
    }

    public static boolean isOnlyDoubleByteKanji(String content) {
        return (Boolean) call(Encoder.class, null, "isOnlyDoubleByteKanji", new Class[]{String.class}, content);
    }

    /** ecLevel 1..4 is L, M, Q, H. */
    public static boolean willFit(int numInputBits, Version version, int ecLevel) {
        return (Boolean) call(Encoder.class, null, "willFit", new Class[]{int.class, Version.class, ErrorCorrectionLevel.class},
                numInputBits, version, level(ecLevel));
    }

    public static ErrorCorrectionLevel level(int ecLevel) {
        return ErrorCorrectionLevel.values()[ecLevel - 1];
    }

    static Object field(Class<?> cls, Object target, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A checked exception thrown inside the ZXing method, such as the WriterException from
     * appendBytes, reaches the caller as an IllegalStateException with its message, where ZXing
     * would throw it directly. Runtime exceptions pass through unchanged.
     */
    static Object call(Class<?> cls, Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = cls.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
