package com.drarirex.pt.e1.base.metadata.types;

/**
 * EVDT data types of data-structure values, each with the number it is stored and sent under.
 */
public enum JdeEVDT {

    /** A date. */
    JDEDateType(11);

    private final int mNum;

    private JdeEVDT(int num) {
        mNum = num;
    }

    /**
     * Returns the number this type is stored under.
     */
    public int toInt() {
        return mNum;
    }

    /**
     * Returns the type stored under the number, or null when no type has that number.
     */
    public static JdeEVDT getEnumFromNum(int num) {
        // Linear search in declaration order; the first type with the number wins.
        for (JdeEVDT type : values()) {
            if (type.mNum == num) {
                return type;
            }
        }
        // Callers must handle null for a number no type has.
        return null;
    }
}
