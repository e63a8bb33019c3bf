/*
 * W3C DOM Level 3 Validation, NodeEditVAL: written here from the W3C Recommendation because no
 * registry serves these interfaces. Only the members that the project's nodes implement.
 * Written under org.w3c.dom.validation; the stubs build relocates it to org.w3c.shade.dom.validation.
 */
package org.w3c.dom.validation;

import org.w3c.dom.DOMStringList;
import org.w3c.dom.Node;

/** Guided editing of any node: asks whether an edit keeps the node valid. */
public interface NodeEditVAL {
    String getDefaultValue();

    DOMStringList getEnumeratedValues();

    short canInsertBefore(Node newChild, Node refChild);

    short canRemoveChild(Node oldChild);

    short canReplaceChild(Node newChild, Node oldChild);

    short canAppendChild(Node newChild);

    /**
     * This stub omits the Recommendation's VAL_ constants.
     */
    short nodeValidity(short valType);
}
