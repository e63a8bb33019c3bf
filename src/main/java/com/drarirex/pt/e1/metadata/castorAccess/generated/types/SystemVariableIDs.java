package com.drarirex.pt.e1.metadata.castorAccess.generated.types;

/**
 * Identifier of a system variable (DSOBJSystemVariable.idVariable).
 * The given classes name none of its values, so it defines no constants and fromValue rejects every
 * text.
 */
public enum SystemVariableIDs {

    ;

    /**
     * Field value.
     */
    private final java.lang.String value;

    /**
     * Field enumConstants.
     */
    private static final java.util.Map<java.lang.String, SystemVariableIDs> enumConstants = new java.util.HashMap<java.lang.String, SystemVariableIDs>();


    static {
        // Runs once, at class initialization, after enumConstants exists. With no constants, the
        // map stays empty.
        for (SystemVariableIDs c: SystemVariableIDs.values()) {
            SystemVariableIDs.enumConstants.put(c.value, c);
        }

    }

    private SystemVariableIDs(final java.lang.String value) {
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
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.types.SystemVariableIDs fromValue(
            final java.lang.String value) {
        // The map is empty, so every text throws IllegalArgumentException, null as well, because
        // HashMap accepts a null key.
        SystemVariableIDs c = SystemVariableIDs.enumConstants.get(value);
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
