/*
 * W3C DOM Level 3 Validation, DocumentEditVAL: written here from the W3C Recommendation because
 * no registry serves these interfaces. Only the members that the project's document implements.
 * Written under org.w3c.dom.validation; the stubs build relocates it to org.w3c.shade.dom.validation.
 */
package org.w3c.dom.validation;

import org.w3c.dom.NameList;

/** Guided editing of a document: continuous checking and whole-document validation. */
public interface DocumentEditVAL extends NodeEditVAL {
    boolean getContinuousValidityChecking();

    void setContinuousValidityChecking(boolean continuousValidityChecking) throws ExceptionVAL;

    NameList getDefinedElements(String namespaceURI);

    short validateDocument();
}
