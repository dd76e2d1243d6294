/*
 * Stand-in for ZXing's package-private MinimalEncoder.ResultList, read by reflection.
 */
package qrencoder;

import com.google.zxing.qrcode.decoder.Version;

import java.util.ArrayList;
import java.util.List;

public final class ResultList {
    public final Object real;
    /** The owning encoder. */
    public final MinimalEncoder encoder;
    public final Version version;
    /** The result nodes. */
    public final ArrayList<ResultNode> list = new ArrayList<>();

    ResultList(MinimalEncoder owner, Object real) {
        this.encoder = owner;
        this.real = real;
        this.version = (Version) EncoderStatics.field(real.getClass(), real, "version");
        // The nodes are wrapped once, here. Later changes to the real list do not show in list.
        for (Object node : (List<?>) EncoderStatics.field(real.getClass(), real, "list")) {
            list.add(new ResultNode(this, node));
        }
    }

    public int getSize(Version version) {
        return (Integer) EncoderStatics.call(real.getClass(), real, "getSize", new Class[]{Version.class}, version);
    }
}
