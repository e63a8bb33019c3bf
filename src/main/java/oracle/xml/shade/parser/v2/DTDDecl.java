package oracle.xml.shade.parser.v2;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;

/**
 * A read-only named-node map over DTD declarations. Flag 1 means Java storage in items plus hash;
 * flag 2 means native storage reached through doc and cstate.
 */
class DTDDecl implements NamedNodeMap,java.io.Serializable
{
    XMLDocument doc ;
    long cstate ;
    java.util.Hashtable hash ;
    Node[] items ;
    int size ;
    int flags ;

    // The last constructor is for the native objects' implementation,
    // the others for the Java objects' implementation.

    DTDDecl() { hash = new Hashtable(20) ; flags |= 1 ; }
    DTDDecl(Vector vt)
    {
        hash = new Hashtable(20) ;
        int i = 0 ;

        size = vt.size() ;
        items = new Node[size] ;
        for( Enumeration e = vt.elements() ; e.hasMoreElements() ; )
        {
            Node val = (Node) e.nextElement() ;
            items[i++] = val ;
            // Nodes with the same name leave both in items, but hash keeps only the last one, so
            // getLength can exceed the number of names.
            hash.put( val.getNodeName() , val ) ;
        }

        flags |= 1 ;
    }

    /**
     * Uses the caller's Hashtable itself, and items follows that table's enumeration order.
     */
    DTDDecl(Hashtable ht)
    {
        hash = ht ;
        size = hash.size() ;
        items = new Node[size] ;
        int i = 0 ;

        for( Enumeration e = hash.elements() ; e.hasMoreElements() ; )
            items[i++] = (Node)e.nextElement();

        flags |= 1 ;
    }

    DTDDecl(Hashtable ht1, Hashtable ht2)
    {
        hash = new Hashtable(20) ;
        int i = 0 ;

        // Both tables are listed in full; a name found in both resolves to the ht2 node.
        size = ht1.size() + ht2.size() ;
        items = new Node[size] ;
        Node val ;
        for( Enumeration e = ht1.elements() ; e.hasMoreElements() ; )
        {
            val = (Node) e.nextElement() ;
            items[i++] = val ;
            hash.put( val.getNodeName() , val ) ;
        }

         for( Enumeration e = ht2.elements() ; e.hasMoreElements() ; )
        {
            val = (Node) e.nextElement() ;
            items[i++] = val ;
            hash.put( val.getNodeName() , val ) ;
        }

        flags |= 1 ;
    }

    DTDDecl(XMLDocument doc, long cstate)
    {
        this.doc = doc ;
        this.cstate = cstate ;
        flags |= 2 ;
    }

    /**
     * Retrieves a node specified by name.
     *
     * @param  name of a node to retrieve.
     * @return A <code>Node</code> with a specified name in this map.
     *   A value of <code>null</code> if it is not found.
     */
    public Node 	getNamedItem(String name)
    {
        switch (flags & 7)
        {
          case 2:
    	    long node_id = xdbGetNamedItem(doc.xdbGetCtx(), cstate, name);
            // A zero id from the native side means not found.
            if (node_id != 0)
                return (Node)doc.xdbGetNodeFromId(node_id);
            break;
          case 1:
            return((Node)hash.get(name));
        }
   	return null;
    }       
     
          
    /**
     * Not supported: this map is read-only.
     *
     * @exception DOMException
     *    NO_MODIFICATION_ALLOWED_ERR: always raised.
     */
   
    public Node setNamedItem(Node arg) 
      throws DOMException
    {
        throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		  21010, XMLDocument.defErr);
    }

    /**
     * Not supported: this map is read-only.
     *
     * @exception DOMException
     *   NO_MODIFICATION_ALLOWED_ERR: always raised.
     */
    public Node 	removeNamedItem(String name)
    		  		throws DOMException
    {
        throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		  21010, XMLDocument.defErr);
    }

    
    /**
     * Lookup by local name and namespace URI is not supported.
     * @return always <code>null</code>
     */
 
    public Node 	getNamedItemNS(String namespaceURI, String localName)
    {
        return null;
    }

    
    /**
     * Not supported: this map is read-only.
     * @exception DOMException
     *   NO_MODIFICATION_ALLOWED_ERR: always raised.
     */
 
    public Node 	setNamedItemNS(Node arg)
    		  		throws DOMException
    {
        throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		  21010, XMLDocument.defErr);
    }

    
    /**
     * Not supported: this map is read-only.
     * @exception DOMException
     *   NO_MODIFICATION_ALLOWED_ERR: always raised.
     */
 
    public Node 	removeNamedItemNS(String namespaceURI,
    		  				String localName)
    		  		  		throws DOMException
    { 
        throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
		  21010, XMLDocument.defErr);
    }
     
      
     
    /**
     * Returns the <code>index</code>th item in the map. If
     * <code>index</code> is greater than or equal to the number of
     * nodes in this map, this returns <code>null</code>.
     *
     * @param  index Index into this map.
     * @return The node at the <code>index</code>th position in the map, or
     *    <code>null</code> if that is not a valid index.
     */
    public Node 	item(int index)
    {
        Node node = null ;
        switch (flags & 7)
	{
          case 2:
		long node_id = xdbGetNodeMapItem(doc.xdbGetCtx(), cstate, index);
		if (node_id != 0)
		    node = (Node)doc.xdbGetNodeFromId(node_id);
		break;
	  case 1:
		// Out-of-range indexes give null instead of throwing.
		if (index < size && index >= 0)
                    node = items[index] ;
		break;
	}
   	return node;
    }

    /**
     * The number of nodes in the map. The range of valid child node
     * indices is <code>0</code> to <code>length-1</code> inclusive.
     */
  
    public int getLength()
    {
        switch (flags & 7)
	{
          case 2:
            return xdbGetNodeMapLength(doc.xdbGetCtx(), cstate);
          case 1:
            return size;
	}
        // -1 only when neither storage flag is set.
        return -1;
 
    }

 
    //
    // Native calls to XDK
    //
 
 
    private native long xdbGetNamedItem(long ctx,long cstate,String name);
    private native long xdbGetNodeMapItem(long ctx,long cstate, int index);
    private native int xdbGetNodeMapLength(long ctx,long cstate);

}
