/*
 * Static null and equality helpers; the null checks throw NullPointerException with a message
 * naming the expression or parameter.
 */
package util;

import java.util.Objects;

public final class Checks {
    private Checks() {
    }

    /**
     * Null-aware: two nulls are equal, one null is not.
     */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static void checkNotNullValue(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
