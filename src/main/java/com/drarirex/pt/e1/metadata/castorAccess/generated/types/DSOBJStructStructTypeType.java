package com.drarirex.pt.e1.metadata.castorAccess.generated.types;

/**
 * Structure type of a DSOBJStruct (default "TXTSUBST"). Only the values that the given classes name are defined.
 */
public enum DSOBJStructStructTypeType {

    /**
     * Constant TXTSUBST
     */
    TXTSUBST("TXTSUBST");

    /**
     * Field value.
     */
    private final java.lang.String value;

    /**
     * Field enumConstants.
     */
    private static final java.util.Map<java.lang.String, DSOBJStructStructTypeType> enumConstants = new java.util.HashMap<java.lang.String, DSOBJStructStructTypeType>();


    static {
        // Fills the map from text to constant once, at class initialization. enumConstants is
        // declared above this block so that put meets a map. Here the map holds the single key
        // "TXTSUBST".
        for (DSOBJStructStructTypeType c: DSOBJStructStructTypeType.values()) {
            DSOBJStructStructTypeType.enumConstants.put(c.value, c);
        }

    }

    private DSOBJStructStructTypeType(final java.lang.String value) {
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
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.types.DSOBJStructStructTypeType fromValue(
            final java.lang.String value) {
        // Matching is case-sensitive: "TXTSUBST" gives the constant, while "txtsubst" or null
        // throws IllegalArgumentException.
        DSOBJStructStructTypeType c = DSOBJStructStructTypeType.enumConstants.get(value);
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
