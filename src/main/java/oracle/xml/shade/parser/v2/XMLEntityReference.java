/*
 * Models an entity reference node whose name and links are kept in slots of the shared data array,
 * with a native name lookup for type 2 nodes. Children are not created directly. The first call to
 * getFirstChild or getLastChild finds the entity of the same name in the doctype and relinks that
 * entity's children under this reference. The entity and the reference then point to the same
 * child nodes, whose parent links now name the reference. print emits the reference markup, and
 * the infoset methods write start and end events around the children. The traversal overrides
 * treat a childless reference as a leaf.
 */
package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DocumentType;
import org.w3c.shade.dom.EntityReference;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;

/**
 * Entity Reference defines a symbolic name connected either to a text value or
 * to a node tree. Its children are taken from the entity of the same name
 * declared in the document type.
 */

public class XMLEntityReference extends XMLNSNode implements EntityReference, Externalizable {

    public short getNodeType () {return ENTITY_REFERENCE_NODE;}

    public String getNodeName ()
    {
        // the low bits of flags tell where the node lives: 1 = in memory, 2 = in the database
        switch(flags & 7)
        {
            case 1:
                return xdkGetQxName().getQName();
            case 2 :
                return xdbGetNodeName(xdbGetCtx(),nodeId);
        }
        return null;
    }

    public XMLEntityReference ()
    {
    }

    /**
     * The name fills both name positions of the QxName, with empty strings in the other two.
     */
    public XMLEntityReference(String name) {
        xdkSetQxName(QxNameHash.create("",name,"",name));
    }

    XMLEntityReference(XMLDocument doc) { super(doc); }

    /**
     * Only the child types an entity may hold are accepted; any other insertion is refused.
     */
    void checkChildType(int type)
    throws DOMException
    {
        switch (type)
        {
            case Node.ELEMENT_NODE:
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                return;
        }
        throw new XMLDOMException(XMLDOMException.NO_MODIFICATION_ALLOWED_ERR,21009, getXMLError());
    }

    /**
     * The children are linked from the entity declared under the same name
     * in the document type, if there is one.
     */
    public Node getFirstChild()
    {
        // Once linked, the cached first child is returned without another lookup.
        if( xdkGetFirstChild() != null) return xdkGetFirstChild();
        DocumentType dt = getDocument().getDoctype();
        if(dt == null) return null;
        NamedNodeMap nnm  = dt.getEntities();
        if(nnm == null) return null;
        // The entity is looked up by this reference's own name in the doctype's entity map.
        XMLNode nod = (XMLNode)nnm.getNamedItem(getNodeName()) ;
        if(nod != null)
        {
            XMLNode temp = (XMLNode)nod.getFirstChild();
            // An entity with no children returns null and leaves the slots empty, so the lookup
            // runs again on the next call.
            if(temp == null)
                return null;
            xdkSetFirstChild(temp);
            temp.xdkSetParentNode(this);
            // Rewrites each child's parent and sibling links to hang under this reference. The
            // entity's own first and last slots still name these same nodes.
            for (XMLNode node = (XMLNode)temp.getNextSibling();
                 node !=null;
                 node =(XMLNode)node.getNextSibling())
            {
                temp.xdkSetNextNode(node);
                node.xdkSetParentNode(this);
                node.xdkSetPrevNode(temp);
                temp = node;
            }
            xdkSetLastChild(temp);
        }
        return xdkGetFirstChild();
    }

    /**
     *Last Child 
     */
    public Node getLastChild()
    {
        // Links the same way getFirstChild does, so whichever of the two is called first fills
        // both slots.
        if( xdkGetLastChild() != null) return xdkGetLastChild();
        DocumentType dt = getDocument().getDoctype();
        if(dt == null) return null;
        NamedNodeMap nnm  = dt.getEntities();
        if(nnm == null) return null;
        XMLNode nod = (XMLNode)nnm.getNamedItem(getNodeName()) ;
        if(nod != null)
        {
            XMLNode temp = (XMLNode)nod.getFirstChild();
            if(temp == null)
                return null;
            xdkSetFirstChild(temp);
            temp.xdkSetParentNode(this);
            for (XMLNode node = (XMLNode)temp.getNextSibling();
                 node !=null;
                 node =(XMLNode)node.getNextSibling())
            {
                temp.xdkSetNextNode(node);
                node.xdkSetParentNode(this);
                node.xdkSetPrevNode(temp);
                temp = node;
            }
            xdkSetLastChild(temp);            
        }
        return xdkGetLastChild();
    }

    /**
     * Always writes the reference form, regardless of the inds argument or any children. For
     * example, the name "amp" prints as "&amp;".
     */
    void print(XMLOutputStream writer, boolean inds) throws IOException
    {
        //Legal print of the entityreference
        writer.write('&');
        writer.writeChars(getNodeName());
        writer.write(';');
    }
    
