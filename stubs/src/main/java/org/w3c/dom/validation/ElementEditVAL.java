/*
 * W3C DOM Level 3 Validation, ElementEditVAL: written here from the W3C Recommendation because
 * no registry serves these interfaces. Only the members that the project's element implements.
 * Written under org.w3c.dom.validation; the stubs build relocates it to org.w3c.shade.dom.validation.
 */
package org.w3c.dom.validation;

import org.w3c.dom.Attr;
import org.w3c.dom.NameList;
import org.w3c.dom.Node;

/** Guided editing of an element: what its grammar allows around and inside it. */
public interface ElementEditVAL extends NodeEditVAL {
    NameList getAllowedChildren();

    NameList getAllowedFirstChildren();

    NameList getAllowedParents();

    NameList getAllowedNextSiblings();

    NameList getAllowedPreviousSiblings();

    NameList getAllowedAttributes();

    NameList getRequiredAttributes();

    short getContentType();

    short canSetTextContent(String possibleTextContent);

    short canSetAttribute(String attrname, String attrval);

    short canSetAttributeNode(Attr attrNode);

    short canSetAttributeNS(String namespaceURI, String qualifiedName, String value);

    short canRemoveAttribute(String attrname);

    short canRemoveAttributeNS(String namespaceURI, String localName);

    short canRemoveAttributeNode(Node attrNode);

    short isElementDefined(String name);

    short isElementDefinedNS(String namespaceURI, String name);
}
