package com.drarirex.pt.e1.bizcontainer.catalog;

/**
 * Thrown when the business method catalog cannot be found, parsed or read. It is unchecked
 * because the catalog is loaded while its class initializes.
 */
public class CatalogLoadException extends RuntimeException {

    /**
     * Only a message is taken, so a cause has to be folded into the text.
     */
    public CatalogLoadException(String message) {
        super(message);
    }
}