    /**
     * Copies the name and value slot, then calls the user data handlers. Unless bit 8 of depth is
     * set, children are copied too, which may first link the entity's children through
     * getFirstChild.
     */
    XMLNode xdkCopyNode(XMLDocument doc, int depth) 
    {
        XMLEntityReference node = (XMLEntityReference)
          doc.createEntityReference(getNodeName());
        
        node.xdkSetNodeValue(xdkGetNodeValue());
        callUserDataHandlers(getUserDataHandlerOpcode(depth), node);        
        if((depth & 8)!=8 && hasChildNodes())
          for(XMLNode child = (XMLNode)getFirstChild();child!=null;child=(XMLNode)child.getNextSibling()) {
            node.appendChild(child.xdkCopyNode(doc,depth));
          }

        return node;
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * The name comes from the reader's current QName, and children are read only when the flag is
     * true.
     */
    void readNodeInfo(InfosetReader reader, boolean flag)
    {
        xdkSetQxName((QxName)reader.getQName());
        if (flag) {
            readChildNodes(reader);
        }
    }

    /**
     * When end is false, a single event 9 carrying the name is written. When end is true, event 14
     * with the name comes first, then the children, then event 15.
     */
    void writeNodeInfo(InfosetWriter writer, boolean end, boolean flag)
    {
        if (!end) {
            writer.createEvent(9);
            writer.setQName(xdkGetQxName());
            writer.save();
        }
        else {
            writer.createEvent(14);
            writer.setQName(xdkGetQxName());
            writer.save();
            writeChildNodes(writer, flag);
            writer.createEvent(15);
            writer.save();
        }
    }



    /**
     * With traverse true the inherited walk is used. Otherwise children are skipped: the method
     * returns null if next is this node, else this node's next sibling, else the result of
     * climbing through traverseUp.
     */
    Node getSuccessor(XMLNode next, boolean traverse)
    {
        if(traverse)
            return super.getSuccessor(next,traverse);

        if(next==this)
            return null;
        
        XMLNode nxt = (XMLNode)getNextSibling();
        if(nxt !=null)
            return nxt;
        return traverseUp(next,traverse);
    }

    // Without children, the deepmost node of an entity reference is itself
    Node traverseDown(XMLNode nod, boolean bool)
    {
        // With bool false there is no descent. Otherwise the method descends through the last
        // child recursively.
        if(!bool) return null;
        XMLNode nxt = (XMLNode)getLastChild();
        if(nxt == null)
            return this;
        return nxt.traverseDown(nod,bool);
    }

    /**
     * Unlike entities, a reference keeps its own parent and sibling links in slots, seven in all.
     */
    XMLNode xdkGetParentNode() {return (XMLNode)data[(int)nodeId+EREF_PARENT];}
	    void xdkSetParentNode(XMLNode x) {data[(int)nodeId+EREF_PARENT]=x;}

    QxName xdkGetQxName() {return (QxName)data[(int)nodeId+EREF_QXNAME];}
	    void xdkSetQxName(QxName x) {data[(int)nodeId+EREF_QXNAME]=x;}
	
    String xdkGetNodeValue() {return (String)data[(int)nodeId+EREF_VALUE];}
	    void xdkSetNodeValue(String x) {data[(int)nodeId+EREF_VALUE]=x;}

    XMLNode xdkGetNextNode() {return (XMLNode)data[(int)nodeId+EREF_NEXTNODE];}
	    void xdkSetNextNode(Object x) {data[(int)nodeId+EREF_NEXTNODE]=x;}

    XMLNode xdkGetPrevNode() {return (XMLNode)data[(int)nodeId+EREF_PREVNODE];}
	    void xdkSetPrevNode(XMLNode x) {data[(int)nodeId+EREF_PREVNODE]=x;}

    XMLNode xdkGetFirstChild() {return (XMLNode)data[(int)nodeId+EREF_FIRSTCHILD];}
	    void xdkSetFirstChild(Object x) {data[(int)nodeId+EREF_FIRSTCHILD]=x;}

    XMLNode xdkGetLastChild() {return (XMLNode)data[(int)nodeId+EREF_LASTCHILD];}
	    void xdkSetLastChild(Object x) {data[(int)nodeId+EREF_LASTCHILD]=x;}

    int xdkGetNodeArraySize() { return EREF_DATASZ; }



    
    // slot offsets of the node's fields in the data array
    private static final int EREF_PARENT         = 0;

	private static final int EREF_QXNAME	     = 1;

    private static final int EREF_VALUE          = 2;

    private static final int EREF_NEXTNODE       = 3;

    private static final int EREF_PREVNODE       = 4;

    private static final int EREF_FIRSTCHILD     = 5;

    private static final int EREF_LASTCHILD      = 6;

    /**
     * One more than the largest offset, and it must grow with any new slot.
     */
    private static final int EREF_DATASZ         = 7;

}
