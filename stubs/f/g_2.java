/*
 * Stand-in for ZXing's package-private MinimalEncoder.ResultList, read by reflection.
 */
package f;

import com.google.zxing.qrcode.decoder.Version;

import java.util.ArrayList;
import java.util.List;

public final class g_2 {
    public final Object real;
    /** The owning encoder. */
    public final h_2 c;
    /** version */
    public final Version b;
    /** The result nodes. */
    public final ArrayList<f_2> a_3 = new ArrayList<>();

    g_2(h_2 owner, Object real) {
        this.c = owner;
        this.real = real;
        this.b = (Version) c_2.field(real.getClass(), real, "version");
        for (Object node : (List<?>) c_2.field(real.getClass(), real, "list")) {
            a_3.add(new f_2(this, node));
        }
    }

    /** getSize(Version) */
    public int a(Version version) {
        return (Integer) c_2.call(real.getClass(), real, "getSize", new Class[]{Version.class}, version);
    }
}
