package com.drarirex.pt.e1.metadata.castorAccess.generated.types;

/**
 * Sort order of an index column (IndexColumn, whose default is "A"). Only the values that the given classes name are defined.
 */
public enum SortOrderType {

    /**
     * Constant A
     */
    A("A");

    /**
     * Field value.
     */
    private final java.lang.String value;

    /**
     * Field enumConstants.
     */
    private static final java.util.Map<java.lang.String, SortOrderType> enumConstants = new java.util.HashMap<java.lang.String, SortOrderType>();


    static {
        // Fills the map once, at class initialization; enumConstants must be declared above this
        // block. The single key is "A".
        for (SortOrderType c: SortOrderType.values()) {
            SortOrderType.enumConstants.put(c.value, c);
        }

    }

    private SortOrderType(final java.lang.String value) {
        this.value = value;
    }

    /**
     * Method fromValue.
     * 
     * @param value
     * @throws java.lang.IllegalArgumentException if the text is not
     * one of the values of this enumeration
     * @return the constant for this value
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.types.SortOrderType fromValue(
            final java.lang.String value) {
        // Case-sensitive: "A" gives the constant, while "a", "D" or null throws
        // IllegalArgumentException with the text as message.
        SortOrderType c = SortOrderType.enumConstants.get(value);
        if (c != null) {
            return c;
        }
        throw new IllegalArgumentException(value);
    }

    /**
     * Method toString.
     * 
     * @return the value of this constant
     */
    public java.lang.String toString(
    ) {
        // Castor writes the constant through this text, and reads it back through fromValue.
        return this.value;
    }

    /**
     * Method value.
     * 
     * @return the value of this constant
     */
    public java.lang.String value(
    ) {
        return this.value;
    }

}
