/*
 * Builds an XSLStylesheet node tree from the SAX events of an XSLT stylesheet. startElement picks
 * a node factory by contentMode, pushes the new node on nodeStack and makes it currentNode;
 * endElement pops back to the parent and restores its mode, XSLT version and compatibility flags.
 * xsl:include and xsl:import run a nested SAXParser that reports to this same handler, with
 * includeProcessing counting the nesting and locator, base URL, root and mode saved around it.
 * Embedded xs:schema content under xsl:import-schema goes to a DocumentBuilder, and endDocument
 * compiles the collected import-schema nodes into one XMLSchema. With the debugger property on,
 * tags also fill per-template line and variable tables.
 */
package oracle.xml.shade.xslt;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.shade.transform.Templates;
import javax.xml.shade.transform.sax.TemplatesHandler;
import javax.xml.shade.xpath.XPathFunctionResolver;

import oracle.xml.shade.jaxp.JXEntityResolver;
import oracle.xml.shade.jdwp.LineTable;
import oracle.xml.shade.jdwp.VariableTable;
import oracle.xml.shade.jdwp.XSLJDWPUtil;
import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDBuilder;
import oracle.xml.shade.parser.schema.XSDException;
import oracle.xml.shade.parser.schema.XSDNamespaceContext;
import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.SAXParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.util.XMLError;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xpath.XMLPathTable;
import oracle.xml.shade.xqxp.XQException;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.helpers.DefaultHandler;

/**
 * Acts as the SAX content handler that builds the stylesheet and, through getTemplates, as the
 * TemplatesHandler that returns it once the parse is done.
 */
