package oracle.xml.shade.parser.v2;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.schema.XSDValidator;
import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.util.QxName;

import org.w3c.shade.dom.EntityReference;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;

public class DocumentBuilder 
  extends oracle.xml.shade.parser.v2.DefaultXMLDocumentHandler
  implements XMLConstants, 
             ContentHandler, 
             LexicalHandler, 
             DeclHandler
{

  public DocumentBuilder()
  {
    this.err          = new XMLError();
    this.debugFlag    = debugModeProperty;
    this.currentParent = null;
    this.pmPrefixes   = new ArrayList<String>();
    this.pmURIs       = new ArrayList<String>();
    this.pmInUse      = false;
  }

  public void reset() 
  {
    init();
    this.psvi         = false;
    this.validator    = null;
  }

  void init() 
  {
    this.currentParent = null;
    this.lastChild     = null;
    this.locator       = null;
    this.dtd           = null;
    // docf is cleared only when it is the document built by the last parse; an externally supplied
    // factory survives reset.
    if (this.doc == this.docf)
      this.docf        = null;
    this.doc           = null;
    this.root          = null;
    this.pmPrefixes.clear();
    this.pmURIs.clear();
    this.pmInUse       = false;
  }

  void setXSDValidator(XSDValidator validator)
  {
    this.validator = validator;
  }

  void setPSVI(boolean flag)
  {
    this.psvi = flag;
  }

  void setCompactDoc(boolean flag)
  {
    this.compactOff = !flag;
  }

  void useQNameLocalCache(boolean flag)
  {
    this.qnameCache = flag;
  }
           
  // SAX ContentHandler
  public void startPrefixMapping(String prefix, String uri) 
    throws org.xml.shade.sax.SAXException
  {
    // The built-in xml prefix is never recorded, since it needs no declaration.
    if (prefix.equals("xml")) return;
    this.pmInUse = true;
    this.pmPrefixes.add(prefix);
    this.pmURIs.add(uri);
  }
   
  public void endPrefixMapping(String prefix) 
    throws org.xml.shade.sax.SAXException
  {
    // Any prefix ending clears every pending mapping, not only the named one.
    if (this.pmInUse)
      {
        this.pmPrefixes.clear();
        this.pmURIs.clear();
        this.pmInUse = false;
      }
  }

  public void startElement(NSName nsName, SAXAttrList attrList) 
    throws org.xml.shade.sax.SAXException
  {
    this.startElement(nsName.getNamespace(),
                      nsName.getLocalName(),
                      nsName.getQualifiedName(),
                      attrList);
  }

  /**
   * Receive notification of the beginning of an element.
   *
   * <p>The Parser will invoke this method at the beginning of every
   * element in the XML document; there will be a corresponding
   * endElement() event for every startElement() event (even when the
   * element is empty). All of the element's content will be
   * reported, in order, before the corresponding endElement()
   * event.</p>
   *
   * <p>If the element name has a namespace prefix, the prefix will
   * still be attached.  Note that the attribute list provided will
   * contain only attributes with explicit values (specified or
   * defaulted): #IMPLIED attributes will be omitted.  The attribute
   * list will contain attributes used for Namespace declaration
   * (xmlns* attributes) only if the http://xml.org/sax/features/namespace-prefixes
   * feature is true (it is false by default, and support for a true
   * value is optional).</p>
   *
   * @param namespaceURI the Namespace URI, or the empty string if the 
   *        element has no Namespace URI or if Namespace
   *        processing is not being performed.
   * @param localName The local name (without prefix), or the
   *        empty string if Namespace processing is not being
   *        performed.
   * @param qName The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @param atts The attributes attached to the element.  If
   *        there are no attributes, it shall be an empty
   *        Attributes object.
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see org.xml.shade.sax.ContentHandler#startElement
   */
  public void startElement(String namespaceURI,
                           String localName,
                           String qName,
                           Attributes atts)
    throws org.xml.shade.sax.SAXException
  {
    // chop tree
    if (this.chopping())
      {
        this.pmPrefixes.clear();
        this.pmURIs.clear();
        this.pmInUse = false;
        return;
      }
    
    XSDSimpleType type       = null;
    ArrayList     attrTypes  = null;
    XMLElement    elem       = null;
    XMLAttr       attr       = null;
    XMLAttr       prev       = null;
    SAXAttrList   attrList   = null;
    String        prefix     = null;
    Iterator      pe         = null;
    Iterator      ue         = null;
    
    // The identity test on "strict" relies on getCurrentMode returning the same String instance;
    // an equal but distinct string would skip the typed path.
    if (this.psvi && 
        this.validator != null && 
        this.validator.getCurrentMode() == "strict")
      {
        // A node type of 2 is handled as a simple type. Anything else is cast to a complex type
        // and its simple content type, if any, is used.
        XSDNode t = this.validator.getTypeDefinition();
        if (t.getNodeType() == 2)
          type = (XSDSimpleType)t;
        else
          type = ((XSDComplexType)t).getSimpleType();
        // create element
        t = t.getNamedBaseType();
        if (t != null && !t.isBuiltInDataType())
          {
            // Flag 16384 is set on the factory only around this one createElement call, so that
            // only this element is created with it, and it is reset right after.
            this.docf.setNodeFlag(16384);
            elem = (XMLElement)this.docf.createElement(namespaceURI, qName);
            this.docf.resetNodeFlag(16384);
            elem.xdkSetTypeQxName((QxName)t.getQName());
          } 
        else
          elem = (XMLElement)this.docf.createElement(namespaceURI, qName);
        
        if (type != null)
          elem.setPrimitiveTypeId(type.getBuiltInId());
        
        XSDElement declElem = this.validator.getElementDeclaration();
        if (declElem != null)
          {
            // global element declaration
            if (declElem.isElementGlobal())
              elem.setNodeFlag(8388608);

            // nilled element
            if (this.validator.elementNilled())
              elem.setNodeFlag(4194304);
          }
        // get attribute types
        attrTypes = this.validator.getAttrTypes();
        // set main flag
        elem.setNodeFlag(16777216);
      } 
    else
      // create element
      elem = (XMLElement)this.docf.createElement(namespaceURI, qName);

    if (elem != null)
      {
        if (debugFlag)
          elem.setDebugInfo(this.locator.getLineNumber(),
                            this.locator.getColumnNumber(),
                            this.locator.getSystemId());
        
        elem.getDOMLocator().setCurrentNode(elem);
        
        if (this.dtd != null)
          {
            ElementDecl ed = this.dtd.findElementDecl(elem.getNodeName());
            if (ed != null)
              {
                int et = ed.getContentType();
                // Content types 2 and 3 from the DTD declaration mark the element with 65536;
                // every other declared type marks it with 131072. Undeclared elements get neither
                // flag.
                if (et == 3 || et == 2)
                  elem.setNodeFlag(65536);
                else
                  elem.setNodeFlag(131072);
              }
          }
        
        attrList = createSAXAttrList(atts);
        
        // add pending namespace declarations as attributes
        if (this.pmInUse)
          {
            prefix  = oracle.xml.shade.util.XMLUtil.getPrefix(qName);
            pe      = pmPrefixes.iterator();
            ue      = pmURIs.iterator();
            
            // pmPrefixes and pmURIs are parallel lists filled together, so advancing both
            // iterators in step keeps each prefix paired with its URI.
            while (pe.hasNext())
              {
                String pfx = (String)pe.next();
                String uri = (String)ue.next();
                
                String attrNSUri = null;
                String attrLName = null;
                String attrQName = null;
                
                // A mapping whose prefix is the element's own prefix is not turned into an
                // attribute.
                if (pfx.equals(prefix)) continue;
                
                // The empty prefix becomes the default declaration "xmlns"; any other prefix p
                // becomes "xmlns:p", in the xmlns namespace.
                if (pfx.equals(""))
                  {
                    attrNSUri = ""; attrLName = "xmlns"; attrQName = "xmlns";
                  }
                else 
                  {
                    attrNSUri = "xmlns"; attrLName = pfx; attrQName = "xmlns:" + pfx;
                  }

                if (attrList.indexOf(attrQName) == -1)
                  attrList.addAttr(attrNSUri,
                                   attrLName,
                                   attrQName,
                                   uri,
                                   true,
                                   0,
                                   "http://www.w3.org/2000/xmlns/");
              }
          }

        int length = attrList.count;
        for (int i = 0; i < length; i++)
          {
            // attrTypes is indexed by attribute position, so it must list attributes in the same
            // order as attrList, including any xmlns attributes appended above. An attribute with
            // no entry gets no type.
            type = null;
            if (attrTypes != null && attrTypes.get(i) != null)
              {
                type = (XSDSimpleType)
                  ((XSDSimpleType)attrTypes.get(i)).getNamedBaseType();
                if (!type.isBuiltInDataType())
                  this.docf.setNodeFlag(16384);
              }
            attr =
              (XMLAttr)this.docf.createAttribute(attrList.namespace[i],
                                                 attrList.qname[i],
                                                 attrList.values[i]);
            // The factory flag is always reset after each attribute, so one custom-typed attribute
            // does not mark the next.
            this.docf.resetNodeFlag(16384);
            
            // When the factory returns no attribute, prev is left unchanged, so the next attribute
            // is chained after the last one actually created.
            if (attr == null)
              continue;
            if (this.psvi && type != null)
              {
                attr.setPrimitiveTypeId(type.getBuiltInId());
                if (!type.isBuiltInDataType())
                  attr.xdkSetTypeQxName((QxName)type.getQName());
                attr.setNodeFlag(16777216);
              }

            // insert accordingly
            switch (elem.flags & 7) 
              {
              case 1:
                // The first attribute created links as the element's first attribute. Later ones
                // hang off prev.
                if (prev == null)
                  elem.xdkSetFirstAttr(attr);
                else
                  prev.xdkSetNextNode(attr);
                attr.xdkSetParentNode(elem);
                attr.setNodeFlag(131072);
                // Flag 65536 on an attribute reflects whether it was specified in the document
                // rather than defaulted.
                attr.setNodeFlag(65536, attrList.specified[i]);
                break;
                
              case 2:
                elem.setAttributeNode(attr);
                break;
                
              case 4:
                {
                  ContentManager cm = null;
                  if (prev == null) 
                    {
                      cm = elem.getContentMgr();
                      cm.seek(elem.data[2]);
                      cm.setFirstAttribute(attr.data[2]);
                    } 
                  else 
                    { 
                      cm = prev.getContentMgr();
                      cm.seek(prev.data[2]);
                      cm.setNextSibling(attr.data[2]);
                    }
                  cm.seek(attr.data[2]);
                  cm.setParent(elem.data[2]);
                  attr.setNodeFlag(131072);
                  attr.setNodeFlag(65536, attrList.specified[i]);
                  break;
                }

              default:
                break;
              }
            // process Id
            if (attrList.attrType[i] == 1)
              {
                elem.setIdAttributeNode(attr, true);
                this.doc.addID(attr.getValue(), elem);
              }
            if (debugFlag)
              attr.setDebugInfo(this.locator.getLineNumber(),
                                this.locator.getColumnNumber(),
                                this.locator.getSystemId());
            // xml:base attribute
            if (attrList.name[i].equals("base") &&
                attrList.namespace[i].equals("http://www.w3.org/XML/1998/namespace"))
              elem.setNodeFlag(262144);
            prev = attr;
          }
        
        // The element is linked into the current parent before it becomes the current parent.
        // lastChild is cleared because the new element has no children yet.
        this.addChild(elem);
        this.currentParent = elem;
        this.lastChild     = null;
      }
    else
      this.startChopping();
    // Pending mappings are consumed by exactly one element, whether or not it was created.
    this.pmPrefixes.clear();
    this.pmURIs.clear();
    this.pmInUse = false;
  }
  
  public void endElement(NSName nsName)
    throws org.xml.shade.sax.SAXException
  {
    endElement(nsName.getNamespace(),
               nsName.getLocalName(),
               nsName.getQualifiedName());
  }
  
  /**
   * Receive notification of the end of an element.
   *
   * <p>The SAX parser will invoke this method at the end of every
   * element in the XML document; there will be a corresponding
   * startElement() event for every endElement() event (even when the
   * element is empty).</p>
   *
   * <p>If the element name has a namespace prefix, the prefix will
   * still be attached to the name.</p>
   *
   * @param namespaceURI the Namespace URI, or the empty string if the 
   *        element has no Namespace URI or if Namespace
   *        processing is not being performed.
   * @param localName The local name (without prefix), or the
   *        empty string if Namespace processing is not being
   *        performed.
   * @param qName The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see org.xml.shade.sax.ContentHandler#endElement
   */
  public void endElement(String namespaceURI,
                         String localName,
                         String qName)
    throws org.xml.shade.sax.SAXException
  {
    // Mappings left pending by a start tag that was never paired are dropped at the end tag.
    if (this.pmInUse)
      {
        this.pmPrefixes.clear();
        this.pmURIs.clear();
        this.pmInUse = false;
      }

    if (!this.stopChopping()) return; 
    
    // For direct-link parents, the last child is stored on closing. The closed element then
    // becomes the last child of its own parent, so that the next sibling links after it.
    switch (currentParent.flags & 7)
      {
      case 1:
        // set last child & parent links
        currentParent.xdkSetLastChild(lastChild);
        lastChild = currentParent;
        if (this.debugFlag)
          currentParent.setDebugInfoEndTagLineNum(this.locator.getLineNumber());
        break;
        
      case 4:
        lastChild = currentParent;
        
        if (this.debugFlag)
          currentParent.setDebugInfoEndTagLineNum(this.locator.getLineNumber());
        break;
        
      default:
        break;
      }
    // This pops back to the parent. It relies on the parent link set in addChild; in mode 2 it
    // depends on appendChild having set that link.
    this.currentParent = (XMLNode)this.currentParent.getParentNode();
  }

  /**
   * Receive an object for locating the origin of SAX document events.
   *
   * <p>SAX parsers are strongly encouraged (though not absolutely
   * required) to supply a locator: if it does so, it must supply
   * the locator to the application by invoking this method before
   * invoking any of the other methods in the ContentHandler
   * interface.</p>
   *
   * <p>The locator allows the application to determine the end
   * position of any document-related event, even if the parser is
   * not reporting an error.  Typically, the application will
   * use this information for reporting its own errors (such as
   * character content that does not match an application's
   * business rules).  The information returned by the locator
   * is probably not sufficient for use with a search engine.</p>
   *
   * <p>Note that the locator will return correct information only
   * during the invocation of the events in this interface.  The
   * application should not attempt to use it at any other time.</p>
   *
   * @param locator an object that can return the location of
   *                any SAX document event
   * @see org.xml.shade.sax.Locator
   */
  public void setDocumentLocator(Locator locator) { this.locator = locator; }

  public Locator getLocator() { return this.locator; }

  public XMLDocument getDocument() 
  {
    if (this.root instanceof XMLDocument)
      return (XMLDocument)this.root;
    return null;
  }
  
  public XMLNode getRoot() { return this.root; }
  
  public XMLNode getCurrentNode() { return this.currentParent; }

  /**
   * Receive notification of the beginning of the document.
   *
   * <p>Creates the document node, either through the node factory
   * or directly, and makes it the root of the tree being built.</p>
   *
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see org.xml.shade.sax.ContentHandler#startDocument
   */
  public void startDocument()
    throws org.xml.shade.sax.SAXException
  {
    // A node-factory document creates the document itself, and null is fatal with message 180.
    // Otherwise a plain or THICK document is built, and the new document becomes the node factory
    // if none was set.
    if (this.docf instanceof NodeFactory.NFDocument)
      {
        doc = this.docf.createDocument();
        if (doc == null)
          throw new SAXException(this.err.getMessage0(180));
      } 
    else
      {
        // kind is compared by identity with the interned constant; setAttribute interns the
        // key and the kind value, so the literal check works for any equal string.
        if (this.kind != "oracle.xml.shade.parser.XMLDocument.THICK")
          this.doc = new XMLDocument();
        else
          this.doc = new XMLDocument(this.conn, 0L);
        
        if (this.docf == null)
          this.docf = this.doc;
      }
    
    doc.err = this.err;

    if (debugFlag)
      doc.setDebugMode(true);
    
    if (this.locator != null)
      {
        int lnum = this.locator.getLineNumber();
        doc.setStartLineNumber(lnum);
        doc.setDebugInfo(lnum,
                         this.locator.getColumnNumber(),
                         this.locator.getSystemId());
      }
           
    if (this.xmlParser != null)
      {
        Boolean exref = (Boolean)this.xmlParser.getAttribute
          ("oracle.xml.shade.parser.XMLParser.ExpandEntityRef");
        if (exref != null)
          this.expanderef = exref.booleanValue();
        
        NonValidatingParser p = this.xmlParser.parser;
        if (p.reader.xmlDecl == true)
          {
            doc.setVersion(p.reader.xmlDeclVersion);
            doc.setStandalone(p.reader.xmlDeclStandalone);
            doc.setEncoding(p.reader.xmlDeclEncoding);
            doc.setInputEncoding(p.reader.encoding);
            // With an XML declaration present, the document may already hold a first child, so
            // siblings appended later chain after it instead of replacing it.
            this.lastChild = (XMLNode)doc.getFirstChild();
          }
      }
    // explicitly disable compact flag
    if (this.compactOff)
      this.doc.setNodeFlag(33554432);
    else
      this.doc.resetNodeFlag(33554432);
    // QName cache
    this.doc.useQNameLocalCache(this.qnameCache);
    
    this.root          = doc;
    this.currentParent = doc;
    this.pmPrefixes.clear();
    this.pmURIs.clear();
    this.pmInUse       = false;
  }

  /**
   * Receive notification of the end of the document.
   *
   * <p>Finishes the links of the document node and, if a schema
   * validator is set, attaches its schema to the document.</p>
   *
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see org.xml.shade.sax.ContentHandler#endDocument
   */
  public void endDocument()
    throws org.xml.shade.sax.SAXException
  {
    switch (currentParent.flags & 7)
      {
      case 1:
        currentParent.xdkSetLastChild(lastChild);
        lastChild = null;
        doc.setDocOrdered(true);
        break;

      case 4:
        lastChild = null;
        doc.setDocOrdered(true);
        break;

      default:
        break;
      }
          
    if (locator != null)
      doc.setEndLineNumber(locator.getLineNumber());

    this.currentParent = null;
    // The document served as its own node factory only for this parse, so that link is dropped and
    // the next parse creates a fresh one.
    if (doc == docf)
      docf = null;

    if (this.pmInUse)
      {
        this.pmPrefixes.clear();
        this.pmURIs.clear();
        this.pmInUse = false;
      }
    // A schema already on the document is kept; the validator's schema fills it only when it is
    // empty.
    if (this.validator != null && doc.getSchema() == null)
      doc.setSchema(this.validator.getXMLSchema());
  }

  // LexicalHandler
  /**
   * Sets the document type node and makes it the current parent.
   *
   * @param ddd the document type node
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  public void setDoctype(DTD ddd)
    throws org.xml.shade.sax.SAXException
  {
    this.dtd = ddd;
    // The doctype is linked under the document when one exists. It then becomes the current parent
    // until endDoctype pops back.
    if (this.currentParent != null)
      this.addChild(ddd);
    this.currentParent = ddd;
  }

  /**
   * Ends the document type node and returns to its parent.
   *
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  public void endDoctype() throws org.xml.shade.sax.SAXException
  {
    // the doctype is the last child of its parent again, not a node added inside it
    this.lastChild     = this.currentParent;
    this.currentParent = (XMLNode)this.currentParent.getParentNode();
  }

  /* ================= ContentHandler ================= */
  /**
   * Receive notification of character data.
   *
   * <p>The Parser will call this method to report each chunk of
   * character data.  SAX parsers may return all contiguous character
   * data in a single chunk, or they may split it into several
   * chunks; however, all of the characters in any single event
   * must come from the same external entity, so that the Locator
   * provides useful information.</p>
   *
   * <p>The application must not attempt to read from the array
   * outside of the specified range.</p>
   *
   * <p>Note that some parsers will report whitespace using the
   * ignorableWhitespace() method rather than this one (validating
   * parsers must do so).</p>
   *
   * @param ch The characters from the XML document.
   * @param start The start position in the array.
   * @param length The number of characters to read from the array.
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see #ignorableWhitespace
   * @see org.xml.shade.sax.Locator
   */
  public void characters(char[] ch,
                         int start,
                         int length)
    throws org.xml.shade.sax.SAXException
  {
    if (this.chopIt) return;
    
    // Inside a CDATA section with retention on, characters go to a CDATA node. cDATASection does
    // not call back here in that case, so there is no loop.
    if (retainCDATA && this.cDATASectionDepth > 0) 
      {
        cDATASection(ch, start, length); 
        return;
      }

    // Consecutive character chunks merge into the preceding text node, because the parser may
    // split text arbitrarily.
    if (this.lastChild != null && this.lastChild.getNodeType() == XMLNode.TEXT_NODE)
      ((XMLText)lastChild).addText(ch, start, length);
    else 
      {
        XMLText txt = (XMLText)this.docf.createTextNode(ch, start, length);
        if (txt != null)
          {
            // add new text section
            this.addChild(txt);
            
            if (debugFlag)
              txt.setDebugInfo(this.locator.getLineNumber(),
                               this.locator.getColumnNumber(),
                               this.locator.getSystemId());
            txt.getDOMLocator().setCurrentNode(txt);
          }
      }
  }

  public void cDATASection(char cdata[], int cdmin, int cdlen)
    throws org.xml.shade.sax.SAXException
  {
    if (this.chopIt) return;

    // Without retention, CDATA content is merged as ordinary text.
    if (!this.retainCDATA)
      {
        characters(cdata, cdmin, cdlen);
        return;
      }

    // create CDATA node and append it
    XMLCDATA co =
    (XMLCDATA)this.docf.createCDATASection(new String(cdata, cdmin, cdlen));

    if (co != null)
      {
        if (debugFlag)
          co.setDebugInfo(this.locator.getLineNumber(),
                          this.locator.getColumnNumber(),
                          this.locator.getSystemId());
        co.getDOMLocator().setCurrentNode(co);
        this.addChild(co);
      }
  }

  /**
   * Receive notification of ignorable whitespace in element content.
   *
   * <p>Validating Parsers must use this method to report each chunk
   * of ignorable whitespace (see the W3C XML 1.0 recommendation,
   * section 2.10): non-validating parsers may also use this method
   * if they are capable of parsing and using content models.</p>
   *
   * <p>SAX parsers may return all contiguous whitespace in a single
   * chunk, or they may split it into several chunks; however, all of
   * the characters in any single event must come from the same
   * external entity, so that the Locator provides useful
   * information.</p>
   *
   * <p>The application must not attempt to read from the array
   * outside of the specified range.</p>
   *
   * @param ch The characters from the XML document.
   * @param start The start position in the array.
   * @param length The number of characters to read from the array.
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see #characters
   */
  public void ignorableWhitespace(char[] ch, int start, int length) 
    throws org.xml.shade.sax.SAXException
  {
    // ignore
  }

  /**
   * Receive notification of a processing instruction.
   *
   * <p>The Parser will invoke this method once for each processing
   * instruction found: note that processing instructions may occur
   * before or after the main document element.</p>
   *
   * <p>A SAX parser must never report an XML declaration (XML 1.0,
   * section 2.8) or a text declaration (XML 1.0, section 4.3.1)
   * using this method.</p>
   *
   * @param target The processing instruction target.
   * @param data The processing instruction data, or null if
   *        none was supplied.
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  public void processingInstruction(String target,
                                    String data)
    throws org.xml.shade.sax.SAXException
  {
    // Processing instructions and comments seen while the doctype is the current parent are
    // dropped.
    if (this.currentParent == this.dtd) return;
    
    XMLPI insn = (XMLPI)this.docf.createProcessingInstruction(target, data);
    if (insn != null)
      {
        this.addChild(insn);
        if (debugFlag)
          insn.setDebugInfo(this.locator.getLineNumber(),
                            this.locator.getColumnNumber(),
                            this.locator.getSystemId());
      }
  }

  /**
   * Ignored.
   *
   * @param version
   * @param encoding
   * @param standalone
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  public void setXMLDecl(String version, 
                         String encoding, 
                         String standalone)
    throws org.xml.shade.sax.SAXException
  {
  }
  
  /**
   * Ignored.
   *
   * @param version
   * @param encoding
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  public void setTextDecl(String version, String encoding)
    throws org.xml.shade.sax.SAXException
  {
  }

  /**
   * Report an XML comment anywhere in the document.
   *
   * <p>Comments inside the DTD are skipped.</p>
   *
   * @param comment The text of the comment.
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *            exception.
   */
  public void comment(String comment)
    throws org.xml.shade.sax.SAXException
  {
    // skip comments in DTD
    if (this.currentParent == this.dtd) return;
    
    XMLComment co = (XMLComment)this.docf.createComment(comment);
    if (co != null)
      {
        this.addChild(co);
        
        if (debugFlag)
          co.setDebugInfo(this.locator.getLineNumber(),
                          this.locator.getColumnNumber(),
                          this.locator.getSystemId());
      }
  }

  /**
   * Report the start of the DTD declarations, if any.
   *
   * <p>This method is intended to report the beginning of the
   * DOCTYPE declaration; if the document has no DOCTYPE declaration,
   * this method will not be invoked.</p>
   *
   * <p>All declarations reported through
   * {@link org.xml.shade.sax.DTDHandler DTDHandler} or
   * {@link org.xml.shade.sax.ext.DeclHandler DeclHandler} events must appear
   * between the startDTD and {@link #endDTD endDTD} events. 
   * Declarations are assumed to belong to the internal DTD subset 
   * unless they appear between {@link #startEntity startEntity} and 
   * {@link #endEntity endEntity} events. Comments and processing instructions
   * from the DTD should also be reported between the startDTD and endDTD
   * events, in their original order of (logical) occurrence; they are not
   * required to appear in their correct locations relative to DTDHandler
   * or DeclHandler events, however.</p>
   *
   * <p>Note that the start/endDTD events will appear within
   * the start/endDocument events from
   * {@link org.xml.shade.sax.ContentHandler ContentHandler}
   * and before the first
   * {@link org.xml.shade.sax.ContentHandler#startElement
   * startElement} event.</p>
   *
   * @param name The document type name.
   * @param publicId The declared public identifier for the
   *                 external DTD subset, or null if none was declared.
   * @param systemId The declared system identifier for the
   *                 external DTD subset, or null if none was declared.
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *                                  exception.
   * @see #endDTD
   * @see org.xml.shade.sax.DTDHandler
   * @see org.xml.shade.sax.ext.DeclHandler
   * @see org.xml.shade.sax.ContentHandler
   */
  public void startDTD(String name, String publicId, String systemId)
    throws org.xml.shade.sax.SAXException
  {
    // THICK documents get no doctype node.
    if (this.kind == "oracle.xml.shade.parser.XMLDocument.THICK")
      return;

    DTD ddd = null;

    if (this.xmlParser != null)
      {
        ddd = this.xmlParser.parser.dtd;
        
        // A fixed DTD is either copied into the document being built (or into a fresh document if
        // none exists yet) with the doctype's names applied, or, when it is used for validation,
        // replaced in the tree by a new doctype node.
        if (this.xmlParser.parser.fixedDTD)
          {
            if (!this.xmlParser.useDTDForValidation)
              {
                // copy DTD
                if (this.doc == null) 
                  {
                    XMLDocument xdoc = null;
                    if (docf instanceof NodeFactory.NFDocument)
                      {
                        xdoc = docf.createDocument();
                        if (xdoc == null)
                          throw new SAXException(this.err.getMessage0(180));
                      }
                    else
                      xdoc = new XMLDocument();
                    
                    // Copy mode 5 is applied here to build the doctype copy.
                    ddd = (DTD)ddd.xdkCopyNode(xdoc, 5); 
                  }
                else 
                  ddd = (DTD)ddd.xdkCopyNode(this.doc, 5);
                
                ddd.setRootTag(name);
                ddd.xdkSetSystemId(systemId);
                ddd.xdkSetPublicId(publicId);
              } 
            else
              ddd = this.docf.createDoctype(name, publicId, systemId);
          }
        else if (this.docf != null)
          {
            ddd = this.docf.createDoctype(name, publicId, systemId);
            if (ddd != null)
              {
                // A newly created doctype is also installed on the parser and its reader, so that
                // declarations parsed next fill this node.
                this.xmlParser.parser.dtd = ddd;
                this.xmlParser.parser.reader.dtd = ddd;
              }
          }

        if (ddd != null)
          this.setDoctype(ddd);
      }
  }

  /**
   * Report the end of DTD declarations.
   *
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *            exception.
   * @see #startDTD
   */
  public void endDTD()
    throws org.xml.shade.sax.SAXException
  {
    // endDoctype runs only if a doctype was pushed, keeping currentParent balanced.
    if (this.dtd != null)
      this.endDoctype();
  }
  
  /**
   * Report the start of an entity.
   *
   * <p>The reference to the external DTD subset is reported
   * using the pseudo-name "[dtd]" in order to distinguish it from the
   * parameter entity "%dtd;", if any. Skipped entities will be reported
   * through the {@link org.xml.shade.sax.ContentHandler#skippedEntity
   * skippedEntity} event.</p>
   *
   * <p>Note that general entities are also reported with 
   * {@link org.xml.shade.sax.ContentHandler ContentHandler}
   * events such as {@link #startElement startElement} and {@link #characters
   * characters}.</p>
   * 
   * @param name The name of the entity.  For general entities, the
   *        name will have no prefix.  For parameter entities the name
   *        of the entity will have the "%" character prepended to
   *        the entity name.
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see #endEntity
   */
  public void startEntity(String name)
    throws org.xml.shade.sax.SAXException
  {
    // With entity expansion off, a reference node is added and the entity's own events build its
    // children, until endEntity returns to its parent.
    if (!this.expanderef) {
      EntityReference eref = this.docf.createEntityReference(name);
      if (eref != null)
        {
          this.addChild((XMLEntityReference)eref);
          this.currentParent = (XMLEntityReference)eref;
          this.lastChild     = null;
        }
    }
  }

  /**
   * Report the end of an entity.
   *
   * @param name The name of the entity that is ending.
   * @exception org.xml.shade.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see #startEntity
   */
  public void endEntity(String name)
    throws org.xml.shade.sax.SAXException
  {
    if (!this.expanderef && this.currentParent instanceof XMLEntityReference)
      {
        if ((this.currentParent.flags & 7) == 1)
          this.currentParent.xdkSetLastChild(this.lastChild);
        this.lastChild     = this.currentParent;
        this.currentParent = (XMLNode)this.currentParent.getParentNode();
      }
  }
  
  /**
   * Report the start of a CDATA section.
   *
   * <p>The contents of the CDATA section will be reported through
   * the regular {@link org.xml.shade.sax.ContentHandler ContentHandler}
   * {@link ContentHandler#characters characters} event; this event
   * is intended only to report the boundary.</p>
   *
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *            exception.
   * @see #endCDATA
   */
  public void startCDATA()
    throws org.xml.shade.sax.SAXException
  { 
    // This is a depth counter, so nested start/end pairs must balance. It is not reset by init().
    this.cDATASectionDepth++;
  }

  /**
   * Report the end of a CDATA section.
   *
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *            exception.
   * @see #startCDATA
   */
  public void endCDATA()
    throws org.xml.shade.sax.SAXException
  {
    this.cDATASectionDepth--;
  }

  /**
   * Report an XML comment anywhere in the document.
   *
   * <p>This callback will be used for comments inside or outside the
   * document element, including comments in the external DTD
   * subset (if read).</p>
   *
   * @param ch An array holding the characters in the comment.
   * @param start The starting position in the array.
   * @param length The number of characters to use from the array.
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *            exception.
   */
  public void comment(char[] ch,
                      int start,
                      int length)
    throws org.xml.shade.sax.SAXException
  { 
    comment(new String(ch, start, length)); 
  }

  // DeclHandler
  /**
   * Report an element type declaration.
   *
   * <p>The content model will consist of the string "EMPTY", the
   * string "ANY", or a parenthesised group, optionally followed
   * by an occurrence indicator.  The model will be normalized so
   * that all parameter entities are fully resolved and all whitespace
   * is removed,and will include the enclosing parentheses.  Other
   * normalization (such as removing redundant parentheses or
   * simplifying occurrence indicators) is at the discretion of the
   * parser.</p>
   *
   * @param name The element type name.
   * @param model The content model as a normalized string.
   * @exception org.xml.shade.sax.SAXException The application may raise an 
   *                                  exception.
   */
  public void elementDecl(String name, String model)
    throws org.xml.shade.sax.SAXException
  {
    /* ignore */
  }

  /**
   * Report an attribute type declaration.
   *
   * <p>Only the effective (first) declaration for an attribute will
   * be reported.  The type will be one of the strings "CDATA",
   * "ID", "IDREF", "IDREFS", "NMTOKEN", "NMTOKENS", "ENTITY",
   * "ENTITIES", or "NOTATION", or a parenthesized token group with
   * the separator "|" and all whitespace removed.<p>
   *
   * @param eName The name of the associated element.
   * @param aName The name of the attribute.
   * @param type A string representing the attribute type.
   * @param mode A string representing the attribute defaulting mode
   *        ("#IMPLIED", "#REQUIRED", or "#FIXED") or null if
   *        none of these applies.
   * @param value A string representing the attribute's default value,
   *        or null if there is none.
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *            exception.
   */
  public void attributeDecl(String eName,
                            String aName,
                            String type,
                            String mode,
                            String value)
    throws org.xml.shade.sax.SAXException
  {
    /* ignore */
  }

  /**
   * Report an internal entity declaration.
   *
   * <p>Only the effective (first) declaration for each entity
   * will be reported.</p>
   *
   * @param name The name of the entity.  If it is a parameter
   *        entity, the name will begin with "%".
   * @param value The replacement text of the entity.
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *            exception.
   * @see #externalEntityDecl
   * @see org.xml.shade.sax.DTDHandler#unparsedEntityDecl
   */
  public void internalEntityDecl(String name, String value)
    throws org.xml.shade.sax.SAXException
  {
    /* ignore */
  }
  
  /**
   * Report a parsed external entity declaration.
   *
   * <p>Only the effective (first) declaration for each entity
   * will be reported.</p>
   *
   * @param name The name of the entity.  If it is a parameter
   *        entity, the name will begin with "%".
   * @param publicId The declared public identifier of the entity, or
   *        null if none was declared.
   * @param systemId The declared system identifier of the entity.
   * @exception org.xml.shade.sax.SAXException The application may raise an
   *            exception.
   * @see #internalEntityDecl
   * @see org.xml.shade.sax.DTDHandler#unparsedEntityDecl
   */
  public void externalEntityDecl(String name,
                                 String publicId,
                                 String systemId)
    throws org.xml.shade.sax.SAXException
  {
    /* ignore */
  }

  public void setDebugMode(boolean flag)
  {
    this.debugFlag = flag;
  }

  public void retainCDATASection(boolean arg)
  {
    this.retainCDATA = arg;
  }

  /**
   * Called once per startElement, before anything else. It counts the element's nesting depth even
   * while chopping, so that stopChopping can match the end tags.
   */
  private boolean chopping()
  {
    this.elems++;
    return this.chopIt;
  }

  /**
   * Records the depth of the element whose creation failed, so that its whole subtree is skipped
   * until its matching end tag.
   */
  private void startChopping()
  {
    this.chopstart = this.elems;
    this.chopIt    = true;
  }

  /**
   * Called once per endElement. The counter is decremented first so that it matches the depth
   * reached by the paired chopping() call. Chopping ends only when the depth drops below the level
   * where it started, and this returns false for that closing tag too, because its element was
   * never created.
   */
  private boolean stopChopping()
  {
    this.elems--;
    // Worked example: chopping starts with elems at 3. A nested start raises it to 4 and its end
    // lowers it back to 3, which is not below 3, so chopping continues. The next end lowers it to
    // 2, which is below 3, so chopping stops.
    if (this.elems < this.chopstart)
      {
        this.chopIt    = false;
        this.chopstart = 0;
        return false;
      }
    return !this.chopIt;
  }

  /**
   * A SAXAttrList is used as is. Other Attributes are converted into one reusable list, so the
   * result is valid only until the next element.
   */
  private SAXAttrList createSAXAttrList(Attributes atts)
  {
    if (atts instanceof SAXAttrList)
      return (SAXAttrList)atts;
    if (this.saxAttrList == null)
      this.saxAttrList = new SAXAttrList(4);
    return XMLContentHandler.createSAXAttrList(atts, this.saxAttrList);
  }

  public void addChild(XMLNode child)
  {
    // handle empty document case
    if (this.currentParent == null) 
      {
        this.currentParent = child;
        this.root          = child;
        return;
      }
    
    // The low three bits of a parent's flags select how links are stored: 1 sets the sibling and
    // parent pointers directly, 2 goes through the public appendChild, and 4 writes node ids
    // (data[2]) through the ContentManager. Any other value links nothing.
    switch (this.currentParent.flags & 7)
      {
      case 1:
        if (this.lastChild == null)
          {
            this.currentParent.xdkSetFirstChild(child);
          }
        else 
          {
            child.xdkSetPrevNode(this.lastChild);
            this.lastChild.xdkSetNextNode(child);
          }
        // set last child & parent link
        this.lastChild = child;
        child.xdkSetParentNode(this.currentParent);
        break;

      case 2:
        this.currentParent.appendChild(child);
        break;
        
      case 4:
        ContentManager cm = this.currentParent.getContentMgr();
        if (this.lastChild == null)
          {
            cm.seek(this.currentParent.data[2]);
            cm.setFirstChild(child.data[2]);
          } 
        else
          {
            // setPreviousSibling
            cm.seek(child.data[2]);
            cm.setPreviousSibling(this.lastChild.data[2]);
            
            // setNextSibling
            cm.seek(this.lastChild.data[2]);
            cm.setNextSibling(child.data[2]);
          }
        this.lastChild = child;
        
        // setParent value
        cm.seek(child.data[2]);
        cm.setParent(this.currentParent.data[2]);
        break;
        
      default:
        break;
      }
  }

  public void setNodeFactory(XMLDocument doc)
  {
    this.docf = doc;
  }

  public void setNodeFactory(NodeFactory nfdoc)
  {
    this.docf = nfdoc.createNFDocument();
  }

  public void resetNodeFactory()
  {
    this.docf = null;
  }

  public void setXMLError(XMLError err)
  {
    this.err = err;
  }

  /**
   * Building then continues beneath the given node instead of a new document.
   */
  public void setFragmentRoot(XMLNode root)
  {
    this.root        = root;
    this.currentParent = root;
  }

  public void setAttribute(String key, Object value)
    throws IllegalArgumentException
  {
    // The key is interned so that the identity comparisons below work for any equal string.
    key = key.intern();

    if (key == "oracle.xml.shade.parser.XMLDocument.Connection" && value instanceof Connection)
      conn = (Connection)value;
    else if (key == "oracle.xml.shade.parser.XMLDocument.Kind" && value instanceof String)
      {
        // Only the THICK and THIN kinds are accepted; any other key, kind or value type throws.
        if (value.equals("oracle.xml.shade.parser.XMLDocument.THICK") ||
            value.equals("oracle.xml.shade.parser.XMLDocument.THIN"))
          this.kind = ((String)value).intern();
        else
          throw new IllegalArgumentException();
      } 
    else
      throw new IllegalArgumentException();
  }

  void setValidator(XSDValidator val)
  {
    this.validator = val;
  }
  
  /* ================== members ================== */

  XMLError err;
  protected XMLNode root;
  XMLNode currentParent;
  XMLNode lastChild;
  protected XMLDocument doc;
  protected XMLDocument docf;
  
  boolean debugFlag       = false;
  private static boolean debugModeProperty = false;
  
  boolean retainCDATA         = false;
  boolean expanderef          = true;

  boolean compactOff          = false;
  boolean qnameCache          = false;

  // subtree chopping --------------
  boolean chopIt              = false;
  int     elems               = 0;
  int     chopstart           = 0;
  // -------------------------------

  int     cDATASectionDepth   = 0;   // for handling nested CDATA

  Locator locator;

  boolean psvi;
  SAXAttrList saxAttrList;
  XMLParser xmlParser;
  DTD dtd;

  XSDValidator validator;
  Connection conn;
  String kind;
      
  private List<String> pmPrefixes;
  private List<String> pmURIs;
  private boolean pmInUse;
  
  /**
   * The debug default is read once per class load; any failure reading the property leaves
   * debugging off.
   */
  static
  {
    String p;

    try {
      p = oracle.xml.shade.util.XMLUtil.getProperty("oracle.xml.shade.parser.debugmode", "false");
    } catch (Exception e) {
      p = "false";
    }
      
    if (p.equals("true"))
      debugModeProperty = true;
    else
      debugModeProperty = false;
  }
}
