/*
 * Joins a byte array into text, passing each byte, boxed, through a function.
 */
package collection;

import java.util.function.Function;

public final class ArrayHelpers {
    /** The int marks the arguments left at their defaults: no prefix, no postfix, no limit. */
    public static String joinToString(byte[] array, CharSequence separator, Function transform, int defaults) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            // The separator goes before every item but the first, so {10, 31} with ", " and a
            // byte-to-hex function gives "0a, 1f"; an empty array gives "".
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(transform.apply(array[i]));
        }
        return joined.toString();
    }
}
