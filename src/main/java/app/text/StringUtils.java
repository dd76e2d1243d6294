/*
 * String helpers with Kotlin's semantics, as the decompiled code calls them.
 */
package app.text;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class StringUtils {
    private StringUtils() {
    }

    /** Drops leading and trailing whitespace (Character.isWhitespace). */
    public static CharSequence trim(String value) {
        // Two indices close in from both ends, and the kept range is returned as a subsequence.
        int start = 0;
        int end = value.length();
        while (start < end && Character.isWhitespace(value.charAt(start))) {
            start++;
        }
        // The end > start guard stops the second loop at the first, so "   " gives start == end
        // and an empty result.
        while (end > start && Character.isWhitespace(value.charAt(end - 1))) {
            end--;
        }
        return value.subSequence(start, end);
    }

    public static String trimEnd(String value, char ch) {
        int end = value.length();
        // Strips only repeats of ch at the end: "a//" with '/' gives "a", and a string of only ch
        // gives "".
        while (end > 0 && value.charAt(end - 1) == ch) {
            end--;
        }
        return value.substring(0, end);
    }

    public static boolean startsWith(String value, String prefix) {
        return value.startsWith(prefix);
    }

    public static boolean isBlank(CharSequence value) {
        // True for the empty string and for all-whitespace text; toString lets any CharSequence be
        // checked.
        return trim(value.toString()).length() == 0;
    }

    public static String replace(String value, String oldValue, String newValue) {
        return value.replace(oldValue, newValue);
    }

    public static List<String> split(CharSequence value, String[] delimiters) {
        // Only delimiters[0] is used, quoted so that regex characters match literally; limit -1
        // keeps trailing empties, so "a,,b," on "," gives [a, "", b, ""]. Arrays.asList returns a
        // fixed-size list.
        return Arrays.asList(value.toString().split(Pattern.quote(delimiters[0]), -1));
    }
}
