/*
 * W3C DOM Level 3 Validation, ExceptionVAL: written here from the W3C Recommendation because no
 * registry serves these interfaces.
 * Written under org.w3c.dom.validation; the stubs build relocates it to org.w3c.shade.dom.validation.
 */
package org.w3c.dom.validation;

/** Raised when a validation operation cannot be performed; code tells why. */
public class ExceptionVAL extends RuntimeException {
    /**
     * Stub omits the NO_SCHEMA_AVAILABLE constant.
     */
    public short code;

    public ExceptionVAL(short code, String message) {
        super(message);
        this.code = code;
    }
}
