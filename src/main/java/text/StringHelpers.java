/*
 * Helpers for cutting strings, testing blankness and taking the tail after a delimiter.
 */
package text;

public final class StringHelpers {
    public static String truncate(String value, int n) {
        // A null value throws, and a negative n makes substring throw; n at or above the length
        // returns value itself.
        return value.length() <= n ? value : value.substring(0, n);
    }

    public static boolean isBlank(String value) {
        return value.isBlank();
    }

    /** The text after the last delimiter, the whole value without one, the fallback for null. */
    public static String afterLast(String value, char delimiter, String fallback) {
        // "Music/Mix/a.mp3" with '/' gives "a.mp3"; "a.mp3" gives "a.mp3" since lastIndexOf is -1
        // and -1 + 1 is 0.
        return value == null ? fallback : value.substring(value.lastIndexOf(delimiter) + 1);
    }
}
