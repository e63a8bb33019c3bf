/*
 * Exposes one XML node to the debugger as an object with thirteen fixed fields. getFields
 * describes those fields by name and type signature, and generateValues reads the live node for
 * each field ID a request asks for. It turns each related node, node list or string into a
 * registered ID through the XSLJDWPObjectReference passed in, and uses 0 where the node has
 * nothing to point to. The integer constants serve both as field IDs and as array positions, so
 * getFields and generateValues depend on the same numbering.
 */
package oracle.xml.shade.jdwp;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLNodeList;

import org.w3c.shade.dom.NamedNodeMap;

class XSLJDWPNode implements XSLJDWPConstants
{
    XMLNode node;
    /**
     * Compile-time constants, which lets them serve as case labels in generateValues and as
     * indices into the getFields array.
     */
    static final int ownerID = 0;
    static final int parentID = 1;
    static final int childNodeIDs = 2;
    static final int attrIDs = 3;
    static final int prefixID = 4;
    static final int localNameID = 5;
    static final int namespaceID = 6;
    static final int valueID = 7;
    static final int nodeType = 8;
    static final int prevNodeID = 9;
    static final int nextNodeID = 10;
    static final int firstChildID = 11;
    static final int lastChildID = 12;

    XSLJDWPNode (XMLNode node) {
        this.node = node;
    }

    /**
     * Builds a new array on each call, with each Field's ID equal to its index, so a field ID the
     * debugger sends back selects the matching case in generateValues.
     */
    static Field[] getFields () {
        // The size 13 must stay equal to the number of constants above; adding a field means
        // growing this and adding a case below.
        Field[] fields = new Field[13];
        fields[ownerID] =
            new Field(ownerID, "ownerNode",
                      "L$oracle/xml/xslt/XMLNode;", 2);
        fields[parentID] =
            new Field(parentID, "parentNode",
                      "L$oracle/xml/xslt/XMLNode;", 2);
        fields[childNodeIDs] =
            new Field(childNodeIDs, "childNodes",
                      "[L$oracle/xml/xslt/XMLNode;", 2);
        fields[attrIDs] =
            new Field(attrIDs, "attributes",
                      "[L$oracle/xml/xslt/XMLNode;", 2);
        fields[prefixID] =
            new Field(prefixID, "prefix",
                      "L$oracle/xml/xslt/XMLString;", 2);
        fields[localNameID] =
            new Field(localNameID, "localName",
                      "L$oracle/xml/xslt/XMLString;", 2);
        fields[namespaceID] =
            new Field(namespaceID, "namespace",
                      "L$oracle/xml/xslt/XMLString;", 2);
        fields[valueID] =
            new Field(valueID, "value",
                      "L$oracle/xml/xslt/XMLString;", 2);
        // type is the only primitive field; all the others name node or string references.
        fields[nodeType] =
            new Field(nodeType, "type", "S", 2);
        fields[prevNodeID] =
            new Field(prevNodeID, "prevNode",
                      "L$oracle/xml/xslt/XMLNode;", 2);
        fields[nextNodeID] =
            new Field(nextNodeID, "nextNode",
                      "L$oracle/xml/xslt/XMLNode;", 2);
        fields[firstChildID] =
            new Field(firstChildID, "firstChild",
                      "L$oracle/xml/xslt/XMLNode;", 2);
        fields[lastChildID] =
            new Field(lastChildID, "lastChild",
                      "L$oracle/xml/xslt/XMLNode;", 2);
        return fields;
    }
    
