/*
 * Joins any number of strings with no separator; a null part is written as "null".
 */
package base;

public final class StringConcat {
    public static String concat(String... parts) {
        return String.join("", parts);
    }
}
