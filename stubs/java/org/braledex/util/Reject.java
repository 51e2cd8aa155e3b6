/* Stand-in for the utility library's argument checks that throw on bad input. */
package org.braledex.util;

/**
 * Throws NullPointerException on null and IllegalArgumentException on a true condition, with
 * default messages.
 */
public final class Reject {
    private Reject() {
    }

    public static void ifNull(Object object) {
        ifNull(object, "Unexpected null value");
    }

    public static void ifNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    public static void ifTrue(boolean condition) {
        ifTrue(condition, "Unexpected condition");
    }

    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ifFalse(boolean condition, String message) {
        ifTrue(!condition, message);
    }
}
