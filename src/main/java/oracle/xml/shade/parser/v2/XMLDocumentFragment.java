/*
 * Document fragment node: a parentless, nameless element subclass that stores only its first and
 * last child, in two slots of the node data array. The other node accessors are overridden to
 * return null or do nothing, so a fragment never reports a parent, siblings, a value or
 * attributes. Copying, printing, SAX reporting and infoset writing work only on the children.
 */
package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;

import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DocumentFragment;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;

public class XMLDocumentFragment extends XMLElement
  implements DocumentFragment, Externalizable
{
  private static final long serialVersionUID = 1234L;
  public XMLDocumentFragment()
  {
    super ("#document-fragment");
  }

  protected XMLDocumentFragment(XMLDocument doc) {
    super(doc);
  }

  /**
   * One shared name is returned by getQName for every fragment, since xdkGetQxName stores none.
   */
  static QxName CLASS_QNAME =
  QxNameHash.create("", "#document-fragment", "", "#document-fragment");



  public short getNodeType() 
  { return Node.DOCUMENT_FRAGMENT_NODE; }

  public QxName getQName(){
    return CLASS_QNAME;
  }

  public String getNodeName() { return "#document-fragment"; }
  public String getNodeLocalName() { return "#document-fragment"; }
  public String getPrefix() { return null; }

  /**
   * Returns "" where getPrefix returns null.
   */
  public String getNodePrefix() {
    return "";
  }

  public String getNamespaceURI() { return null; }
  public String getNamespace() { return null; }

  //  LOCAL INFOSET ACCESSORS

  public String getLocalName(){
    return null;
  }


  public Node getParentNode() { return null; }
  public Node getPreviousSibling() { return null; }
  public Node getNextSibling() { return null; }



  public boolean checkTypeNSName(int nodeType, String nsURI, String name)
  {
    return false;
  }

  void print(XMLOutputStream out, boolean isXML) throws IOException
  {
    // Only the children are printed; the fragment itself produces no markup.
    printChildren(out, false);
  }

  void checkChildType (int childType) throws DOMException
  {
    // Accepts the child types an element may contain; any other type, such as an attribute or
    // document node, throws HIERARCHY_REQUEST_ERR naming both node types.
    if (childType != Node.ELEMENT_NODE                &&
        childType != Node.TEXT_NODE                   &&
        childType != Node.CDATA_SECTION_NODE          &&
        childType != Node.ENTITY_REFERENCE_NODE       &&
        childType != Node.PROCESSING_INSTRUCTION_NODE &&
        childType != Node.COMMENT_NODE                )
      throw new XMLDOMException (DOMException.HIERARCHY_REQUEST_ERR,
                                 21003,
                                 getXMLError(),
                                 XMLUtil.nodeTypeToString(childType),
                                 XMLUtil.nodeTypeToString(getNodeType()));
  }

  public NamedNodeMap getAttributes() {
    return null;
  }

  // Method traverses all nodes of the tree, reports external events and gives
  // the programmer a chance to work with node's data
  public void reportSAXEvents( ContentHandler contentHandler ) throws SAXException 
  {
    // The locator points at the fragment before its children are reported.
    getDOMLocator().setCurrentNode(this);
    reportChildSAXEvents( true, contentHandler );
  }


  /**
   * copies the node, and its children unless a shallow copy is requested
   */
 
  XMLNode xdkCopyNode (XMLDocument doc, int depth)
  {
    XMLDocumentFragment docf = 
      (XMLDocumentFragment)doc.createDocumentFragment();
    // User data handlers run on the new, still empty fragment before any children are copied.
    callUserDataHandlers(getUserDataHandlerOpcode(depth), docf);
    // bit 8 requests a shallow copy
    if ((depth & 8) == 8)
      return docf;
    
    // Each child copies itself into the target document with the same depth bits, so a deep copy
    // recurses through the whole subtree.
    for(XMLNode fc = (XMLNode) getFirstChild(); fc != null; 
            fc = (XMLNode) fc.getNextSibling())
      docf.appendChild(fc.xdkCopyNode(doc, depth));
    return docf;
  }


   //Overridden XMLNode methods
   //
   XMLNode xdkGetParentNode() { return null; }
   /**
    * The setters for parent, name, value, siblings and attributes discard their argument, so those
    * properties stay empty.
    */
   void xdkSetParentNode(XMLNode node) { }

   Object xdkGetOffset() { return null; }

   QxName xdkGetQxName() { return null; }
   void xdkSetQxName(QxName name) { }

   String xdkGetNodeValue() { return null; }
   void   xdkSetNodeValue(String val) { }

   XMLNode xdkGetNextNode() { return null; }
   void xdkSetNextNode(Object next) { }

   XMLNode xdkGetPrevNode() { return null; }
   void xdkSetPrevNode(XMLNode prev) { }

   /**
    * Children live in the data array at nodeId + DFRAG_FIRSTCHILD and nodeId + DFRAG_LASTCHILD.
    */
   XMLNode xdkGetFirstChild() 
   { return (XMLNode) data[(int)nodeId+DFRAG_FIRSTCHILD];}

   void xdkSetFirstChild(Object fc) 
   { data[(int)nodeId+DFRAG_FIRSTCHILD] = fc;}

   XMLNode xdkGetLastChild()
   { return (XMLNode) data[(int)nodeId+DFRAG_LASTCHILD];}

   void xdkSetLastChild(Object fc) 
   { data[(int)nodeId+DFRAG_LASTCHILD] = fc;}

   XMLNode xdkGetFirstAttr() { return null; }
   void xdkSetFirstAttr(XMLNode fa) { }

   /**
    * Reports two slots, matching the two child offsets defined below.
    */
   int xdkGetNodeArraySize() { return DFRAG_DATASZ; } 

  void writeNodeInfo(InfosetWriter wrttr, boolean inclAttrs, boolean inclNS) {
    // Writes event 7, then the children only when inclAttrs is true, then event 8; inclNS is
    // passed on to the children.
    wrttr.createEvent(7);
    wrttr.save();
    if(inclAttrs) {
      this.writeChildNodes(wrttr, inclNS);
    }
    wrttr.createEvent(8);
    wrttr.save();
  }

  void readNodeInfo(InfosetReader rdr, boolean readChildren){
    // Children are read only when readChildren is true, since the fragment has no data of its own
    // to read.
    if(readChildren)
      this.readChildNodes(rdr);
  }

  private static final  int   DFRAG_FIRSTCHILD = 0;
  private static final  int   DFRAG_LASTCHILD = 1;
  private static final  int   DFRAG_DATASZ = 2;

}
