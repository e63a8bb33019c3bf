package com.brivoza.base.util;

/**
 * Small static helpers shared by the utility classes.
 */
public final class Statics {

    private Statics() {
    }

    /**
     * Returns true if the object is null or its text is empty or only white space.
     */
    public static boolean isNullOrBlank(Object value) {
        // Uses toString, so any object whose text is blank counts; "  " is blank, "0" is not.
        return value == null || value.toString().trim().length() == 0;
    }
}
