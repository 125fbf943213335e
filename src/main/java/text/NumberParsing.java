/*
 * Parses a whole decimal number, giving null instead of throwing: null text, "12.5" and values
 * past Long's range all give null.
 */
package text;

public final class NumberParsing {
    public static Long parseLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notWhole) {
            return null;
        }
    }
}
