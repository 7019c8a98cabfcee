package com.mivorio.dev137436.app223581;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal, a null and a value are not. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
