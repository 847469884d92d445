package d0;

/** Null checks on values that must not be null. */
public final class c_2 {
    private c_2() {
    }

    /** Throws NullPointerException naming the parameter when value is null. */
    public static void e(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    /** Throws NullPointerException with the expression text when value is null. */
    public static void d(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }
}
