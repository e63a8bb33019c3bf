/*
 * Implements the DOM attribute map of an element over one of three storage backends, chosen once
 * from the parent's flags in the constructor. Backend 1 walks the parent's in-memory attribute
 * chain, backend 2 calls native methods through an attribute-collection handle, and backend 4
 * iterates with the parent's ContentManager cursor. Every switch-based method dispatches on flags,
 * and when the parent's low three bits are not exactly 1, 2 or 4, flags stays 0 and these methods
 * return 0 or null. Backend 2 re-fetches the handle into cstate before each use, so the field only
 * holds the latest result.
 */
package oracle.xml.shade.parser.v2;

import java.io.Serializable;

import oracle.xml.shade.scalable.ContentManager;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;

class XMLAttrList implements NamedNodeMap, Serializable, XMLConstants
{
    // parent node
    XMLElement parent;
    // attribute collection handle from the database
    long cstate;
    /**
     * Backend selector; only bits 1, 2 and 4 are ever set, and at most one of them.
     */
    int flags;

    /**
     * Native backend 2 operations; each takes the parent's context and the collection handle from
     * cstate.
     */
    native int xdbGetNumAttrs(long ctx, long id);

    native long xdbGetAttributeNode(long ctx, long id, String uri, String name);

    native long xdbSetAttributeNode(long ctx, long id, long attr);

    native long xdbRemoveAttributeNode(long ctx, long id, String uri, String name);

    native long xdbGetNodeItemAt(long ctx, long id, long index);

    public XMLAttrList(XMLElement parent)
    {
        // Copies the parent's backend bit only when the low three bits hold a single known value;
        // combinations such as 3 leave flags at 0.
        switch(parent.flags & 0x07)
        {
        case 1:
            flags |= 1;
            break;
        case 2:
            flags |= 2;
            break;
        case 4:
            flags |= 4;
            break;
        }
        this.parent = parent;
    }

    /**
     * Backends 1 and 4 count by walking every attribute, so the cost grows with the attribute
     * count; backend 2 asks the native side and returns 0 when there is no collection.
     */
    public int getLength()
    {
        int len = 0;

        switch(flags & 0x07)
        {
        case 1:
            for(XMLNode nd = (XMLNode)parent.xdkGetFirstAttr(); nd != null; nd = nd.xdkGetNextNode())
                len++;

            return len;
        case 2:
           cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
           if(cstate != 0L)
               return xdbGetNumAttrs(parent.xdbGetCtx(), cstate);
           else
               return 0;
        case 4:
            len = 0;
            {
                ContentManager cm = parent.getContentMgr();
                // The cursor is positioned at the parent's record before getFirstAttribute, and at
                // each attribute before getNextSibling, because sibling movement is relative to
                // the cursor.
                cm.seek(parent.data[2]);
                for (Object obj = cm.getFirstAttribute(); obj != null; obj = cm.getNextSibling())
                {
                    len++;
                    cm.seek(obj);
                }
            }
            return len;
        }

        return 0;
    }

    public Node getNamedItem(String name)
    {
        switch(flags & 0x07)
        {
        case 1:
        case 4:
            return parent.getAttributeNode(name);
        case 2:
            cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
            if(cstate != 0L)
            {
                // A null namespace is passed, so backend 2 looks up by plain name.
                long id = xdbGetAttributeNode(parent.xdbGetCtx(), cstate, null, name);
                return parent.xdbGetNodeFromId(id, Node.ATTRIBUTE_NODE);
            }
            else
                return null;
        }

        return null;
    }

    public Node setNamedItem(Node arg) throws DOMException
    {
        switch(flags & 0x07)
        {
        case 1:
        case 4:
            // Backends 1 and 4 first check that the node belongs to the parent's document, then
            // accept only attribute nodes; any other node type raises HIERARCHY_REQUEST_ERR naming
            // its class.
            parent.checkDocument((XMLNode)arg);

            if (arg.getNodeType() == Node.ATTRIBUTE_NODE)
                return parent.setAttributeNode((XMLAttr)arg);
            else 
                throw new XMLDOMException(
                        DOMException.HIERARCHY_REQUEST_ERR,
                        21005,
                        parent.getXMLError(),
                        arg.getClass().getCanonicalName());
        case 2:
            cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
            if(cstate != 0L)
            {
                // The native side receives only the node's id; the node returned is rebuilt from
                // the id the native call gives back.
                long id = xdbSetAttributeNode(parent.xdbGetCtx(), cstate, ((XMLNode)arg).nodeId);
                return parent.xdbGetNodeFromId(id, Node.ATTRIBUTE_NODE);
            }
            else
                return null;
        }

        return null;
    }

