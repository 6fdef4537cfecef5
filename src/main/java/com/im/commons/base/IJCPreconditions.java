package com.im.commons.base;

import java.util.Map;

/**
 * Static convenience methods that help a method or constructor check whether it was invoked correctly (whether its
 * <i>preconditions</i> have been met).
 */
public final class IJCPreconditions {

    /**
     * Utility class
     */
    private IJCPreconditions() {
    }

    /**
     * Ensures that no values of the given {@link Map} are <code>null</code>.
     * <p>
     * @param map          The {@link Map} which shall be reviewed
     * @param errorMessage The exception message which shall be used in case not all values are non-null
     * <p>
     * @return The {@link Map} for a chained usage
     * @throws NullPointerException in case at least one value of the {@code map} is <code>null</code>
     */
    public static Map<?, ?> checkNonNullValues(final Map<?, ?> map, final Object errorMessage) throws NullPointerException {
        // A null map fails with NullPointerException on this dereference. An empty map passes.
        for (Object o : map.values()) {
            if (o == null)
                throw new NullPointerException(String.valueOf(errorMessage));
        }
        return map;
    }

    /**
     * Iterates once, so a single-pass iterable is consumed by this check.
     */
    public static Iterable<?> checkNonNullValues(final Iterable<?> c, final Object errorMessage) throws NullPointerException {
        // The message embeds c's toString, which can be long for large collections. A null
        // errorMessage appears as "null".
        for (Object e : c) {
            if (e == null)
                throw new NullPointerException(errorMessage + ": " + c);
        }
        return c;
    }

}