    /**
     * Returns one value per requested field, in request order: fieldIDs must hold at least fields
     * entries. An ID that matches no case leaves its slot null.
     */
    XSLJDWPPacketValue[] generateValues
            (XSLJDWPObjectReference objRef, int fields, int[] fieldIDs) {
        XSLJDWPPacketValue[] xValues = new XSLJDWPPacketValue[fields];
        for (int ix = 0; ix < fields; ix++) {
            switch (fieldIDs[ix]) {

            /*
             * Output resolved View
             */
            case ownerID:
                // The owner document, if any, is registered as a node and sent as an object
                // reference; a node with no owner gets ID 0.
                XMLNode ownerNode = (XMLNode)node.getOwnerDocument();
                Integer ownerUniqueID;
                if (ownerNode == null)
                    ownerUniqueID = new Integer(0);
                else
                    ownerUniqueID = objRef.generateUniqueNodeID(ownerNode);
                xValues[ix] =
                    new XSLJDWPPacketValue(TAG_OBJECT, ownerUniqueID);
                break;

            case parentID:
                // Same pattern as the owner: a missing parent, as for a document or detached node,
                // gives 0.
                XMLNode parentNode = (XMLNode)node.getParentNode();
                Integer parentUniqueID;
                if (parentNode == null)
                    parentUniqueID = new Integer(0);
                else
                    parentUniqueID =
                        objRef.generateUniqueNodeID(parentNode);
                xValues[ix] =
                    new XSLJDWPPacketValue(TAG_OBJECT, parentUniqueID);

                break;

            case childNodeIDs:
                // Children are wrapped in a new list and registered as an array, so the debugger
                // sees them through an array ID rather than as separate values.
                XMLNodeList childNodeList =
                    new XMLNodeList(node.getChildNodes());
                Integer childNodesUniqueID;
                if (childNodeList == null)
                    childNodesUniqueID = new Integer(0);
                else
                    childNodesUniqueID =
                        objRef.generateUniqueArrayID(childNodeList);
                xValues[ix] = new XSLJDWPPacketValue(
                    TAG_ARRAY, childNodesUniqueID);
                break;

            // Attributes are copied one by one into a new list of exact size, and that list is
            // registered as an array. A node with no attribute map, as for non-elements, gets 0.
            case attrIDs:
                NamedNodeMap attrs = node.getAttributes();
                Integer attrsUniqueID;
                if (attrs == null)
                    attrsUniqueID = new Integer(0);
                else {
                    int sz = attrs.getLength();
                    XMLNodeList attrList = new XMLNodeList(sz);
                    for (int i = 0; i < sz; i++)
                        attrList.addNode(attrs.item(i));
                    attrsUniqueID = objRef.generateUniqueArrayID(attrList);
                }
                xValues[ix] = new XSLJDWPPacketValue(TAG_ARRAY, attrsUniqueID);
                break;

            // Strings are registered through generateUniqueStringID and sent as string IDs; a null
            // prefix becomes 0.
            case prefixID:
                String prefix = node.getPrefix();
                Integer prefixUniqueID;
                if (prefix == null)
                    prefixUniqueID = new Integer(0);
                else
                    prefixUniqueID = objRef.generateUniqueStringID(prefix);
                xValues[ix] = new XSLJDWPPacketValue(
                    TAG_STRING, prefixUniqueID);
                break;

            case localNameID:
                String localName = node.getNodeLocalName();
                Integer localNameUniqueID;
                if (localName == null)
                    localNameUniqueID = new Integer(0);
                else
                    localNameUniqueID =
                        objRef.generateUniqueStringID(localName);
                xValues[ix] = new XSLJDWPPacketValue(
                    TAG_STRING, localNameUniqueID);
                break;

            case namespaceID:
                // Holds the namespace, despite its name; null gives 0.
                String value = node.getNamespace();
                Integer namespaceUniqueID;
                if (value == null)
                    namespaceUniqueID = new Integer(0);
                else
                    namespaceUniqueID = objRef.generateUniqueStringID(value);
                xValues[ix] = new XSLJDWPPacketValue(
                    TAG_STRING, namespaceUniqueID);
                break;

            // Null for node types that carry no value, such as elements, so those report 0 here.
            case valueID:
                String nodeValue = node.getNodeValue();
                Integer valueUniqueID;
                if (nodeValue == null)
                    valueUniqueID = new Integer(0);
                else
                    valueUniqueID = objRef.generateUniqueStringID(nodeValue);
                xValues[ix] = new XSLJDWPPacketValue(TAG_STRING, valueUniqueID);
                break;

            case nodeType:
                // The node type goes out inline as a short, with no registration, unlike every
                // other field.
                Short shortValue = new Short(node.getNodeType());
                xValues[ix] = new XSLJDWPPacketValue(TAG_SHORT, shortValue);
                break;

            case prevNodeID:
                // Sibling and child links follow the same rule: a present node is registered and
                // sent as an object reference, and a missing one is sent as 0.
                XMLNode previousSibling = (XMLNode)node.getPreviousSibling();
                Integer previousSiblingUniqueID;
                if (previousSibling == null)
                    previousSiblingUniqueID = new Integer(0);
                else
                    previousSiblingUniqueID =
                        objRef.generateUniqueNodeID(previousSibling);
                xValues[ix] = new XSLJDWPPacketValue(
                    TAG_OBJECT, previousSiblingUniqueID);
                break;

            case nextNodeID:
                XMLNode nextSibling = (XMLNode)node.getNextSibling();
                Integer nextSiblingUniqueID;
                if (nextSibling == null)
                    nextSiblingUniqueID = new Integer(0);
                else
                    nextSiblingUniqueID =
                        objRef.generateUniqueNodeID(nextSibling);
                xValues[ix] = new XSLJDWPPacketValue(
                    TAG_OBJECT, nextSiblingUniqueID);
                break;

            case firstChildID:
                XMLNode firstChild = (XMLNode)node.getFirstChild();
                Integer firstChildUniqueID;
                if (firstChild == null)
                    firstChildUniqueID = new Integer(0);
                else
                    firstChildUniqueID =
                        objRef.generateUniqueNodeID(firstChild);
                xValues[ix] = new XSLJDWPPacketValue(
                    TAG_OBJECT, firstChildUniqueID);
                break;

            case lastChildID:
                XMLNode lastChild = (XMLNode)node.getLastChild();
                Integer lastChildUniqueID;
                if (lastChild == null)
                    lastChildUniqueID = new Integer(0);
                else
                    lastChildUniqueID =
                        objRef.generateUniqueNodeID(lastChild);
                xValues[ix] =
                    new XSLJDWPPacketValue(TAG_OBJECT, lastChildUniqueID);
                break;
            }
        }
        return xValues;
    }
}
