/*
 * String checks that accept null.
 */
package app.core;

public class StringChecks {

    public static boolean isEmpty(String str) {
        // Whitespace counts as content here: " " is not empty, though isBlank treats it as blank.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
