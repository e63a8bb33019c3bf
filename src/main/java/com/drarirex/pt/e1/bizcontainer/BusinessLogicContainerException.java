package com.drarirex.pt.e1.bizcontainer;

/**
 * Thrown when the business logic container cannot serve a request, for example because its
 * mapping files cannot be loaded.
 */
public class BusinessLogicContainerException extends Exception {

    public BusinessLogicContainerException(String message) {
        super(message);
    }

    public BusinessLogicContainerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, or null for a null cause.
     */
    public BusinessLogicContainerException(Throwable cause) {
        super(cause);
    }
}
