/*
 * Stand-in for ZXing's package-private MinimalEncoder.ResultList.ResultNode, read by reflection.
 */
package qrencoder;

import com.google.zxing.qrcode.decoder.Mode;

public final class ResultNode {
    public final Object real;
    /** The owning result list. */
    public final ResultList owner;
    public final Mode mode;
    public final int fromPosition, charsetEncoderIndex, characterLength;

    ResultNode(ResultList owner, Object real) {
        this.owner = owner;
        this.real = real;
        Class<?> cls = real.getClass();
        this.mode = (Mode) EncoderStatics.field(cls, real, "mode");
        this.fromPosition = (Integer) EncoderStatics.field(cls, real, "fromPosition");
        this.charsetEncoderIndex = (Integer) EncoderStatics.field(cls, real, "charsetEncoderIndex");
        this.characterLength = (Integer) EncoderStatics.field(cls, real, "characterLength");
    }

    public int getCharacterCountIndicator() {
        return (Integer) EncoderStatics.call(real.getClass(), real, "getCharacterCountIndicator", new Class[0]);
    }
}