public class XSLBuilder extends DefaultHandler implements XSLConstants,
                                                          TemplatesHandler {
  /**
   * Leaves xss null, so the first outermost startDocument creates a fresh XSLStylesheet; nodeStack
   * starts with room for 16 entries, and contentMode 0 means the next element is read as a
   * document root.
   */
  public XSLBuilder() {
    nodeStack = new FastVector(16);
    contentMode = 0;
  }

  /**
   * Fills a stylesheet supplied by the caller; fixedXss makes reset keep it, so startDocument
   * reuses it instead of creating a new one.
   */
  XSLBuilder(XSLStylesheet xss) {
    this.xss = xss;
    fixedXss = true;
    nodeStack = new FastVector(16);
    contentMode = 0;
  }

  /**
   * Copies the isSecure setting into the stylesheet on every call, so the value at the time of the
   * call is the one recorded. xss exists once startDocument has run or the package constructor
   * supplied it.
   */
  public XSLStylesheet getStylesheet() throws XSLException {
    xss.setSecure(isSecure ? Boolean.TRUE : Boolean.FALSE);
    return xss;
  }

  /**
   * Stores the schema that startDocument passes to the outermost stylesheet; endDocument replaces
   * it with the schema compiled from xsl:import-schema nodes when there are any, and
   * getSyntheticXMLSchema returns whichever is current.
   */
  void setXMLSchema(XMLSchema xss) {
    schema = xss;
  }
  
  XMLSchema getSyntheticXMLSchema() {
      return schema;
  }

  /**
   * Read only in startDocument when a new stylesheet is created, so it has to be set before the
   * parse starts.
   */
  void setXMLPathTable(XMLPathTable pathtable) {
    this.pathtable = pathtable;
  }
  
  /**
   * Clears the per-parse state so the builder can take another stylesheet. baseURL, xssURL, err,
   * the resolvers, xsltversion, version, ignorexmlid, namespacecontextset and the debugger
   * counters keep their values across a reset.
   */
  public void reset() {
    if (! fixedXss)
      xss = null;
    locator = null;
    nodeStack.setSize(0);
    currentNode = null;
    contentMode = 0;
    importLevel = 0;
    importPriority = 0;
    skipTopLevel = 0;
    textBuf.setLength(0);
    includeProcessing = 0;
    bkwdCompFlag = false;
    fwdCompFlag = false;
    impNinc = null;
    importSchemaNodes = null;
    xbases.clear();
  }

  /**
   * baseURL moves as xml:base attributes and included documents change it, while xssURL stays the
   * main stylesheet's URL, used for the import cycle check and as the last fallback base.
   */
  public void setBaseURL(URL base) {
    baseURL = base;
    xssURL = baseURL;
  }

  /**
   * If none is set before the parse, startDocument creates a new XMLError.
   */
  public void setError(XMLError err) {
    this.err = err;
  }

  /**
   * With a resolver set, included and imported documents are fetched through it, and a href that
   * cannot be made into a URL is no longer reported as error 1006.
   */
  public void setEntityResolver(EntityResolver val) {
    entityResolver = val;
  }

  /**
   * Passed on only to a stylesheet that startDocument creates.
   */
  public void setFunctionResolver(XPathFunctionResolver val) {
    funcResolver = val;
  }

  public Locator getLocator() {
    return locator;
  }

  // Secure Parsing Support
  public void setSecure(boolean val) {
    // Copied to the stylesheet by getStylesheet; during the parse, when no entity resolver is set,
    // a true value makes xsl:include and xsl:import report error 21028 instead of parsing the
    // referenced document.
    isSecure = val;
  }
  
  // Implements org.xml.shade.sax.ContentHandler
  public void setDocumentLocator(Locator locator) {
    // A nested include parse replaces this locator; processIncludeHref puts the outer one back
    // afterwards.
    this.locator = locator;
  }

  /**
   * Runs for the main document and again for every included or imported document, since the nested
   * parser reports to this same handler.
   */
  public void startDocument() throws SAXException {
    try {
      // includeProcessing is zero only for the outermost document, so the shared stylesheet and
      // error object are set up just once.
      if (includeProcessing == 0) {
        if(err == null) {
          err = new XMLError();
        }
        if (xss == null) {
          xss = new XSLStylesheet();
          xss.setBaseURL(baseURL);
          xss.setXMLPathTable(pathtable);
          xss.setFunctionResolver(funcResolver);
        }
      
        xss.set2029Compatibility(compat2029);
        xss.setXMLSchema(schema);
      }
      // Each document gets its own root node of type IMPORTS, so it starts in the import phase.
      // Its priority is the current importPriority, which processImportHref raises before an
      // imported document is parsed: the main document gets 0 and its first xsl:import gets 1.
      xssRoot = new XSLNode(xss);
      xssRoot.elementType = IMPORTS;
      xssRoot.xssImportPriority = importPriority;
      xssRoot.setLocalName("stylesheet");
      
      // Method 1 is the global method of each document's debugger class, named $$1 by
      // addGlobalMethodID, so templates and functions are numbered from 2 on.
      if(xss.getXSLDebugProp().debug()) {
        methodID = 1;
      }
      // In a nested document the stack, currentNode and error object stay as the including element
      // left them; processIncludeHref has set contentMode to 0, so the nested root element still
      // goes through processStylesheetRoot.
      if(includeProcessing > 0) {
        return;
      }

      xss.err = err;
      // The stylesheet is the bottom of nodeStack, so when the root element ends, endElement finds
      // it at size-2 and makes it currentNode again.
      nodeStack.addElement(xss);
      if(locator != null) {
        err.setLocator(locator);
        xss.setDebugInfo(locator.getLineNumber(),locator.getColumnNumber(),
                         getDocumentId());
      }

      currentNode = xss;
      contentMode = 0;
    }
    catch (XSLException e) {
      throw new SAXException(e);
    }
  }

  /**
   * Reports whether the top two entries of xbases are equal: for [a, b, b] it returns true, for
   * [a, b] or a stack of one or no entries it returns false.
   */
  private boolean removeDuplicatedEntryInXBases() {
    if(xbases == null || xbases.size() <= 1)
      return false;
    int index = xbases.size()-1;
    if(xbases.get(index).equals(xbases.get(index-1))) 
      return true;  
    return false;
  }



  public void endDocument() throws SAXException {
    try {
      // The root built for this document is attached only now, because pushXSLNode never appends
      // xssRoot; each included or imported document adds its own root under the stylesheet.
      xss.appendChild(xssRoot);
      if(xss.getXSLDebugProp().debug()) {
        methodID = 1;
      }
      if(includeProcessing > 0) {
        // Carries the nested root's priority back into importPriority, so the next import
        // continues the numbering instead of reusing a number.
        importPriority = xssRoot.xssImportPriority;
        if(version > 10) {
          if(removeDuplicatedEntryInXBases()) {
            xbases.pop();
          }
        }
        
        return;
      }
      // The remaining finishing work runs once, for the outermost document, after all included and
      // imported content is in the tree.
      xss.endContent();
      
      // need to synthetic imported xml schemas
      ArrayList[] list = groupingImportSchemaNodes(importSchemaNodes);
      
      if (list != null && list.length > 0) {
          schema = syntheticGroupedImportSchemaNodes(list);
      }
      
      
    }
    catch (XSLException e) {
      throw new SAXException(e);
    }
    catch (XQException e) {
      throw new SAXException(e);
    }
  }
  
  /**
   * Compiles the grouped import-schema nodes. Nodes without an embedded schema DOM become children
   * of one synthetic xs:schema document, which is built last; each node with an embedded DOM is
   * validated and built on its own. Each build overwrites xmlschema, so the result is the
   * synthetic schema when any node was converted, else the last embedded one. An XSDException ends
   * the loop and the method returns what was built before it, possibly null.
   */
  private XMLSchema syntheticGroupedImportSchemaNodes(ArrayList list[]) throws  XSLException {
      
     if (list == null)
         return null;
     
      int mlen = list.length;
      XMLSchema xmlschema = null;
      try {
          if (xsdbuilder == null) {
              xsdbuilder = new XSDBuilder();
          }
          
          XMLDocument schemadoc = new XMLDocument();
          // One shared xs:schema element in the XML Schema namespace collects the converted nodes
          // of every group.
          XMLElement schemael = (XMLElement)schemadoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:schema");
          schemadoc.appendChild(schemael);
          boolean dombuilt = false;
          
          if (mlen > 0) {
              ArrayList xsnodes = list[0];
              if (xsnodes != null && xsnodes.size() > 0) {
                 XSLImportSchema xxnode = (XSLImportSchema)xsnodes.get(0);
                 // The namespace context is set once per builder from the prefixes of the first
                 // node of the first group; endElement uses the same namespacecontextset flag, so
                 // whichever runs first sets it.
                 if (!namespacecontextset && xxnode != null) {
                      xsdbuilder.setXMLProperty("XDK_Namespace_Context",new XSDNamespaceContext(xxnode.getPrefixHash()) ); 
                      namespacecontextset = true;
                 }
              }
          }
          
          for(int i=0; i< mlen; i++) {
              ArrayList xsnodelist = list[i]; 
              for(int j=0; j < xsnodelist.size(); j++) {
                  XSLImportSchema xi = (XSLImportSchema)xsnodelist.get(j);
                  XMLDocument xdoc = xi.getEmbededSchemaDOM();
                  if (xdoc == null) {
                      schemael.appendChild(xi.convert2XMLElement(schemadoc));
                      dombuilt = true;
                      
                  } else {
                      // A result of -1 from validation aborts the whole compile with an
                      // XSLException carrying err.
                      int validresults = xi.validateImportSchemaNode();
                      if(validresults == -1){
                          throw new XSLException(err, 0);
                      }else{
                          xmlschema = xsdbuilder.build(xdoc,baseURL);
                      }
                      
                  }
              }
          }
          
          if (dombuilt) {
             xmlschema = xsdbuilder.build(schemadoc,baseURL);
          }
          
      } catch (XSDException ex) {
      }
      
      return xmlschema;
  }
  
  /**
   * Keeps, for each target namespace, only the import-schema nodes with the lowest
   * importprecedence, which is the import depth where the node was declared, so a declaration in
   * the main stylesheet wins over one in an imported document. Nodes tied on precedence stay
   * together. For namespace A with depths 1, 0, 0 the first entry is replaced by the second and
   * the third joins it, giving [third, second]. Groups come out in HashMap order, not document
   * order.
   */
  private ArrayList[] groupingImportSchemaNodes(ArrayList<XSLImportSchema> xslisnodes ) {
      if (xslisnodes == null || xslisnodes.size() == 0)
          return null;
      
      int slen = xslisnodes.size();
      
      // A single node skips the map and becomes a one-element group.
      if (slen == 1) {
          ArrayList temp[] = new ArrayList[slen];
          temp[0] = new ArrayList();
          temp[0].add(xslisnodes.get(0));
          return temp;
      }
      
      HashMap hashmap = new HashMap();
      
      for (int i = 0; i < slen; i++) {
          XSLImportSchema xi = xslisnodes.get(i);
          String ns = xi.nsvalue;
          // A map value is either one XSLImportSchema or an ArrayList of tied nodes; a list's
          // precedence is read from its first entry, since all its entries share it.
          Object obj = hashmap.get(ns);
          if (obj == null) {
              hashmap.put(ns, xi);
          } else {
              int ip = xi.importprecedence;
              int xip = -1;
              if (obj instanceof XSLImportSchema) {
                  xip = ((XSLImportSchema)obj).importprecedence;
              } else {
                  XSLImportSchema xx = (XSLImportSchema)((ArrayList)obj).get(0);
                  xip = xx.importprecedence;
              }
              // A lower precedence replaces the whole entry, list or single node; a higher one is
              // dropped.
              if (ip < xip) {
                  hashmap.put(ns, xi);
              } else if (ip == xip) {
                  if (obj instanceof XSLImportSchema) {
                      ArrayList alist = new ArrayList(2);
                      alist.add(xi);
                      alist.add((XSLImportSchema)obj);
                      hashmap.put(ns, alist);
                  } else {
                      ArrayList alist = (ArrayList)obj;
                      alist.add(xi);
                      hashmap.put(ns, alist);
                  }
              } else {
                  // no change for hashmap
              }
          }
      }
      
      // hashmap.size() equals the length of the values array: one group per namespace.
      Object vlaues[] = hashmap.values().toArray();
      int vlen = hashmap.size();
      ArrayList temp[] = new ArrayList[vlen];
      for (int i = 0; i < vlen; i++) {
        temp[i] = new ArrayList();
        if (vlaues[i] instanceof ArrayList)
          temp[i].addAll((ArrayList)vlaues[i]);
        else
          temp[i].add(vlaues[i]);    
      }
      
      return temp;
      
  }
  
  private ArrayList[] groupingImportSchemaNodesOld(ArrayList<XSLImportSchema> xslisnodes ) {
      if (xslisnodes == null || xslisnodes.size() == 0)
          return null;
      
      int len = xslisnodes.size();
      
      if (len == 1) {
          ArrayList temp[] = new ArrayList[len];
          temp[0] = new ArrayList();
          temp[0].add(xslisnodes.get(0));
          return temp;
      }
      
      ArrayList able = xslisnodes;
      
      int i = 0; // counter
      int j = 0; // position
      ArrayList init[] = new ArrayList[len];
      for (i = 0; i < len; i++) {
          XSLImportSchema xi1 = (XSLImportSchema)able.get(i);
          if (xi1 == null)
            continue; // go ahead
          int ip1 = xi1.importprecedence;
          String ns1 = xi1.nsvalue;
          
          able.set(i,null);
          init[j] = new ArrayList();
          init[j].add(xi1);
          // searching from i
          for (int k = i+1; k < len; k++) {
              XSLImportSchema xi2 = (XSLImportSchema)able.get(k);
              if (xi2 == null)
                continue;
              String ns2 = xi2.nsvalue;
              if (ns1.equals(ns2)) {
                  
                  int ip2 = xi2.importprecedence;
                  
                  if (ip2 < ip1) {
                      init[j].set(i,xi2);
                      able.set(k,null);
                      // ok move on
                      ip1 = ip2;
                  } else if (ip2 == ip1) {
                      init[j].add(xi2);
                      able.set(k,null);
                  } else {
                      // gone
                  }
              }
          }
          j++; 
      }
      
      if (j < len) {
          ArrayList temp[] = new ArrayList[j];
          System.arraycopy(init,0,temp,0,j);
          return temp;
      } 
      
      return init;
   
  }

  /**
   * Prefix mappings matter only inside an embedded schema, where the DOM builder needs them; for
   * stylesheet nodes, namespace declarations are taken from the xmlns attributes in
   * processAttributes.
   */
  public void startPrefixMapping(String prefix, String uri)
    throws SAXException {
       if (isesm && isimpsch) {
          esdombuilder.startPrefixMapping(prefix, uri);
       }
  }

  public void endPrefixMapping(String prefix)
    throws SAXException {
       if (isesm && isimpsch) {
          esdombuilder.endPrefixMapping(prefix);
       }
  }
  
  /**
   * isimpsch is set from an xsl:import-schema start tag to its end, isesm while inside an
   * xs:schema element under it, and esdombuilder builds the DOM of that embedded schema.
   */
  private boolean isimpsch = false;
  private boolean isesm = false;
  private DocumentBuilder esdombuilder = null;
    
  public void startElement(String uri, String localName,
                           String qName, Attributes attrs)
    throws SAXException {
      
      // The xsl:import-schema element itself is still built as a stylesheet node below; an
      // xs:schema start tag under it opens a new DOM, and each element nested inside that schema
      // is sent only to the DOM builder.
      if (uri.equals("http://www.w3.org/1999/XSL/Transform")
          && localName.equals("import-schema")) {
          isimpsch = true;
      } else if (isimpsch && uri.equals("http://www.w3.org/2001/XMLSchema")
                 && localName.equals("schema")) {
          isesm = true;
          esdombuilder = new DocumentBuilder();
          esdombuilder.startDocument();
          esdombuilder.startElement(uri,localName,qName,attrs);
      } else if (isimpsch && isesm) {
          esdombuilder.startElement(uri,localName,qName,attrs);
          return;
      }  

    Integer elemId = null; // element id for verifying attributes

    // Verifies whether the element is a valid XSLT element or not
    if ("http://www.w3.org/1999/XSL/Transform".equals(uri)) {
      // An XSLT-namespace name missing from elemIds is reported as error 22134 unless
      // forward-compatible mode is on; elemId then stays null and processAttributes checks none of
      // its attributes.
      elemId = elemIds.get(localName);
      if(elemId == null && !fwdCompFlag) {
        if(XMLCompatible.useBuggyBehavior(11703832)) {
          err.error1(22134, 2, qName);
        }
        else {
          err.error1(22134, 1, qName);
        }
      }
    }

    try {
      XSLNode xsl = null;
      // Text collected before this tag belongs to the current parent, so it is handed over before
      // the new child is appended, which keeps document order.
      flushText();

      // Inside an unrecognized top-level element every descendant only deepens the counter. For
      // <foo><bar/></foo>: createTopLevelInstruction sets it to 1 at foo, bar makes 2, its end tag
      // 1 and the end of foo 0, with no node built and nothing pushed.
      if (skipTopLevel > 0) {
        skipTopLevel ++;
        return;
      }

      // Identifies the mode in which the builder is running
      switch (contentMode) {
        // The cases fall through on purpose. Each mode tries its own factory first and then the
        // more general ones: import phase, then top-level, and misc-template, then template, then
        // char-template, then misc-element. For example, in mode MISC_TEMPLATE a non-param child of
        // xsl:template ends up in createTemplateInstruction.
        case 0:
          // Mode 0 is set only at the start of a document, so this element is its root.
          xsl = processStylesheetRoot(uri, localName, qName, attrs);
          break;

        case IMPORTS:
          xsl = processImport(uri, localName, attrs);
          if (xsl != null)
            break;

        case TOP_LEVEL:
          xsl = createTopLevelInstruction(uri, localName, attrs);
          if (xsl != null)
            break;
          else {
            // No top-level factory accepted the element and createTopLevelInstruction has raised
            // skipTopLevel, so nothing is built for it or its subtree.
            if (version == 10)
              return;
            xbases.push(baseURL);  
            return;
          }
        case MISC_TEMPLATE:
          xsl = createMiscTemplateInstruction(uri, localName);
          if (xsl != null)
            break;

        case INST_TEMPLATE:
          xsl = createTemplateInstruction(uri, localName);
          if (xsl != null)
            break;

        case CHAR_TEMPLATE:
          xsl = createCharTemplateInstruction(uri, localName);
          if (xsl != null)
            break;

        case MISC_ELEMENTS:
          xsl = createMiscTemplateElement(uri, localName);
          break;
      }
      
      // An element that no factory accepted still gets a placeholder node of type INST_TEMPLATE, so
      // the tree and nodeStack stay balanced for its end tag.
      if (xsl == null) {
        // An invalid element inside the stylesheet
        xsl = new XSLNode(xss);
        xsl.elementType = INST_TEMPLATE;
        String parentQName = currentNode.getQualifiedName();
        String parentName  = currentNode.getLocalName();

        // A param or sort that arrives after other content of its parent gets error 1048, because
        // the parent has already left mode MISC_TEMPLATE. Any other misplaced element gets 1029,
        // plus error data for the recovery logic in XSLNode.
        if (parentName.equals("template") && localName.equals("param")
            || parentName.equals("for-each") && localName.equals("sort")
            || parentName.equals("for-each-group") && localName.equals("sort")
            || parentName.equals("perform-sort") && localName.equals("sort")) {
          err.error2(1048, 2, qName, parentQName);          
        }
        else {
          err.error2(1029, 2, qName, parentQName);          
  
          //This structure will be used by recovery function
          //in xslnode
          xsl.setErrorId(1047, 1, 2);
          xsl.addErrorParam(0, qName);
          xsl.addErrorParam(1, parentQName);
        }
      }
      // URI, prefix and name are set before processAttributes, which reads the URI and local name
      // to decide whether a version attribute applies.
      xsl.setURI(uri);  
      xsl.setPrefix(XMLUtil.getPrefix(qName));
      xsl.setLocalName(localName);

      // pushXSLNode appends the node to its parent and records its line, column and document.
      pushXSLNode(xsl);

      // Processes the attributes before the contents are processed
      processAttributes(elemId, xsl, attrs);
      // Content starts only after every attribute is set.
      xsl.startContent();

      // The new node's element type becomes the mode in which its own children are read;
      // endElement puts back the parent's type.
      contentMode = xsl.getElementType();
      
      // Runs after the attributes are processed, so the element's own base can be taken into
      // account.
      pushBaseURL(xsl);

      // The node is remembered for an embedded schema DOM that may follow, and collected for
      // compilation at endDocument.
      if(xsl instanceof XSLImportSchema) {
          ximpschnode = (XSLImportSchema)xsl;
          if (importSchemaNodes == null) {
              importSchemaNodes = new ArrayList();
          }
          importSchemaNodes.add(ximpschnode);
      }
      
      // codeIndex counts every start and end tag. For a stylesheet root holding one template
      // holding one value-of, the tags get 1 to 6: root 1, template 2, value-of 3 and 4, template
      // 5, root 6.
      if(xss.getXSLDebugProp().debug()) {
        codeIndex++;
        XSLJDWPUtil.printTrace(xss.dbgProp, "XSLBuilder.startElement: " + localName + " is: "+xsl.getLineNumber() + ":" + codeIndex);          
        xsl.setCodeIndexBegin(codeIndex);
        // addMethodID comes first, so a template's new line and variable tables exist when the
        // following calls peek at them.
        addMethodID(xsl);
        addGlobalLineVarTableData(xsl.getLineNumber(), uri, localName, xsl, true);
        addLineTableData(xsl.getLineNumber(), uri, localName, xsl, true); 
        addVariableTableData(xsl, uri, localName);
      }
    }
    catch (XSLException e) {
      throw new SAXException(e);
    }
    catch (XQException e) {
      throw new SAXException(e);
    }
  }
  
  /**
   * Under 1.0 rules an element simply takes the current baseURL and no stack is kept. Under 2.0
   * the element's own base wins, otherwise it inherits the top of xbases or, with the stack empty,
   * the main stylesheet URL; the result is pushed and endElement pops it. So a child of an element
   * with base b/ inherits b/ even after an earlier sibling set c/, because the sibling's entry was
   * popped.
   */
  private void pushBaseURL(XSLNode xsl) {
      if (version == 10) {
          xsl.setBaseURL(baseURL);
          return;
      }
      
      URL url = xsl.getXBaseURL();
      if (url != null) {
        baseURL = url;    
      } else {
        if(xbases.size() > 0)
          baseURL = xbases.peek();
        else
          baseURL = xssURL;   
      } 
      xbases.push(baseURL);
      xsl.setBaseURL(baseURL);
  }

  public void endElement(String uri, String localName, String qName)
    throws SAXException {
          
       if (uri.equals("http://www.w3.org/1999/XSL/Transform")) {
            if (localName.equals("import-schema")) {
                isimpsch = false;
            }
       } 
            
       if (isesm && uri.equals("http://www.w3.org/2001/XMLSchema")) {
          if (localName.equals("schema")) {
              isimpsch = false;
          }
       }
            
      // The end of an embedded xs:schema closes its DOM and attaches it to the import-schema node
      // recorded in startElement; a namespace context from that node's prefixes is given to the
      // schema builder once, and a failure there is reported as error 24000.
      if (isesm && uri.equals("http://www.w3.org/2001/XMLSchema")
          && localName.equals("schema")) {
              isesm = false;
              esdombuilder.endElement(uri,localName,qName);
              esdombuilder.endDocument();
              schemadom = esdombuilder.getDocument();
              ximpschnode.setEmbededSchemaDOM(schemadom);
              
              try {
                    if (xsdbuilder == null) {
                        xsdbuilder = new XSDBuilder();
                    }
		    if (! namespacecontextset) {
                    	xsdbuilder.setXMLProperty("XDK_Namespace_Context", new XSDNamespaceContext(ximpschnode.getPrefixHash()));
                    	namespacecontextset = true;
		    }
              } catch (XSDException ex) {
                  err.error0(24000, 1);
              }
              return;
      }
      // End tags inside the embedded schema go only to the DOM builder.
      if (isesm && isimpsch) {
          esdombuilder.endElement(uri,localName,qName);
          return;
      }
          
    // Matches the counter raised in startElement; the end tag of the unrecognized top-level
    // element itself brings it back to zero.
    if (skipTopLevel > 0) {
      skipTopLevel --;
      return;
    }

    try {
      // Pending text belongs to the element being closed, so it is handed over before endContent.
      flushText();
      currentNode.endContent();
      // In debug mode the closing tag's line is recorded, and processMethodEnd closes a template's
      // or function's tables at this code index.
      if(xss.getXSLDebugProp().debug()){
        if(locator != null) 
          currentNode.setEndingLineNumber(locator.getLineNumber());
        codeIndex++;
        XSLJDWPUtil.printTrace(xss.dbgProp, "XSLBuilder.endElement: " + localName + " is: " + currentNode.getEndingLineNumber() + ":" +codeIndex);          
        currentNode.setCodeIndexEnd(codeIndex);     
        addGlobalLineVarTableData(currentNode.getEndingLineNumber() , uri, localName, currentNode, false);
        addLineTableData(currentNode.getEndingLineNumber() , uri, localName, currentNode, false); 
        processMethodEnd(currentNode);
      }
    }
    catch (XSLException e) {
      throw new SAXException(e);
    }
    catch (XQException e) {
      throw new SAXException(e);
    }

    // The top of nodeStack is the element being closed and the entry below it is its parent. With
    // [xss, root, template], size is 3, root at index 1 becomes current and the stack shrinks to
    // 2. The mode comes back from the parent's elementType, which createMiscTemplateInstruction
    // may have switched to INST_TEMPLATE.
    int size = nodeStack.size();
    currentNode = (XSLNode)nodeStack.elementAt(size - 2);
    contentMode = currentNode.elementType;
    nodeStack.setSize(size - 1);
    // Removes the base that pushBaseURL pushed for this element.
    if (version > 10) {
      if(xbases.size() > 0)
        xbases.pop();
    }
    // Version and flags come back from the parent, so a version attribute affects only the element
    // that carries it and its descendants.
    version = currentNode.getXSLTVersion();
    bkwdCompFlag = currentNode.isBackwardCompatibilityMode();
    fwdCompFlag = currentNode.isForwardCompatibilityMode();
  }

  public void characters(char ch[], int start, int length)
    throws SAXException {
    
      if (isesm && isimpsch) {
          esdombuilder.characters(ch, start, length);
          return;
      }
          
      if (skipTopLevel > 0) {
        return;
      }

      // Structural modes (import phase, top level, misc element and EMPTY) do not accept text.
      // Whitespace there is silently dropped, and any other text is error 1029.
      if (contentMode == IMPORTS || contentMode == TOP_LEVEL
          || contentMode == MISC_ELEMENTS
          || contentMode == EMPTY) {
        // For an invalid element inside the stylesheet
        // the characters inside it are not required
        if (!XMLUtil.isWhiteSpace(ch, start, length)) {
          err.error2(1029, 2, "text", 
                     currentNode.getQualifiedName());
        }
      }
      else {
        // Text in template modes waits in the buffer until the next tag; see flushText.
        textBuf.append(ch, start, length);
      }
  }

  // The parser may deliver one text node of the stylesheet in several calls (the whitespace
  // before a reference or a CDATA section comes on its own), so the text is collected here and
  // handed on whole at the next start or end tag: whitespace-only stripping is for whole nodes.
  private StringBuffer textBuf = new StringBuffer();

  /**
   * Does nothing when the buffer is empty; the buffer is emptied before appendText so the next
   * text node starts fresh.
   */
  private void flushText() throws XSLException {
    if (textBuf.length() > 0) {
      char[] text = textBuf.toString().toCharArray();
      textBuf.setLength(0);
      currentNode.appendText(text, 0, text.length);
    }
  }


  /**
   * 10 selects 1.0 rules, 20 selects 2.0 rules, and any other value lets setCompatibilityFlags
   * choose from the document's version attribute.
   */
  void setXSLTVersion(int v) {
    xsltversion = v;
  }

  void set2029Compatibility(boolean val) {
    compat2029 = val;
  }
  //-------------------------------> attributes <-----------------------------
  private XSLNode processStylesheetRoot(String uri, String localName,
                                        String qName, Attributes attrs)
    throws XSLException, SAXException, XQException {
    // Returns xssRoot for xsl:stylesheet or xsl:transform, and null after error 1001 for any other
    // XSLT element. A root outside the XSLT namespace is a literal result element: a synthetic
    // template matching "/" is added under the root and the literal element built by
    // createTemplateInstruction is returned as its child.
    XSLNode xsl = xssRoot; 
    String xslURI = "";
    if ("http://www.w3.org/1999/XSL/Transform".equals(uri)) {
      if (!localName.equals("stylesheet") && !localName.equals("transform")) {
        err.error1(1001, 1, qName);
        return null;
      }
    }
    else {
      // A literal result root carries its version as xsl:version, so the attribute is looked up in
      // the XSLT namespace; an XSLT root uses the unprefixed one.
      xslURI = "http://www.w3.org/1999/XSL/Transform";
    }

    String version = attrs.getValue(xslURI, "version");
    if (version != null) {
      // The value is parsed as a Double, so a non-numeric version throws NumberFormatException.
      // Only the outermost document copies the flags to the shared stylesheet.
      setCompatibilityFlags(new Double(version));
      
      if (includeProcessing == 0)
        xss.setCompatibilityFlags(this.version, bkwdCompFlag, fwdCompFlag);
    }
    else {
      String verattr = "version";
      if (xslURI.equals("http://www.w3.org/1999/XSL/Transform"))
        verattr = "{http://www.w3.org/1999/XSL/Transform}:version";

      err.error2(1009, 1, verattr, qName);
    }

    String ignorexmlidsValue;
    
    if (!uri.equals("http://www.w3.org/1999/XSL/Transform")) {
      // An html root in no namespace sets the output method to html.
      if (localName.equalsIgnoreCase("html") && uri.equals("")) {
        // set output method to be HTML, as defaul clause in XSLT spec
        xss.output.setMethod("html");
      }
      xssRoot.setCompatibilityFlags(this.version, bkwdCompFlag, fwdCompFlag);
      // The synthetic template is finished at once and made currentNode in INST_TEMPLATE mode, so
      // pushXSLNode later appends the literal result element beneath it.
      XSLTemplate template = new XSLTemplate(xss);
      template.setAttribute("", "", "match", "/");
      template.setURI("http://www.w3.org/1999/XSL/Transform");
      template.setLocalName("template");
      template.startContent();
      template.endContent();
      xssRoot.appendChild(template);
      currentNode = template;
      contentMode = INST_TEMPLATE;
      template.elementType =  INST_TEMPLATE;
           
      // Preparing the template to be processed
      xsl = createTemplateInstruction(uri, localName);
      
    }
      
    // An ignorexmlids attribute in the Java extension namespace, equal to true in any letter case,
    // makes processAttributes drop xml:id attributes for the rest of the builder's life, since
    // reset does not clear it.
    ignorexmlidsValue = attrs.getValue("http://www.oracle.com/XSL/Transform/java", "ignorexmlids");
    if (ignorexmlidsValue != null && ignorexmlidsValue.equalsIgnoreCase("true")) {
        ignorexmlid = true;
    }
      
    return xsl;
  }

  /**
   * Maps the document's version to the rule set and compatibility flags. With xsltversion 10 and
   * version 2.0, 1.0 rules run forward-compatible; with 20 and 1.0, 2.0 rules run
   * backward-compatible; under auto detection 3.0 gives 2.0 rules forward-compatible and 1.0 gives
   * 1.0 rules with no flag. This method only sets flags; reset and endElement clear or restore
   * them.
   */
  private void setCompatibilityFlags(double docVal) {
    if (xsltversion == 10) { // 1.0 processor
      version = 10; // use 1.0 processing rule
      if (docVal > 1.0) {
        fwdCompFlag = true;
      }
    }
    else if (xsltversion == 20) { // 2.0 processor
      version = 20; // use 2.0 processing rule
      if (docVal < 2.0) {
        bkwdCompFlag = true;
      }
      else if (docVal > 2.0) {
        fwdCompFlag = true;
      }
    }
    else { // auto detection
      if (docVal >= 2.0) {
        version = 20;
        if (docVal > 2.0) {
          fwdCompFlag = true;
        }
      }
      else {
        version = 10;
        if (docVal > 1.0) {
          fwdCompFlag = true;
        }
      }
    }
  }

  /**
   * Mode MISC_TEMPLATE accepts only the leading param or sort children of their parent. The first
   * other child switches the parent to mode INST_TEMPLATE for good, so a later param or sort is no
   * longer accepted here.
   */
  private XSLNode createMiscTemplateInstruction(String uri, String localName)
    throws XSLException {
    XSLNode xsl = null;

    String parentName = currentNode.getLocalName();
    if (uri.equals("http://www.w3.org/1999/XSL/Transform")) {
      if (parentName.equals("template") && localName.equals("param")) {
        xsl = new XSLVariable(xss, localName);
                 
                  
        // In debug mode each template param raises a count keyed by class and method: the class id
        // is shifted into the high 32 bits and methodID, which addMethodID set for the enclosing
        // template, fills the low bits. Class 3, method 2 gives the key 12884901890.
        if(xss.getXSLDebugProp().debug()){
        String curpath = currentNode.getSystemId();
        classID = xss.getJDWPVirtualMachine().getClassID(curpath);
        long cm = ((long)classID<<32) + methodID;
        Hashtable oh = xss.getClassMethodParams();
        Long ky = new Long(cm);
        Object ov = oh.get(ky);
        if(ov == null) {
          oh.put(ky, new Integer(1));
        } else {
          int k = ((Integer)ov).intValue();
          k++;
          oh.put(ky, new Integer(k));
        }
      }      
                
      }
      else if (parentName.equals("for-each") && localName.equals("sort")) {
        xsl = new XSLSort(xss);
      }
      else if (version >= 20 && parentName.equals("for-each-group") && localName.equals("sort")) {
        xsl = new XSLSort(xss);
      }
      else if (version >= 20 && parentName.equals("function") && localName.equals("param")) {
        xsl = new XSLVariable(xss, localName);
      }
      else if (version >= 20 && parentName.equals("perform-sort") && localName.equals("sort")) {
        xsl = new XSLSort(xss);
      }

    }

    // Any other child ends the leading param or sort phase: mode and the parent's element type
    // become INST_TEMPLATE, and the null return lets startElement fall through to
    // createTemplateInstruction.
    if (xsl == null) {
      contentMode = INST_TEMPLATE;
      currentNode.elementType = INST_TEMPLATE;
    }
    return xsl;
  }

  /**
   * Handles XSLT instructions that construct nodes, and every non-XSLT element as a literal result
   * element, so only XSLT names not listed here reach createCharTemplateInstruction. 2.0
   * instructions are recognized only when version is at least 20.
   */
  private XSLNode createTemplateInstruction(String uri, String localName)
    throws XSLException {
    XSLNode xsl = null;
    if (uri.equals("http://www.w3.org/1999/XSL/Transform")) {
      if (localName.equals("attribute")) {
        xsl = new XSLAttribute(xss);
      }
      else if (localName.equals("element")) {
        xsl = new XSLElement(xss);
      }
      else if (localName.equals("sequence") && version >= 20) { // 2.0
        xsl = new XSLSequence(xss);
      }
      else if (localName.equals("document") && version >= 20) { // 2.0
        xsl = new XSLDocument(xss);
      }
      else if (localName.equals("result-document") && version >= 20) { // 2.0
        xsl = new XSLResultDocument(xss);
      }
      else if (localName.equals("namespace") && version >= 20) { // 2.0
        xsl = new XSLNamespace2(xss);
      }
      else if (localName.equals("processing-instruction") ||
               localName.equals("comment")) {
        xsl = new XSLMiscElements(localName, xss);
      }
    }
    else {
      // Literal result element
      xsl = new XSLResultElement(xss);
    }

    return xsl;
  }

  /**
   * Builds the remaining XSLT instructions. In forward-compatible mode an unknown XSLT name
   * becomes XSLOtherElements, whose xsl:fallback children createMiscTemplateElement accepts;
   * otherwise a null return falls through to createMiscTemplateElement.
   */
  private XSLNode createCharTemplateInstruction(String uri, String localName)
    throws XSLException {
    XSLNode xsl = null;
    if (uri.equals("http://www.w3.org/1999/XSL/Transform")) {
      if (localName.equals("text")) {
        xsl = new XSLText(xss);
      }
      else if (localName.equals("message")) {
        xsl = new XSLMiscElements(localName, xss);
      }
      else if (localName.equals("apply-imports")) {
        xsl = new XSLApplyImport(xss);
      }
      else if (localName.equals("next-match") && version >= 20) { // 2.0
        xsl = new XSLNextMatch(xss);
      }
      else if (localName.equals("apply-templates")) {
        xsl = new XSLApplyTemplates(xss);
      }
      else if (localName.equals("for-each")) {
        xsl = new XSLForEach(xss);
      }
      else if (localName.equals("for-each-group") && version >= 20) { // 2.0
        xsl = new XSLForEachGroup(xss);
      }
      else if (localName.equals("perform-sort") && version >= 20) {
        xsl = new XSLPerfSort(xss);
      }
      else if (localName.equals("call-template")) {
        xsl = new XSLCallTemplate(xss);
      }
      else if (localName.equals("copy")) {
        xsl = new XSLCopy(xss);
      }
      else if (localName.equals("copy-of")) {
        xsl = new XSLCopyOf(xss);
      }
      else if (localName.equals("value-of")) {
        xsl = new XSLValueOf(xss);
      }
      else if (localName.equals("number")) {
        xsl = new XSLNumber(xss);
      }
      else if (localName.equals("choose") ||
               localName.equals("if")) {
        // xsl:choose and xsl:if both use XSLCondition, as do when and otherwise in
        // createMiscTemplateElement.
        xsl = new XSLCondition(xss);
      }
      else if (localName.equals("variable")) {
        xsl = new XSLVariable(xss, localName);
      }
      else if (localName.equals("fallback")) { 
        xsl = new XSLFallback(xss);
      }
      else if (fwdCompFlag) {
        xsl = new XSLOtherElements(xss);
      }
    }

    return xsl;
  }

  /**
   * Accepts only children allowed by the parent's local name, such as with-param and sort under
   * apply-templates or when and otherwise under choose; a null return makes startElement build a
   * placeholder and report an error.
   */
  private XSLNode createMiscTemplateElement(String uri, String localName)
    throws XSLException {
    XSLNode xsl = null;

    String parentName = currentNode.getLocalName();
    if (uri.equals("http://www.w3.org/1999/XSL/Transform")) {
      if (parentName.equals("apply-templates")) {
        if (localName.equals("with-param")) {
          xsl = new XSLVariable(xss, localName);
        }
        else if (localName.equals("sort")) {
          xsl = new XSLSort(xss);
        }
      }
      else if (version >= 20 && parentName.equals("apply-imports")
               && localName.equals("with-param")) { // 2.0
        xsl = new XSLVariable(xss, localName);
      }
      else if (version >= 20 && parentName.equals("next-match")
               && localName.equals("with-param")) { // 2.0
        xsl = new XSLVariable(xss, localName);
      }
      else if (parentName.equals("call-template") && 
                                  localName.equals("with-param")) {
        xsl = new XSLVariable(xss, localName);
      }
      else if (parentName.equals("choose")) {
        if (localName.equals("when") ||
            localName.equals("otherwise")) { 
          xsl = new XSLCondition(xss);
        }
      } 
      else if (parentName.equals("attribute-set") &&
               localName.equals("attribute")) {
        xsl = new XSLAttribute(xss);
      }
      else if (parentName.equals("sort-key") && version >= 20) {
      	if (localName.equals("sort")) {
      		xsl = new XSLSort(xss);
      	}
      }
      else if (parentName.equals("character-map") ) {
        if (localName.equals("output-character")) {
          xsl =  new XSLOutputCharacter(xss);
        }
      }
      else if (currentNode instanceof XSLOtherElements && localName.equals("fallback")) {
        xsl = new XSLFallback(xss);
      }
    }
    else if(uri.equals("http://www.oracle.com/XSL/Transform/java")) { 
        // Element children of an extlib element in the Java extension namespace become plain
        // nodes.
        if(parentName.equals("extlib") && localName.equals("element")){
            xsl = new XSLNode(xss);
        }
    }
    
    return xsl;
  }

  /**
   * Builds the declarations allowed directly under a stylesheet root; for anything else it returns
   * null after raising skipTopLevel, so that element's subtree is ignored.
   */
  private XSLNode createTopLevelInstruction(String uri, String localName,
                                            Attributes attrs)
    throws XSLException, SAXException {
    XSLNode xsl = null;
      
    if (uri.equals("http://www.w3.org/1999/XSL/Transform")) {
      if (localName.equals("import")) {
        // An xsl:import met after the import phase is still loaded, and error 1048 is reported for
        // it.
        xsl = processImport(uri, localName, attrs);
        err.error2(1048, 1, localName, "stylesheet");
      }
      else if (localName.equals("include")) {
        xsl = processInclude(uri, localName, attrs);
      }
      else if(localName.equals("template")) {
        // A template records the import depth and its document root's import priority.
        xsl = new XSLTemplate(xss);
        xsl.setBaseURL(baseURL);
        ((XSLTemplate)xsl).importLevel = this.importLevel;
        ((XSLTemplate)xsl).importPriority = xssRoot.xssImportPriority;
      }
      else if (localName.equals("variable") || 
               localName.equals("param")) {
        xsl = new XSLVariable(xss, localName);
        //XSLT 2.0 variables and params have baseURL
        xsl.setBaseURL(baseURL);
      }
      else if (localName.equals("attribute-set")) {
        xsl = new XSLAttributeSet(xss);
      }
      else if (localName.equals("key")) {
        xsl = new XSLKey(xss);
      }
      else if (localName.equals("strip-space") ||
               localName.equals("preserve-space")) {
        // Space rules also keep the priority of their document's root.
        xsl = new XSLSpaceElem(xss, localName);
        ((XSLSpaceElem)xsl).importPriority = xssRoot.xssImportPriority;
      }
      else if (localName.equals("output")) {
        xsl = new XSLOutput(xss);
      }
      else if (localName.equals("namespace-alias")) {
        xsl = new XSLNode(xss);
      }
      else if (localName.equals("decimal-format")) {
        xsl = new XSLNode(xss);
      }
      
      // *** XSLT 2.0 specific *** //
      else if (localName.equals("function") && version >= 20) {
        // Functions and import-schema nodes record the import depth, not the priority;
        // groupingImportSchemaNodes keeps the lowest depth per namespace.
        xsl = new XSLFunction(xss);
        ((XSLFunction)xsl).funcstruc.importprecedence = this.importLevel;
      }
      else if (localName.equals("import-schema") && version >= 20) {
        xsl = new XSLImportSchema(xss);
        ((XSLImportSchema)xsl).importprecedence = this.importLevel;
      }
      // for XSLT 2.0
      else if (localName.equals("sort-key") && version >= 20) {
          xsl = new XSLSortKey(xss);
      } 
      else if (localName.equals("character-map") && version >= 20) {
          xsl = new XSLCharacterMap(xss);
          ((XSLCharacterMap)xsl).importLevel = this.importLevel;
      } 
    }
    else if(uri.equals("http://www.oracle.com/XSL/Transform/java")){
        if(localName.equals("output")){
            xsl = new XSLOutput(xss);
        }else if(localName.equals("extlib")){
            xsl = new XSLNode(xss);
            // Type MISC_ELEMENTS sends the children of extlib through createMiscTemplateElement.
            xsl.elementType = MISC_ELEMENTS; 
        }
    }

    if (xsl == null) { // element is not a recognized top-level element
      skipTopLevel++;
    }
    return xsl;
  }

  /**
   * Walks the attributes twice, so every namespace declaration is added to the node before any
   * other attribute is set. The cast requires the parser's SAXAttrList; another Attributes
   * implementation fails with ClassCastException.
   */
  private void processAttributes(Integer elemId, XSLNode xsl, Attributes attrs)
    throws XSLException, SAXException, XQException {
    // Check for the namaspace declarations
    int len = attrs.getLength();
    for (int i = 0; i < len; i++) {
      
      String pfx = ((SAXAttrList)attrs).getPrefix(i);
      String name = attrs.getLocalName(i);
      String nsuri = attrs.getURI(i);
      String value = attrs.getValue(i);

      if (pfx.equals("xmlns")) {
        // Prefixed declarations are stored under their prefix and the default namespace under
        // #default, with interned values.
        xsl.addNamespace(name, value.intern());
      }
      else if (name.equals("xmlns")) {
        xsl.addNamespace("#default", value.intern());
      }
      else if (version >= 20 && 
               name.equals("xpath-default-namespace")) // 2.0
      // not applicable for 1.0
      {
        // xpath-default-namespace is kept under the key #xpath-default-namespace, and only under
        // 2.0 rules.
        xsl.addNamespace("#xpath-default-namespace", value.intern());
      }
    }

    // Check for other attributes
    for (int i = 0; i < len; i++) {
      String pfx = ((SAXAttrList)attrs).getPrefix(i);
      String name = attrs.getLocalName(i);
      String nsuri = attrs.getURI(i);
      String value = attrs.getValue(i);

      if (pfx.equals("xmlns") || name.equals("xmlns") ||
          name.equals("xpath-default-namespace")) { // 2.0
        // skip name space declarations
      }
      else {
        // xml:id is dropped once a stylesheet root asked for it with ignorexmlids.
        if (ignorexmlid && pfx.equals("xml") && name.equals("id")
                            && nsuri.equals("http://www.w3.org/XML/1998/namespace")) {
          // skip the id
        } else {
          xsl.setAttribute(nsuri.intern(), pfx.intern(), name.intern(),
                         value.intern());        
        }
      }
      // A version attribute resets the rules for this element and its descendants. That happens
      // for an unprefixed version on an XSLT element, or for an xsl:version attribute on a
      // non-XSLT element. xsl:output is excluded.
      if(name.equals("version") && !xsl.getLocalName().equals("output")) {
        String instUri = xsl.getURI();
        if (nsuri.equals("") && instUri.equals("http://www.w3.org/1999/XSL/Transform") ||
            nsuri.equals("http://www.w3.org/1999/XSL/Transform") && !instUri.equals("http://www.w3.org/1999/XSL/Transform")) {
          // Under auto detection, xsl:template version="2.0" inside a 1.0 stylesheet switches that
          // template and its children to 2.0 rules; endElement restores the parent's setting
          // afterwards.
          setCompatibilityFlags(new Double(value));
          xsl.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
        }
      }

      // Verifying attributes of XSLT elements
      if (elemId != null && (nsuri.equals("") || nsuri.equals("http://www.w3.org/1999/XSL/Transform"))
          && !verifyAttribute(elemId.intValue(), nsuri, name)
          && !fwdCompFlag) {
        err.error2(22133, 1, attrs.getQName(i), xsl.localName);
      }
    }

    //for 1.0 add #xpath-default-namespace entry to the hash map with an empty string.
    if (version == 10) {
      // Under 1.0 rules an existing prefix map gets an empty #xpath-default-namespace entry.
      if (xsl.prefixHash != null) {
        (xsl.prefixHash).put("#xpath-default-namespace", "");
      }
    }
  }

  /**
   * Mode IMPORTS is the import phase at the start of a stylesheet. The first element that is not an
   * import moves the root and the builder to top-level mode and returns null, so startElement
   * falls through to case TOP_LEVEL.
   */
  private XSLNode processImport(String uri, String localName,
                                Attributes attrs)
    throws XSLException, SAXException {
    // impNinc holds the resolved URIs of the documents now being loaded. A href equal to the main
    // stylesheet's URL or already on the stack raises error 1123 and an XSLException: if main.xsl
    // includes b.xsl, b.xsl includes c.xsl and c.xsl includes b.xsl, the stack is [b, c] when b
    // comes again. Each URI is popped after its parse, so loading one file twice in sequence
    // passes.
    XSLNode xsl = null;
    if (uri.equals("http://www.w3.org/1999/XSL/Transform") && localName.equals("import")) {
      xsl = new XSLNode(xss);

      String href = attrs.getValue("href");
      String newURI = href;
      
      /* check if href is null outside of valueblock to avoid npe*/
      if (href != null) {
        // When no URL can be formed the raw href is used for the cycle check; error 1006 is
        // reported only when there is no entity resolver.
        URL url = getAbsoluteURL(attrs, xssURL, href);
        if (url != null)
          newURI = url.toString();
        else if(entityResolver == null)
          err.error1(1006, 1, href);  
          
        if (impNinc == null) 
          impNinc = new Stack<String>();

        if(xssURL != null && newURI.equals(xssURL.toString()) || 
           impNinc.contains(newURI)) {

          err.error2(1123, 0, 
                     newURI, "xsl:import or xsl:include");
          throw new XSLException(err, 0);
        }
        
        impNinc.push(newURI);    
        processImportHref(href, attrs);
        impNinc.pop();    
      } 
      else {
        err.error2(1009, 1, "href", "xsl:import");
      }
    }
    else {
      // The first element that is not xsl:import ends this document's import phase for good.
      xssRoot.elementType = TOP_LEVEL;
      contentMode = TOP_LEVEL;
    }

    return xsl;
  }
    
  /**
   * Works like processImport, cycle check included, but loads the document at the current import
   * level and priority, so its content ranks with the including document.
   */
  private XSLNode processInclude(String uri, String localName,
                                 Attributes attrs)
    throws XSLException, SAXException {
    XSLNode xsl = null;
    if (uri.equals("http://www.w3.org/1999/XSL/Transform") && localName.equals("include")) {
      xsl = new XSLNode(xss);
      String href = attrs.getValue("href");
      String newURI = href;

      if(href != null) { 
        URL url = getAbsoluteURL(attrs, xssURL, href);
        if(url != null)
          newURI = url.toString();
        else if(entityResolver == null) {
          err.error1(1006, 1, href);
        }
      
        if (impNinc == null) 
          impNinc = new Stack<String>();
      
        // check for circularity
        if(xssURL != null && newURI.equals(xssURL.toString()) || 
           impNinc.contains(newURI)) {
          err.error2(1123, 0, 
                     newURI, "xsl:import or xsl:include");
          throw new XSLException(err, 0);
        }

        impNinc.push(newURI);
        processIncludeHref(href, attrs);
        impNinc.pop();
      } else {
        err.error2(1009, 1, "href", "xsl:include");
      }
    }

    return xsl;
  }

  /**
   * importLevel is the nesting depth and comes back after the nested parse; importPriority is not
   * lowered, and endDocument copies the imported root's priority back into it. If the main
   * document imports A and then B, they get priorities 1 and 2 while both have level 1.
   */
  private void processImportHref(String href, Attributes attrs)
    throws SAXException {
    int oldImportPriority = importPriority;
    importLevel ++;
    importPriority ++;
    processIncludeHref(href, attrs);
    importLevel --;
  }

  /**
   * Resolves value against the given base, applying the element's xml:base first under 2.0 rules.
   * A malformed URL yields null; an IOException from the resolver is reported as error 1002 and
   * also yields null.
   */
  private URL getAbsoluteURL(Attributes attrs, URL baseURL, String value)
    throws SAXException {
    URL url = null;
    try {
      if(version >= 20) {
        // check for the xml:base
        String xmlbase = attrs.getValue("xml:base");
        if(xmlbase != null) {
          baseURL = new URL(baseURL, xmlbase);
        }
      }
      if (entityResolver != null &&
          entityResolver instanceof JXEntityResolver) {
        InputSource src = entityResolver.resolveEntity("", value);
        url = new URL(baseURL, src.getSystemId());
      }
      url = new URL(baseURL, value);
    }
    catch (MalformedURLException e) {
      // neglect
    }
    catch (IOException e) {
      err.setException(e);
      err.error1(1002, 0, value);
    }

    return url;
  }

  /**
   * Parses an included or imported document into the same tree with a new SAXParser whose content
   * handler is this builder. locator, baseURL, xssRoot and contentMode are saved first and
   * restored after, and includeProcessing marks the nested documents for startDocument and
   * endDocument. A SAXException from the nested parse leaves this method before that restore.
   */
  private void processIncludeHref(String includeHref, Attributes attrs)
    throws SAXException {
 
    XSLNode saveXSLRoot = xssRoot;
    Locator saveLocator = locator;
    URL saveURL = baseURL;
    int saveContentMode = contentMode;
    boolean basePushed = false;
    includeProcessing++;

    try {
      
      if(version >= 20) {
        // check for the xml:base
        String xmlbase = attrs.getValue("xml:base");
        if(xmlbase != null) {
          baseURL = new URL(baseURL, xmlbase);
        }
      }
    
      SAXParser parser = new SAXParser();
      // Whitespace is passed through, so characters and the text buffer decide what to keep.
      parser.setPreserveWhitespace(true);
      parser.setContentHandler(this);
      
      // Mode 0 makes the nested document's first element go through processStylesheetRoot.
      contentMode = 0;
      if (entityResolver != null) {
        InputSource src;
        // A JXEntityResolver resolves the raw href itself; any other resolver gets the href made
        // absolute against baseURL, which also becomes the nested parser's base.
        if (entityResolver instanceof JXEntityResolver) {
          
          if(version >= 20) {
            xbases.push(baseURL);
            basePushed = true;
          }
          
          src = entityResolver.resolveEntity("", includeHref);
        }
        else {
          // Try to parse it as an URL before passing it to
          // the entity resolver
          URL newBaseURL;
          try {
            newBaseURL = new URL(baseURL, includeHref);
            String newURI = newBaseURL.toString();
            src = entityResolver.resolveEntity("", newURI);
          }
          catch (MalformedURLException e) {
            // When the href cannot be made into a URL the resolver gets it as written, and the
            // base falls back to the top of xbases or the main stylesheet URL.
            src = entityResolver.resolveEntity("", includeHref);

            // Fall back to the enclosing base url
            if (xbases.size() > 0) {
              newBaseURL = xbases.peek();
            } else {
              newBaseURL = xssURL;
            }
          }
          
          baseURL = newBaseURL;
          parser.setBaseURL(baseURL);
          
          if(version >= 20) {
            xbases.push(baseURL);
            basePushed = true;
          }
          
        } // end of *not instanceof* JXEntityResolver
        parser.setEntityResolver(entityResolver);
        parser.parse(src);

      }
      else if (!isSecure) {
        // Without a resolver the document is read straight from its URL; with isSecure set, error
        // 21028 is reported below instead and nothing is parsed.
        URL newBaseURL = new URL(baseURL, includeHref);
        baseURL = newBaseURL;
        
        if(version >= 20) {
          xbases.push(baseURL);
          basePushed = true;
        }
        
        parser.setBaseURL(newBaseURL);
        parser.parse(newBaseURL);
      }
      else {
        err.error1(21028, 0, includeHref);
      }

    }
    catch (MalformedURLException e) {
      err.setException(e);
      err.error1(1002, 0, includeHref);
    }
    catch (IOException e) {
      err.setException(e);
      err.error1(1002, 0, includeHref);
    }

    // Puts back the including document's state, so its remaining elements continue under its own
    // root, base and mode.
    locator = saveLocator;
    baseURL = saveURL;
    xssRoot = saveXSLRoot;
    contentMode = saveContentMode;
    if(version >= 20 && basePushed) {
      xbases.pop();
    }
    includeProcessing--;
  }
    
  /**
   * The root is not appended here; endDocument attaches it to the stylesheet.
   */
  private void pushXSLNode(XSLNode xsl) throws XSLException {
    nodeStack.addElement(xsl);
    if (xsl != xssRoot)
      currentNode.appendChild(xsl);
    currentNode = xsl;
    if (locator != null) {
      xsl.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(),
                       getDocumentId());
    }
  }

  /**
   * The system id of the document being read. Under the debugger a stylesheet read from a stream
   * or reader takes the base URL it was given, which names its class.
   */
  private String getDocumentId() {
    String id = locator.getSystemId();
    if (id == null && xssURL != null && xss.getXSLDebugProp().debug())
      id = xssURL.toString();
    return id;
  }
  
  /**
   * Gives each template or function a debugger method number in its class: method 1 is the global
   * method, so the first template gets 2. Named ones use their expanded name; unnamed templates
   * get $$2, $$3 and so on from the separate counter dmethodID. Functions are also added to
   * usrdefuncs. Number and name are mapped both ways in per-class tables indexed by classID-1, and
   * a line table and a variable table are pushed for processMethodEnd to pop.
   */
  private void addMethodID(XSLNode xslNode) {
    if(!((xslNode instanceof XSLTemplate)||(xslNode instanceof XSLFunction))) {
      return;
    }
    String endURI = xslNode.getSystemId();
    
    NSName templateQName;
    if (xslNode instanceof XSLTemplate) templateQName = ((XSLTemplate)xslNode).templateNSName;
    else {
      templateQName = ((XSLFunction)xslNode).funcstruc.funcqname;
      if (xss.usrdefuncs == null) xss.usrdefuncs = new ArrayList(10);
      xss.usrdefuncs.add(templateQName);
    }
    
    methodID++;
    classID = xss.getJDWPVirtualMachine().getClassID(endURI);
    
    String expandName;
    if (templateQName != null) {
      expandName = templateQName.getExpandedName();
    } else {
      // unnamed templates get synthetic names starting at $$2
      if (dmethodID == -1) {
        dmethodID = 2;
      } else {
        dmethodID++;
      }
      expandName = "$$" + new Integer(dmethodID).toString();
    }
       
    XSLJDWPUtil.printTrace(xss.dbgProp, "methodID: " + classID +":"+ methodID +" -> "+ expandName +" "+ endURI);
       
    Hashtable[] classid2methodid = xss.getClassID2methodID();
    Hashtable[] classid2methodname = xss.getClassID2methodName();
    classid2methodid = XSLJDWPUtil.ensureHashtableSize(classid2methodid, classID);
    classid2methodname = XSLJDWPUtil.ensureHashtableSize(classid2methodname, classID);
    Hashtable methodid2name = classid2methodid[classID -1];
    Hashtable name2methodid = classid2methodname[classID -1];
    
    if(methodid2name == null) {
      methodid2name = new Hashtable();
      methodid2name.put(new Integer(methodID), expandName);
      classid2methodid[classID -1] = methodid2name;
    } else {
      classid2methodid[classID -1].put(new Integer(methodID), expandName);
    }

    if(name2methodid == null) {
      name2methodid = new Hashtable();
      name2methodid.put(expandName, new Integer(methodID));
      classid2methodname[classID -1] = name2methodid;
    } else {
      classid2methodname[classID -1].put(expandName, new Integer(methodID));
    }
    xss.setClassID2methodID(classid2methodid);
    xss.setClassID2methodName(classid2methodname);

    LineTable lineTable = new LineTable(classID, methodID, xss);
    lineTable.setStart(codeIndex);
    lineTable.setStartLine(xslNode.getLineNumber());
    xss.lineTables.push(lineTable);  
    
    VariableTable varTable = new VariableTable(classID, methodID, xss, codeIndex);
    xss.variableTables.push(varTable);    
  }
   
  /**
   * Registers method 1 under the name $$1 for the current class in both directions, matching the
   * global line and variable tables.
   */
  private void addGlobalMethodID() {
    Hashtable[] classid2methodid = xss.getClassID2methodID();
    Hashtable[] classid2methodname = xss.getClassID2methodName();
    classid2methodid = XSLJDWPUtil.ensureHashtableSize(classid2methodid, classID);
    classid2methodname = XSLJDWPUtil.ensureHashtableSize(classid2methodname, classID);
    Hashtable methodid2name = classid2methodid[classID -1];
    Hashtable name2methodid = classid2methodname[classID -1];
    
    if(methodid2name == null) {
      methodid2name = new Hashtable();
      methodid2name.put(new Integer(1), "$$1");
      classid2methodid[classID -1] = methodid2name;
    } else {
      classid2methodid[classID -1].put(new Integer(1), "$$1");
    }

    if(name2methodid == null) {
      name2methodid = new Hashtable();
      name2methodid.put("$$1", new Integer(1));
      classid2methodname[classID -1] = name2methodid;
    } else {
      classid2methodname[classID -1].put("$$1", new Integer(1));
    }
    xss.setClassID2methodID(classid2methodid);
    xss.setClassID2methodName(classid2methodname);
  }    
    
  /**
   * Only XSLT elements count. A stylesheet or transform start tag sets the class for its document
   * and pushes the global line and variable tables; its end tag pops them and closes them at the
   * current code index. A variable directly under the root is recorded in the global tables.
   */
  private void addGlobalLineVarTableData(int lineNumber, String nameSpace, String localName, XSLNode xslNode, boolean isBegin) {
    if(!(nameSpace.equals("http://www.w3.org/1999/XSL/Transform"))) {
      return;
    }

    if(localName.equals("transform")|localName.equals("stylesheet")) {
      if(isBegin) {
        String endURI = xslNode.getSystemId();  
        classID = xss.getJDWPVirtualMachine().getClassID(endURI);
        addGlobalMethodID();
        LineTable globalLineTable = new LineTable(classID, 1, xss);    
        globalLineTable.setStart(codeIndex);
        globalLineTable.setStartLine(xslNode.getLineNumber());
        globalLineTable.setCodeIndexLineNumber(codeIndex, xslNode.getLineNumber());
        xss.glbLineTable.push(globalLineTable);
        VariableTable globalVarTable = new VariableTable(classID, 1, xss, codeIndex);
        xss.glbVarTable.push(globalVarTable);
      } else {
        LineTable globalLineTable = (LineTable)xss.glbLineTable.pop();
        globalLineTable.setEnd(codeIndex);
        globalLineTable.setEndLine(xslNode.getEndingLineNumber());
        globalLineTable.setCodeIndexLineNumber(codeIndex, xslNode.getEndingLineNumber());
        globalLineTable.notifyEnd();
        VariableTable globalVarTable = (VariableTable)xss.glbVarTable.pop();
        globalVarTable.setEndCodeIndex(codeIndex);
        globalVarTable.notifyEnd();      
      }
    }
    
    if(localName.equals("variable") && isBegin && nameSpace.equals("http://www.w3.org/1999/XSL/Transform") && 
       (xslNode.parent.localName.equals("transform") || xslNode.parent.localName.equals("stylesheet"))) {
      LineTable globalLineTable = (LineTable)xss.glbLineTable.peek();
      globalLineTable.setCodeIndexLineNumber(codeIndex, lineNumber);   
      VariableTable globalVarTable = (VariableTable)xss.glbVarTable.peek();
      globalVarTable.set(codeIndex, (XSLVariable)xslNode);
    }
  }
    
   private void addLineTableData(int lineNumber, String nameSpace, String localName, XSLNode xslNode, boolean isBegin) {
    if(xss.lineTables.empty()) {
      return;
    }
    if (nameSpace.equals("http://www.w3.org/1999/XSL/Transform")) {
      if(localName.equals("with-param")||localName.equals("param")) {
        return;
      }
    }

    LineTable lineTable = (LineTable)xss.lineTables.peek();
    if(lineNumber == lineTable.getLastVisitedLine()) {
      return;
    }

    lineTable.setCodeIndexLineNumber(codeIndex, lineNumber);   
  }    

  /**
   * Records local variables and params in the innermost method's variable table; with-param is
   * skipped, and variables directly under the root are left to addGlobalLineVarTableData.
   */
  private void addVariableTableData(XSLNode xslNode, String nameSpace, String localName) {
    if(!(xslNode instanceof XSLVariable)) {
      return;
    }
    if (nameSpace.equals("http://www.w3.org/1999/XSL/Transform")) {
      if(localName.equals("with-param")) {
        return;
      }
    }

    if(xslNode.parent.localName.equals("transform") || xslNode.parent.localName.equals("stylesheet")) {
      return;
    }

    VariableTable varTable = (VariableTable)xss.variableTables.peek();
    varTable.set(codeIndex, (XSLVariable)xslNode);
  }
    
  /**
   * Pops and closes the tables that addMethodID pushed for the same template or function, at the
   * current code index and ending line.
   */
  private void processMethodEnd(XSLNode xslNode) {
    if(!((xslNode instanceof XSLTemplate)||(xslNode instanceof XSLFunction))) {
      return;
    }

    LineTable lineTable = (LineTable)xss.lineTables.pop();
    lineTable.setEnd(codeIndex);
    lineTable.setEndLine(xslNode.getEndingLineNumber());
    lineTable.notifyEnd();

    VariableTable varTable = (VariableTable)xss.variableTables.pop();
    varTable.setEndCodeIndex(codeIndex);
    varTable.notifyEnd();
  }
    
  /**
   * Attributes in stdAttrs are allowed on every XSLT element; the rest depend on elemId, whose
   * numbers come from elemIds, so a new element needs an entry there and a case here. Cases that
   * only break allow just the global attributes, so test on xsl:choose fails. Names are compared
   * with ==, which matches a literal only when the given name is that same interned String.
   */
  private boolean verifyAttribute(int elemId, String uri, String attrName) {
    if (stdAttrs.contains(attrName)) { // check the global attributes
      return true;
    }

    //else verify the element atrributes
    switch (elemId) {
    case 1: // apply-imports
      break;

    case 2: // apply-templates
      if (attrName == "select" 
          || attrName == "mode")
        return true;
      break;

    case 3: // attribute
      if (attrName == "select" ||
          attrName == "name" ||
          attrName == "namespace" ||
          attrName == "type" ||
          attrName == "validation")
        return true;
      break;

    case 4: // attribute-set
      if (attrName == "name" ||
          attrName == "use-attribute-sets")
        return true;
      break;

    case 5: // call-template
      if (attrName == "name")
        return true;
      break;

    case 6: // choose
      break;

    case 7: // comment
      if (attrName == "select")
        return true;
      break;

    case 8: // copy
      if (attrName == "copy-namespaces" ||
          attrName == "inherit-namespaces" ||
          attrName == "use-attribute-sets" ||
          attrName == "type" ||
          attrName == "validation")
        return true;
      break;

    case 9: // copy-of
      if (attrName == "copy-namespaces" ||
          attrName == "select" ||
          attrName == "type" ||
          attrName == "validation")
        return true;
      break;

    case 10: // decimal-format
      return decFormatAttrs.contains(attrName);

    case 11: // element
      if (attrName == "name" ||
          attrName == "namespace" ||
          attrName == "use-attribute-sets" ||
          attrName == "type" ||
          attrName == "validation" ||
          attrName == "inherit-namespaces")
        return true;
      break;

    case 12: // fallback
      break;

    case 13: // for-each
      if (attrName == "select")
        return true;
      break;

    case 14: // if
      if (attrName == "test")
        return true;
      break;

    case 15: // import
      if (attrName == "href")
        return true;
      break;

    case 16: // include
      if (attrName == "href")
        return true;
      break;

    case 17: // key
      if (attrName == "name" ||
          attrName == "match" ||
          attrName == "use" ||
          attrName == "collation")
        return true;
      break;

    case 18: // message
      if (attrName == "select" ||
          attrName == "terminate")
        return true;
      break;

    case 19: // namespace-alias
      if (attrName == "stylesheet-prefix" ||
          attrName == "result-prefix")
        return true;
      break;

    case 20: // number
      return numberAttrs.contains(attrName);

    case 21: // otherwise
      break;

    case 22: // output
      return outputAttrs.contains(attrName);

    case 23: // param
      if (attrName == "name" 
          || attrName == "select" 
          || attrName == "as" 
          || attrName == "required" 
          || attrName == "tunnel" )
        return true;
      break;

    case 24:
      if (attrName == "elements")
        return true;
      break;

    case 25: // processing-instructions
      if (attrName == "name" ||
          attrName == "select")
        return true;
      break;

    case 26: // sort
      if (attrName == "select" ||
          attrName == "lang" ||
          attrName == "order" ||
          attrName == "collation" || 
          attrName == "stable" ||
          attrName == "case-order" ||
          attrName == "data-type")
        return true;
      break;

    case 27: // strip-space
      if (attrName == "elements")
        return true;
      break;

    case 28: // stylesheet
      return stylesheetAttrs.contains(attrName);

    case 29: // template
      if (attrName == "match" ||
          attrName == "name" ||
          attrName == "priority" ||
          attrName == "mode" ||
          attrName == "as" )
        return true;
      break;

    case 30: // text
      if (attrName == "disable-output-escaping")
        return true;
      break;

    case 31: // transform
      return transformAttrs.contains(attrName);
      
    case 32: // value-of
      if (attrName == "select" ||
          attrName == "separator" ||
          attrName == "disable-output-escaping")
        return true;
      break;

    case 33: // variable
      if (attrName == "select" ||
          attrName == "name"  ||
          attrName == "as" )
        return true;
      break;

    case 34: // when
      if (attrName == "test")
        return true;
      break;

    case 35: // with-param
    if (attrName == "select" ||
        attrName == "name"  ||
        attrName == "as" ||
        attrName == "tunnel")
      return true;
    break;

    case 36: // analyze-string
      if (attrName == "select" ||
          attrName == "regex" || 
          attrName == "flags") 
        return true;
      break;

    case 37: // character-map
      if (attrName == "name" ||
          attrName == "use-character-maps") 
        return true;
      break;

    case 38: // document
      if (attrName == "type" ||
          attrName == "validation") 
        return true;
      break;

    case 39: // for-each-group
      if (attrName == "select" ||
          attrName == "group-by" ||
          attrName == "group-adjacent" ||
          attrName == "group-starting-with" ||
          attrName == "group-ending-with" ||
          attrName == "collation") 
        return true;
      break;

    case 40: // function
      if (attrName == "override" ||
          attrName == "name" ||
          attrName == "as")
        return true;
      break;

    case 41: // import-schema
      if (attrName == "namespace" ||
          attrName == "schema-location")
        return true;
      break;

    case 42: // matching-substring
        break;

    case 43: // namespace
      if (attrName == "name" ||
          attrName == "select") 
        return true;
      break;

    case 44: // next-match
      break;

    case 45: // non-matching-substring
        break;

    case 46: // output-character"
      if (attrName == "character" ||
          attrName == "string")
        return true;
      break;

    case 47: // perform-sort
     if (attrName == "select")
       return true;
     break;

    case 48: // result-document
      return resultDocAttrs.contains(attrName);
    
    case 49: // sequence
      if (attrName == "select")
        return true;
      break;

    default:
      break;
    }

    return false;
  }


  /**
   * Debugger class of the current document from getClassID; the per-class tables are indexed by
   * classID-1.
   */
  private int classID = 0; 
  /**
   * Debugger method number: 1 for the global method, then one more for each template or function.
   */
  private int methodID = 1;
  /**
   * Stays -1 until the first unnamed template, which gets 2.
   */
  private int dmethodID = -1;
  private boolean fixedXss;
  private boolean compat2029 = false;

  private XSLStylesheet xss;
  /**
   * Root of the document being parsed, swapped for each included or imported document and restored
   * afterwards.
   */
  private XSLNode xssRoot;

  private boolean ignorexmlid = false;
  private XMLPathTable pathtable;

  private URL baseURL;
  private  String baseStr;
  /**
   * Base URLs of open elements under 2.0 rules; an element without its own base inherits the top
   * entry.
   */
  private Stack<URL> xbases = new Stack<URL>();
  private URL xssURL;
  /**
   * Resolved URIs of the documents being loaded, for the include and import cycle check.
   */
  private Stack<String> impNinc;
  private XMLError err;
  private Locator locator;
  private EntityResolver entityResolver;

  /**
   * Open elements, from the stylesheet at the bottom to currentNode at the top.
   */
  private FastVector nodeStack;
  private ArrayList importSchemaNodes;
  private XSLNode currentNode;
  /**
   * Element type of currentNode, which selects the factories startElement tries; 0 means the next
   * element is a document root.
   */
  private int contentMode;
  /**
   * Depth of nested xsl:import, 0 in the main document.
   */
  private int importLevel;
  private int importPriority;
  /**
   * Depth inside an unrecognized top-level element; 0 outside one.
   */
  private int skipTopLevel;
  /**
   * Number of nested include or import parses in progress; 0 while in the main document.
   */
  private int includeProcessing;
  /**
   * Processor setting from setXSLTVersion; version below holds the rule set in force for the
   * current element, 10 or 20 once a root version has been read.
   */
  private int xsltversion;
  private int version;
  private boolean bkwdCompFlag;
  private boolean fwdCompFlag;
  
  private boolean isSecure; // For disabling the 'include' element
  
  private XMLSchema schema;
  
  private XPathFunctionResolver funcResolver;

  XMLDocument schemadom;
  XSLImportSchema ximpschnode = null;
  XSDBuilder xsdbuilder = null;
  /**
   * Makes the schema builder's namespace context be set once per builder; reset does not clear it.
   */
  boolean namespacecontextset = false;
  /**
   * Count of start and end tags seen in debug mode; it is never reset, so it keeps growing across
   * documents.
   */
  int codeIndex = 0;
  
  /**
   * Maps each XSLT element local name to the id that verifyAttribute switches on.
   */
  static HashMap<String, Integer> elemIds;
  static HashSet<String>  transformAttrs;
  static HashSet<String>  stylesheetAttrs;
  static HashSet<String>  resultDocAttrs;
  static HashSet<String>  outputAttrs;
  static HashSet<String>  numberAttrs;
  static HashSet<String>  decFormatAttrs;
  /**
   * Attributes allowed on every XSLT element, checked before the per-element rules.
   */
  static HashSet<String>  stdAttrs = new HashSet<String>(10);
  static {
    // Global Attributes
    stdAttrs.add("version");
    stdAttrs.add("exclude-result-prefixes");
    stdAttrs.add("extension-element-prefixes");
    stdAttrs.add("xpath-default-namespace");
    stdAttrs.add("default-collation");
    stdAttrs.add("use-when");
    
    // Attributes of xslt:transform element
    transformAttrs = new HashSet<String>(15);
    transformAttrs.add("id");
    transformAttrs.add("extension-element-prefixes");
    transformAttrs.add("exclude-result-prefixes");
    transformAttrs.add("version");
    transformAttrs.add("xpath-default-namespace");
    transformAttrs.add("default-validation");
    transformAttrs.add("default-collation");
    transformAttrs.add("input-type-annotations");
    
    // Attributes of xslt:stylesheet element
    stylesheetAttrs = new HashSet<String>(15);
    stylesheetAttrs.add("id");
    stylesheetAttrs.add("extension-element-prefixes");
    stylesheetAttrs.add("exclude-result-prefixes");
    stylesheetAttrs.add("version");
    stylesheetAttrs.add("xpath-default-namespace");
    stylesheetAttrs.add("default-validation");
    stylesheetAttrs.add("default-collation");
    stylesheetAttrs.add("input-type-annotations");
    
    // Attributes of xslt:result-document element
    resultDocAttrs = new HashSet<String>(25);
    resultDocAttrs.add("format");
    resultDocAttrs.add("href");
    resultDocAttrs.add("validation");
    resultDocAttrs.add("type");
    resultDocAttrs.add("method");
    resultDocAttrs.add("byte-order-mark");
    resultDocAttrs.add("cdata-section-elements");
    resultDocAttrs.add("doctype-public");
    resultDocAttrs.add("doctype-system");
    resultDocAttrs.add("encoding");
    resultDocAttrs.add("escape-uri-attributes");
    resultDocAttrs.add("include-content-type");
    resultDocAttrs.add("indent");
    resultDocAttrs.add("media-type");
    resultDocAttrs.add("normalization-form");
    resultDocAttrs.add("omit-xml-declaration");
    resultDocAttrs.add("standalone");
    resultDocAttrs.add("undeclare-prefixes");
    resultDocAttrs.add("use-character-maps");
    resultDocAttrs.add("output-version");
    
    // Attributes of xslt:output element
    outputAttrs = new HashSet<String>(25);
    outputAttrs.add("name");
    outputAttrs.add("method");
    outputAttrs.add("byte-order-mark");
    outputAttrs.add("cdata-section-elements");
    outputAttrs.add("doctype-system");
    outputAttrs.add("doctype-public");
    outputAttrs.add("encoding");
    outputAttrs.add("escape-uri-attributes");
    outputAttrs.add("include-content-type");
    outputAttrs.add("indent");
    outputAttrs.add("media-type");
    outputAttrs.add("normalization-form");
    outputAttrs.add("omit-xml-declaration");
    outputAttrs.add("standalone");
    outputAttrs.add("undeclare-prefixes");
    outputAttrs.add("use-character-maps");
    outputAttrs.add("version");
    
    // Attributes of xslt:number element
    numberAttrs = new HashSet<String>(20);
    numberAttrs.add("value");
    numberAttrs.add("select");
    numberAttrs.add("level");
    numberAttrs.add("count");
    numberAttrs.add("from");
    numberAttrs.add("format");
    numberAttrs.add("lang");
    numberAttrs.add("letter-value");
    numberAttrs.add("ordinal");
    numberAttrs.add("grouping-separator");
    numberAttrs.add("grouping-size");

    // Attributes of xslt:decimal-format element
    decFormatAttrs = new HashSet<String>(20);
    decFormatAttrs.add("name");
    decFormatAttrs.add("decimal-separator");
    decFormatAttrs.add("grouping-separator");
    decFormatAttrs.add("infinity");
    decFormatAttrs.add("NaN");
    decFormatAttrs.add("percent");
    decFormatAttrs.add("per-mille");
    decFormatAttrs.add("zero-digit");
    decFormatAttrs.add("digit");
    decFormatAttrs.add("pattern-separator");
    decFormatAttrs.add("minus-sign");
    
    // All XSLT 1.0 & 2.0 element names
    elemIds = new HashMap<String, Integer>(120);
    elemIds.put("apply-imports", new Integer(1));   
    elemIds.put("apply-templates", new Integer(2));   
    elemIds.put("attribute", new Integer(3));  
    elemIds.put("attribute-set", new Integer(4));  
    elemIds.put("call-template", new Integer(5));  
    elemIds.put("choose", new Integer(6));  
    elemIds.put("comment", new Integer(7));  
    elemIds.put("copy", new Integer(8));  
    elemIds.put("copy-of", new Integer(9)); 
    elemIds.put("decimal-format", new Integer(10));   
    elemIds.put("element", new Integer(11));  
    elemIds.put("fallback", new Integer(12));  
    elemIds.put("for-each", new Integer(13)); 
    elemIds.put("if", new Integer(14));  
    elemIds.put("import", new Integer(15));  
    elemIds.put("include", new Integer(16));  
    elemIds.put("key", new Integer(17));  
    elemIds.put("message", new Integer(18));  
    elemIds.put("namespace-alias", new Integer(19));  
    elemIds.put("number", new Integer(20));  
    elemIds.put("otherwise", new Integer(21));  
    elemIds.put("output", new Integer(22)); 
    elemIds.put("param", new Integer(23));   
    elemIds.put("preserve-space", new Integer(24));  
    elemIds.put("processing-instruction", new Integer(25));  
    elemIds.put("sort", new Integer(26));  
    elemIds.put("strip-space", new Integer(27));  
    elemIds.put("stylesheet", new Integer(28)); 
    elemIds.put("template", new Integer(29));  
    elemIds.put("text", new Integer(30));  
    elemIds.put("transform", new Integer(31));  
    elemIds.put("value-of", new Integer(32));  
    elemIds.put("variable", new Integer(33));  
    elemIds.put("when", new Integer(34));  
    elemIds.put("with-param", new Integer(35));  
    // for XSLT 2.0
    elemIds.put("analyze-string", new Integer(36)); 
    elemIds.put("character-map", new Integer(37));   
    elemIds.put("document", new Integer(38));  
    elemIds.put("for-each-group", new Integer(39));  
    elemIds.put("function", new Integer(40));  
    elemIds.put("import-schema", new Integer(41));  
    elemIds.put("matching-substring", new Integer(42));  
    elemIds.put("namespace", new Integer(43));  
    elemIds.put("next-match", new Integer(44));
    elemIds.put("non-matching-substring", new Integer(45));  
    elemIds.put("output-character", new Integer(46));  
    elemIds.put("perform-sort", new Integer(47));  
    elemIds.put("result-document", new Integer(48));  
    elemIds.put("sequence", new Integer(49));  
  }

  /**
   * Get the <code>Templates</code> object associated with the stylesheet
   * under parsing.
   * @return Templates object associated with the stylesheet
   */
  public Templates  getTemplates(){
    // An XSLException from getStylesheet gives null.
    try {
      return getStylesheet();
    }catch (XSLException ex) {
      return null;
    }
  }

  /* (non-Javadoc)
   * @see javax.xml.shade.transform.sax.TemplatesHandler#setSystemId(java.lang.String)
   */
  public void setSystemId(String systemId) {
    // baseStr keeps the id even when it is not a valid URL, so getSystemId can still return it; a
    // valid id sets both baseURL and xssURL, and a malformed one is reported as error 1002,
    // creating an XMLError if none is set yet.
    try{  
      baseStr = systemId;
      if (systemId != null) {
        baseURL = new URL(systemId);
        xssURL = baseURL;
      }
    }catch(MalformedURLException e){
      if(err == null){
        err = new XMLError();
      }
      err.setException(e);
      err.error1(1002, 1, systemId);
    }
  }

  /* (non-Javadoc)
   * @see javax.xml.shade.transform.sax.TemplatesHandler#getSystemId()
   */
  public String getSystemId() {
    // Returns the current baseURL, which can differ from the id given to setSystemId once
    // setBaseURL or a 2.0 xml:base has changed it, and falls back to the raw string when no URL
    // was formed.
    if (baseURL != null) {
      return baseURL.toString();
    } else {
      return baseStr;
    }
  }
}
