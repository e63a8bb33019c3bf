package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.shade.dom.DOMConfiguration;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.ls.LSSerializerFilter;

/**
 * This class has all methods that handle Printing capabilities for XML Nodes.
 */

public class XMLPrintDriver implements PrintDriver
{
  /**
   * Constructs a PrintDriver for the specified XMLOutputStream
   */
  XMLPrintDriver(XMLOutputStream out)
  {
    this.out=out;
    init();
  }

  /**
   * Constructs a PrintDriver for the specified Writer
   */
  public XMLPrintDriver(Writer out)
  {
    this.out=new XMLOutputStream( out);
    init();
  }

  /**
   * Constructs a PrintDriver for the specified PrintWriter
   */
  public XMLPrintDriver(PrintWriter out)
  {
    this.out=new XMLOutputStream( out);
    init();
  }

  /**
   * Constructs a PrintDriver for the specified OutputStream
   */
  public XMLPrintDriver(OutputStream out)
  {
    this.out=new XMLOutputStream( out);
    init();
  }
  
  /**
   * Sets the encoding
   *
   */
  @Override
  public void setEncoding(String encoding)
    throws IOException
  {
    // the first encoding set is kept as the serializerEncoding
    if (serializerEncoding == null)
    {
      serializerEncoding = encoding;
    }

    out.setEncoding(encoding,true,true);
  }

  /**
   * Sets the End Of Line characters to be used
   *
   */
  public void setEOLChars(String eol)
  {
    out.setEOLChars(eol);
  }

  /**
   * Retains whitespaces and pretty prints a document
   *
   */
  public void setFormatPrettyPrint(boolean pretty)
  {
    if (pretty)
    {
      out.setOutputStyle(1);
    }
    else
    {
      out.setOutputStyle(0);
    }
  }

  /**
   * Adds schemaLocation XMLSchema Attribute onto the next printed element,
   * once only.
   */
  public void setSchemaLocation(String schemaLoc) 
  {
    this.schemaLocation = schemaLoc;
   
  }

  /*
   * Sets the LSSerializer configuration parameters
   */
  public void setConfig(DOMConfiguration params)
    throws IOException
  {
    // LSSerializer
    lsSerializer = true;

    // The parameters are cast directly to Boolean. A missing parameter throws a
    // NullPointerException, and a value of another type throws a ClassCastException.
    formatPrettyPrint =
      ((Boolean)params.getParameter(FORMAT_PRETTY_PRINT)).booleanValue();

    xmlDeclaration =
	((Boolean)params.getParameter(XML_DECLARATION)).booleanValue();

    if (formatPrettyPrint)
    {
      out.setOutputStyle(1);
    }
    else
    {
      out.setOutputStyle(0);
    }

  }

  void setFilter(LSSerializerFilter filter)
  {
    this.filter = filter;
  }

  /**
   * Prints a XMLNode based on node type
   *
   */
  public void printNode(XMLNode node)
    throws IOException
  {
    node.print( this.out, false);
    out.flush();
  }


  // This is called when the Node is a DocumentType node.
  @Override
  public void printDoctype(DTD doctype)
    throws IOException
  {
    doctype.print( this.out, false);
    out.flush();
  }

  // This is called when the node is a document node.
  @Override
  public void printDocument(XMLDocument doc)
    throws IOException
  {
    // the encoding is set prior to printXMLDecl
    setEncoding(doc.getEncoding());
    
    printXMLDecl(doc);
    printChildNodes(doc);
    out.flush();
  }


  @Override
  public void printElement(XMLElement element)
    throws IOException
  {
    internalPrintElement(element, false);
    out.flush();
  }

  /**
   * This is called when the node is a element node.
   *
   */
  public void printElement(XMLElement element, boolean printAllAttrs)
    throws IOException
  {
    internalPrintElement(element, printAllAttrs);
    out.flush();
  }

