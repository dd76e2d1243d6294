/*
 * Array helpers: one turns a byte array into text through a caller-supplied formatter, and the
 * other copies an element range between object arrays.
 */
package app.collections;

import kotlin.jvm.functions.Function1;
import app.checks.Checks;
import app.util.AppUtils;

public abstract class ArraysKt extends AppUtils {

    // Joins the formatted bytes with no separator, prefix or postfix.
    public static String joinBytes(byte[] bytes, Function1 transform) {
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        int count = 0;
        for (byte b : bytes) {
            count++;
            if (count > 1) {
                sb.append((CharSequence) "");
            }
            // Each byte is boxed and formatted separately, so an empty array gives an empty
            // string.
            sb.append((CharSequence) transform.invoke(Byte.valueOf(b)));
        }
        sb.append((CharSequence) "");
        String res = sb.toString();
        Checks.checkExpressionValue(res, "toString(...)");
        return res;
    }

    // Copies source[startIndex, endIndex) into destination at destinationOffset.
    public static final void copyRange(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        Checks.checkParameter(source, "<this>");
        Checks.checkParameter(destination, "destination");
        // Example: startIndex 1, endIndex 4 and offset 2 copy source[1..3] into destination[2..4].
        // arraycopy throws if either range is out of bounds.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }
}