    public Node removeNamedItem(String name) throws DOMException
    {
        switch(flags & 0x07)
        {
        case 1:
        {
            XMLAttr attr = (XMLAttr)parent.getAttributeNode(name);

            // The read-only check comes after the lookup but before any change, so a read-only
            // element is never modified.
            parent.checkReadOnly();
            
            if(attr != null)
            {
                // When a declared default exists, the attribute is reset to that default instead
                // of being removed. Either way the same node is returned, with SPECIFIED_ATTR cleared.
                if(!parent.xdkSetAttributeDefault(attr))
                    parent.xdkRemoveAttr(attr);

                attr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR);
                
                if (parent.isScalable())
                    parent.xdkKeepNode();

                return attr;
            }
            else
                throw new XMLDOMException(
                        DOMException.NOT_FOUND_ERR,
                        21011,
                        parent.getXMLError());
        }
        case 2:
            cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
            if(cstate != 0L)
            {
                long id = xdbRemoveAttributeNode(parent.xdbGetCtx(), cstate, null, name);
                return parent.xdbGetNodeFromId(id, Node.ATTRIBUTE_NODE);
            }
            else
                return null;
        case 4:
            XMLAttr attr = (XMLAttr)parent.getAttributeNode(name);
            
            if(attr != null)
            {
                // Backend 4 removes the attribute outright, with no reset to a declared default
                // and no change to its SPECIFIED_ATTR flag.
                parent.xtiRemoveAttr(attr);
                return attr;
            }
            else
                throw new XMLDOMException(
                        DOMException.NOT_FOUND_ERR,
                        21011,
                        parent.getXMLError());
        }

        return null;
    }

    /**
     * Returns the attribute at a zero-based position; a negative index or one at or beyond the
     * length gives null, so with two attributes item(2) returns null.
     */
    public Node item(int index)
    {
        int len = 0;

        switch(flags & 0x07)
        {
        case 1:
            for(XMLNode nd = (XMLNode)parent.xdkGetFirstAttr(); nd != null; nd = nd.xdkGetNextNode())
            {
                if(len == index)
                    return nd;
                len++;
            }

            break;
        case 2:
           cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
           if(cstate != 0L)
           {
               long id = xdbGetNodeItemAt(parent.xdbGetCtx(), cstate, index);
               return parent.xdbGetNodeFromId(id, Node.ATTRIBUTE_NODE);
           }
           else
               return null;
        case 4:
            {
                ContentManager cm = parent.getContentMgr();
                cm.seek(parent.data[2]);
                for (Object obj = cm.getFirstAttribute(); obj != null; obj = cm.getNextSibling())
                {
                    if(len == index)
                        return parent.getDocument().createNodeFromAddress(obj, cm);
                    len++;
                    cm.seek(obj);
                }
            }

            break;
        }

        return null;
    }

    public Node getNamedItemNS(String uri, String lname)
    {
        switch(flags & 0x07)
        {
        case 1:
        case 4:
            return parent.getAttributeNodeNS(uri, lname);
        case 2:
            cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
            if(cstate != 0L)
            {
                long id = xdbGetAttributeNode(parent.xdbGetCtx(), cstate, uri, lname);
                return parent.xdbGetNodeFromId(id, Node.ATTRIBUTE_NODE);
            }
            else
                return null;
        }

        return null;
    }

    public Node setNamedItemNS(Node arg) throws DOMException
    {
        switch(flags & 0x07)
        {
        case 1:
        case 4:
            // Casts directly to XMLAttr, so a node of another class raises ClassCastException here
            // rather than a DOMException.
            return parent.setAttributeNodeNS((XMLAttr)arg);
        case 2:
            cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
            if(cstate != 0L)
            {
                long id = xdbSetAttributeNode(parent.xdbGetCtx(), cstate, ((XMLNode)arg).nodeId);
                return parent.xdbGetNodeFromId(id, Node.ATTRIBUTE_NODE);
            }
            else
                return null;
        }

        return null;
    }

    public Node removeNamedItemNS(String uri, String lname) throws DOMException
    {
        switch(flags & 0x07)
        {
        case 1:
        {
            XMLAttr attr = (XMLAttr)parent.getAttributeNodeNS(uri, lname);

            // Read-only is checked for backend 1.
            parent.checkReadOnly();
            
            if(attr != null)
            {
                if(!parent.xdkSetAttributeDefault(attr))
                    parent.xdkRemoveAttr(attr);

                attr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR);
                
                if (parent.isScalable())
                    parent.xdkKeepNode();
                return attr;
            }
            else
                throw new XMLDOMException(
                        DOMException.NOT_FOUND_ERR,
                        21011,
                        parent.getXMLError());
        }
        case 2:
           cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
           if(cstate != 0L)
           {
               long id = xdbRemoveAttributeNode(parent.xdbGetCtx(), cstate, uri, lname);
               return parent.xdbGetNodeFromId(id, Node.ATTRIBUTE_NODE);
           }
           else
               return null;
        case 4:
            XMLAttr attr = (XMLAttr)parent.getAttributeNodeNS(uri, lname);
            if(attr != null)
            {
                parent.xtiRemoveAttr(attr);
                return attr;
            }
            else
                throw new XMLDOMException(
                        DOMException.NOT_FOUND_ERR,
                        21011,
                        parent.getXMLError());
        }

        return null;
    }

    /**
     * Finds the attribute after the given one in native order by scanning every index and
     * remembering the previous id. With ids 10, 20 and 30 and attr 20, index 2 sees prev 20 and
     * returns the node for 30; the last attribute, or one not found, gives null.
     */
    XMLAttr xdbGetNextAttr(XMLAttr attr)
    {
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        if(cstate != 0L)
        {
            int len = xdbGetNumAttrs(parent.xdbGetCtx(), cstate);
            long prev = 0;
            long id = attr.xdbGetNodeId();
            for(int i = 0; i < len; i++)
            {
                long curid = xdbGetNodeItemAt(parent.xdbGetCtx(), cstate, i);
                if(prev == id)
                    return (XMLAttr)parent.xdbGetNodeFromId(curid, Node.ATTRIBUTE_NODE);
                prev = curid;
            }
        }

        return null;        
    }
}