  /**
   * This is called when the node is an element node.
   *
   */
  void internalPrintElement(XMLElement elem, boolean printAllAttrs)
    throws IOException
  {
    String schemaLoc = null;
    if(schemaLocation !=null) {
	schemaLoc = schemaLocation;
	// The value is cleared first so that nested elements and later prints do not also receive it;
	// a print that fails puts it back.
	schemaLocation =null;
	// the attribute is added to a copy, so the original element is untouched
	elem = (XMLElement) elem.cloneNode(true);
	// The attribute is added to a deep copy. This avoids changing the caller's document, and it
	// also makes the copy's children print instead of the originals.
	elem.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
		"xsi:schemaLocation",schemaLoc);
    }
    try {
    this.printAllAttrs = printAllAttrs;
    int emptyFlag = 1;
    boolean mixed = out.mixed;
    int outputStyle = out.getOutputStyle();
    // These saved sizes mark where this element's namespace scope begins. They are restored after
    // the children so that bindings added here do not leak to siblings.
    int nsIndex = nsVector.size();
    int prefIndex = this.prefixCount;
    // prevSize is the first scope index owned by this element. The lookups compare against it to
    // tell a local conflict from an outer binding.
    prevSize = nsIndex;
    // nsDeclToPrint holds only this element's declarations. It is cleared before scanning and is
    // reused by each nested element.
    nsDeclToPrint.clear();

    out.writeIndent();
    out.writeChars("<");

    // First render the Ns declarations at this level into nsVector
    scanNSDecls( elem);

    String conflictPrefix= checkConflicts(elem.getNodePrefix(),
                                          elem.getNamespace(), true);
    if(conflictPrefix==null)
      out.writeChars( elem.getNodeName());
    else{
      if(!conflictPrefix.equals("")){
        out.writeChars(conflictPrefix);
        out.write(':');
      }
      out.writeChars( elem.getNodeLocalName());
    }
    if(elem.hasAttributes())
      internalPrintAttributeNodes( elem);
    // The declarations are printed after the attributes. Attribute printing removes the
    // declarations it already wrote, and checkConflicts may add new ones while resolving the
    // names.
    printNsDecls( elem);
      if(elem.hasChildNodes())
      {
        out.writeChars(">");
        emptyFlag = 0;

        // These flags decide whether the children keep mixed-content layout. Any text or entity
        // reference child also forces mixed mode, so no indentation whitespace is added around the
        // text.
        if( elem.isNodeFlag(65536))
          out.mixed = true;
        else if( !elem.isNodeFlag(131072))
          for( Node child= elem.getFirstChild();child!=null;child=child.getNextSibling())
          {
            if(child.getNodeType() ==XMLNode.TEXT_NODE ||
               child.getNodeType() ==XMLNode.ENTITY_REFERENCE_NODE)
            {
              out.mixed = true;
              break;
            }
          }

          out.writeNewLine();
          out.addIndent(1);
          if(isExtending)
            externalPrintChildNodes( elem);
          else
            internalPrintChildNodes( elem);
          out.addIndent(-1);
          out.writeIndent();
          // Mixed mode is restored after the children so that siblings of this element are laid
          // out by the parent's mode.
          out.mixed = mixed;
        }

    if(emptyFlag == 1)
      out.writeChars("/>");
    else
    {
      out.writeChars("</");
      if(conflictPrefix==null)
        out.writeChars(elem.getNodeName());
      else{
        if(!conflictPrefix.equals("")){
          out.writeChars(conflictPrefix);
          out.write(':');
        }
        out.writeChars(elem.getNodeLocalName());
      }
      out.writeChars(">");
    }

    out.writeNewLine();
    out.setOutputStyle(outputStyle);

    // Scope of NS declaration ends here, reset the global settings
    this.prefixCount = prefIndex;
    // This truncates both parallel vectors back to the outer scope. Index 0, the empty-prefix
    // entry added by init, always survives.
    nsVector.setSize(nsIndex);
    prefixVector.setSize(nsIndex);
    } catch (IOException e) {
	    // not printed: the schemaLocation stays pending
	    schemaLocation = schemaLoc;
	    throw e;
    }
  }

  // This is called when the node is a DocumentFragment node.
  @Override
  public void printDocumentFragment(XMLDocumentFragment frag)
    throws IOException
  {
    printChildNodes(frag);
    out.flush();
  }

  @Override
  // This is called when the node is a Text node.
  public void printTextNode(XMLText text)
    throws IOException
  {
    text.print( this.out, false);
    out.flush();
  }

  // This is called when the node is a comment.
  @Override
  public void printComment(XMLComment commentExpr)
    throws IOException
  {
    commentExpr.print( this.out, false);
    out.flush();
  }

  // This is called when the node is a CDATA section.
  @Override
  public void printCDATASection(XMLCDATA cdataNode)
    throws IOException
  {
    cdataNode.print( this.out, false);
    out.flush();
  }

  // This is called when the node is a processing instruction.
  @Override
  public void printProcessingInstruction(XMLPI pInstr)
    throws IOException
  {
    pInstr.print( this.out, false);
    out.flush();
  }

  // This is called when the node is an Attr node.
  @Override
  public void printAttribute(XMLAttr attr)
    throws IOException
  {
    internalPrintAttribute(attr);
    out.flush();
  }

  // This is called when the node is an Attr node.
  private void internalPrintAttribute(XMLAttr attr)
    throws IOException
  {
    // Defaulted attributes, those not specified in the document, are skipped unless printAllAttrs
    // is set.
    if(!attr.getSpecified() && (!printAllAttrs))
      return;

    // Unqualified attributes never inherit the default namespace, so they keep their plain name.
    String conflictPrefix = null;
    // namespace declarations are printed with their own name
    if(!attr.isNodeFlag(262144)){
      String ns = attr.getNamespace();
      if(ns==null||ns.equals(""))
        conflictPrefix = null;
      else
        conflictPrefix = checkConflicts(attr.getNodePrefix(), ns, false);
    }

    out.write(' ');
    if(conflictPrefix==null)
      out.writeChars(attr.getNodeName());
    else{
      if(!conflictPrefix.equals("")){
        out.writeChars(conflictPrefix);
        out.write(':');
      }
      out.writeChars(attr.getNodeLocalName());
    }
    XMLAttr.print1(this.out, attr.getNodeValue());
  }

  // This is called when the node is an EntityReference node.
  @Override
  public void printEntityReference(XMLEntityReference entityRef)
    throws IOException
  {
    entityRef.print( this.out, false);
    out.flush();
  }


  //
  // Subclasses (other than ScalableDOMPrintDriver) have their print methods
  // called for each child; otherwise children are written directly.
  //
  @Override
  public final void printChildNodes(XMLNode node)
    throws IOException
  {
    if(isExtending)
      externalPrintChildNodes(node);
    else
      internalPrintChildNodes(node);
    out.flush();
  }

  final void internalPrintChildNodes(XMLNode node)
    throws IOException
  {
    XMLNode n
      = (XMLNode)node.getFirstChild();
    
    while(n != null)
    {
      switch (n.getNodeType())
      {
        case XMLNode.ELEMENT_NODE:
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT) )
            internalPrintElement((XMLElement)n, printAllAttrs);
          break;
        case XMLNode.TEXT_NODE:
        case XMLNode.CDATA_SECTION_NODE:
        case XMLNode.ENTITY_REFERENCE_NODE:
        case XMLNode.COMMENT_NODE:
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT) )
            n.print( this.out, false);
          break;
        case XMLNode.PROCESSING_INSTRUCTION_NODE:
          // Processing instructions and the doctype are suppressed when the xml-declaration
          // parameter is false.
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT)
          && xmlDeclaration)
            n.print( this.out, false);
          break;
        case XMLNode.DOCUMENT_TYPE_NODE:
          if(xmlDeclaration)
          n.print( this.out, false);
              break;
        case XMLNode.DOCUMENT_FRAGMENT_NODE:
          internalPrintChildNodes(n);
          break;
      }
      n = (XMLNode)n.getNextSibling();
    }
  }

  // printChildNodes
  final void externalPrintChildNodes(XMLNode node)
    throws IOException
  {
    XMLNode n
      = (XMLNode)node.getFirstChild();
    
    while(n != null)
    {
      switch (n.getNodeType())
      {
        case XMLNode.ELEMENT_NODE:
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT) )
            printElement((XMLElement)n, printAllAttrs);
          break;
        case XMLNode.TEXT_NODE:
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT) )
            printTextNode((XMLText) n);
          break;
        case XMLNode.CDATA_SECTION_NODE:
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT) )
            printCDATASection((XMLCDATA)n);
          break;
        case XMLNode.ENTITY_REFERENCE_NODE:
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT) )
            printEntityReference((XMLEntityReference)n);
          break;
        case XMLNode.PROCESSING_INSTRUCTION_NODE:
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT)
          && xmlDeclaration )
            printProcessingInstruction((XMLPI)n);
          break;
        case XMLNode.COMMENT_NODE:
          if(callPrinterFilter(n) && (filter==null||filter.acceptNode(n)== LSSerializerFilter.FILTER_ACCEPT) )
            printComment((XMLComment)n);
          break;
        case XMLNode.DOCUMENT_TYPE_NODE:
          if(xmlDeclaration)
          printDoctype((DTD)n);
              break;
        case XMLNode.DOCUMENT_FRAGMENT_NODE:
          printDocumentFragment((XMLDocumentFragment)n);
          break;
      }
      n = (XMLNode)n.getNextSibling();
    }
  }

  /*
   * Returns true if no filter is set, or if the filter's whatToShow
   * includes the node's type; only then is the filter's acceptNode called.
  */
  private boolean callPrinterFilter(XMLNode n)
  {
    if (filter == null)
      return true;

    // whatToShow bits follow DOM node types, with bit (type - 1) set per type. For example, an
    // element (type 1) tests bit 0 and a comment (type 8) tests bit 7. Types outside the mask skip
    // acceptNode and are not printed.
    if ((1 << (n.getNodeType() - 1) & filter.getWhatToShow()) == 0)
      return false;
    else
      return true;

  }

  /**
   * This method scans the attribute nodes to find namespace definitions and
   * records them in prefixVector, nsVector and nsDeclToPrint
   *
   */
  private void scanNSDecls( XMLElement elem)
    throws IOException
  {
    for(XMLAttr attr= (XMLAttr)elem.getFirstAttribute(); attr!=null;attr=attr.getNextAttribute())
    {
      if(attr.isNodeFlag(262144))
      {
        String prefName = attr.getNodePrefix();
        String localName = attr.getLocalName();
        if("xmlns".equals(prefName))
        {
          addNsDeclPrinted(localName, attr.getNodeValue());
        }
        else
        {
          addNsDeclPrinted("", attr.getNodeValue());
        }
      }
    }

  }


  @Override
  public final void printAttributeNodes(XMLElement elem)
    throws IOException
  {
    internalPrintAttributeNodes(elem);
    out.flush();
  }

  /**
   * This method prints all attributes of the element. Namespace declarations
   * printed here are removed from nsDeclToPrint, so printNsDecls does not
   * print them again.
   *
   */
  private final void internalPrintAttributeNodes( XMLElement elem)
    throws IOException
  {
    for( XMLAttr attr= (XMLAttr)elem.getFirstAttribute(); attr!=null;attr=attr.getNextAttribute())
    {
      // A declaration attribute printed here is dropped from nsDeclToPrint, so printNsDecls does
      // not write it a second time.
      if(attr.isNodeFlag(262144))
      {
        if("xmlns".equals(attr.getNodePrefix()))
        {
          nsDeclToPrint.remove(attr.getNodeLocalName());
        }
        else
        {
          nsDeclToPrint.remove("");
        }
      }
      if(!isExtending)
        internalPrintAttribute( attr);
      else
        printAttribute(attr);
    }

  }

  @Override
  /**
   * flushes the underlying XMLOutputStream
   *
   */
  public void flush()
    throws IOException
  {
    out.flush();
    // finalFlush is called after flush. It is the one step here beyond the per-node flushes.
    out.finalFlush();
  }

  @Override
  /**
   * closes the underlying XMLOutputStream
   *
   */
  public void close()
    throws IOException
  {
    out.close();
  }

  /**
   * closes the underlying XMLOutputStream based on the flags
   *
   * @param   flags   a mask describing the close behavior
   *
   */
  public void close(int flags)
    throws IOException
  {
    out.close(flags);
  }

  /**
   * Prints XML Declaration and Text declaration based on the node type
   *
   */
  public void printXMLDecl(XMLDocument doc)
    throws IOException
  {
    if (!this.lsSerializer)  /* normal mode */
    {
      if(doc.version!=null)
        XMLDeclPI.printXMLDecl( this.out, doc.version, doc.encoding,
                                doc.standalone);
    }
    else /* LSSerializer */
    {
      if(this.xmlDeclaration)
      {
        if (doc.version != null)
        {
          XMLDeclPI.printXMLDecl(this.out, doc.version, doc.encoding,
                                 doc.standalone);
        }
        else
        {
          // An LSSerializer writing a document that has no version uses "1.0" and the first
          // encoding passed to setEncoding.
          XMLDeclPI.printXMLDecl(this.out, "1.0", this.serializerEncoding, 
                                 doc.standalone);
        }
      }
    }

    out.flush();
  }


  //
  // Returns the prefix to print instead of the node's own prefix, or null
  // if the node's name can be printed as it is.
  //
  protected String checkConflicts(String pref, String ns, boolean nsAutoPrefix)
    throws IOException
  {
    if(pref == null)
      pref="";

    if("xml".equals(pref))
      return null;

    // 1)Default Uri
    if(pref.equals("") && !nsAutoPrefix)
    {
      if(!ns.equals(""))
      {
        pref = lookupPrefix(ns);
        // The pref=="" test is reference equality, and nsAutoPrefix is always false in this
        // branch. A prefix found as "" is therefore only replaced when the lookup returns that
        // exact string instance, as it can for the "" entry stored by init.
        if(pref==null||(pref==""&&!nsAutoPrefix))
        {
          // no usable prefix bound to ns: generate one
          pref = resolvePrefix(ns);
          // The generated prefix is recorded in the current scope so that printNsDecls emits its
          // xmlns declaration on this element.
          addNsDeclPrinted(pref, ns);
        }
        return pref;
      }
    }
    else
    {
     // 2)prefixed name: check the prefix binding in the open scopes
     int lookup =lookupNsDecl(pref,ns);
     // For NOTFOUND and MISMATCH the prefix is declared on this element. For CONFLICT a fresh
     // prefix is generated first.
     if( lookup != NSDECL_FOUND )
     {
       if( lookup == NSDECL_CONFLICT )
       {
         pref = resolvePrefix(ns);
       }
       addNsDeclPrinted(pref, ns);
     }
     // Only a conflict changes the printed name. Otherwise the node's own qualified name is
     // printed, and its declaration, if new, is added to this element.
     if( lookup == NSDECL_CONFLICT )
       return pref;
    }

    return null;
  }

  /**
   * Record the namespace/prefix declaration to print
   *
   */
  protected void addNsDeclPrinted( String prefix, String namespace)
    throws IOException
  {
    String val = (String)nsDeclToPrint.get( prefix);

    if( val ==null  )
    {
      prefixVector.addElement( prefix);
      nsVector.addElement( namespace);
      nsDeclToPrint.put( prefix, namespace);
    }
    // same prefix but redecl in same level or different level
    else if( !val.equals( namespace) )
    {
      // Binding one prefix to two different namespaces on the same element cannot be expressed, so
      // printing stops with an IOException.
      String msg = XMLDocument.defErr.getMessage3(
        21018,
        (String)nsDeclToPrint.get( prefix), namespace, prefix);
      throw new IOException( msg);
    }

  }


  //
  // Looks up the prefix binding in all open scopes
  protected int lookupNsDecl(String pref, String uri)
    throws IOException
  {
    return lookupNsDecl( pref, uri, prefixVector.size());
  }

  /**
   * @return One of the NSDECL_* constants, such as
   * {@link #NSDECL_NOTFOUND}, {@link #NSDECL_MISMATCH},
   * {@link #NSDECL_FOUND} or {@link #NSDECL_CONFLICT}.
   */
  protected int lookupNsDecl(String pref, String uri, int endIndex)
  {
    int result = NSDECL_NOTFOUND;
    int pos;
    for(pos=endIndex-1; pos>=0; pos--)
    {
      if(pref.equals(prefixVector.elementAt(pos)))
      {
        // Redeclaration of prefix to the same URI; swallow the new declaration.
        if(uri.equals(nsVector.elementAt(pos)))
          result = NSDECL_FOUND;
        // Redeclaration of prefix to a different URI
        else
          result = NSDECL_MISMATCH;
        break;
      }
    }

    // prefix bound to a different namespace in the current element's scope
    if( result == NSDECL_MISMATCH && 
        pos >= prevSize)
      result = NSDECL_CONFLICT;

    return result;
  }

  //
  // Finds the innermost prefix bound to the uri, in all open scopes
  private String lookupPrefix(String uri)
  {
    int i;
    String prefix = null;
    // added xml namespace check for serialization of attr node with XML namespace
    if("http://www.w3.org/XML/1998/namespace".equals(uri))
    {
      return "xml";
    }

    for(i=prefixVector.size()-1; i>=0; i--)
    {
      if(uri.equals(nsVector.elementAt(i)))
      {
        prefix = (String)prefixVector.elementAt(i);
        return prefix;
      }
    }

    return null;
  }

  //
  // Generates the next "ns<n>" prefix that does not conflict
  private String resolvePrefix(String uri)
    throws IOException
  {
    String prefix = "ns"+prefixCount++;
    // prefixCount keeps growing inside one element scope. Each scope end restores it, so sibling
    // elements may reuse the same "ns<n>" names.
    while (lookupNsDecl(prefix, uri) == NSDECL_CONFLICT)
    {
      prefix = "ns"+prefixCount++;
    }
    return prefix;
  }


  /**
   * print the namespace declarations. Prefixes in a scope are retrieved
   * from nsDeclToPrint; if the prefix is not bound to the same namespace
   * in the enclosing scopes, the namespace declaration is printed.
   *
   */
  protected void printNsDecls( XMLElement elem)
    throws IOException
  {
    Enumeration e = nsDeclToPrint.keys();
    while(e.hasMoreElements())
    {
      String qname = (String)e.nextElement();
      String uri = (String)nsDeclToPrint.get( qname);
      XMLAttr attr = null;
      XMLDocument doc = (XMLDocument) elem.getOwnerDocument();
      int idx = lookupNsDecl(qname, uri, prevSize);
      if(idx != NSDECL_FOUND )
      {
          // default namespace prefix
          if( qname == null || qname.equals("") )
          {
            attr = (XMLAttr) doc.createAttribute( "http://www.w3.org/2000/xmlns/", "xmlns", uri);
          }
          else
          {
            attr = (XMLAttr) doc.createAttribute( "http://www.w3.org/2000/xmlns/", "xmlns:"+qname, uri);
          }
          // The synthesized declaration attribute is flagged before it is printed. It is never
          // attached to the document.
          attr.setNodeFlag(262144);
          if(!isExtending)
            internalPrintAttribute( attr);
          else
            printAttribute(attr);
      }
    }

  }

  private void init()
  {
    prefixVector=new Vector(10);
    nsVector=new Vector(10);
    nsDeclToPrint =new Hashtable(20);
    // Entry 0 binds the empty prefix to the empty namespace. This sentinel is what makes
    // unprefixed names in no namespace look up as FOUND.
    prefixVector.addElement("");
    nsVector.addElement("");
  }

  private boolean formatPrettyPrint = false;

  private boolean xmlDeclaration = true;

  /**
   * W3C Interface encapsulates a W3C NodeFilter
   *
   */
  private LSSerializerFilter filter = null;

  boolean printAllAttrs = false;


  //
  // variables for the XML Declaration from the
  // LSSerializer standpoint
  //
  boolean lsSerializer = false;
  String serializerEncoding = null;

  // schemaLocation to add onto the next printed element
  private String schemaLocation = null;

  static final int NSDECL_CONFLICT = 2;     // Namespace conflict found; a new prefix is needed.
  static final int NSDECL_FOUND = 1;        // The NS decl was found; no need to print it.
  static final int NSDECL_MISMATCH = 0;     // The prefix was found; but bound to a different NS.
  static final int NSDECL_NOTFOUND = -1;    // The prefix was not found.


  protected XMLOutputStream out;

  //
  // Open namespace scopes: prefixes and their namespaces, in parallel
  //

  protected Vector prefixVector;
  protected Vector nsVector;
  protected int prevSize;
  protected int prefixCount;
  protected Hashtable nsDeclToPrint;

  static final String FORMAT_PRETTY_PRINT = "format-pretty-print";
  static final String XML_DECLARATION     = "xml-declaration";

  // subclasses other than ScalableDOMPrintDriver get their print methods called per node
  private static final String xpdName = XMLPrintDriver.class.getCanonicalName().intern();
  private static final String sdpdName = 
    ScalableDOMPrintDriver.class.getCanonicalName().intern();
  private final String className = this.getClass().getCanonicalName().intern();
  /**
   * Only the two serializer classes named here write child nodes directly. Any other subclass
   * routes every node through the overridable print methods. getCanonicalName is null for
   * anonymous subclasses, so instantiating one throws a NullPointerException here.
   */
  private final boolean isExtending = !(className.equals(xpdName) || className.equals(sdpdName));
  
  
}
