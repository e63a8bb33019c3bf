/*
 * A lightweight DOM node for a namespace: the stored name is its node name and local name, the URI
 * is its value, and the owning element is its parent. It reports node type 16, has no base URI and
 * sorts immediately after its parent in document order.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Node;

public class XSLNamespace extends XMLNode {
    String name;
    String namespaceURI;
    XMLElement parent;

    public XSLNamespace(XMLDocument doc) {
        super(doc);
    }

    /**
     * The constructor sets no fields, so init must be called before use.
     */
    public void init(String name, String namespaceURI, XMLElement parent) {
        this.name = name;
        this.namespaceURI = namespaceURI;
        this.parent = parent;
    }

    public String getNodeName() {
        return name;
    }

    public short getNodeType() {
        return 16;
    }
    
    public boolean checkTypeNSName(int type, String ns, String name)
    {
        // The namespace argument is ignored; a null name matches any node of type 16.
        return (type == 16)
            && (name == null || this.name.equals(name));
    }

    public String getNodeValue() throws DOMException {
        return namespaceURI;
    }

    public String getLocalName() {
        return name;
    }


    public Node getParentNode() {
        return parent;
    }

    public String getBaseURI() {
        return null;
    }

    public int compareDocOrder(XMLNode other) {
        // Against its own parent it sorts after it; against any other node it takes its parent's
        // position.
        if (other == parent)
            return 1;
        return parent.compareDocOrder(other);
    }
}
