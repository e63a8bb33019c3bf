package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.comp.CXMLReader;
import oracle.xml.shade.comp.CXMLWriter;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDAttribute;
import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.scalable.StreamWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.Attr;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DOMStringList;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.NameList;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.w3c.shade.dom.TypeInfo;
import org.w3c.shade.dom.validation.ElementEditVAL;
import org.w3c.shade.dom.validation.ExceptionVAL;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 *  This class represents an XML Element object.
 *
 *  The node kind is held in (flags & 7): 1 = in-memory DOM,
 *  2 = native (xdb) DOM, 4 = content-manager backed DOM, whose
 *  node address is kept in data[2].
 */
public class XMLElement extends XMLNSNode
                        implements Element, Externalizable, NSName, NSResolver,
                                   ElementEditVAL {
  
  private static final long serialVersionUID = -6161485792762501178L;
  public static final int MIXED_CONTENT = 65536;
  public static final int ELEMENT_CONTENT = 65536 * 2;
 
  // on an attribute: marks a namespace declaration (xmlns);
  // on an element: marks the presence of an xml:base attribute
  static final int XMLBASE_ATTR = 65536 * 4;
  
  /**
   * Content-type codes returned by getContentType. EMPTY_CONTENTTYPE is also the answer when the
   * element has no schema declaration.
   */
  public static final short EMPTY_CONTENTTYPE     = 0; 
  public static final short ANY_CONTENTTYPE       = 1; 
  public static final short MIXED_CONTENTTYPE     = 2; 
  public static final short ELEMENTS_CONTENTTYPE  = 3; 

  //XMLNode Array Constants
  private static final int ELEM_PARENT = 0;
  /**
   * Slot offsets added to nodeId to index the shared data array. For nodeId 40 the parent is
   * data[40], the name data[41] and the first attribute data[46].
   */
  private static final int ELEM_QXNAME = 1;
  private static final int ELEM_NEXTNODE = 2;             
  private static final int ELEM_PREVNODE = 3;
  private static final int ELEM_FIRSTCHILD = 4;           
  private static final int ELEM_LASTCHILD = 5;            
  private static final int ELEM_FIRSTATTR = 6; 
  
  //Scalable Java
  private static final int ELEM_OFFSET = 7;
  /**
   * ELEM_OFFSET (7) and ELEM_READER (8) are used only by nodes flagged 2048 through xdkSetOffset.
   * They lie past ELEM_DATASZ, which is why reader-backed nodes count two extra slots.
   */
  private static final int ELEM_READER = 8;
  
  /**
   * The base record is seven slots, 0 to 6. Reader-backed nodes and nodes holding a type name
   * extend it; see xdkGetNodeArraySize.
   */
  private static final int ELEM_DATASZ = ELEM_FIRSTATTR + 1;

  /**
   * Default constructor.
   */
  public XMLElement() {}

  /**
   * Creates a new XML Element node.
   *
   * @param nodeName  the name of this element node.
   */
  public XMLElement(String nodeName) {
    // The namespace and prefix are empty, so the local name and the qualified name are both
    // nodeName, any colon included.
    xdkSetQxName
      (QxNameHash.create("", nodeName, "", nodeName));
  }
    
  /**
   * Creates a new XML Element node.
   *
   * @param localName Local part of the new elements QName.
   * @param prefix    Prefix of the new elements QName.
   * @param namespace The namespace for the new element.
   */
  public XMLElement(String localName, String prefix, String namespace) {
    // The qualified name is prefix:localName only for a non-empty prefix. checkNamespace then
    // rejects "xml" outside the XML namespace and a prefix without a namespace.
    String qname     = localName;
    if (prefix != "" && prefix != null)
      qname = prefix + ":" + localName;
    xdkSetQxName(QxNameHash.create(namespace, localName, prefix, qname));
    checkNamespace();
  }

  /**
   * Creates a new XML Element node.
   *
   * @param localName Local part of the new elements QName.
   * @param prefix    Prefix of the new elements QName.
   * @param qname     Qualified name of the new element.
   * @param namespace The namespace for the new element.
   */
  public XMLElement(String localName, String prefix, String qname, String namespace) {
    // No name check is made, so localName, prefix and qname are stored as given even if they
    // disagree.
    xdkSetQxName(QxNameHash.create(namespace, localName, prefix, qname));
  }

  /**
   * Creates an empty element having no parent.
   * This method is used to create an elements that
   * can be deserialized into.
   */
  protected XMLElement(XMLDocument doc) {
    super(doc);
  }

  /**
   * Creates a new XML Element node.
   *
   * @param doc       the document that the element belongs to.
   * @param namespace the namespace value of the element.
   * @param qname     the qualified name of this element node.
   */
  protected XMLElement(XMLDocument doc, String namespace, String qname) {
    super(doc);
    
    namespace = (namespace == null) ? "" : namespace;

    // A null namespace has been turned into "". Full name validation runs unless the document sets
    // skipNodeNameValidate; the short form passes only namespace and qualified name.
    QxName name = null;
    if (!getDocument().skipNodeNameValidate) {
        name = doc.createQxName(namespace, null, null, qname,
                                QxNameHash.Validation.VALIDATENS);
    } else {
        name = doc.createQxName(namespace, qname);
    }
    
    // Only the in-memory kind keeps the QxName. The native kind gets a fresh xdb node id, and the
    // content-manager kind keeps the returned address in data[2], so the name built above is not
    // stored for them.
    switch (flags & 7) {
      case 1:
        xdkSetQxName(name);
        break;
      case 2:
        setNodeId(doc.xdbCreateElement(xdbGetCtx(), doc.nodeId, namespace, qname));
        break;
      case 4:
        Object newElem = doc.contentMgr.createElement(namespace, qname);
        data[2] = newElem;
        break;
    }    
  }


  /**
   * The populated value of the <code>nodeType</code> field.
   *
   */
  public short getNodeType() {
    return Node.ELEMENT_NODE;
  }

  /**
   * The value of the <code>nodeName</code> field.
   *
   */
  public String getNodeName() {
    switch (flags & 7) {
      case 1:
        return xdkGetQxName().getQName();
      case 2:     
        return xdbGetNodeName(xdbGetCtx(), nodeId);        
      case 4:
        ContentManager cm = getContentMgr();
        // The content manager works as a cursor. Every read or write first seeks this node's
        // address, because any other node may have moved the cursor.
        cm.seek(data[2]);
        return cm.getQName();
      default:
        return null;
    }
  }

  /**
   * The name of the element.
   *
   */
  public String getTagName() {
    return getNodeName();
  }

  /**
   * The localName for this node.
   *
   */
  public String getLocalName() {
    // Nodes flagged 256 report no local name, namespace or prefix unless the parser runs in
    // 902-compatible mode.
    if (!XMLParser.is902compatible && isNodeFlag(256)) {
      return null;
    }    
    switch (flags & 7) {
      case 1:
        return xdkGetQxName().getLocalPart();
      case 2:
        return xdbGetLocalName(xdbGetCtx(), nodeId);
      case 4:
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        return cm.getLocalName();
      default:
        return null;
    }
  }

  /**
   * The namespaceURI for this node.
   *
   */
  public String getNamespaceURI() {
    if (!XMLParser.is902compatible && isNodeFlag(256)) {
      return null;
    }
    switch (flags & 7) {
      case 1:
        String nsURI = xdkGetQxName().getNamespaceURI();
        // An empty namespace is reported as null, except in 902-compatible mode.
        return (nsURI == "" && !XMLParser.is902compatible)?null:nsURI;
      case 2:
        return xdbGetNamespaceURI(xdbGetCtx(), nodeId);
      case 4:
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        String uri = cm.getNamespaceURI();
        // For the content-manager kind an empty namespace is always reported as null, whatever the
        // compatibility mode.
        return (uri != "") ? uri : null;
      default:
        return null;
    }
  }

  /**
   * The prefix for this node.
   *
   */
  public String getPrefix() {
    if (!XMLParser.is902compatible && isNodeFlag(256)) {
      return null;
    }    
    switch (flags & 7) {
      case 1:
        String prefix = xdkGetQxName().getPrefix();
        return (prefix == "" && !XMLParser.is902compatible)? null:prefix;
      case 2:
        return xdbGetPrefix(xdbGetCtx(), nodeId);
      case 4:
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        String pre = cm.getPrefix();
        return (pre == "" && !XMLParser.is902compatible) ? null : pre;
      default:
        return null;
    }
  }

  /**
   * Sets the prefix for this node.
   *
   */
  public void setPrefix(String prefix) throws DOMException {
    // Nodes flagged 256, and subclasses that report another node type, use the inherited prefix
    // rule.
    if (isNodeFlag(256) ||
        getNodeType() != Node.ELEMENT_NODE) {
      super.setPrefix(prefix);
      return;
    }
    prefix = prefix != null ? prefix : "";
    
    // Only the first character is tested against this set. It is named in error 21007; other bad
    // characters are left to name validation below.
    if (prefix.startsWith("!") || prefix.startsWith("#") || 
        prefix.startsWith("@") || prefix.startsWith(",")  || 
        prefix.startsWith(">") || prefix.startsWith("<")) {
      throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
                                21007,
                                getXMLError(), prefix.substring(0,1));
    }
    // A null namespace counts as "" here. "xml" is allowed only with the XML namespace, and any
    // non-empty prefix needs some namespace; both failures give 21016.
    String nsURI = getNamespaceURI();
    nsURI = (nsURI == null) ? "" : nsURI;
    if ((!nsURI.equals("http://www.w3.org/XML/1998/namespace")) && prefix.equals("xml"))  {
      throw new XMLDOMException(DOMException.NAMESPACE_ERR,
                                21016,
                                getXMLError(), nsURI, prefix);
    }
    if (nsURI.equals("") &&
        ! prefix.equals(""))  {
      throw new XMLDOMException(DOMException.NAMESPACE_ERR,
                                21016,
                                getXMLError(), nsURI, prefix);
    }

    // Example: local name "item" with prefix "p" gives "p:item". An empty prefix gives plain
    // "item".
    String newLocalName = getLocalName();
    String newQName     = newLocalName;
    if (! prefix.equals(""))
     newQName = prefix + ":" + newLocalName;

    QxName qxName = null;
    XMLDocument doc = getDocument();
    if (!doc.skipNodeNameValidate) {
        qxName =
            doc.createQxName(nsURI, newLocalName, prefix, newQName,
                             QxNameHash.Validation.VALIDATENS);
    } else {
        qxName = doc.createQxName(nsURI, newLocalName, prefix, newQName);
    }
    
    // Native nodes cannot change their prefix. Scalable in-memory nodes are marked modified after
    // the new name is stored.
    switch (flags & 7) {
      case 1:
        xdkSetQxName(qxName);
        if (isScalable()) {
          xdkModNode();
        }
        break;
      case 2:
        throw new UnsupportedOperationException();
      case 4:
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        cm.setQName(nsURI, newQName);
        break;
    }
  }

  /**
   * Creates a new xml attribute list.
   *
   */
  public NamedNodeMap getAttributes() {
    // Each call builds a new XMLAttrList over this element.
    return (new XMLAttrList(this));
  }

  /**
   * Merges adjacent Text nodes and removes empty Text nodes.
   *
   */
  public void normalize() {
    XMLNode child, xmlnode;

    // Native nodes delegate to xdb. The other kinds walk the children, merging only adjacent Text
    // nodes; any other node type ends a run.
    switch (flags & 7) {      
      case 1:
      case 4:
        child = (XMLNode)getFirstChild();
        while (child != null) {
          if (child.getNodeType() == Node.TEXT_NODE) {  // Child Text Node
            xmlnode = (XMLNode)child.getNextSibling();
            // Each merged sibling is removed and the next sibling is read again. A run "a", "b",
            // "c" leaves one node "abc".
            while ( (xmlnode != null)
                   && (xmlnode.getNodeType() == Node.TEXT_NODE)) {
              child.setNodeValue(child.getNodeValue() + xmlnode.getNodeValue());
              removeChild(xmlnode);   // Remove extra XMLText Node
              xmlnode = (XMLNode)child.getNextSibling();
            }
            // An empty merged result is removed. The walk goes on from xmlnode, so the removed
            // node is never used to step forward.
            if (child.getText().equals("")) { // empty Text child
              removeChild(child);
            }
            // Nothing after the run means the last child was reached, so normalization of this
            // element is complete.
            if (xmlnode == null) {
              return;
            }
            child = xmlnode;
          }

          // Only elements that have children are normalized recursively.
          if ( (child.getNodeType() == Node.ELEMENT_NODE) &&
               (child.hasChildNodes() == true)) {
            ((XMLElement)child).normalize();
          }
          child = (XMLNode)child.getNextSibling();
        }
        return;
      case 2:
        xdbNormalize(xdbGetCtx(), nodeId);
        break;
    }
  }


  /**
   * Shared by the in-memory (1) and content-manager (4) kinds. The type picks which attribute
   * helpers create any new xmlns declarations.
   */
  private void normalizeDoc4XDKorXTI(int type) {
    XMLDOMConfiguration config = (XMLDOMConfiguration)getDocument().getDomConfig();

    // Normalize namespaces
    if ((Boolean)config.getParameter(XMLDOMConfiguration.configFeature[8])) {
        // configFeature[8] switches namespace fixing on. configFeature[9] decides whether
        // declarations stay, and configFeature[5] whether entity references stay.
        xdkXtiNormalizeNamespaces(type);
    }
    
    // Remove namespace declaration attributes here.
    if (! ((Boolean)config.getParameter(XMLDOMConfiguration.configFeature[9])) ) {
      XMLAttr attr = (XMLAttr) getFirstAttribute();
      while (attr != null) {
        XMLAttr nextAttr = attr.getNextAttribute();
        if (attr.isNodeFlag(XMLBASE_ATTR)) {
          removeAttributeNode(attr);
        }
        attr = nextAttr;
      }
    }
    
    // when set, entity reference nodes are kept
    boolean entities = ((Boolean)config.getParameter(XMLDOMConfiguration.configFeature[5])).booleanValue();
    XMLNode child, xmlnode;
    child = (XMLNode)getFirstChild();

    // Each case advances child itself. The text case moves to the node that ended the merge, which
    // the next pass then handles by its own type.
    while (child != null) {
      switch (child.getNodeType()) {
        case Node.TEXT_NODE:
          // merge following text, expanding entity references unless kept
          xmlnode = (XMLNode)child.getNextSibling();
          while ( (xmlnode != null)
                  && (xmlnode.getNodeType() == Node.TEXT_NODE ||
                      xmlnode.getNodeType() == Node.ENTITY_REFERENCE_NODE)) {
            // A kept entity reference ends the merge. Otherwise it is replaced by its children,
            // and the merge goes on only if the first replacement is a Text node.
            if (xmlnode.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
              if (entities) {
                break;
              }
              xmlnode = xdkXtiNormalizeEntityReference(xmlnode);
              if (xmlnode != null && xmlnode.getNodeType() != Node.TEXT_NODE) {
                break;
              }
            }
            child.setNodeValue(child.getNodeValue() + xmlnode.getNodeValue());
            removeChild(xmlnode);   // Remove extra XMLText Node
            xmlnode = (XMLNode)child.getNextSibling();
          }
          if (xmlnode == null) {
            return;
          }
          child = xmlnode;
          break;
        // When not kept, the reference is expanded and child becomes its first replacement, or the
        // reference itself if it had no children. It then falls through to be normalized.
        case Node.ENTITY_REFERENCE_NODE:
          if (!entities) {
            child = xdkXtiNormalizeEntityReference(child);
          }
          // fall through
        default:
          // The next sibling is read before child is normalized, since normalizing may replace or
          // remove child.
          xmlnode = (XMLNode)child.getNextSibling();
          child.normalizeDocument();
          child = xmlnode;
          break;
      }

      // The error handler can ask for normalization to stop. The remaining children are then left
      // unchanged.
      if (getXMLError().getStopNormalizing()) {
        break;
      }
    }
  }


  @Override
  void normalizeDocument() {
    switch (flags & 7) {
      case 1:
        normalizeDoc4XDKorXTI(1);
        break;
      case 2:
        // The native kind does not support document normalization and fails with 21997.
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
      case 4:
        normalizeDoc4XDKorXTI(4);
    }
    return;
  }

  /**
   * Replaces the entity reference node by its children.
   *
   * @param entRef the entity reference node
   * @return the first replacement node, or entRef if it has no children
   */
  XMLNode xdkXtiNormalizeEntityReference(XMLNode entRef) {
      // Each child is inserted before entRef in turn, which keeps their order: children x, y, z
      // become x, y, z followed by entRef, and entRef is then removed.
      NodeList entRefChildList = entRef.getChildNodes();
      XMLNode entRefParent = (XMLNode)entRef.getParentNode();
      XMLNode firstChild = null;
      if(entRefChildList.getLength() > 0){
          firstChild = (XMLNode)
              entRefParent.entityNormalizeInsertBefore(entRefChildList.item(0), entRef);
   
          for(int index = 1; index < entRefChildList.getLength() ; index++){
              entRefParent.entityNormalizeInsertBefore(entRefChildList.item(index), entRef);
          }
          entRefParent.entityNormalizeRemoveChild(entRef);
          return firstChild;  //return firstChild of replacement for entRef.
      }
      // A reference without children stays in place and is returned as is.
      return entRef;
  }
  

  /**
   * Normalizes the namespaces of this element and its attributes, creating
   * xmlns attributes where a namespace is not yet declared.
   *
   * @param type 1 for the in-memory DOM, 4 for the content-manager DOM
   */
  void xdkXtiNormalizeNamespaces(int type){
    XMLAttr attr;
    String prefix;
    String nsLocalName;
    String uri;
    // Steps: declare this element's own namespace if no ancestor already binds it, then do the
    // same for each attribute. The document node gets no declarations.
    XMLError errorHandlerDoc = getDocument().getXMLError();

    //do not add any xmlns to Document
    if (getNodeType() == Node.DOCUMENT_NODE) {
      return;
    }
    // A prefixed name needs the nearest ancestor binding of that prefix to equal the URI. A
    // default-namespace name needs the nearest ancestor xmlns value to equal it.
    uri = getNamespaceURI();
    if(uri != null && uri.length() > 0) {
      prefix = getPrefix();

      if (prefix != null) {
        if (!uri.equals(lookupNamespaceURIAncestor(prefix, true))) { //only find the closest ancestor
          switch(type){
              case 1:
                  // The arguments are namespace, local name and prefix, so this adds
                  // xmlns:prefix="uri".
                  xdkAddAttrNS("http://www.w3.org/2000/xmlns/", prefix, "xmlns", null, uri);
                  break;
              case 4:
                  xtiAddAttrNS("http://www.w3.org/2000/xmlns/", prefix, "xmlns", uri);
          }
        }
      } else { // prefix is null i.e. default
        //find out if ancestor has set the URI differently using default namespace
         String prevDefaultNS = getAncestorDefaultXmlnsAttr();
         if (prevDefaultNS == null || (! prevDefaultNS.equals(uri))) {
          switch(type){
               case 1:
                  // Local name "xmlns" with an empty prefix gives the default declaration
                  // xmlns="uri".
                  xdkAddAttrNS("http://www.w3.org/2000/xmlns/", "xmlns",
                         "", null, uri);
                  break;
               case 4:
                  xtiAddAttrNS("http://www.w3.org/2000/xmlns/", "xmlns",
                         "", uri);
          }
         }
      }
    } else { //no namespace
       // An element with neither namespace nor local name is reported as error 27 and left
       // unchanged.
       if(getLocalName() == null){
          errorHandlerDoc.error((short) 2,
             getNodeName(), 27,
             "", null, this);
       } else {

           // If an ancestor declares a non-empty default namespace, an xmlns="" attribute is added
           // to this element.
           String prevDefaultNS = getAncestorDefaultXmlnsAttr();
           if (prevDefaultNS != null && prevDefaultNS.length() > 0) {
               switch(type){
                   case 1:
                       xdkAddAttrNS("http://www.w3.org/2000/xmlns/", "xmlns",
                              "", null, "");
                       break;
                   case 4:
                       xtiAddAttrNS("http://www.w3.org/2000/xmlns/", "xmlns",
                              "", "");
             }
           }
       }
    }

    // process attributes
    attr = (XMLAttr)getFirstAttribute();
    // Namespace declarations are skipped. Other namespaced attributes keep their prefix if the
    // nearest binding matches; otherwise they reuse a prefix already bound to their URI, or get a
    // new declaration.
    while (attr != null) {
      prefix = attr.getPrefix();
      if(attr.isNodeFlag(XMLBASE_ATTR)){//skip namespace declarations
          attr = attr.getNextAttribute();
          continue;
      }
      uri = attr.getNamespaceURI();

      //Exclude all unprefixed attributes
      if(uri != null && uri.length() > 0 ){
          String theUri = null;
         if(prefix != null && (theUri = lookupNamespaceURIAncestor(prefix, true)) != null && uri.equals(theUri)) {
            // already bound
         } else {
           if ((nsLocalName = attr.lookupPrefix(uri)) != null) { //namespace is already bound
                  attr.setPrefix(nsLocalName);
           } else { // namespace not bound, create the xmlns attribute
            if (prefix != null) { //preserve the prefix of the attribute
                 switch(type){
                     case 1:
                      xdkAddAttrNS("http://www.w3.org/2000/xmlns/", prefix,
                                   "xmlns",
                                   null, uri);
                         break;
                     case 4:
                         xtiAddAttrNS("http://www.w3.org/2000/xmlns/", prefix,
                                 "xmlns",
                                 uri);
                 }
            } else { //acquire a new prefix
		// Generated prefixes are NS1, NS2 and so on, taking the first one not bound in scope. With
		// NS1 already bound the attribute gets NS2, plus xmlns:NS2="uri".
		String theNewPrefix = "NS";
                int count = 1;
                   do {
                     nsLocalName = theNewPrefix + count++;
                   } while(lookupNamespaceURI(nsLocalName) != null);

                   attr.setPrefix(nsLocalName);
                     switch(type){
                         case 1:
                             xdkAddAttrNS("http://www.w3.org/2000/xmlns/", nsLocalName,
                                         "xmlns", null,uri);
                             break;
                         case 4:
                             xtiAddAttrNS("http://www.w3.org/2000/xmlns/", nsLocalName,
                                      "xmlns", uri);
                     }
                 }
            }
         }
      } else {
        //namespaceURI is null
        if(attr.getLocalName() == null){
          // An attribute with no namespace and no local name is reported as error 27. Other
          // attributes without a namespace are left alone.
          errorHandlerDoc.error((short) 2,
          getNodeName(), 27,
          "", null, attr);
       }
     }

     attr = attr.getNextAttribute();
    }

 }

  /**
   * Checks to see if this element node has an attribute for the given name.
   *
   * @param name the name of the attribute
   */
  public boolean hasAttribute(String name) {
    Attr attr = getAttributeNode(name);
    return (attr != null);
  }

  /**
   * Checks to see if this element node has an attribute for the given name.
   * If an Attr node with that name is not found, then an
   * false is returned. If it does exists and returns true.
   *
   * @param namespaceURI the namespaceURI to check
   * @param localName the local name of the attribute
   */
  public boolean hasAttributeNS(String namespaceURI, String localName) {
    Attr attr = getAttributeNodeNS(namespaceURI, localName);
    return (attr != null);
  }

  /**
   * Checks to see if the node has any attribute nodes.
   *
   */
  public boolean hasAttributes() {
    switch (flags & 7) {
      case 1:
      case 4:
        return (getFirstAttribute() != null);
      case 2:
        return xdbHasAttributes(xdbGetCtx(), nodeId);
    }
    return false;
  }

  /**
   * Retrieves an attribute value for this element node.
   * Returned will be a non-null string even if the attribute was
   * not defined.
   *
   * @param name the name of the attribute
   */
  public String getAttribute(String name) {
    Attr attr = getAttributeNode(name);
    if (attr != null) {
      return attr.getValue();
    }
    return "";
  }
  
  /**
   * Adds a new attribute. If an attribute with the same name is
   * already present in the element, its value is changed to be that of
   * the value parameter.
   *
   * @param name the name of the attribute
   * @param value the value of the attribute
   */
  public void setAttribute(String name, String value) throws DOMException {
      
    // The name is checked before validation or any change, so a bad name fails even with validity
    // checking off.
    XMLUtil.validateName(name);
      
    // With validity checking on, a verdict of 6 from canSetAttribute refuses the change before
    // anything is modified.
    if ((getValidChecking() == true) && 
        (canSetAttribute(name, value) == 6)) {
      throw new XMLDOMException(DOMException.VALIDATION_ERR);    
    }
    
    switch (flags & 7) { 
      case 1:
        checkReadOnly();
        if (isScalable()) {          
          xdkModNode();
        }
        // An attribute with the same qualified name keeps its node and only gets the new value.
        // Either way it ends up flagged 256.
        xdkAddAttr(name, value);
        break;
      case 2:
        xdbSetAttrValue(xdbGetCtx(), nodeId, null, name, value);
        break;
      case 4:
        xtiAddAttr(name, value);
        break;
    }
  }

  /**
   * Removes the named attribute from this element node.
   *
   * @param name the name of the attribute.
   */
  public void removeAttribute(final String name) throws DOMException {
    
    if ((getValidChecking() == true) && 
        (canRemoveAttribute(name) == 6)) {
      throw new XMLDOMException(DOMException.VALIDATION_ERR);    
    }
    
    switch (flags & 7) {
      case 1: 
        // An element without attributes returns early, before the read-only check.
        if (xdkGetFirstAttr() != null) {
          XMLAttr attr;
          checkReadOnly();
          attr = (XMLAttr)getAttributeNode(name);
          if (isScalable()) {          
             xdkModNode();                
          }
          if (attr != null) {
              // If the DTD declares a default for this attribute, it is replaced by a new
              // attribute carrying the default instead of being dropped. Either way the old node
              // loses SPECIFIED_ATTR.
              if (!xdkSetAttributeDefault(attr)) {
                xdkRemoveAttr(attr);
            }
            attr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR);
          }            
        }
        break;
      case 2:
        xdbRemoveAttr(xdbGetCtx(), nodeId, null, name);
        break;
      case 4:
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        // The content-manager kind removes the attribute outright, with no DTD default put back.
        if (cm.getFirstAttribute() != null) {
          XMLAttr attr;
          checkReadOnly();
          attr = (XMLAttr)getAttributeNode(name);
          if (attr != null) {
            attr = xtiRemoveAttr(attr);
          }
        }
        break;
    }
    
    return;
  }

  /**
   * Retrieves an attribute value for this element node.
   * Returned will be a non-null string even if the attribute was
   * not defined.
   *
   * @param namespaceURI the namespaceURI to use in look up
   * @param localName the local name of the attribute
   */
  public String getAttributeNS(String namespaceURI, String localName) {
    Attr attrNode = getAttributeNodeNS(namespaceURI, localName);
    if (attrNode != null) {
      return attrNode.getValue();
    }
    return "";
  }

  /**
   * Adds a new attribute or changes an attribute.
   *
   * @param namespaceURI the namespaceURI to use in look up
   * @param qualifiedName the qualified name, in form prefix:name, for the attribute
   * @param value the value of the new attribute
   */
  public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
                   throws DOMException {
                     
    if ((getValidChecking() == true) &&
    (canSetAttributeNS(namespaceURI, qualifiedName, value) == 6)) {
      throw new XMLDOMException(DOMException.VALIDATION_ERR);        
    }

    XMLDocument doc = getDocument();
    // A null namespace becomes "" before the name is built.
    namespaceURI = (namespaceURI == null) ? "" : namespaceURI;
    QxName qxName = null;
    switch (flags & 7) {
      case 1:        
        // Both branches build the same QxName. The older qualified-name check runs only when the
        // document does not skip name validation.
        if (doc.skipNodeNameValidate) {
          qxName = 
            doc.createQxName(namespaceURI, null, null, qualifiedName);
        } else {
          XMLUtil.validateQualifiedNameOld(namespaceURI , qualifiedName);
          qxName = 
            doc.createQxName(namespaceURI, null, null, qualifiedName);
        }
        checkReadOnly();
        if (isScalable()) {          
          xdkModNode();                
        }
        // The prefix and local part come from the parsed qualified name: "p:id" gives prefix "p"
        // and local name "id".
        xdkAddAttrNS(namespaceURI, qxName.getLocalPart(),
                     qxName.getPrefix(), qxName, value);
        break;
      case 2: 
        xdbSetAttrValue(xdbGetCtx(), nodeId, namespaceURI, qualifiedName, value);
        break;
      case 4:
        // The content-manager kind uses the newer qualified-name check and splits the name with
        // the raw helpers.
        if (!doc.skipNodeNameValidate) {
          XMLUtil.validateQualifiedName(namespaceURI, qualifiedName);
        }
        String prefix     = XMLUtil.getRawPrefix(qualifiedName);
        String base       = XMLUtil.getRawLocalName(qualifiedName);
        xtiAddAttrNS(namespaceURI, base, prefix, value);
        break;
    }
    return;
  }

  /**
   * Removes an attribute by local name and namespace URI.
   *
   * @param namespaceURI the namespaceURI to use in look up
   * @param localName the local name of the attribute to remove
   */
  public void removeAttributeNS(String namespaceURI, String localName)
                   throws DOMException {
    if ((getValidChecking() == true) &&
    (canRemoveAttributeNS(namespaceURI, localName) == 6)) {
      throw new XMLDOMException(DOMException.VALIDATION_ERR);    
    }

    XMLAttr attr;
    switch (flags & 7) {
      case 1:
        // Unlike removeAttribute, the read-only check and the modification mark apply even when no
        // attribute matches.
        attr = (XMLAttr)getAttributeNodeNS(namespaceURI, localName);
        checkReadOnly();
        if (isScalable()) {          
          xdkModNode();                
        }
        if (attr != null) {
            if (!xdkSetAttributeDefault(attr)) {
              xdkRemoveAttr(attr);
          }
          attr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR); 
        }        
        break;
      case 2:
        xdbRemoveAttr(xdbGetCtx(), nodeId, namespaceURI, localName);
        break;
      case 4:
        attr = (XMLAttr)getAttributeNodeNS(namespaceURI, localName);
        checkReadOnly();
        if (attr != null) {
          attr = xtiRemoveAttr(attr);
          attr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR); 
        }
        break;
     }
     return;
  }

  
  /**
   * Retrieves an attribute node by name.
   *
   * @param name the name of the attribute to retrieve
   */
  public Attr getAttributeNode(String name) {
    // Matching is on the qualified node name, so "p:a" finds an attribute written p:a but not one
    // named a with another prefix. The first match in list order wins.
    Attr theattr = null;
    XMLNode curattr;

    switch (flags & 7) {
      case 1:
        curattr = (XMLNode)xdkGetFirstAttr();
        while (curattr != null) {
          if (curattr.getNodeName().equals(name)) {
            return (XMLAttr)curattr;
          }
          curattr = (XMLNode)curattr.xdkGetNextNode();
        }
        break;
      case 2:
         // Native lookups return node id 0 when nothing matches.
         long nid = xdbGetAttrNode(xdbGetCtx(), nodeId, null, name);
         if (nid != 0L) {
           Node n = (Node)xdbGetNodeFromId(nid, ATTRIBUTE_NODE);
           return (Attr) n;
         } else {
           return null;
         }
      case 4:
         ContentManager cm = getContentMgr();
         Object obj = xdkGetFirstAttr();
         // The attribute addresses are walked with the cursor, seeking each before its name is
         // read. A match is wrapped in a node built from its address.
         while(obj != null) {
            cm.seek(obj);
            String qn = cm.getQName();
            if (qn.equals(name)) {
               XMLDocument doc = getDocument();
               theattr = (XMLAttr) doc.createNodeFromAddress(obj, cm);
               return theattr;
            }
            obj = cm.getNextSibling();
         }
         return null;
    }

    return null;
  }

  /**
   * Adds a new attribute node.
   * If an Attr node with that name is already present
   * in the element, it is replaced by the new one.
   *
   * @param newAttr the new attribute Node
   */
  public Attr setAttributeNode(Attr newAttr) throws DOMException {
    if ((getValidChecking() == true) && 
    (canSetAttributeNode(newAttr) == 6)) {
      throw new XMLDOMException(DOMException.VALIDATION_ERR);    
    }    
    switch (flags & 7) {
      case 1:
         XMLAttr newXMLAttr = (XMLAttr) newAttr;
         // the attribute already belongs to another element
         if (newXMLAttr.isNodeFlag(131072)
             && newXMLAttr.xdkGetParentNode() != this) {
             throw new XMLDOMException(DOMException.INUSE_ATTRIBUTE_ERR,        
                                       21015, 
                                       getXMLError());
         }
         checkDocument(newXMLAttr);
         checkReadOnly();
         if (isScalable()) {          
             xdkModNode();                
         }
             
         // Replacement is by qualified name. The old attribute is detached without restoring any
         // DTD default and is returned; null means there was none.
         XMLAttr old = (XMLAttr)getAttributeNode(newXMLAttr.getName());
         if (old != null) {            
           xdkRemoveAttr(old);
         }         

         // The new attribute always goes to the end of the list, so replacing one changes
         // attribute order.
         xdkAddAttrNode(newXMLAttr);
         return old;
      case 2:
         // xdb returns the id of the replaced attribute, with 0 meaning none was replaced.
         long attrNid = ((XMLAttr) newAttr).nodeId;
         long oldNid = xdbSetAttrNode(xdbGetCtx(), nodeId, attrNid);
         if (oldNid != 0L) {
           Node n = (Node)xdbGetNodeFromId(oldNid, ATTRIBUTE_NODE);
           return (Attr) n;
         } else {
           return null;
         }
      case 4:
         newXMLAttr = (XMLAttr) newAttr;
         // the attribute already belongs to another element
         if (newXMLAttr.isNodeFlag(131072)
             && newXMLAttr.xdkGetParentNode() != this) {
             throw new XMLDOMException(DOMException.INUSE_ATTRIBUTE_ERR,        
                 21015, 
                 getXMLError());
         }
         checkDocument(newXMLAttr);
         checkReadOnly();         
             
         old = (XMLAttr)getAttributeNode(newXMLAttr.getName());
         if (old != null) {            
           old = xtiRemoveAttr(old);
         }         
         xdkAddAttrNode(newXMLAttr);
         return old;
    }
    return null;
 }

  /**
   * Removes an attribute node.
   *
   * @param oldAttr the attribute node to remove.
   */
  public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
    if ((getValidChecking() == true) && 
    (canRemoveAttributeNode(oldAttr) == 6)) {
      throw new XMLDOMException(DOMException.VALIDATION_ERR);    
    } 
    XMLAttr attr;
    switch (flags & 7) {
      case 1:
        checkReadOnly();
        if (isScalable()) {          
          xdkModNode();                
        }
        // oldAttr must be the very node found under its name. A different node with the same name
        // gives NOT_FOUND_ERR 21011.
        attr = (XMLAttr)getAttributeNode(oldAttr.getNodeName());
        if (attr != null && attr == oldAttr) {            
          if (!xdkSetAttributeDefault(attr)) {
              xdkRemoveAttr(attr);
          }          
          attr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR);
          return attr;
        } else {
          throw new XMLDOMException(DOMException.NOT_FOUND_ERR,        
                                    21011, getXMLError());
        }
      case 2:
        xdbRemoveAttrNode(xdbGetCtx(), nodeId, ((XMLAttr) oldAttr).nodeId);
        return oldAttr;
      case 4:
        checkReadOnly();         
        // Here whichever attribute carries that name is removed, even if it is not oldAttr itself.
        attr = (XMLAttr)getAttributeNode(oldAttr.getNodeName());
        if (attr != null) {            
          attr = xtiRemoveAttr(attr);
          attr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR);
          
          return attr;
        } else {
          throw new XMLDOMException(DOMException.NOT_FOUND_ERR,        
                                    21011, getXMLError());
        }
    }
    return null;    
  }

  /**
   * Retrieves an attribute in local name and namespace URI.
   *
   * @param namespaceURI the namespaceURI to use in look up
   * @param localName the local name of the attribute to retrieve
   */
  public Attr getAttributeNodeNS(String namespaceURI, String localName) {
    Attr theattr = null;
    XMLNode curattr;
    switch (flags & 7) {
      case 1:
        // A null namespace matches attributes stored with an empty namespace.
        namespaceURI = (namespaceURI == null) ? "" : namespaceURI;
        curattr = (XMLNode)xdkGetFirstAttr();
        while (curattr != null) {
          if (curattr.xdkGetQxName().equals(namespaceURI, localName)) {
            theattr = (Attr) curattr;
            break;
          } else {
            curattr = (XMLNode)curattr.xdkGetNextNode();
          }
        }
        return theattr;
      case 2:
        long nid = xdbGetAttrNode(xdbGetCtx(), nodeId, namespaceURI, localName);
        if (nid != 0L) {
          Node n = (Node)xdbGetNodeFromId(nid, ATTRIBUTE_NODE);
          return (Attr) n;
        } else {
          return null;
        }
      case 4:
        if (namespaceURI == null) {
          namespaceURI = "";
        }

        ContentManager cm = getContentMgr();
        Object obj = xdkGetFirstAttr();
        String nsURI;
        String locN;

        while(obj != null) {
          cm.seek(obj);
          nsURI = cm.getNamespaceURI();
          locN  = cm.getLocalName();
          // Both the namespace and the local name must be equal. A null namespace was turned into
          // "" above.
          if (nsURI.equals(namespaceURI) && locN.equals(localName)) {
            XMLDocument doc = getDocument();
            theattr = (XMLAttr) doc.createNodeFromAddress(obj, cm);
            return theattr;
          }
          obj = cm.getNextSibling();
        }
        return null;
    }
    
    return null;
  }

  /**
   * Adds a new attribute node local name and namespace URI.
   *
   * @param newAttr the new attribute Node
   */
  public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
    // The cast comes before validation, so an Attr from another implementation fails with
    // ClassCastException even with checking off.
    XMLAttr newXMLAttr = (XMLAttr) newAttr;
    
    if ((getValidChecking() == true) && 
    (canSetAttributeNode(newAttr) == 6)) {
      throw new XMLDOMException(DOMException.VALIDATION_ERR);    
    }     
    
    switch (flags & 7) {
      case 1:
        // the attribute already belongs to another element
        if (newXMLAttr.isNodeFlag(131072)
            && newXMLAttr.xdkGetParentNode() != this) {
          throw new XMLDOMException(DOMException.INUSE_ATTRIBUTE_ERR,        
              21015, 
              getXMLError());
        }

        checkDocument(newXMLAttr);
        checkReadOnly();
        if (isScalable()) {          
          xdkModNode();                
        }

        // Replacement is by namespace and local name, so p:a and q:a in the same namespace replace
        // each other.
        XMLAttr old = (XMLAttr)getAttributeNodeNS(newXMLAttr.getNamespaceURI(), 
                                                  newXMLAttr.getLocalName());
        if (old != null) {            
          xdkRemoveAttr(old);
        }
        xdkAddAttrNode(newXMLAttr);
        return old;
      case 2:
         long attrNid = newXMLAttr.nodeId;
         long oldNid = xdbSetAttrNode(xdbGetCtx(), nodeId, attrNid);
         if (oldNid != 0L) {
           Node n = (Node)xdbGetNodeFromId(oldNid, ATTRIBUTE_NODE);
           return (Attr) n;
         } else {
           return null;
         }
      case 4:

        // the attribute already belongs to another element
        if (newXMLAttr.isNodeFlag(131072)
            && newXMLAttr.xdkGetParentNode() != this) {
          throw new XMLDOMException(DOMException.INUSE_ATTRIBUTE_ERR,        
              21015, 
              getXMLError());
        }

        checkDocument(newXMLAttr);
        checkReadOnly();

        old = (XMLAttr)getAttributeNodeNS(newXMLAttr.getNamespaceURI(), 
                                          newXMLAttr.getLocalName());
        if (old != null) {            
          old = xtiRemoveAttr(old);
        }
        xdkAddAttrNode(newXMLAttr);
        return old;
    }
    return null;   
  }

  
  /**
   * Returns a NodeList of all descendant Elements with a
   * given tag name, in document (or subtree) order.
   *
   * @param name the name of the tag
   */
   public NodeList getElementsByTagName(String name) {
    XMLNodeList nodelist;
    XMLNode rootNode = null;
    switch (flags & 7) {
      case 1:     
      case 4:  
        nodelist = new XMLNodeList();
        rootNode = (XMLNode)getFirstChild();
        // Interning lets the subtree helper, which compares names by reference, recognize a "*"
        // or a name built at runtime.
        if (name !=null){
        name = name.intern();
        }
        while (rootNode != null) {
          if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
            // The subtree helper matches elements on their qualified tag name; "*" takes every
            // element.
            nodelist = (XMLNodeList)getElementsByTagName(name, nodelist,  rootNode);
          }
          rootNode = (XMLNode)rootNode.getNextSibling();
        }
        return nodelist;
      case 2:
         // The native call passes "*" as the namespace.
         long xdbNid = xdbGetElementsByTagName(xdbGetCtx(), nodeId, "*", name);
         if (xdbNid != 0L) {
           return new XMLNodeList(getDocument(), xdbNid);
         } else {
           return null;
         }     
    }
    return null;    
  }

  /**
   * Returns a NodeList of all descendant Elements with a
   * given local name and namespace URI, in document (or subtree) order.
   *
   * @param namespaceURI the namespaceURI to use in look up
   * @param localName the local name of the element
   */
  public NodeList getElementsByTagNameNS(String namespaceURI,
    String localName) {
     String interNS;
     XMLNodeList nodelist;
     XMLNode rootNode = null;

    switch (flags & 7) {
      case 1:    
      case 4:    
        // A null namespace becomes "", which matches only elements without a namespace. An
        // interned "*" matches any namespace.
        if (namespaceURI == null) {
          interNS = "";
        } else {
          interNS = namespaceURI.intern();
        }
        nodelist = new XMLNodeList();
        rootNode = (XMLNode)getFirstChild();
        localName = localName.intern();
        while (rootNode != null) {
          if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
            nodelist = (XMLNodeList)getElementsByTagName(localName,
              nodelist,  rootNode, interNS);
          }
          rootNode = (XMLNode)rootNode.getNextSibling();
        }
    
        return nodelist;
      case 2:
        long xdbNid = 
          xdbGetElementsByTagName(xdbGetCtx(), nodeId, namespaceURI, localName);
        if (xdbNid != 0L) {
          return new XMLNodeList(getDocument(), xdbNid);
        } else {
          return null;
        }
    }

    return null;
  }
  /**
   * Returns the schema type information of this element.
   *
   */
  public TypeInfo getSchemaTypeInfo(){
     XSDElement element;
     switch(flags & 7) {
        case 1:
          element = getElementDeclaration();
          // The in-memory kind always returns an XMLTypeInfo; without a declaration it is an empty
          // one.
          if ( element != null ) {
            return new XMLTypeInfo(element);
          }else{
            return new XMLTypeInfo();
          }
       case 2:
       case 4:
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError());
        }
     return null;
  }
  
  /**
   * Marks an attribute node (by name on the current element node) as a ID type node.
   *
   * @param name the name of attribute to retrieve
   * @param isId boolean to decide if the attr is Type ID or not
   */
  public void setIdAttribute(String name, boolean isId) throws DOMException {
    // The read-only check and the modification mark come before the lookup, so a missing attribute
    // still leaves the node marked modified.
    checkReadOnly();
    if (isScalable()) {          
      xdkModNode();                
    }
    XMLAttr attr = (XMLAttr) getAttributeNode(name);
    if (attr != null) {
      // Flag 524288 follows isId. The document's ID table is keyed by the attribute's current
      // value, and un-marking removes that value's entry.
      attr.setNodeFlag(524288, isId);
      XMLDocument doc = getDocument();
      if (isId) {
         doc.addID(attr.getNodeValue(), this);
      } else {
         doc.removeID(attr.getNodeValue());
      }
      return;
    } else {
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR,
                                21011,
                                getXMLError());
    }
  }

  /**
   * Marks an attribute node (by name & ns on the current element node) as a ID type node. 
   *
   * @param uri namespace URI of the attribute to retrieve
   * @param name the local name of the attribute to retrieve
   * @param isId boolean to decide if the attr is Type ID or not
   */
  public void setIdAttributeNS(String uri, String name, boolean isId) throws DOMException {
    checkReadOnly();
    if (isScalable()) {          
      xdkModNode();                
    }
    XMLAttr attr = (XMLAttr) getAttributeNodeNS(uri, name);
    if (attr != null) {
      attr.setNodeFlag(524288, isId);
      XMLDocument doc = getDocument();
      if (isId) {
         doc.addID(attr.getNodeValue(), this);
      } else {
         doc.removeID(attr.getNodeValue());
      }
    } else {
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 
                                21011,
                                getXMLError());
    }
  }

  /**
   * Marks an attribute node as a ID type node.
   *
   * @param attr the attribute node to mark
   * @param isId boolean to decide if the attr is Type ID 
   */
  public void setIdAttributeNode(Attr attr, boolean isId) throws DOMException {
    checkReadOnly();
    if (isScalable()) {          
      xdkModNode();                
    }
    // The attribute must be found on this element, by namespace and local name or by qualified
    // name. Only presence is checked, not that it is this very node.
    if ((attr == null) || !(hasAttributeNS(attr.getNamespaceURI(), attr.getLocalName()) || hasAttribute(attr.getName()))) {
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 
                                21011,
                                getXMLError());
    }
    ((XMLAttr) attr).setNodeFlag(524288, isId);
    XMLDocument doc = getDocument();
    if (isId) {
      doc.addID(attr.getNodeValue(), this);
    } else {
      doc.removeID(attr.getNodeValue());
    }
  }
  
  /**
   * Returns the default value of this element from its schema declaration.
   *
   */
  public String getDefaultValue() {
    XSDElement element;
    switch(flags & 7) {
      case 1:
        element = getElementDeclaration();
        if ( element == null ) {
          return null;
        }
        return element.getDefaultVal();
      case 2:
      case 4:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997, 
                                  getXMLError());
    }
    return null;
  }
  
  /**
   * Returns all the enumerated values associated with this element node.
   *
   */
  public DOMStringList getEnumeratedValues() {
    XMLDOMStringList domStrList = null;
    XSDElement element;
    switch(flags & 7) {
      case 1:    
        element = getElementDeclaration();
        if ( element == null ) {
          return null;
        }
        Vector v = element.getEnumeratedValues();
        // Null means the declaration has no enumeration list. An empty list gives an empty result.
        if ( v != null) {
          int noOfValues = v.size();
          domStrList = new XMLDOMStringList( noOfValues );
          for(int i=0; i < noOfValues; i++) {
            domStrList.addString((String)v.elementAt(i));
          }
        }
        return domStrList;
      case 2:
      case 4:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return null;
  }

  /*************************Methods for DOM3 Validation*******************/
  /**
   * Check whether insertion of toAdd before refChild preserves infoset validity.
   *
   */
  public short canInsertBefore(Node toAdd, Node refChild) {
      switch( flags & 7 ) {
          case 1:
              // The verdicts are 5 for valid, 6 for invalid and 7 when no declaration exists.
              // refChild must be a child of this element, and toAdd must have no parent.
              if((refChild == null) || (refChild.getParentNode() != this)){
                return 6;
              }
              if ((toAdd != null) && (toAdd.getParentNode() == null)) {
                short toAddNodeType = toAdd.getNodeType();

                // Node types other than element and text are accepted without consulting the
                // schema.
                if ((toAddNodeType != Node.ELEMENT_NODE) && (toAddNodeType != Node.TEXT_NODE)) {
                  return 5;
                }

                XSDElement element = getElementDeclaration();
                if (element == null) {
                    return 7;
                }
                
                // The children are replayed as SAX events into the shared validator, with toAdd
                // inserted just before refChild. Errors collect in this private XMLError.
                XMLError e = new XMLError();
                XSDValidator v = setValidator(e, false);
                try {
                  reportStartElement(v);
                  for (XMLNode n = (XMLNode)getFirstChild(); n != null;
                      n = (XMLNode)n.getNextSibling()) {
                     if(n == refChild){
                         ((XMLNode)toAdd).reportSAXEvents(false, v);
                     }
                     // No end-element event is sent here, so the verdict covers the content only
                     // up to the last child.
                     n.reportSAXEvents(false, v);
                  }
                } catch (Exception ex) {
                  // Any exception during the replay counts as invalid.
                  return 6;
                }
                

                if (e.getFirstError() == -1) {
                   return 5;
                } else {
                  return 6;
                }
              } else { //toAdd has a parent or is null
                  return 6;
              }
          case 2:
          case 4: 
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                        21997,
                                        getXMLError());
              
      }
      return 6;
  }		

  /**
   * Check whether removal of toRemove preserves infoset validity.
   *
   */
  public short canRemoveChild(Node toRemove) {
      switch( flags & 7 ) {
          case 1:
              if((toRemove == null) || 
                !(toRemove.getParentNode() == this) ){
                return 6;
              }

              short toRemoveNodeType = toRemove.getNodeType();

                // Unlike canInsertBefore, other node types give 6 here.
                if ((toRemoveNodeType != Node.ELEMENT_NODE) && (toRemoveNodeType != Node.TEXT_NODE)) {
                  return 6;
                }
                
                XMLError e = new XMLError();
                XSDElement element = getElementDeclaration();
                if ( element == null ) {
                    return 7;
                }
                XSDValidator v = setValidator(e, false);
                try{
                    reportStartElement(v);
                    for(XMLNode n =(XMLNode)getFirstChild();n!= null;n =(XMLNode)n.getNextSibling()){
                       if(n != toRemove){
                         n.reportSAXEvents(false, v);
                       }
                    }
                    // The end element is reported, so a required child that would go missing makes
                    // the result 6.
                    reportEndElement(v);
                } catch(SAXException se){
                    return 6;
                }
                
                if(e.getFirstError() == -1){
                    return 5;
                }else{
                    return 6;
                 }
          case 2:
          case 4:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                        21997,
                                        getXMLError());
      }
      return 6;
  }	
  
  /**
   * Check whether replacing toReplace by newChild preserves infoset validity.
   *
   */
  public short canReplaceChild(Node newChild, Node toReplace) {
      switch( flags & 7 ) {
          case 1:
              if((toReplace == null) ||
                !(toReplace.getParentNode() == this)){
                return 6;
              }
              if ((newChild == null) || (newChild.getParentNode() != null)) {
                return 6;
              }

              short newChildNodeType = newChild.getNodeType();

              // Replacing with a node other than an element or text is judged as removing
              // toReplace alone.
              if ((newChildNodeType != Node.ELEMENT_NODE) && (newChildNodeType != Node.TEXT_NODE)) {
                  return canRemoveChild(toReplace);
              }
              
              XSDElement element = getElementDeclaration();
              if ( element == null ) {
                  return 7;
              }
              XMLError e = new XMLError();
              XSDValidator v = setValidator(e, false);
              try {
                reportStartElement(v);
                for (XMLNode n = (XMLNode)getFirstChild(); n!= null;
                    n = (XMLNode)n.getNextSibling()) {
                   if(n == toReplace){
                      ((XMLNode)newChild).reportSAXEvents(false, v);
                   }else{
                     n.reportSAXEvents(false, v);
                   }
                }
              } catch (SAXException ex) {
                return 6;
              }
              if (e.getFirstError() == -1) {
                return 5;
              } else {
                 return 6;
              }            
          case 2:
          case 4:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                        21997,
                                        getXMLError());              
      }
      return 6;
  }	
    
  /**
   * Check whether appending newChild as the last child node maintains infoset validity.
   *
   */
  public short canAppendChild(Node newChild) {
    switch (flags & 7) {
      case 1:
        if ((newChild != null) && (newChild.getParentNode() == null)) {
          short newChildNodeType = newChild.getNodeType();

          if ((newChildNodeType != Node.ELEMENT_NODE) && (newChildNodeType != Node.TEXT_NODE)) {
            return 5;
          }

          XSDElement element = getElementDeclaration();
          if (element == null) {
            return 7;
          }

          XMLError e = new XMLError();
          XSDValidator v = setValidator(e, false);

          try {
            reportStartElement(v);
            for (XMLNode n = (XMLNode)getFirstChild(); n != null;
                    n = (XMLNode)n.getNextSibling()) {
              n.reportSAXEvents(false, v);
            }
            ((XMLNode)newChild).reportSAXEvents(false, v);
          } catch (SAXException ex) {
          }

          // SAX exceptions are ignored above; the verdict comes only from errors recorded in e,
          // where -1 means none.
          if (e.getFirstError() == -1) {
            return 5;
          } else {
            return 6;
          }
        } else {
          return 6;
        }
      case 2:
      case 4:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                21997,
                getXMLError());
    }
    return 6;
  }	
  
  /**
   * Test the node for validity relative to constraints.
   *
   */
  public short nodeValidity(short type) {
    switch(flags & 7) {
      case 1:
         // Types 1 and 2 check well-formedness over the whole subtree, type 2 adding namespace
         // checks. Other types use the schema, and only type 4 ends the element so that trailing
         // content is checked.
         if(type == 1){
             return (isWellForm(true, false))?(short) 5:(short) 6;
         }
         if(type == 2){
             return (isWellForm(true, true))?(short) 5:(short) 6;
         }
            
         XSDElement element = getElementDeclaration();
         if ( element == null ) {
             return 7;
         }
              
         XMLError e = new XMLError();
         try {
            // Deep validation here, unlike the shallow validators used by the can* checks.
            XSDValidator v = setValidator(e, true);
            reportStartElement(v);
            reportChildSAXEvents(true, v);
            if(type == 4){
                v.endElement(getNamespace(), getLocalName(), getQualifiedName());
            }  
         } catch (SAXException ex) {
         }  
         if (e.getFirstError() == -1) {
            return 5;
         } else {
            return 6;
         }            
       case 2:
       case 4:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                   21997,
                                   getXMLError());
        
      }
      return 5;
  }

  /**
   * List the local and global names of elements that are allowed as children of this node.
   *
   */
  public NameList getAllowedChildren(){
    
    XMLNameList nameList;
    XSDNode cnodes[];
    
    switch( flags & 7 ) {
      case 1:    
         XSDElement elem = getElementDeclaration();
         getDocument();
         if( elem != null ){
           cnodes = elem.getChildElements();
           if( cnodes == null){
             return null;
           }
           nameList  = new XMLNameList( cnodes.length );
           for( int i = 0; i < cnodes.length; i++){
             XSDNode xsdNode = cnodes[i];
             // Only element entries are listed, skipping nulls and other particle kinds. The list
             // can therefore hold fewer names than its capacity.
             if ((xsdNode != null) && xsdNode instanceof XSDElement) {
                 nameList.addName(xsdNode.getTargetNS(),xsdNode.getName());
             }
           }
           return nameList;
         }
         break;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return null;  
  }
  
  /**
   * List the local and global names that can legally be first child of this 
   * element node given the current schema.
   *
   */
  public NameList getAllowedFirstChildren(){
    
    XMLNameList nameList;
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         XSDElement[] cnodes;
         if( elem != null ){
           cnodes = elem.getAllowedFirstChildElements();
           if( cnodes == null){
             return null;
           }
           nameList  = new XMLNameList( cnodes.length );
           for( int i = 0; i < cnodes.length; i++){
             XSDNode xsdNode = cnodes[i];
             if ((xsdNode != null) && xsdNode instanceof XSDElement) {
                 nameList.addName(xsdNode.getTargetNS(),xsdNode.getName());
             }
           }
           return nameList;
         }
         break;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return null; 
 }
 
 /**
  * List the local and global names of elements that can legally the parents of this
  * element node.
  *
  */
  public NameList getAllowedParents(){
    
    XMLNameList nameList;
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         XSDElement[] cnodes;
         if( elem != null ){
           cnodes = elem.getAllowedParents();
           if( cnodes == null){
             return null;
           }
           nameList  = new XMLNameList( cnodes.length );
           for( int i = 0; i < cnodes.length; i++){
             XSDElement xsdNode = cnodes[i];
             nameList.addName(xsdNode.getTargetNS(),xsdNode.getName());
           }
           return nameList;
         }
         break;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return null; 
  }
  
  /**
   * List the local and global names that can legally follow this element node as
   * the next sibling given the current schema.
   *
   */
  public NameList getAllowedNextSiblings(){
    
    XMLNameList nameList;
    XMLNode parent;
    
    switch( flags & 7 ) {
      case 1:
         parent = (XMLNode)getParentNode();
         // Sibling lists come from the parent's declaration, so without an element parent there is
         // no answer.
         if(parent == null || parent.getNodeType() != ELEMENT_NODE){
           return null;
         }
         XSDElement elem = ((XMLElement)parent).getElementDeclaration();
         XSDElement[] cnodes;
         if( elem != null ){
           cnodes = elem.getAllowedNextSiblings(getNamespace(), getLocalName());
           if( cnodes == null){
             return null;
           }
           nameList  = new XMLNameList( cnodes.length );
           for( int i = 0; i < cnodes.length; i++){
             XSDNode xsdNode = cnodes[i];
             if ((xsdNode != null) && xsdNode instanceof XSDElement) {
                 nameList.addName(xsdNode.getTargetNS(),xsdNode.getName());
             }
           }
           return nameList;
         }
         break;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return null; 
 }
  
  /**
   * List the local and global names that can legally precede this element node as
   * the previous sibling given the current schema.
   *
   */
  public NameList getAllowedPreviousSiblings(){
    
    XMLNameList nameList;
    XMLNode parent;
    
    switch( flags & 7 ) {
      case 1:
         parent = (XMLNode)getParentNode();
         if(parent == null || parent.getNodeType() != ELEMENT_NODE){
           return null;
         }
         XSDElement elem = ((XMLElement)parent).getElementDeclaration();
         XSDElement[] cnodes;
         if( elem != null ){
           cnodes = elem.getAllowedPreviousSiblings(getNamespace(), getLocalName());
           if( cnodes == null){
             return null;
           }
           nameList  = new XMLNameList( cnodes.length );
           for( int i = 0; i < cnodes.length; i++){
             XSDNode xsdNode = cnodes[i] ;
             if ((xsdNode != null) && xsdNode instanceof XSDElement) {
                 nameList.addName(xsdNode.getTargetNS(),xsdNode.getName());
             }
           }
           return nameList;
         }
         break;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return null; 
  }
  
  /**
   * List the local and global names that can legally be attributes of this 
   * element node.
   *
   */ 
  public NameList getAllowedAttributes(){
    
    XMLNameList nameList;
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         if( elem != null ){
           XSDAttribute[] attributes = elem.getAttributeDeclarations();
           nameList  = new XMLNameList( attributes.length );
           for( int i = 0; i < attributes.length; i++){
             XSDAttribute xsdAttr = attributes[i];
             nameList.addName( xsdAttr.getTargetNS(), xsdAttr.getName() );
           }
           return nameList;
         }  
         break;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return null;
  }
  
  /**
   * List the local and global names that must necessarily be attributes of 
   * this element node if it is to be valid.
   *
   */
  public NameList getRequiredAttributes(){
    
    XMLNameList nameList;
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         if( elem != null) {
           XSDAttribute[] attributes = elem.getAttributeDeclarations();
           nameList = new XMLNameList( attributes.length );
           for( int i = 0; i < attributes.length; i++){
             XSDAttribute xsdAttr = attributes[i];
             // Only declarations marked required are listed.
             if( xsdAttr.isRequired() )
               nameList.addName( xsdAttr.getTargetNS(), xsdAttr.getName() );
           }
           return nameList;
         }
         break;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return null;
 }
  
  /**
   * Gets the content type based on the schema.
   *
   */  
  public short getContentType(){
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         if( elem != null )
            return elem.getContentType();
         // No declaration gives EMPTY_CONTENTTYPE rather than an error.
         return EMPTY_CONTENTTYPE;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
  
    return EMPTY_CONTENTTYPE;
  }
  
  /**
   * Check whether the attribute `name` may be set to `value` by a setAttribute 
   * operation.
   *
   */
  public short canSetAttribute(String name, String value){
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         if( elem == null ){
           return 7;
         }
         // setAttribute has no namespace argument, so the checks use the empty namespace.
         if ( (isWellFormAttr("",name)==false) ||          
                 (isValidAttr("",name,value)==false) ) {
            return 6;
         } else {
             return 5;
         } 
         
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
     }
     
    return 0;
  }
 
  /**
   * Check whether the Attr newAttr may be assigned as an attribute 
   * of this element by a setAttributeNode operation.
   *
   */
  public short canSetAttributeNode(Attr newAttr){
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         if( elem == null ){
           return 7;
         }
         String nameToSet = newAttr.getName();
         String nsURI     = ((XMLAttr)newAttr).getNamespace();
         String value     = newAttr.getValue();
        
         if (isValidAttr(nsURI, nameToSet, value) == true) {             
             return 5;
        }
        return 6;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }

    return 7;
 }
 
  /**
   * Check whether the attribute with namespaceURI `uri` and `qualifiedName` 
   * may be set to `value` by a setAttributeNS operation.
   *
   */
  public short canSetAttributeNS(String namespaceURI, String qualifiedName, 
                                 String value){
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         if( elem == null ){
           return 7;
         }
         // The prefix is dropped before the check: "p:size" is checked as "size" in namespaceURI.
         qualifiedName = XMLUtil.getRawLocalName(qualifiedName);
         if (isValidAttr(namespaceURI, qualifiedName, value) == true) {
            return 5;
         }
         return 6;
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
  
    return 7; 
  }

  /**
   * Check whether the attribute with name is considered legal by the local schema or
   * content model for removeAttribute removal to be OK.
   *
   */
  public short canRemoveAttribute(String name){
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         if( elem == null ){
           return 7;
         }

         XSDAttribute xsdAttrDecl = elem.getAttributeDeclaration("", name);
         // Undeclared attributes and the FAKE_ATTR placeholder may always be removed. Only a
         // required declaration refuses removal.
         if( xsdAttrDecl == null || xsdAttrDecl == XSDAttribute.FAKE_ATTR ){
           return 5;
         } else if( xsdAttrDecl.isRequired() ){
           return 6;
         } else { 
          return 5;
         }
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return 7;
  }
  
  /**
   * Check whether the attribute with namespaceURI `uri` and `localName` is 
   * considered legal by the local schema or content model for removeAttributeNS 
   * removal to be OK.
   *
   */
  public short canRemoveAttributeNS(String namespaceURI, String localName){
    
    switch( flags & 7 ) {
      case 1:
         XSDElement elem = getElementDeclaration();
         if( elem == null ){
           return 7;
         }
         
         XSDAttribute xsdAttrDecl = elem.getAttributeDeclaration(namespaceURI, localName);
         if( xsdAttrDecl == null || xsdAttrDecl == XSDAttribute.FAKE_ATTR){
           return 5;
         } else if( xsdAttrDecl.isRequired() ){
           return 6;
         } else{
           return 5;
         } 
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return 7;    
  }
  
  /**
   * Check whether the attribute contained in `refNode` is considered legal by the
   * local schema or content model for removeAttributeNode removal to be OK. 
   *
   */
  public short canRemoveAttributeNode(Node refNode){
    
    switch( flags & 7 ) {
      case 1:
         XMLAttr attr = (XMLAttr)refNode;
         return canRemoveAttributeNS(attr.getNamespaceURI(),
                                     XMLUtil.getRawLocalName(attr.getName()));
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return 7;       
  }
 
  /**
   * Check whether this node will validate when replaced by a content whose 
   * textContent is set to the DOMString that this method receives as a 
   * parameter.
   *
   */
  public short canSetTextContent(String setVal){
    
    switch( flags & 7 ) {
      case 1:
          XSDElement element= getElementDeclaration();
          if( element == null ){
             // Without a declaration any text is accepted (5), while the other checks answer 7 in
             // that case.
             return 5; 
          }else{
            try{
               XSDSimpleType simpleType;
               XSDNode node = element.getType();
               // isNodeType(2) selects a simple type. Otherwise the complex type's simple content
               // type is used, which may be null.
               if(node.isNodeType(2) ){
                  simpleType = (XSDSimpleType)node;
                 }else{
                   XSDComplexType ctype = (XSDComplexType)node;
                   simpleType = ctype.getSimpleType();
               }
               String fixedVal = element.getFixedVal();
               if( fixedVal != null ){
                 if( simpleType.compareValues( fixedVal, setVal) != 0 )
                   return 6;
                 else return 5;
               }else{
                   if (simpleType != null) {
                     simpleType.validateValue(setVal);
                   }
                 return 5;
              }
            }catch(Exception ex){
                 return 6;
           }
       }
       case 4:
       case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return 7;
  }
  
  
  /**
   * Check whether an element is defined.
   *
   */
  public short isElementDefined(String refNodeNSName){
    switch( flags & 7 ) {
        case 1:
            // The argument is looked up as a local name in the empty namespace.
            if(getElementDeclaration(refNodeNSName, "") != null){
                return 5;  
            }else{
                return 6;
            }
        case 4:
        case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());        
    }
    return 7;
  }
  
  /**
   * Check whether an element with the given namespace is defined.
   *
   */
  public short isElementDefinedNS(String refNodeNS, String refNodeLocal){
    switch( flags & 7 ) {
        case 1:
            if(getElementDeclaration(refNodeLocal,refNodeNS) != null){
                return 5;  
            }else{
                return 6;
            }
       case 4:
       case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                  21997,
                                  getXMLError());
    }
    return 7;  
  }  
  
  
  /**************************************************************************/
  /**
   * Gets the QxName for this element
   *
   * @return the namespace cache name
   */
  public QxName getQName() {
    QxName ret = null;
    switch (flags & 7) {
      case 1:
        ret = xdkGetQxName();
        break;
      case 2:
        // Native and content-manager nodes build a new QxName on each call. Only the in-memory
        // kind returns the stored one.
        ret = QxNameHash.create(getNamespace(), getNodeLocalName(),
                                getNodePrefix(), getNodeName());
        break;
      case 4:
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        ret = QxNameHash.create(cm.getNamespaceURI(), cm.getLocalName(), cm.getPrefix());
        break;
    }
    return ret;
  }

  /**
   * Set the tag name for this element node.
   *
   */
  public void setTagName(String theNS, String theTagName) {
    switch ( flags & 7) {
      case 1:
        // The QxName is built directly, not through the document's createQxName, so no name
        // validation runs.
        xdkSetQxName(new QxName(theNS, theTagName));
        if (isScalable()) {          
          xdkModNode();                
        }        
        break;
      case 4:
        ContentManager  cm = getContentMgr();
        cm.seek(data[2]);
        cm.setQName(theNS, theTagName);
        break;
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997, getXMLError());
    }

    return;
  }

  /**
   * Retrieves the expanded name for this element node.
   *
   */
  public String getExpandedName() {
    String nsURI = getNamespace();

    // Example: namespace "urn:x" with local name "a" gives "urn:x:a". No namespace gives just "a".
    if ((nsURI != null) && (!nsURI.equals(""))) {
      return (nsURI + ":" + getLocalName());
    } else {
      return getLocalName();
    }
  }

  /**
   * Retrieves the first attribute node for this element node.
   *
   */
  public XMLNode getFirstAttribute() {
    switch (flags & 7) {
      case 1:
         return (XMLNode)xdkGetFirstAttr();
      case 4:
         ContentManager cm = getContentMgr();
         Object obj = xdkGetFirstAttr();
         if (obj != null) {
            XMLDocument doc = getDocument();
            XMLNode theattr = (XMLNode) doc.createNodeFromAddress(obj, cm);
            return theattr;
         }
         // falls through when there is no attribute
      case 2:
         // Native nodes, and content-manager nodes without attributes, answer with item 0 of a new
         // attribute list.
         XMLAttrList attrList = (XMLAttrList)getAttributes();
         if (attrList != null) {
            return (XMLNode)attrList.item(0);
         } else {
            return null;
         }
    }

    return null;
  }

  /**
   * Gets the next element node with the same tag name.
   * This method is meant to be used by tools (such as XSL) to
   * access next element of the same kind while processing a
   * container.
   *
   */
  public XMLElement getNextSiblingByName() {
    XMLElement nextElem = null;
    XMLNode sibling = null;
    // Names are compared as QxName values. Siblings that are not elements are skipped.
    QxName curName = getQName();
    sibling = (XMLNode)getNextSibling();

    while (sibling != null) {
      if (sibling instanceof XMLElement) {
        if (((XMLElement)sibling).getQName().equals(curName)) {
          nextElem = (XMLElement)sibling;
          break;
        }
      }
      sibling = (XMLNode)sibling.getNextSibling();
    }
    return nextElem;
  }

  /**
   * Resolves a namespace prefix in the scope of this element.
   *
   */
  public String resolveNamespacePrefix(String prefix) {
      switch (flags & 7) {
        case 1:
        case 4:
          // "xml" and "xmlns" are fixed, and "#default" stands for the empty prefix. The element's
          // own name is tried first, then its declarations, then element ancestors.
          if (prefix.equals("xml")) {
            return "http://www.w3.org/XML/1998/namespace";
          }
          if (prefix.equals("xmlns")) {
            return "http://www.w3.org/2000/xmlns/";
          }
          String currentPrefix = getPrefix();
          if (prefix.equals(currentPrefix) ||
              (prefix.equals("#default") && (currentPrefix == null || currentPrefix.equals(""))) ) 
          {
             return getNamespace();
          }
          else {
             String attrname   = prefix;
             if (prefix.equals("#default")) {
                attrname = "xmlns";
             }
             XMLAttr attr = (XMLAttr)getFirstAttribute();
             while (attr != null) {
                // For "#default" the declaration sought is the one with local name "xmlns", that
                // is xmlns="...".
                if (attr.isNodeFlag(XMLBASE_ATTR) && attrname.equals(attr.getLocalName())) {
                   return attr.getValue();
                }
                attr = attr.getNextAttribute();
             }
             XMLNode parent = (XMLNode)getParentNode();
             if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
                return ((XMLElement)parent).resolveNamespacePrefix(prefix);
             } else {
                return null;
             }
          }
       case 2:
          // The native call takes null for the default namespace.
          if(prefix.equals("#default")){
              prefix = null;
          }
          return xdbResolveNSPrefix(xdbGetCtx(), nodeId, prefix);
      }
      return null;
  }

  /**
   * Retrieves a list of all child element nodes with the specified tag name.
   *
   */
  public NodeList getChildrenByTagName(String tagname) {
    XMLNode theNode ;
    XMLNodeList np;
    boolean isStar = false;
    String sname;
    String nodename;

    switch (flags & 7) {      
      case 1:
        // Names are interned so they can be compared with ==. "*" matches every child, including
        // text and comments.
        sname = tagname.intern();
        np = new XMLNodeList();
        theNode = xdkGetFirstChild();
        isStar  = tagname.equals("*");
        while (theNode != null) {
          nodename = theNode.getNodeName().intern();
          if (isStar || (nodename == sname)) {
            np.addNode(theNode);
          }
          theNode = theNode.xdkGetNextNode();
        }
        return np;
      case 4:
        sname = tagname.intern();
        np = new XMLNodeList();
        theNode = (XMLNode)getFirstChild();
        isStar  = tagname.equals("*");
        while (theNode != null) {
          nodename = theNode.getNodeName().intern();
          if (isStar || (nodename == sname)) {
            np.addNode(theNode);
          }
          theNode = (XMLNode)theNode.getNextSibling();
        }
        return np;
      case 2:
        long xdbNid = xdbGetChildrenByTagName(xdbGetCtx(), nodeId, tagname, null);
        if (xdbNid != 0L) {
          return new XMLNodeList(getDocument(), xdbNid);
        } else {
          return null;
        }
        
    }
    return null;
  }

  /**
   * Retrieves a list of all child element nodes with the specified
   * node name and namespace URI.
   *
   */
  public NodeList getChildrenByTagName(String localname, String namespaceURI) {
    XMLNode theNode ;
    XMLNodeList np;
    String sname;

    switch (flags & 7) {
      case 1:
      case 4:
        sname = localname.intern();
        np = new XMLNodeList();
        theNode = (XMLNode)getFirstChild();

        if (namespaceURI != null) {
          namespaceURI = namespaceURI.intern();
        }

        while (theNode != null) {
          // Elements match on local name and namespace through checkNamespace. Other children
          // match when their node name is the very string instance of the interned localName.
          if ((theNode instanceof XMLElement)) {
            if (((XMLElement)theNode).checkNamespace(sname, namespaceURI)) {
              np.addNode(theNode);
            }
          } else if (theNode.getNodeName() == sname) {
            np.addNode(theNode);
          }
          theNode = (XMLNode)theNode.getNextSibling();
        }
        return np;
      case 2:
        long xdbNid = xdbGetChildrenByTagName(xdbGetCtx(), nodeId, localname, namespaceURI);
        if (xdbNid != 0L) {
          return new XMLNodeList(getDocument(), xdbNid);
        } else {
          return null;
        }        
    }
    return null;
  }

  /**
   * Reports SAX Events
   *
   */
  public void reportSAXEvents(ContentHandler handler) throws SAXException {
    // A LAZY_NODE without UPDATED_CONTENT is replayed straight from its reader at its offset,
    // without building child nodes.
    if (isNodeFlag(LAZY_NODE) && !isNodeFlag(UPDATED_CONTENT)) {
      // replay the element from the underlying reader
      InfosetReader2 reader = xdkGetReader();
      reader.seekFromObject(xdkGetOffset());
      reportSAXEvents(reader, handler);
    } else {
      // Otherwise the DOM is walked, with the locator pointing at this element for error reports.
      getDOMLocator().setCurrentNode(this);
      reportStartElement(handler);
      reportChildSAXEvents(true, handler);
      reportEndElement(handler);
    }
  }

  private void reportSAXEvents(InfosetReader reader, ContentHandler handler)
                throws SAXException {

    // Entered with the reader on this element's start event. It returns after the matching end
    // event.
    SAXAttrList attrs = (SAXAttrList) reader.getAttributes();
    QxName qname = (QxName) reader.getQName();
    
    String eqn = qname.getQName();
    String en  = qname.getLocalPart();
    String ns  = qname.getNamespaceURI();

    handler.startElement(ns, en, eqn, attrs);
    
    reader.next();
    int eventType = reader.getEventType();

    innerloop:
    while (true) {
        // A nested element (1) is reported recursively and returns on its own end event, so the
        // next() below moves past it. Code 12 is passed on as characters like 4, and unlisted
        // codes are skipped.
        switch (eventType) {
        case 1: // element
            reportSAXEvents(reader, handler);
            break;
        case 4: // characters
            handler.characters(reader.getData(), reader.getDataStart(),
                               reader.getDataLength());
            break;
        case 12:
            handler.characters(reader.getData(), reader.getDataStart(),
                               reader.getDataLength());
            break;
        case 3: // processing instruction
            qname = (QxName) reader.getQName();
            handler.processingInstruction
              (qname.getQName(), reader.getValue());
            break;
        case 5: // comment
            // Comments reach the handler only if it also implements LexicalHandler.
            if (handler instanceof LexicalHandler) {
                ((LexicalHandler)handler).comment( reader.getData(), reader.getDataStart(),
                                                   reader.getDataLength());
            }
            break;
        case 6: // whitespace
            handler.ignorableWhitespace(reader.getData(), reader.getDataStart(),
                                        reader.getDataLength());
            break;
        case 2: // end element
            break innerloop;
        }
        reader.next();
        eventType = reader.getEventType();
    }
    
    handler.endElement(ns, en, eqn);
  }
  
  /**
   *  This method validate the current element and all it's
   *  children against the DTD. Note that this is a method
   *  local to this element and different from the validate
   *  method on XMLDocument.
   *
   * @param dtd The dtd document to vaildate against.
   * @return True, if the element validates. False, otherwise.
   */
  public boolean validateContent(DTD dtd) {
    switch (flags & 7) {
      case 1:
        QxName   qname  = xdkGetQxName();
        // The DTD is searched by qualified name. An element it does not declare counts as valid.
        ElementDecl ed  = dtd.findElementDecl(qname.getQName());

        if (ed == null) {
          return true;
        } else {
          return ed.validateContent(this);
        }
      case 4:
      case 2:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                  21997, getXMLError());
    }
    return false;    
  }

  /**
   *  This method validates the current element and all it's
   *  children against the XML Schema. Note that this method
   *  is local to this element compared to a validate method
   *  on the XMLDocument which validates the complete document.
   *
   * @param schema to be used for validation.
   * @return True, if the element validates. False, otherwise.
   */
  public boolean validateContent(XMLSchema schema)
    throws XMLParseException {
    return (validateContent(schema, "ORACLE_XSD_StrictValidation"));
  }


  /**
   * Validates the current xml element including it's children
   *  against the grammar specified in the form of an XSDValidator.
   *
   * @param validator configured to validate against the required schema.
   * @return True, if the element validates. False, otherwise.
   */
  public boolean validateContent(XSDValidator validator)
    throws XMLParseException {

    XMLError err = getXMLError();
    // The document's shared error object is reset first, so earlier errors are dropped. The result
    // is true only if this run records none.
    err.reset();

    // A DocumentBuilder is chained behind the validator for the run and detached afterwards.
    DocumentBuilder db = new DocumentBuilder();
    db.setNodeFactory((XMLDocument)getOwnerDocument());
    db.setValidator(validator);
    validator.addContentHandler(db);
    try {
      validator.setError(err);
      this.reportSAXEvents((ContentHandler)validator);
    } catch (SAXException e) { }

    validator.removeContentHandler(db);
    if (err.getFirstError() == -1) {
      return true;
    } else {
      // The collected errors are flushed only when validation fails.
      err.flushErrors();
      return false;
    }

  }

  /**
   * returns an expanded XMLElement.
   *  if returnElement is true, then the expanded element is returned. otherwise 'this' 
   * is just returned!!
   */
  public XMLNode validateContent(XSDValidator validator, boolean returnElement)
    throws XMLParseException {

    XMLNode retElem = this;
    DocumentBuilder db = null;

    // With returnElement, a DocumentBuilder that keeps PSVI rebuilds the subtree and its root is
    // returned; otherwise this element is returned. No error sink is set here.
    if (returnElement) {
        db = new DocumentBuilder();
        db.setNodeFactory((XMLDocument)getOwnerDocument());
        db.setValidator(validator);
        db.setPSVI(true);
        validator.addContentHandler(db);
    }

    try {
      this.reportSAXEvents((ContentHandler)validator);
    } catch (SAXException e) { }

    validator.removeContentHandler(db);
    if (returnElement) {
        retElem = db.getRoot();
    }
    return retElem;
  }
    
  /**
   *  This method validates the current element and all it's
   *  children against the XML Schema. Note that this method
   *  is local to this element compared to a validate method
   *  on the XMLDocument which validates the complete document.
   *
   * @param schema to be used for validation.
   * @param validationMode the validation mode
   * @return True, if the element validates. False, otherwise.
   */
  public boolean validateContent(XMLSchema schema, 
                                 String    validationMode)
    throws XMLParseException {

    XMLError err = getXMLError();
    err.reset();
    XSDValidator validator = null;
    try {
        validator = new XSDValidator();
    } catch (XSDException ex) {
    }
    validator.setXMLProperty("fixedSchema", schema);
    validator.setXMLProperty("validationMode", validationMode);
    try {
      validator.setError(err);
      this.reportSAXEvents((ContentHandler)validator);
    } catch (SAXException e) { }

    if (err.getFirstError() == -1) {
      return true;
    } else {
      err.flushErrors();
      return false;
    }

  }
    
  
  public void freeNode() {
    
    switch (flags & 7) {
      case 1:
        // Only a reader-backed node in a read-only document is trimmed. The first child is
        // replaced by its offset so it is read again on next access, and the last child is
        // cleared.
        if (isNodeFlag(2048)) {
          XMLDocument doc = getDocument();
          if (doc.isReadOnly()) {
            // keep only the offset of the first child so it can be re-read
            Object o = data[(int)nodeId + ELEM_FIRSTCHILD];
            if (o instanceof XMLNode) {             
              data[(int)nodeId + ELEM_FIRSTCHILD] = ((XMLNode) o).xdkGetOffset();
              data[(int)nodeId + ELEM_LASTCHILD] = null;
            } else {
              return;
            }
          }
        }
        break;
      case 2: 
        // The native kind closes its xdb node and sets flag 1024.
        xdbCloseNode(xdbGetCtx(), nodeId);
        setNodeFlag(1024);
        break;
    }
    return;
  }
  
  /**
   * Writes start event 1, the attributes, the children when deep, then end event 2.
   * Content-manager nodes take the xti variant.
   */
  void writeNodeInfo(final InfosetWriter writer, final boolean deep, final boolean inle) {

    if ((flags & 7) == 4) {
       xtiWriteNodeInfo(writer, deep, inle);
       return;
    }

    // A deep write to a StreamWriter of a node flagged 2048 and not 64 copies the element straight
    // from its reader.
    if (deep && (writer instanceof StreamWriter) && 
                isNodeFlag(2048) &&
        !isNodeFlag(64)) {

      InfosetReader2 reader = xdkGetReader();
      reader.seekFromObject(xdkGetOffset());
      ((StreamWriter)writer).writeElement(reader);
      return;
    }
    
    writer.createEvent(1);
    writer.setQName(xdkGetQxName());

    // A type name is written only when one is stored, which is what flag 16384 means.
    if (isNodeFlag(16384)) {
      writer.setTypeName(xdkGetTypeQxName());
    }
    writer.setPrimitiveTypeId(getPrimitiveTypeId());

    writer.setGlobal(isNodeFlag(8388608));
    writer.setNilled(isNodeFlag(4194304));

    // A CXMLWriter gets the start event saved first and each attribute as its own event. Other
    // writers take the attributes on the start event before it is saved.
    if (writer instanceof CXMLWriter) {
       writer.save();
       XMLAttr xmlAttr = (XMLAttr)xdkGetFirstAttr();
       while (xmlAttr != null) {
           xmlAttr.writeNodeInfo(writer, false, false);
           xmlAttr = (XMLAttr)xmlAttr.xdkGetNextNode();
       }    
    } else {
        XMLAttr xmlAttr = (XMLAttr)xdkGetFirstAttr();
        while (xmlAttr != null) {
            writer.setAttribute(xmlAttr.xdkGetQxName(), xmlAttr.getNodeValue());
            xmlAttr = (XMLAttr)xmlAttr.xdkGetNextNode();
        }
        writer.save();        
    }

    if (deep) {
      writeChildNodes(writer, inle);
    }

    writer.createEvent(2);
    writer.save();
  }


  /**
   * Same sequence for the content-manager kind, reading the attributes through the cursor. No type
   * name is written.
   */
  void xtiWriteNodeInfo(final InfosetWriter writer, final boolean deep, final boolean inle) {
      writer.createEvent(1);
      writer.setQName(xdkGetQxName());
      writer.setPrimitiveTypeId(getPrimitiveTypeId());
      writer.setGlobal(isNodeFlag(8388608));
      writer.setNilled(isNodeFlag(4194304));

      if (writer instanceof CXMLWriter) {
          writer.save();
          XMLAttr xmlAttr = (XMLAttr) getFirstAttribute();
          while (xmlAttr != null) {
              xmlAttr.writeNodeInfo(writer, false, false);
              xmlAttr = xmlAttr.getNextAttribute();
          }
      } else {
          XMLAttr xmlAttr = (XMLAttr)getFirstAttribute();
          while (xmlAttr != null) {
              writer.setAttribute(xmlAttr.getQName(), xmlAttr.getNodeValue());
              xmlAttr = xmlAttr.getNextAttribute();
          }
          writer.save();        
      }

      if (deep) {
          writeChildNodes(writer, inle);
      }

      writer.createEvent(2);
      writer.save();
  }

  
  void readNodeInfo(final InfosetReader reader, final boolean deep) {

    xdkSetQxName((QxName)reader.getQName());

    // Any type name sets 16777216, but only a non-built-in type (id -1) is stored. Flag 16384 is
    // set first, since the type slot is read only when it is set.
    QxName typeQName = (QxName) reader.getTypeName();
    if (typeQName != null) {
      setNodeFlag(16777216);
      int builtinTypeCode = XSDSimpleType.getBuiltInTypeId(typeQName);
      if (builtinTypeCode == -1) {
        setNodeFlag(16384);
        xdkSetTypeQxName(typeQName);
      }
    }

    // -1 means the reader has no primitive type id, so the current one is kept.
    int pti = reader.getPrimitiveTypeId();
    if (pti != -1) { 
       setPrimitiveTypeId(pti);
    }
    
    setNodeFlag(8388608, reader.isGlobal());
    setNodeFlag(4194304, reader.isNilled());

    readAttrNodes(reader);

    if (deep) {
      readChildNodes(reader);
    }
  }


  /**
   * These natives take the xdb context and node id. Lookups return node id 0 for no match.
   */
  native long xdbGetAttributes(long ctx, long node);
  native String xdbGetAttrValue(long ctx, long node, String nsURI, String aname);
  native void xdbSetAttrValue(long ctx, long node, String nsURI, String aname, String value);
  native void xdbRemoveAttr(long ctx, long node, String nsURI, String aname);  
  native long xdbGetAttrNode(long ctx, long node, String nsURI, String aname);
  native long xdbSetAttrNode(long ctx, long node, long newANid);
  native void xdbRemoveAttrNode(long ctx, long node, long nid);
  native long xdbGetElementsByTagName(long ctx, long node, String nsURI, String aname);
  native boolean xdbHasAttr(long ctx, long node, String nsURI, String aname);
  native boolean xdbHasAttributes(long ctx, long node);
  native long xdbGetChildrenByTagName(long ctx, long node, String nsURI, String aname);
  native String   xdbResolveNSPrefix(long ctx, long node, String prefix);
  native void xdbNormalize(long ctx, long node);

  /**
   * Adds a new attribute.
   *
   * @param attrName the name of the attribute
   * @param value the value of the attribute
   */
  void xdkAddAttr(String attrName, String value) {
    XMLDocument doc;  
    
    // Lookup is by qualified name. An existing attribute only gets the new value; either way it
    // ends up flagged 256.
    XMLAttr child = (XMLAttr)getAttributeNode(attrName);

    if (child != null) {
      child.setNodeValue(value);
    } else {          
      doc = getDocument();
      child = (XMLAttr) doc.createNodeFromType(ATTRIBUTE_NODE);     
      
      // The new attribute has empty namespace and prefix, with attrName as both local and
      // qualified name.
      child.xdkSetQxName(doc.createQxName("", attrName, "", attrName));
      
      child.xdkSetNodeValue(value);
      xdkAddAttrNode(child);
    }
    child.setNodeFlag(256);
  }

  /**
  * Adds a new attribute.
  *
  * @param attrName the name of the attribute
  * @param value the value of the attribute
  */
  void xtiAddAttr(String attrName, String value) {
    XMLDocument doc;

    XMLAttr child = (XMLAttr)getAttributeNode(attrName);

    if (child != null) {
      child.setNodeValue(value);
    } else {
      doc = getDocument();
      ContentManager cm = doc.contentMgr;
      // The attribute is created in the content manager first, and the cursor moves to it before
      // its value is set.
      Object attr = cm.createAttribute("", attrName);
      cm.seek(attr);
      cm.setNodeValue(value);
      child = (XMLAttr) doc.createNodeFromAddress(attr, cm);
      xdkAddAttrNode(child);
    }

    child.setNodeFlag(256);
  }
  
  
  
  /**
   * Get the value of the nearest ancestor's default namespace declaration.
   * 
   */
  private String getAncestorDefaultXmlnsAttr(){
    XMLAttr attr;
    Node parent = getParentNode();
    // Every ancestor is walked, skipping non-elements, and the first xmlns value found is
    // returned. A declaration on this element itself is not considered.
    while (parent != null) {
      if (parent instanceof XMLElement) {
        attr = (XMLAttr)((XMLElement)parent).getAttributeNodeNS("http://www.w3.org/2000/xmlns/",
                                                                "xmlns");
        if (attr != null) {
          return attr.getNodeValue();
        }
      }      
      parent = parent.getParentNode();
    }
   return null;
  }
  
  
  /**
   * Adds a new attribute.
   *
   * @param nsURI the namespaceURI to use in look up
   * @param attrName the local name of the attribute
   * @param prefix the prefix of the attribute
   * @param qxName the name of the attribute, or null to build it
   * @param value the value of the attribute
   */
  void xdkAddAttrNS(String nsURI, String attrName,
                   String prefix, QxName qxName, String value) {
   XMLDocument doc;
   XMLAttr     child;

   nsURI = (nsURI == null) ? "" : nsURI;
   // If an attribute with the same namespace and local name exists, only its value changes, and
   // the prefix and qxName arguments are ignored.
   child = (XMLAttr)getAttributeNodeNS(nsURI, attrName);
   if (child != null) {
      child.setNodeValue(value);
      return;
   }
   doc   = getDocument();
   child = (XMLAttr) doc.createNodeFromType(ATTRIBUTE_NODE, nsURI, attrName);

   // Built only when no QxName is passed. Prefix "xmlns" with attrName "p" gives "xmlns:p".
   if(qxName == null){
     String qname = attrName;
     if(prefix != ""){
       qname = prefix + ":" + attrName;
     }
     
     qxName = doc.createQxName(nsURI, attrName, prefix, qname);
   }
   
   child.xdkSetQxName(qxName);
   child.xdkSetNodeValue(value);
   
   //mark xmlns and xmlns:* as namespace declarations
   if("xmlns".equals(attrName) ||
      "xmlns".equals(prefix)){
     child.setNodeFlag(XMLBASE_ATTR);
   }

   xdkAddAttrNode(child);

 }
  
 /**
  * Adds a new attribute.
  *
  * @param nsURI the namespaceURI to use in look up
  * @param attrName the local name of the attribute
  * @param prefix the prefix of the attribute
  * @param value the value of the attribute
  */
  void xtiAddAttrNS(String nsURI, String attrName, String prefix, String value) {

    XMLDocument doc;
    XMLAttr     child;
    String      qname;
    
    nsURI = (nsURI == null) ? "" : nsURI;

    child = (XMLAttr)getAttributeNodeNS(nsURI, attrName);

    if (child != null) {
      child.setNodeValue(value);
      return;
    }
    
    doc   = getDocument();
    // Prefix "xmlns" with attrName "p" gives "xmlns:p"; an empty prefix leaves just attrName.
    qname = (prefix == "") ? attrName : prefix + ":" + attrName;

    ContentManager cm = doc.contentMgr;
    Object attr   = cm.createAttribute(nsURI, qname);

    cm.seek(attr);
    cm.setNodeValue(value);
    child = (XMLAttr) doc.createNodeFromAddress(attr, cm);
    if ("xmlns".equals(attrName) ||
      "xmlns".equals(prefix)) {
      child.setNodeFlag(XMLBASE_ATTR);
    }
    xdkAddAttrNode(child);
 }
 
 /**
  * Replaces attr by a new attribute holding its DTD default value, if any.
  *
  * @return true if a default attribute was put in place
  */
 boolean xdkSetAttributeDefault(XMLAttr attr) {
    // Acts only when the DTD declares this element and a default for the attribute. The
    // replacement takes attr's place in the singly linked list, and attr is detached.
    ElementDecl ed = null;
    XMLDocument doc = getDocument();
    
    boolean ret = false;
    
    if (doc != null) {
      DTD dtd = (DTD) doc.getDoctype();
      if (dtd != null) {
        ed = dtd.findElementDecl(getNodeName());
      }
    }
    
    if (ed != null) {
      AttrDecl ad = ed.findAttrDecl(attr.getName());
      if ((ad != null) && (ad.getDefaultValue() != null)) {
        XMLAttr temp  = null;
        XMLAttr attrFirst   = (XMLAttr)xdkGetFirstAttr();
        XMLAttr newAttr = (XMLAttr)doc.createNodeFromType(ATTRIBUTE_NODE);
        newAttr.xdkSetQxName(attr.xdkGetQxName());
        // The splice: newAttr takes attr's successor, then the first-attribute slot or the
        // predecessor points at newAttr.
        newAttr.xdkSetNextNode(attr.xdkGetNextNode());
        if (attr == attrFirst) {
            xdkSetFirstAttr(newAttr);
        } else {
            // attr must be in this element's list; the walk stops only when it reaches attr.
            while (attrFirst != attr) {
                temp = attrFirst;
                attrFirst   = (XMLAttr)attrFirst.xdkGetNextNode();
            }
            temp.xdkSetNextNode(newAttr);
        }
        attr.xdkSetNextNode(null);
        newAttr.xdkSetNodeValue(ad.getDefaultValue());
        // SPECIFIED_ATTR is the specified mark set by readAttrNodes. The default is marked
        // unspecified but attached (131072), and no mutation events fire.
        newAttr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR); 
        newAttr.setNodeFlag(131072);
        newAttr.xdkSetParentNode(this);
        attr.resetNodeFlag(XMLAttr.SPECIFIED_ATTR); 
        attr.resetNodeFlag(131072);
        attr.xdkSetParentNode(null);
        ret = true;
        
      }
    }
    
    return ret;
  }
 
 
  void xdkRemoveAttr(XMLAttr child) {
    XMLAttr curAttr = (XMLAttr)xdkGetFirstAttr();
    XMLAttr prevAttr = null;
    // With AUTO_EVENTS set, the events fire before unlinking, while the attribute is still
    // in the list.
    if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
      child.fireDOMMutationEvent("DOMAttrModified",
        this, child, child.getNodeValue(), null, child.getName(), true, false, (short) 3);
      child.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
      child.fireDOMMutationEvent("DOMSubtreeModified",
        this, null, null, null, null, true, false, (short) 0);
    }
    if (child == curAttr) {
      curAttr = (XMLAttr)curAttr.xdkGetNextNode();
      xdkSetFirstAttr(curAttr);
    } else {
      // child must be in the list; the walk stops only when it reaches child.
      while (curAttr != child) {
        prevAttr = curAttr;
        curAttr = (XMLAttr)curAttr.xdkGetNextNode();
      }
      prevAttr.xdkSetNextNode(child.xdkGetNextNode());
    }
    // The removed attribute is fully detached: no successor, not specified, not attached, no
    // parent.
    child.xdkSetNextNode(null);
    child.resetNodeFlag(XMLAttr.SPECIFIED_ATTR);
    child.resetNodeFlag(131072);
    child.xdkSetParentNode(null);

    // Removing xml:base clears the element's XMLBASE_ATTR mark.
    if (isNodeFlag(XMLBASE_ATTR)) {
        if (child.getQName().equals("http://www.w3.org/XML/1998/namespace", "base")) {
            resetNodeFlag(XMLBASE_ATTR);
        }
    }
  }

  XMLAttr xtiRemoveAttr(XMLAttr attr) {
    ContentManager cm = getContentMgr();
    Object obj;
    // Cursor steps: read the attribute's successor and parent, clear both on the attribute, then
    // relink the parent's chain around it.
    cm.seek(data[2]);

    if (attr != null) {
      
      Object attrObj = attr.data[2];
      Object next;
      cm.seek(attrObj);
      next = cm.getNextSibling();

      // unlink the attribute by hand, the content manager has no remove call
      Object parent;
      parent = cm.getParent();
      cm.setParent(null);
      cm.setNextSibling(null);
      cm.seek(parent);
      
      obj = cm.getFirstAttribute();
      
      // A first attribute is skipped through the parent's first-attribute pointer. Otherwise the
      // predecessor, where the cursor sits, is pointed at the successor.
      if (obj.equals(attrObj)) {
        cm.setFirstAttribute(next);
      } else {
        cm.seek(obj);
        obj = cm.getNextSibling();
        // After relinking, the walk moves to attrObj, whose successor was cleared, so it ends
        // there. No events fire and no flags change.
        while (obj != null) {
          if (obj.equals(attrObj)) {
            cm.setNextSibling(next);
          }
          cm.seek(obj);
          obj = cm.getNextSibling();
        }
      }
    }
    return attr;
  }

  /**
   * Helper for setAttributeNode
   *
   * @param newAttr the new attribute Node
   */
  private void xdkAddAttrNodeInternal(XMLAttr newAttr) {
    // Appends at the end of the singly linked list with no duplicate check. Callers in this class
    // first update or remove any attribute with the same name.
    XMLNode p = (XMLNode)xdkGetFirstAttr();

    if (p == null) {
      xdkSetFirstAttr(newAttr);
      newAttr.xdkSetNextNode(null);
    } else {
      while (p.xdkGetNextNode() != null) {
        p = p.xdkGetNextNode();
      }
      p.xdkSetNextNode(newAttr);
      newAttr.xdkSetNextNode(null);
    }

    newAttr.xdkSetParentNode(this);
    // The value is read before the events so that DOMAttrModified carries it as the new value.
    String s = newAttr.xdkGetNodeValue();
    // New attributes are marked attached (131072) and specified (SPECIFIED_ATTR).
    newAttr.setNodeFlag(131072);
    newAttr.setNodeFlag(XMLAttr.SPECIFIED_ATTR);

    if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
      newAttr.fireDOMMutationEvent("DOMAttrModified", this, newAttr,
                                   null, s, newAttr.getNodeName(), true, false,
                                   (short) 2);
      newAttr.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
      newAttr.fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null,
                                   null, true, false,
                                   (short) 0);
    }

    // Adding xml:base sets XMLBASE_ATTR, which on an element marks its presence.
    if (newAttr.getQName().equals("http://www.w3.org/XML/1998/namespace", "base")) {
        setNodeFlag(XMLBASE_ATTR);
    }
  }

  /**
   * Helper to append the new attribute Node given parent
   *
   * @param newAttr the new attribute Node
   */
  void xdkAddAttrNode(XMLAttr newAttr) {
    // Other kinds do nothing.
    switch (flags & 7) {
      case 1:
        xdkAddAttrNodeInternal(newAttr);
        break;
      case 4:
        xtiAddAttrNodeInternal(newAttr);
    }
  }

  /**
   * Helper to append the new attribute Node given parent
   *
   * @param newAttr the new attribute Node
   */
  private void xtiAddAttrNodeInternal(XMLAttr newAttr) {
    // The first attribute is wrapped in a node only to reach its address in data[2].
    XMLNode first = getFirstAttribute();

    Object setAttrAddr = null;

    ContentManager cm;

    if (first == null) {
      cm = getContentMgr();
      cm.seek(data[2]);
      cm.setFirstAttribute(newAttr.data[2]);
    } else {
      cm = getContentMgr();
      setAttrAddr = first.data[2];
      cm.seek(setAttrAddr);
      Object next = cm.getNextSibling();

      while (next != null) {
        cm.seek(next);
        setAttrAddr = next;
        next = cm.getNextSibling();
      }

      cm.seek(setAttrAddr);
      cm.setNextSibling(newAttr.data[2]);
    }

    cm.seek(newAttr.data[2]);
    // The parent link is kept in the content manager, not in data.
    cm.setParent(data[2]);

    String s = newAttr.getNodeValue();
    newAttr.setNodeFlag(131072);
    newAttr.setNodeFlag(XMLAttr.SPECIFIED_ATTR);

    if (isDocumentFlag(XMLDocument.AUTO_EVENTS)) {
      newAttr.fireDOMMutationEvent("DOMAttrModified", this, newAttr,
                                   null, s, newAttr.getNodeName(), true, false,
                                   (short) 2);
      newAttr.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
      newAttr.fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null,
                                   null, true, false,
                                   (short) 0);
    }
    if (newAttr.getQName().equals("http://www.w3.org/XML/1998/namespace", "base")) {
        setNodeFlag(XMLBASE_ATTR);
    }
  }

  /**
   * Check to see node attributes.
   * @see XMLNode
   */
  public boolean checkTypeNSName(int nType, String namespace, String localName) {
    switch (flags & 7) {
      case 1:
        if (nType != Node.ELEMENT_NODE) {
          return false;
        }
        // In-memory names are compared by reference, so only the identical string instance
        // matches. A null argument matches anything.
        QxName qxName = xdkGetQxName();
        //checking local name and NS if not null
        if ( (localName == null || localName == qxName.getLocalPart()) &&
             (namespace == null || namespace == qxName.getNamespaceURI()) ) {
          
          return true;
        }
        break;
      case 2:
        if ((nType == Node.ELEMENT_NODE) &&
            (localName == null || localName.equals(getNodeLocalName())) &&
            (namespace == null || namespace.equals(getNamespace())) ) {
          return true;
        }
        break; 
      case 4:
        if (nType != Node.ELEMENT_NODE) {
          return false;
        }
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        //checking local name and NS if not null
        if ( (localName == null || localName.equals(cm.getLocalName())) &&
             (namespace == null || namespace.equals(cm.getNamespaceURI())) ) {
          return true;
        }
        break;
    }
    return false;    
  }

  /**
   * Helper method for getElementsByName()
   *
   * @Pre name can be "*" or valid name
   * @Pre namesapceURI can be null, "*" or valid
   * @Pre use == to compare namespaceURI and name
   */
  boolean checkNamespace(String localName, String namespaceURI) {
    // "*" is recognized by reference only. localName must not be null, since it is compared with
    // equals.
    String s = getNodeLocalName();

    if (namespaceURI == null) {  // No namespace specified
      return (localName == "*") || localName.equals(s);
    } else if ((namespaceURI == "*")) {
      return (localName == "*") || localName.equals(s);
    } else {
      return ( (localName == "*") || localName.equals(s)) &&
             namespaceURI.equals(getNamespace());
    }
  }

  /**
   * This is a helper method for
   * Element::getElementsByTagName(String name)
   */
  NodeList getElementsByTagName(String name, XMLNodeList np,
                                XMLNode rootNode) {
    // Names are compared by reference, so name must be interned to match. rootNode is tested
    // before its children, which gives document order.
    if (name == "*" || name == rootNode.getNodeName()) {
      np.addNode(rootNode);
    }

    XMLNode curNode = null;
    curNode = (XMLNode)rootNode.getFirstChild();
    while (curNode != null) {
      if (curNode.getNodeType() == Node.ELEMENT_NODE) {
        np = (XMLNodeList)getElementsByTagName(name, np,
                                               curNode);
      }
      curNode = (XMLNode)curNode.getNextSibling();
    }
    return np;
  }

  /**
   * This is a helper method for
   * Element::getElementsByTagNameNS(String namespaceURI, String localName)
   */
  NodeList getElementsByTagName(String localName, XMLNodeList np,
                                XMLNode rootNode, String namespaceURI) {
    // rootNode must be an XMLElement; callers pass only element children.
    if (((XMLElement)rootNode).checkNamespace(localName, namespaceURI)) {
      np.addNode(rootNode);
    }

    XMLNode curNode = null;
    curNode = (XMLNode)rootNode.getFirstChild();
    while (curNode != null) {
      if (curNode.getNodeType() == Node.ELEMENT_NODE) {
        np = (XMLNodeList)getElementsByTagName(localName, np,
                                               curNode, namespaceURI);
      }
      curNode = (XMLNode)curNode.getNextSibling();
    }
    return np;
  }
   
  /**
   * Returns the prefix bound to namespaceURI in the scope of this element.
   *
   * @param namespaceURI the namespace URI to look up
   */
  String getNamespacePrefix(String namespaceURI){
  // Order: the fixed xml and xmlns URIs, then this element's own default namespace, then an xmlns
  // declaration here, then ancestors. Only "#default" is returned for bindings found on elements.
  if (namespaceURI.equals("http://www.w3.org/XML/1998/namespace")) {
    return "xml";
  }
  if (namespaceURI.equals("http://www.w3.org/2000/xmlns/")) {
    return "xmlns";
  }
  if (namespaceURI.equals(getNamespace()) && getPrefix() == null) {
      return "#default";
  }
  XMLAttr attr = (XMLAttr) getFirstAttribute();
  while (attr != null) {
      if (attr.isNodeFlag(XMLBASE_ATTR) && namespaceURI.equals(attr.getValue()) && attr.getLocalName().equals("xmlns")) {
          return "#default";
      }
      attr = attr.getNextAttribute();
  }
  XMLNode parent = (XMLNode)getParentNode();
  if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
      return ((XMLElement)parent).getNamespacePrefix(namespaceURI);
  } else {
      return null;
  }
  }
 
 /**
  * Collects the prefix to namespace bindings in scope of this element.
  */
 public Hashtable getAllNamespaceAttrs() {
   XMLAttr attr;
   String valStr;
   String lNameStr;
     
   Hashtable nmsp = null;
   // Bindings are collected from the root down, so a declaration nearer this element overwrites an
   // outer one with the same prefix. The default declaration is never stored.
   XMLNode pNode = (XMLNode)getParentNode();
   if(pNode != null && pNode.getNodeType() == Node.ELEMENT_NODE){
     nmsp = ((XMLElement)pNode).getAllNamespaceAttrs();
   }
     
   if(nmsp == null){
     nmsp = new Hashtable(20);
   }     

   // The element's own prefix is stored unless it is flagged 256. An empty prefix is stored only
   // when getPrefix returns "" rather than null.
   if(!isNodeFlag(256)){
     valStr = getPrefix();
     if(valStr != null)
         nmsp.put(valStr, getNamespace());
   }
     
   attr = (XMLAttr)getFirstAttribute();
   while(attr != null){
     if(attr.isNodeFlag(XMLBASE_ATTR)){
       lNameStr = attr.getLocalName();
       if(!lNameStr.equals("xmlns"))
         nmsp.put(lNameStr, attr.getValue());
     }
   attr = attr.getNextAttribute();
   }

   return nmsp;
 }
 
 
 /**
  * Like getAllNamespaceAttrs, but an empty prefix is never stored, and declarations on this
  * element whose value is newNS are left out. Ancestors are still gathered by the one-argument
  * form.
  */
 Hashtable getAllNamespaceAttrs(String newNS) {
    XMLAttr attr;
    String valStr;
    String lNameStr;
     
    Hashtable nmsp = null;
    XMLNode pNode = (XMLNode)getParentNode();
    if(pNode != null && pNode.getNodeType() == Node.ELEMENT_NODE){
      nmsp = ((XMLElement)pNode).getAllNamespaceAttrs();
    }
     
    if(nmsp == null){
      nmsp = new Hashtable(20);
    }     

    if(!isNodeFlag(256)){
      valStr = getPrefix();
      if(valStr != null && !valStr.equals(""))
          nmsp.put(valStr, getNamespace());
    }
     
    attr = (XMLAttr)getFirstAttribute();
    while(attr != null){
      if(attr.isNodeFlag(XMLBASE_ATTR)){
        lNameStr = attr.getLocalName();
        valStr = attr.getValue();
        if(!lNameStr.equals("xmlns") && !newNS.equals(valStr))
          nmsp.put(lNameStr, attr.getValue());
      }          
      attr = attr.getNextAttribute();
    }

    return nmsp;
 }
     
     

  /**
   * Copy the node
   *
   * Option bits: 1 copies unspecified attributes too, 8 skips the children,
   * 16 keeps the type information on an in-memory copy.
   */
  XMLNode xdkCopyNode(XMLDocument doc, int options) {
    boolean copyAT = ((options & 16) == 16) ? true : false;
    XMLNode    child       = null;
    QxName     aTName      = null;
    
    // As in readAttrNodes, document flag 16384 is held only around the node's creation when there
    // is a type name to copy.
    if (copyAT) {
      aTName = (QxName)getSchemaTypeName(); 
      if (aTName != null) {
        doc.setNodeFlag(16384);
      }
    }
    
    XMLElement retVal;
    
    // Nodes flagged 256 are copied through createElement, others through createElementNS, and the
    // flag itself is copied, so the copy keeps the same naming mode.
    if (isNodeFlag(256)) {
      retVal = (XMLElement)doc.createElement(getNodeName());
    } else {
      retVal = (XMLElement)doc.createElementNS(getNamespaceURI(), getNodeName());
    }
    doc.resetNodeFlag(16384);    
 
    ContentManager cm  = null;
    if ((flags & 7) == 4) {
      cm = getContentMgr();
      cm.seek(data[2]);    
    }

    retVal.setNodeFlag(256,
                       isNodeFlag(256));

    // The type name is stored by the copy's kind. The content-manager kind has no slot for it.
    if (aTName != null) {
      switch (retVal.flags & 7) {
        case 1:
          retVal.xdkSetTypeQxName(aTName);
          break;
      }
    }

    // The primitive type id and the nilled flag are copied only with option 16 and when 16777216
    // is set.
    if (copyAT && isNodeFlag(16777216)) {
       retVal.setPrimitiveTypeId(getPrimitiveTypeId());
       retVal.setNodeFlag(16777216);
       if(isNodeFlag(4194304)) {
         retVal.setNodeFlag(4194304);
       }
     }

    XMLNode currentAttr = null;
    
    switch(flags & 7) {
        case 1:
            currentAttr = (XMLNode) xdkGetFirstAttr();
            break;
        case 4:
            Object obj = xdkGetFirstAttr();
            if(obj != null) {
                currentAttr = getDocument().createNodeFromAddress(obj, cm);
            }
            break;
    }

    // Unless option 1 is given, attributes not marked specified (SPECIFIED_ATTR) are skipped.
    if (currentAttr != null) {
      while (currentAttr != null) {

        // skip attributes that were not specified unless all are copied
        if ( ((options & 1) != 1) &&
             !(currentAttr.isNodeFlag(XMLAttr.SPECIFIED_ATTR))) {
          switch(flags & 7) {
            case 1:
                currentAttr = currentAttr.xdkGetNextNode();
                break;
            case 4:
                currentAttr = (XMLNode) currentAttr.getNextSibling();
                break;
          }
          continue;
        }
        // Attributes are copied with option 8 cleared and option 4 added.
        child = currentAttr.xdkCopyNode(doc, ((options & ~8) | 4));
        retVal.xdkAddAttrNode((XMLAttr)child);

        // The specified mark is copied from the source, overriding the one set by xdkAddAttrNode.
        if (currentAttr.isNodeFlag(XMLAttr.SPECIFIED_ATTR)) {
          child.setNodeFlag(XMLAttr.SPECIFIED_ATTR);
        } else {
          child.resetNodeFlag(XMLAttr.SPECIFIED_ATTR);
        }

        switch(flags & 7) {
            case 1:
                currentAttr = currentAttr.xdkGetNextNode();
                break;
            case 4:
                currentAttr = (XMLNode) currentAttr.getNextSibling();
                break;
        }
      }
    }

    // User data handlers see the copy before any children are added.
    callUserDataHandlers(getUserDataHandlerOpcode(options), retVal);
    
    // Option 8 copies the element and its attributes only.
    if ( (options & 8) == 8) {
      return retVal;
    }    

    // When both the document and this in-memory node are reader-backed and the node is not flagged
    // 64, the children are copied by offset instead of node by node.
    if ((doc.isNodeFlag(2048)) && 
        (isNodeFlag(2048)) &&
        (!isNodeFlag(64)) &&
        ((flags & 7) == 1)) {
      return getDocument().xdkCopyOffset(this, retVal);
    }

    XMLNode curChild = (XMLNode) this.getFirstChild();
    while (curChild != null) {  
      retVal.appendChild(curChild.xdkCopyNode(doc, options));
      curChild = (XMLNode)curChild.getNextSibling();
    }
    return retVal;
  }

  void print(XMLOutputStream w, boolean onEntity) throws IOException {
    XMLPrintDriver pd = new XMLPrintDriver(w);
    pd.internalPrintElement(this, false);
  }

  /**
   * Reports SAX Events
   *
   */
  void reportSAXEvents(boolean validate, ContentHandler handler) throws SAXException {

    getDOMLocator().setCurrentNode(this);
    reportStartElement(handler);
    // Children are reported only when validate is true; otherwise just the start and end of this
    // element.
    if (validate) {
        reportChildSAXEvents(true, handler);
    }
    reportEndElement(handler);
  }

  /**
   * Reports SAX Events on Children - used mostly for DOM Processing
   *
   */
  void reportChildSAXEvents(boolean defAttr, ContentHandler handler)
                 throws SAXException {
    XMLNode child = (XMLNode)getFirstChild();
    while (child != null) {
      child.reportSAXEvents(defAttr, handler);
      child = (XMLNode)child.getNextSibling();
    }
  }

  /**
   * Returns a list of all possible children for an element
   *
   */
  Vector expectedElements(DTD dtd) {
    switch (flags & 7) {
      case 1:    
        QxName   qname  = xdkGetQxName();
        ElementDecl ed  = dtd.findElementDecl(qname.getQName());

        if (ed == null) {
          return null;
        } else {
          return ed.expectedElements(this);
        }
      case 2:
      case 4:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                    21997,
                                    getXMLError());
    }
    return null;
  }

  /**
   * Every DTD default whose attribute is absent by qualified name is added through setAttributeNS
   * with an empty namespace. Like any new attribute it is then marked specified.
   */
  void checkDefaultAttributes() {
    DTD          doctype = (DTD)getDocument().getDoctype();
    ElementDecl  elem;
    String       name;

    if (doctype == null) {
      return;
    }

    elem   = doctype.findElementDecl(getNodeName());
    if (elem == null) {
      return;
    }

    Hashtable present = new Hashtable(20);
    NamedNodeMap  decls   = elem.getAttrDecls();

    if (decls != null) {
      XMLAttr attr = (XMLAttr)getFirstAttribute();
      while (attr != null) {
          name = attr.getNodeName();
          present.put(name, name);
          attr = attr.getNextAttribute();
      }
      int length = decls.getLength();
      for (int i = 0; i < length; i++) {
          AttrDecl decl = (AttrDecl)decls.item(i);
          name = decl.getNodeName();
          if (present.get(name) == null) {
            String defVal = decl.getDefaultValue();
            if (defVal != null) {
              setAttributeNS("", name, defVal);
            }
          }
      }
    }
  }

  void checkChildType(int type) throws DOMException {
    // Element children may be only these six types. Anything else raises HIERARCHY_REQUEST_ERR
    // 21003.
    switch (type) {
      case Node.CDATA_SECTION_NODE:
      case Node.COMMENT_NODE:
      case Node.ELEMENT_NODE:
      case Node.ENTITY_REFERENCE_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
      case Node.TEXT_NODE:
        return;
      default:
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                  21003,
                                  getXMLError(),
                                  XMLUtil.nodeTypeToString(type),
                                  XMLUtil.nodeTypeToString(getNodeType()));
    }
  }
  /**
   * Checks the namespace constraints on the prefix: the prefix xml may only
   * be used with the namespace "http://www.w3.org/XML/1998/namespace", and a
   * prefix requires a namespace.
   */
  void checkNamespace() {
    String prefix, namespaceURI;
    getLocalName();
    prefix = getPrefix();
    namespaceURI = getNamespaceURI(); 

    if (!"http://www.w3.org/XML/1998/namespace".equals(namespaceURI) &&
    ("xml".equals(prefix))) {
      throw new 
      XMLDOMException(DOMException.NAMESPACE_ERR, 21016,
      XMLDocument.defErr, namespaceURI, prefix);
    }

    // Checked through the getters, so outside 902 mode an empty prefix reads as null and passes.
    if ((namespaceURI == null) && (prefix != null)) {
        throw new 
        XMLDOMException(DOMException.NAMESPACE_ERR, 21016,
        XMLDocument.defErr, namespaceURI, prefix);
    }
  }
  
  
  
  private void reportStartElement(ContentHandler handler)
             throws SAXException {      
    getDOMLocator().setCurrentNode(this);
    XMLAttr attr = (XMLAttr)getFirstAttribute();
    // Every attribute goes into the list, declarations included. Those with prefix "xmlns" also
    // start a prefix mapping, so mappings precede startElement.
    SAXAttrList attrs = new SAXAttrList(4);
    
    while (attr != null) {  
      // Only prefixed declarations (xmlns:p) start a mapping; a default xmlns declaration does
      // not.
      if(attr.getNodePrefix() == "xmlns" ) {
        handler.startPrefixMapping(attr.getNodeLocalName(), attr.getValue());
      }
      
      attrs.addAttr(attr.getNodePrefix(), attr.getNodeLocalName(),
                    attr.getQualifiedName(), attr.getValue(),
                    attr.getSpecified(), 0, attr.getNamespace());
      
      attr = attr.getNextAttribute();
    }
    
    handler.startElement(getNamespace(), getNodeLocalName(), getQualifiedName(), attrs);
  }
  
  
  private void reportEndElement(ContentHandler handler) throws SAXException {
    
    handler.endElement(getNamespace(), getLocalName(), getQualifiedName());
    
    XMLAttr attr = (XMLAttr)getFirstAttribute();

    //end the prefix mappings declared on this element
    while (attr != null) {        
      if(attr.getNodePrefix() == "xmlns" ) {
        handler.endPrefixMapping(attr.getNodeLocalName());          
      }
      attr = attr.getNextAttribute();                
    }     
  }
  
 
  private XSDValidator setValidator(XMLError xe, boolean deep) 
    throws ExceptionVAL{
    XMLDocument doc = getDocument();
    XSDValidator xv = null;
    // The document's validator is shared and reset on each call, so these checks cannot run side
    // by side on one document.
    xv = doc.getValidator();
    xv.reset();
    // reset keeps the last depth asked for, so it is set on every call
    xv.setXMLProperty("ORACLE_XSD_DeepValidation", Boolean.valueOf(deep));
    try {
        xv.setError(xe);
    } catch (SAXException ex) {
    }
    XMLSchema xsdSchema = doc.getSchema();
    // A document without a schema fails with ExceptionVAL 71 "No grammar", after the validator has
    // already been reset.
    if (xsdSchema == null) {
       throw new ExceptionVAL((short) 71, "No grammar");
    }
    xv.setXMLProperty("fixedSchema", xsdSchema);
    return xv;       
  }

  
  boolean isWellForm(boolean recursive, boolean validateNS){
    XMLNode child;
    // With validateNS, the element's namespace must equal what its prefix resolves to, "#default"
    // standing for no prefix. Nodes flagged 256 skip this.
    if(validateNS && !isNodeFlag(256)){
       String nsURI = getNamespace();
       String nsURIPfx = getPrefix();
       if(nsURIPfx == null){
           nsURIPfx = "#default";
       }
       String definedNSURI = null;
       definedNSURI = resolveNamespacePrefix(nsURIPfx);
       if((nsURI == null && definedNSURI != null)||
          (nsURI != null && !nsURI.equals(definedNSURI))){  
          return false;
       }
             
      //Check for attributes.
        XMLAttr attr =(XMLAttr)getFirstAttribute();
        // Namespace declarations are not checked; every other attribute must pass isWellFormAttr.
        while(attr != null){
            if((!attr.isNodeFlag(XMLBASE_ATTR))
               && !isWellFormAttr(attr.getNamespaceURI(),attr.getName())){  
                return false;  
            }
            attr = attr.getNextAttribute();
        }
    }
    // Every child is checked, not only elements.
    if(recursive){
      child = (XMLNode)getFirstChild();
      while (child != null){
        if(!child.isWellForm(recursive,validateNS) ){
          return false;
        }
        child = (XMLNode)child.getNextSibling();
      }
    }
    return true;
  }
  
  /**
   * Get the schema declaration for this element.
   *
   */
  XSDElement getElementDeclaration(){
      
     XMLSchema xsdSchema = getDocument().getSchema();
     // Without a schema on the document, every schema check sees no declaration.
     if(xsdSchema != null){
         return xsdSchema.getElement(getNamespaceURI(), getLocalName());     
     }else {
         return null;
     }
  }
  
  private XSDElement getElementDeclaration(String nodeName, String nsURI){
      
     XMLSchema xsdSchema = getDocument().getSchema();
     if(xsdSchema != null){
         return xsdSchema.getElement(nsURI, nodeName);     
     }else {
         return null;
     }
  }
  
  /**
   * Checks the attribute against the schema declaration of this element.
   */
  boolean isValidAttr(String nsURI,String attrName, String value){
    XSDElement elemDecl;

    nsURI = ((nsURI == null) ? "" : nsURI);

    if (isWellFormAttr(nsURI,attrName)==false) {
      return false;
    }

    // For nodes not flagged 256 the prefix is stripped before the lookup: "p:size" becomes "size".
    if(!isNodeFlag(256)){
       attrName = XMLUtil.getRawLocalName(attrName);
    }
  
    elemDecl = getElementDeclaration();

    if(elemDecl == null){
      return true;
    } else {
      // An XSDException from the declaration counts as valid. Only an explicit false rejects the
      // attribute.
      try{
          if(!elemDecl.validateAttr(nsURI,attrName,value)){
              return false;
          }
          return true;
      } catch (XSDException e) {
          return true;
      }
    }
  }
  
  /**
   * Checks that the prefix of attrName is bound to nsURI.
   * @return true if the there are no prefix issues
   */
  boolean isWellFormAttr(String nsURI,String attrName){
    String prefix;
    String definedNS;

    if(isNodeFlag(256)){
       return true;
    }
    if (isNodeFlag(XMLBASE_ATTR)) {
        return true;
    }

    prefix = XMLUtil.getRawPrefix(attrName);

    // With no namespace only unprefixed names pass. Otherwise the URI must be well formed and the
    // prefix must resolve to it in scope.
    if((nsURI == null)||(nsURI == "")){
        if(prefix == ""){
            return true;
        } else {
            return false;
        }


    } else if(XSDSimpleType.isURI(nsURI)==false){
            return false;
    }
    else {
        definedNS = resolveNamespacePrefix(prefix);
        return (nsURI.equals(definedNS));
    }
  }
  
    /**
     * Builds the chain in reader order. The first attribute overwrites the first-attribute slot,
     * so any earlier attributes are dropped from the list.
     */
    void readAttrNodes(final InfosetReader reader) {

    int count = 0;
    SAXAttrList attrs = (SAXAttrList) reader.getAttributes();
    count   = attrs.count;
    XMLAttr attrNode = null;
    XMLAttr prevNode = null;

    XMLDocument doc = getDocument();
    
    for (int i = 0; i < count; i++) {

      QxName attrTypeName = (QxName) attrs.getTypeName(i);

      if (attrTypeName != null) {
        // check if it is one of the builtin types or user defined type
        int builtinTypeCode = XSDSimpleType.getBuiltInTypeId(attrTypeName);
        if (builtinTypeCode == -1) {
          doc.setNodeFlag(16384); // user-defined type
        }
      }

      attrNode = (XMLAttr) doc.createNodeFromType
                           (ATTRIBUTE_NODE, attrs.namespace[i], attrs.qname[i], this);
      if (attrs.name[i].equals("base") && attrs.namespace[i].equals("http://www.w3.org/XML/1998/namespace")) {
          setNodeFlag(XMLBASE_ATTR);
      }

      // The document flag is cleared after every attribute, so it applies to one creation only.
      doc.resetNodeFlag(16384);

      // The type name is stored only if the node was created with flag 16384.
      if (attrNode.isNodeFlag(16384)) {
        attrNode.xdkSetTypeQxName(attrTypeName);
      }

      int pti = attrs.getPrimitiveTypeId(i);
      if (pti != -1) {
         attrNode.setPrimitiveTypeId(pti);
         attrNode.setNodeFlag(16777216);
      }

      // The name from createNodeFromType is replaced by one built from all four parts.
      attrNode.xdkSetQxName(doc.createQxName(
        attrs.namespace[i], attrs.name[i], attrs.prefix[i], attrs.qname[i]));

      attrNode.xdkSetNodeValue(attrs.values[i]);

      // attrType 1 makes the attribute an ID: it is flagged through the document and its value
      // maps to this element.
      if (attrs.attrType[i] == 1) {
        doc.setIdAttributeNode(attrNode, true);
        doc.addID(attrNode.getValue(), this);
      }

      if (i == 0) {
        xdkSetFirstAttr(attrNode);
      } else {
        prevNode.xdkSetNextNode(attrNode);
      }
      prevNode = attrNode;

      attrNode.xdkSetParentNode(this);

      attrNode.setNodeFlag(131072);
      // SPECIFIED_ATTR mirrors the reader's specified bit for this attribute.
      attrNode.setNodeFlag(XMLAttr.SPECIFIED_ATTR, attrs.specified[i]);

      if ("xmlns".equals(attrs.name[i]) || "xmlns".equals(attrs.prefix[i])) {
          attrNode.setNodeFlag(XMLBASE_ATTR);
      }
    }
  }


  XMLNode xdkGetParentNode() {
    return (XMLNode)data[(int)nodeId+ELEM_PARENT];
  }

  void xdkSetParentNode(XMLNode node) {
    data[(int)nodeId+ELEM_PARENT] = node;
  }
  
  
  QxName xdkGetQxName() {  
    // The content-manager kind keeps no name in data and reads it through the cursor.
    if ((flags & 7) == 4) {
      ContentManager cm = getContentMgr();
      cm.seek(data[2]);
      return cm.getQxName();    
    } else {
      return (QxName) data[(int)nodeId + ELEM_QXNAME];
    }
  }

  void xdkSetQxName(QxName theName) {
    data[(int)nodeId + ELEM_QXNAME] = theName;
  }

  QxName xdkGetTypeQxName() {
    QxName aTN = null;
    if (isNodeFlag(16384)) {
      aTN = (QxName) data[(int)nodeId + getTypeOffset()];
    }
    return aTN;
  }

  void xdkSetTypeQxName(QxName typeQxName) {
    data[(int)nodeId + getTypeOffset()] = typeQxName;
  }
  
  XMLNode xdkGetNextNode() {   
    // Reader-backed siblings load lazily. With flag 4096 the next node follows this node's offset
    // in the reader; otherwise the slot holds a node, a NodeReference, an offset or null.
    if (isNodeFlag(2048)) {
      // the next sibling may still have to be read from the reader
      Object thisOffset = null;
      XMLNode node;
      XMLNode node2 = xdkGetParentNode();
      XMLDocument doc = getDocument();
      if (isNodeFlag(4096)) {
          resetNodeFlag(4096);    
          thisOffset = doc.getNextOffset(data[(int)nodeId + ELEM_OFFSET], xdkGetReader());
          if (thisOffset == null) {
              return null;
          }
          node = doc.createNodeFromOffset(thisOffset, xdkGetReader(), node2);
          if (node == null) {
              return null;
          }
      } else {
          // A NodeReference whose get() returns null still has its offset, so the node is rebuilt
          // from the reader.
          Object next = data[(int)nodeId + ELEM_NEXTNODE];
          if (next instanceof XMLNode) {
              return (XMLNode) next;
          }

          if (next instanceof  NodeReference) {
              NodeReference ref = (NodeReference) next;
              node = (XMLNode) ref.get();
              if (node != null) {
                  return node;
              } else {
                  thisOffset = ref.offset;
              }
          } else if (next == null) {
              return null;
          } else {
              thisOffset = next;
          }

          node = doc.createNodeFromOffset(thisOffset, xdkGetReader(), node2);
      }

      // The parent's pending next pointer is settled first. This node's next slot and the parent's
      // last child then point at the new node; scalable documents hold a NodeReference so it can
      // be rebuilt later.
      node2.updateNext();
      if (doc.scalable) {
          NodeReference ref = new NodeReference(node, thisOffset);
          xdkSetNextNode(ref);
          node2.xdkSetLastChild(ref);
      } else {
          xdkSetNextNode(node);
          node2.xdkSetLastChild(node);
      }
      node.xdkSetParentNode(node2); 

      // Back links are set unless document flag 2097152 is on.
      if (!doc.isNodeFlag(2097152)) {
          node.xdkSetPrevNode(this);
      }

      // The node handler is told of every node read. The method then runs again and returns from
      // the slot just filled, or whatever the handler left there.
      if (doc.nodeHandler != null) {
        doc.nodeHandler.reportNodeRead(node);
        return xdkGetNextNode();
      } else {
        return node;
      }
    } else {
      return (XMLNode)data[(int)nodeId + ELEM_NEXTNODE];
    }
  }

  void updateNext() {
    // Acts only with flag 4096, without 64, and with a CXMLReader on an end event (2). One step
    // then shows whether a sibling follows or another end (2 or 8) does.
    if (isNodeFlag(4096) && !isNodeFlag(64)) {
        InfosetReader2 reader = xdkGetReader();
        if (!(reader instanceof CXMLReader)) {
            return;
        }
        //make sure the current event is the end of an element
        if (reader.getEventType() != 2) {
            return;
        }

        // A following sibling's offset becomes this node's next. Otherwise this node has none, and
        // the parent settles its own next.
        reader.next();
        int eventType = reader.getEventType();
        if (eventType != 2 && eventType != 8) {
            Object offset = reader.getOffsetObject();
            resetNodeFlag(4096);
            xdkSetNextNode(offset);
        } else {
            resetNodeFlag(4096);
            XMLNode parent = xdkGetParentNode();
            if (parent != null) {
                parent.updateNext();
            }
        }
   
    }
  }
  
  
  void xdkSetNextNode(Object node) {
    data[(int)nodeId + ELEM_NEXTNODE] = node;
  }  

  XMLNode xdkGetPrevNode() {
    return (XMLNode)data[(int)nodeId+ELEM_PREVNODE];
  }

  void xdkSetPrevNode(XMLNode prevNode) {
    data[(int)nodeId + ELEM_PREVNODE] = prevNode;
  }

  XMLNode xdkGetFirstChild() {
    Object node = data[(int)nodeId + ELEM_FIRSTCHILD];
    // A stored node is returned directly. Anything else is an offset or NodeReference for
    // reader-backed nodes.
    if (node instanceof XMLNode) {
        return (XMLNode) node;
    } else {
        // Reader-backed children load lazily like siblings, and flag 32768 is cleared whenever
        // this path runs.
        if (isNodeFlag(2048)) {
            // the first child may still have to be read from the reader
            resetNodeFlag(32768);
            Object thisOffset = null;
            XMLDocument doc = getDocument();

            if (node instanceof NodeReference) {
                NodeReference ref = (NodeReference) node;
                Object obj = ref.get();
                if (obj != null) {
                    return (XMLNode) obj;
                } else {
                    thisOffset = ref.offset;
                    node = doc.createNodeFromOffset(thisOffset, xdkGetReader(), this);
                }
            } else if (node != null) {
                thisOffset = node;
                node = doc.createNodeFromOffset(thisOffset, xdkGetReader(), this);
            }

            updateNext();

            // First and last child start as the same node; the last moves on as xdkGetNextNode
            // reads more siblings.
            if (node != null) {
                if (isScalable()) {
                    NodeReference ref = new NodeReference((XMLNode) node, thisOffset);
                    xdkSetFirstChild(ref);
                    xdkSetLastChild(ref);
                } else {
                    xdkSetFirstChild(node);
                    xdkSetLastChild(node);
                }

                ((XMLNode)node).xdkSetParentNode(this);
                if (doc.nodeHandler!= null) {
                    doc.nodeHandler.reportNodeRead((XMLNode)node);
                    return xdkGetFirstChild();
                } else {
                    return (XMLNode) node;
                }
            } else {
                return null;
            }
        }
    }

    return (XMLNode)node;
  }

  void xdkSetFirstChild(Object node) {
    data[(int)nodeId + ELEM_FIRSTCHILD] = node;
  }

  XMLNode xdkGetLastChild() {
    // For reader-backed nodes the stored last child is only a starting point. The walk through
    // xdkGetNextNode reads any siblings not yet loaded.
    if (isNodeFlag(2048)) {
        XMLNode child = null;
        Object obj = data[(int)nodeId + ELEM_LASTCHILD];
        if (obj instanceof  XMLNode) {
            child = (XMLNode) obj;
        } else {
            NodeReference ref = (NodeReference) obj;
            if (ref != null) {
                child = (XMLNode) ref.get();
            }
        }
  
        // A missing or dropped last child falls back to the first child.
        if (child == null) {
            child = xdkGetFirstChild();
        }
  
        XMLNode next = child;
        while (next != null) {
            child = next;
            next = child.xdkGetNextNode();
        }
  
        return child;
    } else {
        return (XMLNode)data[(int)nodeId + ELEM_LASTCHILD];
    }
  }

  void xdkSetLastChild(Object child) {
    data[(int)nodeId + ELEM_LASTCHILD] = child;
  }



  Object xdkGetFirstAttr() {
    switch (flags & 7) {
      case 1: 
        // Only the in-memory kind stores attributes in data; the content manager returns an
        // address, not a node.
        return (XMLNode)data[(int)nodeId + ELEM_FIRSTATTR];
      case 4:
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        return cm.getFirstAttribute();
      default:
        return null;
    }
  }

  void xdkSetFirstAttr(XMLNode curFirstAttr) {
    data[(int)nodeId + ELEM_FIRSTATTR] = curFirstAttr;
  }

  int xdkGetNodeArraySize() {
    // Example: 7 base slots, 9 for a reader-backed node, plus one for a type name, giving 8 or 10.
    int baseSize = isNodeFlag(2048) ? ELEM_DATASZ + 2 : ELEM_DATASZ;
    return isNodeFlag(16384) ? baseSize + 1 : baseSize;
  }

  int getTypeOffset() {
    // The type name sits right after the base slots: data[nodeId + 7], or data[nodeId + 9] when
    // the offset and reader occupy slots 7 and 8.
    return isNodeFlag(2048) ? (ELEM_DATASZ + 2) : ELEM_DATASZ;
  }

  
  //Only for the content-manager DOM
  int xtiGetOffset() {
    ContentManager cm = getContentMgr();
    Object obj = data[2];
    // The value is the sum of the two hash codes, not a position in any stream.
    return cm.hashCode() + obj.hashCode();
  }

  
  Object xdkGetOffset() {
      return data[(int)nodeId + ELEM_OFFSET];
  }

  Object xdkGetOffsetObject() {
    return data[(int)nodeId + ELEM_OFFSET];    
  }

  InfosetReader2 xdkGetReader() {
    return (InfosetReader2) data[(int)nodeId + ELEM_READER];
  }

  void xdkSetOffset(Object offset, InfosetReader r) {
    // Flag 2048 is set together with the offset and reader, which the lazy loading paths rely on.
    setNodeFlag(2048);
    data[(int)nodeId + ELEM_OFFSET] = offset; 
    data[(int)nodeId + ELEM_READER] = r;
  }

  //NSName methods
   public String getNamespace() {
     String nsuri = null;
     switch (flags & 7) {
        case 1:
          // Unlike getNamespaceURI, an empty namespace stays "" here, and the native kind turns
          // null into "".
          return xdkGetQxName().getNamespaceURI();
        case 2: 
          nsuri = xdbGetNamespaceURI(xdbGetCtx(), nodeId);
          return  (nsuri == null) ? "" : nsuri;
        case 4: 
          ContentManager cm = getContentMgr();
          cm.seek(data[2]);
          return cm.getNamespaceURI();
     }
     
    return null;
   }

   public Attr getAttributeNode(String localName, String namespaceURI) {
     return getAttributeNodeNS(namespaceURI, localName);
   }

   public NodeList getElementsByTagName(String localName,
                                        String namespaceURI) {
     XMLNodeList nodelist;
     XMLNode rootNode = null;
     switch (flags & 7) {
       case 1:
       case 4:    
         nodelist = new XMLNodeList();
         rootNode = (XMLNode)getFirstChild();
         // Unlike getElementsByTagNameNS, a null namespace stays null, which checkNamespace treats
         // as matching any namespace.
         localName = localName.intern();
         if (namespaceURI != null) {
           namespaceURI = namespaceURI.intern();
         }
         while (rootNode != null) {
           if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
             nodelist = (XMLNodeList)getElementsByTagName(localName, nodelist,
                                                          rootNode, namespaceURI);
           }
           rootNode = (XMLNode)rootNode.getNextSibling();
         }
       
         return nodelist;         
       case 2:
         long xdbNid = xdbGetElementsByTagName(xdbGetCtx(), nodeId, namespaceURI, localName);
         if (xdbNid != 0L) {
           return new XMLNodeList(getDocument(), xdbNid);
         } else {
           return null;
         }         
     }
     return null;
  }

  public String getQualifiedName() {
    return getNodeName();

  } 
  
}
