/*
 * Stand-in for ZXing's package-private MinimalEncoder.ResultList.ResultNode, read by reflection.
 */
package f;

import com.google.zxing.qrcode.decoder.Mode;

public final class f_2 {
    public final Object real;
    /** The owning result list. */
    public final g_2 e_3;
    /** mode */
    public final Mode a;
    /** fromPosition, charsetEncoderIndex, characterLength */
    public final int b, c, d;

    f_2(g_2 owner, Object real) {
        this.e_3 = owner;
        this.real = real;
        Class<?> cls = real.getClass();
        this.a = (Mode) c_2.field(cls, real, "mode");
        this.b = (Integer) c_2.field(cls, real, "fromPosition");
        this.c = (Integer) c_2.field(cls, real, "charsetEncoderIndex");
        this.d = (Integer) c_2.field(cls, real, "characterLength");
    }

    /** getCharacterCountIndicator */
    public int a() {
        return (Integer) c_2.call(real.getClass(), real, "getCharacterCountIndicator", new Class[0]);
    }
}
