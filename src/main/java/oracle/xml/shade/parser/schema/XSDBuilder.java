/*
 * Builds one in-memory XMLSchema from schema documents, which can arrive as paths, URLs, streams,
 * readers, input sources, DOM documents or elements. Each public build overload parses its input
 * with a shared DOMParser when needed and passes the root element to buildSchema. buildSchema
 * pushes per-document defaults on schemaDefStack, reads the schema element, parses every top-level
 * component into XSD nodes and recurses into documents named by include, import and redefine.
 * Components whose references cannot be completed yet wait in unresolvedNodes; only the outermost
 * call (opt 0) resolves them, checks keyrefs and post-processes the schema. Errors go through
 * error and error2 to an XMLError whose DOMLocator points at the offending node, and most are
 * reported without throwing.
 */
package oracle.xml.shade.parser.schema;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.shade.namespace.NamespaceContext;

import oracle.xml.shade.parser.v2.DOMLocator;
import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLConstants;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.parser.v2.XMLParseException;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLCompatible;
import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.Element;
import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

/**
 * XSDBuilder reads a XML schema file and builds an in-memory XML schema object.
 */
public class XSDBuilder implements XSDConstantValues
{
  /**
   * Creates the single XMLSchema that every build call adds to and returns, plus the stacks and
   * tables that nested buildSchema calls share. Errors are printed to System.out until setError
   * installs another handler. The IGNORE_DUPLICATE system property, read through
   * XMLUtil.getProperty, turns on ignoreDuplicate when it equals "true" in any letter case.
   */
  public XSDBuilder() throws XSDException
  {
    schemaxml = new XMLSchema(10);
    // Registers this builder with the schema; buildSchema registers it again for each top-level
    // build and detaches it afterwards when keepDOM is false.
    schemaxml.setBuilder(this);
    schemaDefStack = new Stack();
    unresolvedNodes = new Vector(10);
    // While localErr is true, errors are collected in this builder's own XMLError, and buildSchema
    // flushes them after a top-level build; setError turns it off so a caller's handler is never
    // flushed from here.
    localErr = true;
    err = new XMLError();
    domLocator = new DOMLocator();
    // Owner document used only as the target of importNode, so that copied annotation attributes
    // and documentation or appinfo elements belong to it rather than to the parsed schema
    // documents.
    doc = new XMLDocument();
    keyRefs = new Vector();
    idenConsTable = new Hashtable();
    // keepDOM decides whether finished XSD nodes keep their domNode; it starts true and can be
    // turned off through KEEP_DOM_NODE, except in annotation mode.
    keepDOM = true;
    incr = false;

    // compareToIgnoreCase returns 0 for "true", "TRUE" or "True"; any other value, or no property
    // at all, leaves ignoreDuplicate false.
    String IgnoreDupKey = XMLUtil.getProperty(IGNORE_DUPLICATE);
    if (IgnoreDupKey != null && IgnoreDupKey.compareToIgnoreCase("true") == 0) {
      ignoreDuplicate = true;
    }

    // The locator is attached to the handler so that each reported message can be tied to the DOM
    // node that sendError sets on it.
    err.setErrorStream(new PrintWriter(System.out));
    err.setLocator(domLocator);
  }

  /**
   * Sets customized error handler for Schema Building.
   */
  public void setError(XMLError error)
  {
    // Replacing the handler disables the flush in buildSchema, so the caller decides when
    // collected errors are written. The builder's locator is attached to the new handler so that
    // positions still follow the node being reported.
    localErr = false;
    err = error;
    err.setLocator(domLocator);
  }

  /**
   * Turn on debug mode
   */
  public void setDebugMode(boolean debug)
  {
    debugMode = debug;
  }

  /**
   * Sets Locale for customer specific error message.
   */
  public void setLocale(Locale locale)
  {
    this.locale = locale;
  }

  /**
   * Sets user defined entity resolver.
   */
  public void setEntityResolver(EntityResolver resolver)
  {
    // The resolver is stored for parsers that initParser creates later and is pushed to an
    // existing parser at once, so it takes effect for nested includes and imports in both cases.
    entResolver = resolver;
    if (domParser != null)
      domParser.setEntityResolver(resolver);
  }

  /**
   * In JAXP mode parseIncludeAndImport asks the entity resolver only with the resolved system ID;
   * otherwise it first tries the schemaLocation as written and then falls back to the resolved
   * form.
   */
  public void setJAXP(boolean flag)
  {
    isJAXP = flag;
  }

  /**
   * Set Property for SQL DDL annotation.
   *
   * @param type
   * @param object
   * @throws java.lang.IllegalArgumentException
   */
  public void setXMLProperty(String type,
                             Object object) throws java.lang.IllegalArgumentException
  {
    // Each recognized property name needs a value of the matching type. A known name with a value
    // of the wrong type falls through every branch and is rejected like an unknown name:
    // SQL_OFFLINE_SIZE with the String "50" throws IllegalArgumentException, while the Integer 50
    // sets sizeLimit.
    if (type.equals(SCHEMA_ANNOTATION) &&
        (object instanceof String)) {
      // Only the XDB_SQLINLINE value creates the collections for document tracking, build order
      // and cycle detection. Any other String leaves them null and sets sqlOffLine to false;
      // buildSchema and checkCircle touch these collections only while sqlOffLine is true.
      if (object.equals(XDB_SQLINLINE)) {
        sqlOffLine = true;
        schemaDocs = new HashMap();
        buildStack = new Stack();
        schemaList = new ArrayList();
        circleSet = new HashSet();
      } else {
        sqlOffLine = false;
      }
      // Any annotation value forces keepDOM on and locks it there, because the KEEP_DOM_NODE
      // branch below is ignored once annotation is set.
      annotation = true;
      keepDOM = true;
    } else if (type.equals(SQL_OFFLINE_SIZE) && (object instanceof Integer)) {
      int size = ((Integer) object).intValue();
      // Only sizes strictly between 10 and 1000 are taken. A value of 10, 1000 or anything outside
      // that range keeps the current limit, which starts at 800, and raises no error.
      if (size > 10 && size < 1000) {
        sizeLimit = size;
      }
    } else if (type.equals(SORT_SCHEMA_IMPORTS) && (object instanceof Boolean)) {
      if (object.equals(Boolean.TRUE)) {
        sortImport = true;
      } else {
        sortImport = false;
      }
    } else if (type.equals(ANNOTATION_CONTEXT) &&
               (object instanceof XSDAnalyzerContext)) {
      anaContext = (XSDAnalyzerContext) object;
    } else if (type.equals(KEEP_DOM_NODE) && (object instanceof Boolean)) {
      // can only be changed outside annotation mode
      if (!annotation)
        keepDOM = ((Boolean)object).booleanValue();
    } else if (type.equals(INCREMENTAL_BUILD) && (object instanceof Boolean)) {
      incr = ((Boolean)object).booleanValue();
    } else if (type.equals(NAMESPACE_CONTEXT) &&
               (object instanceof NamespaceContext)) {
      ext_ns_ctx = (NamespaceContext) object;
    } else if (type.equals(IMPORT_INCLUDE_ERROR) && (object instanceof Boolean)) {
      reportImportError = ((Boolean)object).booleanValue();
    } else if (type.equals(IGNORE_DUPLICATE) && (object instanceof Boolean)) {
      ignoreDuplicate = ((Boolean)object).booleanValue();
    } else {
      throw new IllegalArgumentException(type);
    }
  }

  /**
   * Retrieve Annotation information for SQL generation purpose.
   */
  public HashMap getAnnotatedSchemaDocuments()
  {
    // Maps each schema document's URL to its schema element, as recorded by buildSchema in SQL
    // inline mode; the map is null unless XDB_SQLINLINE was set.
    return schemaDocs;
  }

  /**
   * Lists base locations in the order in which their buildSchema calls finished, so a nested
   * document comes before the document that pulled it in; the list is null unless XDB_SQLINLINE
   * was set.
   */
  public ArrayList getSchemaOrder()
  {
    return schemaList;
  }

  /**
   * Holds every location that checkCircle found still on the build stack when that location was
   * referenced again, which means the members of an include or import cycle; the set is null
   * unless XDB_SQLINLINE was set.
   */
  public HashSet getSchemaCircle()
  {
    return circleSet;
  }

  /**
   * Returns a nested in-memory XML schema object.
   *
   * @return the top level in-memory XML schema object of the nested XML schemas.
   */
  public Object getObject()
  {
    return schemaxml;
  }

  /**
   * Tries java.net.URL first and falls back to URI. A string without a known protocol, such as
   * "schemas/a.xsd", becomes a relative URI. A string that is neither, or null, yields null, and
   * callers then build without a base.
   */
  Object createURLorURI(String systemID)
  {
    if (systemID == null) {
      return null;
    }
    Object _loc = null;
    try {
      _loc = new URL(systemID);
    } catch (MalformedURLException mfe) {
      try {
        _loc = new URI(systemID);
      } catch (URISyntaxException use) {
        //ignore this exception
      }
    }
    return _loc;
  }

  /**
   * Builds nothing and returns the schema unchanged when isNewSchemaNS returns false for this
   * system ID and target namespace pair.
   */
  XMLSchema build(XMLDocument doc, String systemID) throws XSDException
  {
    if (doc == null)
      return null;
    Element schema = doc.getDocumentElement();
    String targetNS = ((Element) schema).getAttribute("targetNamespace");

    if (schemaxml.isNewSchemaNS(systemID, targetNS)) {
      Object baseUri = createURLorURI(systemID);
      buildSchema((XMLElement) schema, 0, baseUri);
    }
    return schemaxml;
  }

  /**
   * Build a nested in-memory XML schema object from a schema file.
   * <P>
   *
   * @param schemaPath
   *          the schema file location string that can be local file path or http URL.
   * @return the root of a tree of in-memory schema objects.
   * @throws XSDException
   *  <UL>
   *    <LI> If problems occur while building the XML schema
   *   </UL>
   *
   */
  public XMLSchema build(String schemaPath) throws XSDException
  {
    // initParser reuses the shared DOMParser and reapplies its settings, so every overload parses
    // with whitespace preserved and without validation.
    initParser(null);
    // All three kinds of parser failure are rethrown as XSDException, and only the message is
    // kept.
    try {
      domParser.parse(schemaPath);
    } catch (XMLParseException xpe) {
      throw new XSDException(xpe.getMessage());
    } catch (SAXException sax) {
      throw new XSDException(sax.getMessage());
    } catch (IOException ioe) {
      throw new XSDException(ioe.getMessage());
    }
    XMLDocument doc = domParser.getDocument();
    if (doc != null) {
      XMLElement schemaDoc = (XMLElement) doc.getDocumentElement();
      String targetNS = schemaDoc.getAttribute("targetNamespace");

      // The path string acts as the system ID for the duplicate check and, through createURLorURI,
      // as the base for resolving relative schemaLocation values in the document.
      if (schemaxml.isNewSchemaNS(schemaPath, targetNS)) {
        buildSchema(schemaDoc, 0, createURLorURI(schemaPath));
      }
    }
    return schemaxml;
  }

  /**
   * Build a nested in-memory XML schema object from an XML InputStream object.
   * In order to enable the absolute or relative hyperlink within the schema to resolve correctly,
   * the base URL must be provided.
   * <P>
   *
   * @param in
   *          the schema input stream
   * @param base
   *          the base URL of the schema
   * @return the root of a tree of in-memory schema objects.
   * @throws XSDException
   *  <UL>
   *    <LI> If problems occur while building the XML schema
   *   </UL>
   *
   */
  public XMLSchema build(InputStream in,
                         URL base) throws XSDException
  {
    XMLDocument doc;
    initParser(base);
    try {
      domParser.parse(in);
    } catch (XMLParseException xpe) {
      throw new XSDException(xpe.getMessage());
    } catch (SAXException sax) {
      throw new XSDException(sax.getMessage());
    } catch (IOException ioe) {
      throw new XSDException(ioe.getMessage());
    }
    doc = domParser.getDocument();
    // Because base is a URL, this call selects the build(XMLDocument, URL) overload, which builds
    // directly without the isNewSchemaNS check that the path and URL overloads make.
    return build(doc, base);
  }

  /**
   * Build a nested in-memory XML schema object from an XML Reader object.
   * In order to enable the absolute or relative hyperlink within the schema to resolve correctly,
   * the base URL must be provided.
   * <P>
   *
   * @param reader
   *          the schema reader that provides the schema content.
   * @param base
   *          the base URL of the schema
   * @return the root of a tree of in-memory schema objects.
   * @throws XSDException
   *  <UL>
   *    <LI> If problems occur while building the XML schema
   *   </UL>
   *
   */
  public XMLSchema build(Reader reader,
                         URL base) throws XSDException
  {
    XMLDocument doc;
    initParser(base);
    try {
      domParser.parse(reader);
    } catch (XMLParseException xpe) {
      throw new XSDException(xpe.getMessage());
    } catch (SAXException sax) {
      throw new XSDException(sax.getMessage());
    } catch (IOException ioe) {
      throw new XSDException(ioe.getMessage());
    }
    doc = domParser.getDocument();
    return build(doc, base);
  }

  /**
   * Build a nested in-memory XML schema object from a schema file URL.
   * <P>
   *
   * @param schemaURL
   *          the URL of the schema file.
   * @return the root of a tree of in-memory schema objects.
   * @throws XSDException If problems occur while building the XML schema
   *
   */
  public XMLSchema build(URL schemaURL) throws XSDException
  {
    initParser(null);
    try {
      domParser.parse(schemaURL);
    } catch (XMLParseException xpe) {
      throw new XSDException(xpe.getMessage());
    } catch (SAXException sax) {
      throw new XSDException(sax.getMessage());
    } catch (IOException ioe) {
      throw new XSDException(ioe.getMessage());
    }
    XMLDocument doc = domParser.getDocument();
    if (doc != null) {
      XMLElement schemaDoc = (XMLElement) doc.getDocumentElement();
      String targetNS = schemaDoc.getAttribute("targetNamespace");

      // The URL's string form is used for the duplicate check, but the URL object itself is passed
      // as the base, so relative locations are later resolved with new URL(base, location).
      if (schemaxml.isNewSchemaNS(schemaURL.toString(), targetNS)) {
        buildSchema(schemaDoc, 0, schemaURL);
      }
    }
    return schemaxml;
  }

  /**
   * Build a nested in-memory XML schema object from a resolvable XML InputSource.
   * <P>
   *
   * @param input
   *          InputSource object.
   * @return the root of a tree of in-memory schema objects.
   * @throws XSDException
   *  <UL>
   *    <LI> If problems occur while building the XML schema
   *   </UL>
   *
   */
  public XMLSchema build(org.xml.shade.sax.InputSource input) throws XSDException
  {
    initParser(null);
    try {
      domParser.parse(input);
    } catch (XMLParseException xpe) {
      throw new XSDException(xpe.getMessage());
    } catch (SAXException sax) {
      throw new XSDException(sax.getMessage());
    } catch (IOException ioe) {
      throw new XSDException(ioe.getMessage());
    }
    XMLDocument doc = domParser.getDocument();
    if (doc != null) {
      XMLElement schemaDoc = (XMLElement) doc.getDocumentElement();
      Object baseUrl = null;
      String ssys = input.getSystemId();
      String targetNS = schemaDoc.getAttribute("targetNamespace");

      // Unlike the other overloads, here the isNewSchemaNS result only decides whether a base
      // location is derived; buildSchema runs in both cases, and a missing system ID leaves the
      // base null.
      if ((ssys != null) && schemaxml.isNewSchemaNS(ssys, targetNS)) {
        baseUrl = createURLorURI(ssys);
      }
      buildSchema(schemaDoc, 0, baseUrl);
    }
    return schemaxml;
  }

  /**
   *  Build a nested in-memory XML schema object from a schema DOM.
   * <P>
   *
   * @param schemaDocument
   *          the schema DOM.
   * @param baseURL
   *          the base URL of the schema.
   * @return the root of a tree of in-memory schema objects.
   * @throws XSDException
   *  <UL>
   *    <LI> If problems occur while building the XML schema
   *   </UL>
   *
   */
  public XMLSchema build(XMLDocument schemaDocument,
                         URL baseURL) throws XSDException
  {
    // Builds an already parsed DOM as a top-level schema with no duplicate check; a null document
    // returns null rather than the shared schema.
    if (schemaDocument ==  null) {
      return null;
    }
    buildSchema((XMLElement) schemaDocument.getDocumentElement(), 0, baseURL);
    return schemaxml;
  }

  /**
   * Builds from an element, turning the system ID into a URL or URI base. There is no duplicate
   * check here, which is why build(String, String) calls isNewSchemaNS before delegating to this
   * method.
   */
  XMLSchema build(XMLElement schema, String systemID) throws XSDException
  {
    if (schema == null)
      return null;
    buildSchema(schema, 0, createURLorURI(systemID));
    return schemaxml;
  }

  /**
   * Builds several documents into the same schema, using opt 2 for every document except the last
   * and opt 0 for the last. Pending references, keyrefs and post-processing therefore run once,
   * after every document has added its components; for three documents the calls are 2, 2, 0. A
   * document with no system ID is always built; the others only when isNewSchemaNS accepts them.
   */
  public XMLSchema build(XMLDocument[] documents,
                         URL baseURL) throws XSDException
  {
    XMLElement schemaDom;

    if ((documents == null) || (documents.length == 0)) {
      return null;
    }
    int numOfSchemas = documents.length;
    for (int i = 0; i < numOfSchemas; i++) {
      // reset includingNS before parsing the next schema
      includingNS = "";
      schemaDom = (XMLElement) documents[i].getDocumentElement();
      String systemId = documents[i].getSystemId();
      // getAttributeNS with the empty namespace reads the unprefixed targetNamespace; per DOM an
      // absent attribute gives the empty string, which is also the key for no-namespace schemas.
      String targetNS = schemaDom.getAttributeNS("", "targetNamespace");

      if (systemId == null || schemaxml.isNewSchemaNS(systemId, targetNS)) {
        if (i == numOfSchemas - 1) {
          buildSchema(schemaDom, 0, baseURL);
        } else {
          buildSchema(schemaDom, 2, baseURL);
        }
      }
    }
    return schemaxml;
  }

  /**
   * Sequences the builds like the overload above, but each document's own system ID supplies its
   * base, so relative includes resolve per document; a null system ID gives a null base.
   */
  public XMLSchema build(XMLDocument[] documents) throws XSDException
  {
    XMLElement schemaDom;
    if ((documents == null) || (documents.length == 0)) {
      return null;
    }
    int numOfSchemas = documents.length;
    for (int i = 0; i < numOfSchemas; i++) {
      // reset includingNS before parsing the next schema
      includingNS = "";
      schemaDom = (XMLElement) documents[i].getDocumentElement();
      String systemId = documents[i].getSystemId();
      String targetNS = schemaDom.getAttributeNS("", "targetNamespace");

      if (systemId == null || schemaxml.isNewSchemaNS(systemId, targetNS)) {
        Object baseUrl = createURLorURI(systemId);
        if (i == numOfSchemas - 1) {
          buildSchema(schemaDom, 0, baseUrl);
        } else {
          buildSchema(schemaDom, 2, baseUrl);
        }
      }
    }
    return schemaxml;
  }

  /**
   * Builds prepared schema elements in order, with opt 2 for all but the last and opt 0 for the
   * last, and without a duplicate check; an empty array returns null.
   */
  public XMLSchema build(XMLElement[] schemaDoms,
                         URL baseURL) throws XSDException
  {
    int numberOfSchemas = schemaDoms.length;
    if (numberOfSchemas == 0) {
      return null;
    }
    for (int i = 0; i < numberOfSchemas; i++) {
      // reset includingNS before parsing the next schema
      includingNS = "";
      XMLElement schemaDom = schemaDoms[i];
      if (i == numberOfSchemas - 1) {
        buildSchema(schemaDom, 0, baseURL);
      } else {
        buildSchema(schemaDom, 2, baseURL);
      }
    }
    return schemaxml;
  }

  /**
   * Build a in-memory XML element schema object from a schema fragment of a document.
   * <P>
   *
   * @param document
   *          the schema document.
   * @param fragmentName
   *          the fragment identifier of the schema, starting with '#'.
   * @param targetNamespace
   *          the target namespace of the element schema object.
   * @param baseURL
   *          the baseURL of the schema.
   * @return the root of a tree of in-memory schema objects.
   *
   * @throws XSDException
   *  <UL>
   *    <LI> If schema not loadable due to
   *          invalid input/xml or system problems
   *   </UL>
   *
   */
  public XMLSchema build(XMLDocument document, String fragmentName, String targetNamespace,
                         URL baseURL) throws XSDException
  {
    // fragmentName starts with '#'; the text after it is evaluated as an XPath over the document,
    // with the root element as namespace resolver. For example, "#/root/xsd:schema" selects with
    // the path "/root/xsd:schema".
    if (!schemaxml.isNewSchemaNS(fragmentName, targetNamespace)) {
      return schemaxml;
    }
    String path = fragmentName.substring(1);
    NSResolver thisresolver = (NSResolver) document.getDocumentElement();
    Object baseUrl = null;
    XMLElement schemaDom;
    try {
      schemaDom = (XMLElement) document.selectSingleNode(path, thisresolver);
    } catch (XSLException e) {
      throw new XSDException(e.getMessage());
    }
    // checkTargetNS reports, but does not throw on, a targetNamespace that differs from the
    // requested one; the fragment is then built as a top-level schema anyway.
    checkTargetNS(schemaDom, targetNamespace, 0);
    buildSchema(schemaDom, 0, baseURL);
    return schemaxml;
  }

  /**
   * Build a in-memory XML element schema object from a schema file.
   *<P>
   * @param targetNamespace
   *          the target namespace of the element schema object.
   * @param schemaPath
   *          the path of the schema file.
   * @return the root of a tree of in-memory schema objects.
   *
   * @throws XSDException
   *  <UL>
   *    <LI> If schema not loadable due to
   *          invalid input/xml or system problems
   *   </UL>
   *
   */
  public XMLSchema build(String targetNamespace, String schemaPath) throws XSDException
  {
    initParser(null);
    XMLDocument document;

    if (schemaxml.isNewSchemaNS(schemaPath, targetNamespace)) {
      try {
        domParser.parse(schemaPath);
      } catch (XMLParseException xpe) {
        throw new XSDException(xpe.getMessage());
      } catch (SAXException sax) {
        throw new XSDException(sax.getMessage());
      } catch (IOException ioe) {
        throw new XSDException(ioe.getMessage());
      }
      document = domParser.getDocument();
      // Checks the document's targetNamespace against the requested one, then delegates to
      // build(XMLElement, String), which does not repeat the duplicate check.
      checkTargetNS((XMLElement) document.getDocumentElement(), targetNamespace, 0);
      return build((XMLElement) document.getDocumentElement(), schemaPath);
    } else {
      return schemaxml;
    }
  }

  /**
   * Build a in-memory XML element schema object from a schema file URL.
   * <P>
   *
   * @param targetNamespace
   *          the target namespace of the element schema object.
   * @param schemaURL
   *          the url of the schema file.
   * @return the root of a tree of in-memory schema objects.
   *
   * @throws XSDException
   *  <UL>
   *    <LI> If schema not loadable due to
   *          invalid input/xml or system problems
   *   </UL>
   *
   */
  public XMLSchema build(String targetNamespace, URL schemaURL) throws XSDException
  {
    initParser(null);
    XMLDocument document;

    if (schemaxml.isNewSchemaNS(schemaURL.toString(), targetNamespace)) {
      try {
        domParser.parse(schemaURL);
      } catch (XMLParseException xpe) {
        throw new XSDException(xpe.getMessage());
      } catch (SAXException sax) {
        throw new XSDException(sax.getMessage());
      } catch (IOException ioe) {
        throw new XSDException(ioe.getMessage());
      }
      document = domParser.getDocument();
      // The namespace is interned here, and checkTargetNS interns both sides again before it
      // compares them by reference.
      checkTargetNS((XMLElement) document.getDocumentElement(), targetNamespace.intern(), 0);
      return build(document, schemaURL);
    } else {
      return schemaxml;
    }
  }

  /**
   * Creates the DOMParser lazily and reapplies every option on each call, because the same
   * instance serves all build overloads and parseIncludeAndImport. Any failure during setup
   * becomes an XSDException.
   */
  private void initParser(URL baseURL) throws XSDException
  {
    try {
      if (domParser == null)
        domParser = new DOMParser();
      domParser.setBaseURL(baseURL);
      domParser.setPreserveWhitespace(true);
      domParser.setValidationMode(XMLConstants.NONVALIDATING);
      domParser.setDebugMode(debugMode);
      if (entResolver != null)
        domParser.setEntityResolver(entResolver);
    } catch (Exception e) {
      throw new XSDException(e.getMessage());
    }
  }

  /**
   * Interns the expected namespace and the schema's targetNamespace, treating null as "", and
   * compares them by reference. Three mismatch cases report different errors: expected empty while
   * the document declares one (flag picks between two messages), document empty while one is
   * expected, and two different non-empty values. Nothing is thrown, and the method always returns
   * true.
   */
  private boolean checkTargetNS(XMLElement schemaDom, String targetNS,
                                int flag) throws XSDException
  {
    String systemTarget;
    if (targetNS == null)
      systemTarget = "";
    else 
      systemTarget = targetNS.intern();
    String physTarget = schemaDom.getAttribute("targetNamespace");
    if (physTarget == null)
      physTarget = "";
    else 
      physTarget = physTarget.intern();

    if (systemTarget != physTarget) {
      if (systemTarget == "") {
        if (flag == 1)
          error(schemaDom, 24127, physTarget, false);
        else
          error(schemaDom, 24124, physTarget, false);
      } else if (physTarget == "")
        error(schemaDom, 24122, systemTarget, false);
      else
        error2(schemaDom, 24123, physTarget, systemTarget, false);
    }
    return true;
  }

  /**
   * opt: 0 top-level schema, 1 included or redefined schema,
   * 2 imported or preceding schema.
   */
  private void buildSchema(XMLElement schema, int opt,
                           Object baseURL) throws XSDException
  {
    // Builds one schema document: it pushes fresh defaults, reads the schema element, finds or
    // creates the XMLSchemaNode for the target namespace and parses the components. Only for opt 0
    // does it also resolve pending nodes and post-process the schema. parseIncludeAndImport
    // re-enters this method, so schemaDefs is saved on schemaDefStack and restored from the top of
    // that stack at the end.
    String targetNamespace, defaultTargetNamespace;
    XMLSchemaNode schemaNode = null;

    // A root element that is not schema is reported, but the build continues on whatever element
    // was given.
    if (schema.getLocalName() != "schema")
      error(schema, 24534, schema.getTagName(), false);

    // In SQL inline mode each document gets an xmlns:xdb declaration added to its DOM and is
    // recorded by URL. A URI base is converted to a URL first; a URI that cannot be converted,
    // such as a relative one, aborts the build with an XSDException.
    if (sqlOffLine) {
      schema.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xdb", "http://xmlns.oracle.com/xdb");
      if (baseURL != null) {
        String baseStr = baseURL.toString();
        try {
          if (baseURL instanceof URI) {
            baseURL = ((URI) baseURL).toURL();
          }
          schemaDocs.put((URL) baseURL, schema);
        } catch (Exception exp) {
          throw new XSDException(exp.getMessage());
        }
        // The base is pushed before the children are parsed so that checkCircle can see every
        // document still in progress; at the end it is popped into schemaList, which yields the
        // completion order.
        buildStack.push(baseStr);
      }
    }

    // The including document's target namespace is captured before schemaDefs is replaced, because
    // case 1 below gives it to an included schema that declares no targetNamespace.
    if (schemaDefs == null)
      defaultTargetNamespace = "";
    else
      defaultTargetNamespace = schemaDefs.getTargetNSDefault();

    schemaDefs = new XSDSchemaDefaults();

    schemaDefStack.push(schemaDefs);

    // parseSchema fills the new schemaDefs with the form, block and final defaults and returns the
    // targetNamespace, or "" when it is absent.
    targetNamespace = parseSchema(schema);

    // Case 0 resets includingNS and, in incremental mode, switches to a copy of the schema before
    // sharing case 2's namespace lookup. Case 1 is for includes and redefines: a document without
    // a namespace takes the includer's namespace, and a different non-empty namespace is reported.
    switch (opt) {
    case 0:
      includingNS = "";
      schemaxml.setBuilder(this);
      // incremental build works on a copy of the current schema
      if (incr)
        schemaxml = new XMLSchema(schemaxml);
      // falls through
    case 2:
      schemaNode = schemaxml.getSchemaByTargetNS(targetNamespace);
      schemaDefs.setTargetNSDefault(targetNamespace);
      break;
    case 1:
      if (targetNamespace.equals(""))
        targetNamespace = defaultTargetNamespace;
      else if (!targetNamespace.equals(defaultTargetNamespace))
        error(schema, 24126, targetNamespace, false);
      schemaDefs.setTargetNSDefault(targetNamespace);
      schemaNode = schemaxml.getSchemaByTargetNS(targetNamespace);
      break;
    default:
      break;
    }
    // The first document with a given target namespace creates and registers a node, so later
    // documents with the same namespace add their components to that node.
    if (schemaNode == null) {
      schemaNode = new XMLSchemaNode(30);
      schemaNode.targetNS = targetNamespace;
      schemaxml.setXMLSchemaNode(targetNamespace, schemaNode);
    }
    parseTopLevelElems(schema, schemaNode, baseURL);

    // Only the outermost call finishes the schema, because by then every included and imported
    // document has added its components and pending references can be found.
    if (opt == 0) {//Add to save the targetnamespace
      schemaxml.schemaTargetNS = targetNamespace;
      resolveNodes();
      resolveKeyRefs();
      // A non-null result from checkNotation is reported with its QName against the schema
      // element.
      QxName noname = schemaxml.checkNotation();
      if (noname != null) {
        error(schema, 24034, noname.getQName(), false);
      }
      try {
        // errors of the post processing are reported, not propagated
        try {
          schemaxml.postProcessSchema();
        } catch (XSDException e) {
          error(e.getErrorNode(), e.getErrorId(), e.getErrorPara1(), false);
        }
        // Errors are flushed only when the builder owns its handler; any other failure in this
        // block becomes an XSDException.
        if (localErr)
          err.flushErrors();
      } catch (Exception e) {
        throw new XSDException(e.getMessage());
      }

      // Without keepDOM, the builder is detached from the finished schema, so the schema no longer
      // refers back to this builder.
      if (!keepDOM)
        schemaxml.setBuilder(null);
      // SQL table sizes are computed once per top-level build, and the top namespace is recorded
      // in the analyzer context only if none was set. Failures are printed instead of thrown, and
      // anaContext must already have been supplied through ANNOTATION_CONTEXT.
      if (sqlOffLine) {
        try {
          if (anaContext.topSchemaNS == null)
            anaContext.topSchemaNS = targetNamespace;
          schemaxml.calculateSQLTableSize(anaContext);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Popping restores the includer's defaults, so its own form, block and final defaults apply
    // again to its remaining children; after the outermost call schemaDefs becomes null.
    schemaDefStack.pop();
    if (sqlOffLine) {
      if (baseURL != null)
        schemaList.add((String) buildStack.pop());
    }
    if (!schemaDefStack.empty())
      schemaDefs = (XSDSchemaDefaults) schemaDefStack.peek();
    else
      schemaDefs = null;
  }

  /**
   * Called when a location has already been built. If that location is still on buildStack, every
   * entry from its position to the top belongs to a cycle and goes into circleSet; for a stack [a,
   * b, c] and location b, both b and c are added. Outside SQL inline mode the method does nothing.
   */
  void checkCircle(String schemaLocation)
  {
    if (!sqlOffLine)
      return;

    int start = buildStack.indexOf(schemaLocation);
    if (start >= 0) {
      int len = buildStack.size();
      for (int i = start; i < len; i++) {
        circleSet.add(buildStack.get(i));
      }
    }
  }

  /**
   * Reads the schema element's own attributes into the fresh defaults object. Foreign-namespace
   * attributes are skipped here, and parseTopLevelElems keeps them as annotation attributes.
   */
  private String parseSchema(XMLElement schema) throws XSDException
  {
    String elementFormDefault, attributeFormDefault, targetNamespace;
    XMLAttr attr;
    String attrName, attrValue;
    // A single BitSet carries both the block defaults (bits 0 to 2) and the final defaults (bits 3
    // to 6), laid out as in parseBlockValue and parseFinalValue.
    BitSet finalProp = new BitSet(8);

    elementFormDefault = attributeFormDefault = "unqualified";
    targetNamespace = "";
    for (attr = (XMLAttr) schema.getFirstAttribute(); attr != null;
         attr = attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      // Values are interned so that the == comparisons with string literals below can match by
      // reference.
      attrValue = (attr.getValue()).intern();

      if (skipAttribute(attrName, attr.getNamespace()))
        continue;
      try {
        if (attrName == "targetNamespace")
          targetNamespace = attrValue;
        else if (attrName == "blockDefault")
          parseBlockValue(attrValue, false, finalProp);
        else if (attrName == "finalDefault") {
          // finalDefault is tried first with the complex-type keywords and then with the
          // simple-type ones. For example, "list" fails the first pass and passes the second,
          // while "bogus" fails both and is reported.
          if (parseFinalValue(attrValue, finalProp, false) == false) {
            if (parseFinalValue(attrValue, finalProp, true) == false) {
              error2(schema, 24523, attrValue, attrName, false);
            }
          }
        } else if (attrName == "attributeFormDefault") {
          if (attrValue == "qualified" || attrValue == "unqualified")
            attributeFormDefault = attrValue;
          else
            error2(schema, 24523, attrValue, attrName, false);
        } else if (attrName == "elementFormDefault") {
          if (attrValue == "qualified" || attrValue == "unqualified")
            elementFormDefault = attrValue;
          else
            error2(schema, 24523, attrValue, attrName, false);
        } else if ((attrName != "version") && (attrName != "id"))
          error2(schema, 24526, attrName, "element", false);
      } catch (XSDException e) {
        // parseBlockValue throws on an unknown token, and that is reported here as an invalid
        // value for the attribute.
        error2(schema, 24523, attrValue, attrName, false);
      }
    }

    // The current redefine flag is stored along with the defaults; parseTopLevelElems later
    // restores redefine from getModificationDefault after each import or redefine child.
    schemaDefs.setDefaults(attributeFormDefault, elementFormDefault, finalProp,
                           redefine);

    return targetNamespace;
  }

  /**
   * Walks the schema's children in document order, sends each component to its parser and adds
   * every named result to schemaNode. Include, import and redefine children recurse into
   * buildSchema through parseIncludeAndImport. includingNS and redefine are changed around each
   * recursion and restored afterwards, so the current document keeps its own settings.
   */
  private void parseTopLevelElems(XMLElement schema, XMLSchemaNode schemaNode,
                                  Object baseUrl) throws XSDException
  {
    if (schema == null) {
      return;
    }

    XMLElement elem;
    XMLNode child;
    boolean startSchemaDecls = false;
    String localName;
    String previousIncludingNS, schemaDefaultNS;
    XSDNode node = null;

    // keep the foreign attributes of schema as annotation attributes
    for (XMLAttr attr = (XMLAttr) schema.getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
      // Namespace declarations are skipped; every other namespaced attribute on schema is cloned,
      // imported into doc and kept as an annotation attribute of the namespace node.
      if ((attr.getPrefix() == "xmlns") || (attr.getName() == "xmlns")) {
        continue;
      }
      if (skipAttribute(attr.getNodeLocalName(), attr.getNamespace())) {
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        schemaNode.addAnnotationAttr((XMLAttr)doc.importNode(cloneAttr, true));
      }
    }

    // Only the 2001 XML Schema namespace is accepted. xsdNamespace then serves as the reference
    // value against which every parser below checks its element's namespace.
    xsdNamespace = schema.getNamespace();
    if ("http://www.w3.org/2001/XMLSchema".equals(xsdNamespace)) {
      schemaxml.setSchemaNS("http://www.w3.org/2001/XMLSchema");
    } else {
      error2(schema, 24530, "schema", xsdNamespace, false);
    }
    // Saved so that includingNS can be restored after each include, import or redefine, whatever
    // the nested build changed it to.
    previousIncludingNS = includingNS;
    schemaDefaultNS = schemaDefs.getTargetNSDefault();

    for (child = (XMLNode) schema.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      node = null;
      // Only element nodes (DOM node type 1) are processed; text, comments and processing
      // instructions are skipped.
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();

      if (localName == "annotation") {
        schemaNode.annotation = parseAnnotation(elem, schemaNode.annotation);
      } else if (localName == "complexType") {
        node = parseComplexType(elem);
        startSchemaDecls = true;
      } else if (localName == "element") {
        node = parseElement(elem);
        startSchemaDecls = true;
      } else if (localName == "attribute") {
        node = parseAttribute(elem);
        startSchemaDecls = true;
      } else if (localName == "simpleType") {
        node = parseSimpleType(elem);
        startSchemaDecls = true;
      } else if (localName == "group") {
        node = parseGroup(elem);
        startSchemaDecls = true;
      } else if (localName == "attributeGroup") {
        node = parseAttrGroup(elem);
        startSchemaDecls = true;
      } else if (localName == "include") {
        // Includes are accepted only before the first declaration, unless the XMLCompatible switch
        // allows them anywhere. A non-empty current namespace becomes includingNS, so unprefixed
        // QNames in a no-namespace included schema resolve into it through getNamespace.
        if ((!startSchemaDecls) || (XMLCompatible.useBuggyBehavior(18363090))) {
          if (!schemaDefaultNS.equals(""))
            includingNS = schemaDefaultNS;
          parseIncludeAndImport(elem, 1, baseUrl);
          includingNS = previousIncludingNS;
        } else {
          error2(schema, 24527, localName, "schema", false);
        }
      } else if (localName == "import") {
        if ((!startSchemaDecls) || (XMLCompatible.useBuggyBehavior(18363090))) {
          // An import is built with redefine off and no including namespace, because an imported
          // schema keeps its own target namespace; afterwards redefine is restored from the
          // document's defaults.
          redefine = false;
          includingNS = "";
          parseIncludeAndImport(elem, 2, baseUrl);
          redefine = schemaDefs.getModificationDefault();
          includingNS = previousIncludingNS;
        } else {
          error2(schema, 24527, localName, "schema", false);
        }
      } else if (localName == "redefine") {
        if ((!startSchemaDecls) || (XMLCompatible.useBuggyBehavior(18363090))) {
          // The redefined document is first built like an include with redefine on, which makes
          // the parse methods leave references for resolveNodes. Then parseRedefine parses the
          // components inside the redefine element and adds them with true as addComponent's
          // second argument.
          redefine = true;
          if (!schemaDefaultNS.equals(""))
            includingNS = schemaDefaultNS;
          parseIncludeAndImport(elem, 1, baseUrl);
          redefine = schemaDefs.getModificationDefault();
          parseRedefine(elem, schemaNode);
          includingNS = previousIncludingNS;
        } else {
          error2(schema, 24527, localName, "schema", false);
        }
      } else if (localName == "notation") {
        node = parseNotation(elem);
        startSchemaDecls = true;
      } else {
        error2(schema, 24527, localName, "schema", false);
      }

      // Results without a name, such as references, are not added. A true result from addComponent
      // is reported as an error unless ignoreDuplicate is set; ignoreDuplicate only silences that
      // report.
      if ((node != null) && (node.getName() != null)) {
        boolean addResult = schemaNode.addComponent(node, false);

        if (!ignoreDuplicate) {
          if (addResult) {
            error(elem, 24509, node.name, false);
          }
        }
      }
    }
  }

  /**
   * Parses the components nested in a redefine element, dropping its annotations, and adds each
   * one with addComponent(node, true), unlike the false that ordinary top-level declarations use.
   */
  private void parseRedefine(XMLElement redefine,
                             XMLSchemaNode schemaNode) throws XSDException
  {
    if ((redefine.getNamespaceURI()) != xsdNamespace) {
      error(redefine, 24100, "element", false);
    }

    XMLElement elem;
    XMLNode child;
    String localName = null;

    XSDNode node = null;

    for (child = (XMLNode) redefine.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;

      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();

      if (localName == "annotation") {
        // annotations of redefine are not kept
      } else if (localName == "complexType") {
        node = parseComplexType(elem);
      } else if (localName == "simpleType") {
        node = parseSimpleType(elem);
      } else if (localName == "group") {
        node = parseGroup(elem);
      } else if (localName == "attributeGroup") {
        node = parseAttrGroup(elem);
      } else if (localName == "notation") {
        node = parseNotation(elem);
      } else {
        error2(redefine, 24527, localName, "schema", false);
      }

      if (node != null)
        schemaNode.addComponent(node, true);
    }
  }

  /**
   * flag: 1 include or redefine, 2 import.
   */
  private void parseIncludeAndImport(XMLElement incl_imp, int flag,
                                     Object baseURL) throws XSDException
  {
    // Finds and parses the document named by an include, import or redefine, then builds it
    // through buildSchema, using flag as opt. The entity resolver is tried first, then direct
    // parsing of the resolved URL or URI; a location starting with '#' selects a fragment of the
    // current document instead. Documents that were already built are skipped, and lookup failures
    // are reported only while reportImportError is on.
    Object _loc = null;
    String namespace = "";

    String schemaLocation = incl_imp.getAttribute("schemaLocation");
    // physicalURL holds the current document's target namespace, not a URL; includes take it as
    // their namespace, and imports must not name it.
    String physicalURL = schemaDefs.getTargetNSDefault();
    String systemID = schemaLocation;

    // Clears any base URL that a previous build left on the shared parser, because relative
    // locations are resolved here against baseURL before parsing.
    if (domParser == null)
      initParser(null);
    else
      domParser.setBaseURL(null);

    if (flag == 2) {
      namespace = incl_imp.getAttribute("namespace");
      // An import that names the current document's own target namespace is reported.
      if (physicalURL.equals(namespace))
        error2(incl_imp, 24121, namespace, physicalURL, false);
    } else
      namespace = physicalURL;

    XMLElement schema = null;

    // An include or redefine without schemaLocation is reported, while an import without one just
    // returns.
    if (schemaLocation.equals("")) {
      if (flag == 1)
        error(incl_imp, 24536, "schemaLocation", false);
      return;
    } else if (schemaLocation.charAt(0) != '#') {
      // A relative location is resolved against the includer's base using URL or URI rules, so
      // base .../x/a.xsd and location b.xsd give .../x/b.xsd. If resolution throws, _loc stays
      // null. Without a base, the location is taken as it stands.
      if (baseURL != null) {
        try {
          if (baseURL instanceof URL)
            _loc = new URL((URL) baseURL, schemaLocation);
          else if (baseURL instanceof URI)
            _loc = ((URI) baseURL).resolve(schemaLocation);
        } catch (Exception e) {
        }
      } else {
        _loc = createURLorURI(schemaLocation);
      }
      if (_loc != null)
        systemID = _loc.toString();

      try {
        boolean resolved = false;
        // The resolver gets the first try. A source whose location was already built has its
        // streams closed, and the method returns. Otherwise the source is parsed from, in this
        // order, its character stream, its byte stream with an optional encoding, or its system
        // ID.
        if (entResolver != null) {
          InputSource source = null;
          if (isJAXP)
            source = entResolver.resolveEntity(null, systemID);
          else {
            // Outside JAXP mode the resolver first sees the location as written in the schema,
            // then the absolute form if that differs.
            source = entResolver.resolveEntity(null, schemaLocation);
            if (source == null && !schemaLocation.equals(systemID)) {
              source = entResolver.resolveEntity(null, systemID);
            }
          }
          if (source != null) {
            if (source.getSystemId() != null)
              systemID = source.getSystemId();
            // systemID may have been replaced by the source's own system ID, so the duplicate
            // check uses the location the resolver chose.
            if (!schemaxml.isNewSchemaNS(systemID, namespace)) {
              Reader characterReader;
              if ((characterReader = source.getCharacterStream()) != null)
                characterReader.close();
              InputStream byteReader;
              if ((byteReader = source.getByteStream()) != null)
                byteReader.close();
              return;
            } else {
              resolved = true;
              systemID = source.getSystemId();
              // An XSDInputSource can carry an already built XMLSchema; it is merged into the
              // current schema instead of being parsed, and no buildSchema runs for it.
              if (source instanceof XSDInputSource) {
                XMLSchema schemaInput = ((XSDInputSource) source).getXMLSchema();
                if (schemaInput != null) {
                  schemaxml.mergeXMLSchema(schemaInput);
                  return;
                }
              }
              Reader charReader;
              InputStream byteStream;
              if ((charReader = source.getCharacterStream()) != null)
                domParser.parse(charReader);
              else if ((byteStream = source.getByteStream()) != null) {
                String encoding = source.getEncoding();
                if (encoding == null)
                  domParser.parse(byteStream);
                else
                  domParser.parse(new InputStreamReader(byteStream, encoding));
              } else if (systemID != null)
                domParser.parse(systemID);
              else
                resolved = false;
            }
          }
        }
        // When the resolver gave nothing, a location that was already built goes to checkCircle
        // and is skipped, which is what stops circular includes; a new location is parsed
        // directly.
        if (!resolved && (_loc != null)) {
          if (!schemaxml.isNewSchemaNS(systemID, namespace)) {
            checkCircle(systemID);
            return;
          }
          if (_loc instanceof URI && !((URI) _loc).isAbsolute())
            domParser.parse(systemID);  // a local file path, as build(String) takes
          else {
            // An absolute URI is converted to a URL for parsing; if the conversion fails, the
            // catch below reports the document as not found.
            if (_loc instanceof URI) {
              _loc = ((URI) _loc).toURL();
            }
            domParser.parse((URL) _loc);
          }
          resolved = true;
        }
        if (!resolved) {
          if (reportImportError)
            error2(incl_imp, 24500, namespace, systemID, false);
          return;
        }
        // The root of the freshly parsed document becomes the schema to build; it is read right
        // after the parse, before any nested call uses the shared parser again.
        schema = (XMLElement) domParser.getDocument().getDocumentElement();
      } catch (Exception e) {
        if (reportImportError)
          error2(incl_imp, 24500, namespace, systemID, false);
        return;
      }

    } else {
      // schema fragment inside the current document
      if (!schemaxml.isNewSchemaNS(schemaLocation, namespace)) {
        return;
      }

      // A '#' location, with the '#' removed, is evaluated as an XPath over the document that
      // contains the include element, using its root to resolve prefixes. An XPath error leaves
      // schema null, which is reported like a missing document.
      XMLDocument doc = (XMLDocument) incl_imp.getOwnerDocument();
      String path = schemaLocation.substring(1);
      NSResolver thisresolver = (NSResolver) doc.getDocumentElement();
      try {
        schema = (XMLElement) doc.selectSingleNode(path, thisresolver);
      } catch (XSLException e) {
      }

      if (schema == null) {
        if (reportImportError)
          error2(incl_imp, 24500, namespace, path, false);
        return;
      }
    }

    // Only imports are checked against their declared namespace, because includes and redefines
    // are handled by case 1 of buildSchema. _loc, which is null for fragments, becomes the base of
    // the nested document.
    if (flag == 2)
      checkTargetNS(schema, namespace, flag);
    buildSchema(schema, flag, _loc);
  }

  /**
   * Builds an XSDElement from a declaration or reference: first the attributes, then an inline
   * type and identity constraints among the children. A reference or type that cannot be resolved
   * yet, or any reference while redefine is on, is queued for resolveNodes; otherwise the
   * declaration is checked right away.
   */
  private XSDElement parseElement(XMLElement elementDom) throws
      XSDException
  {
    boolean hasTypeRef = false;
    boolean isRef = isRef(elementDom);
    boolean isTopLevel = isTopLevel(elementDom);

    if ((elementDom.getNamespaceURI()) != xsdNamespace) {
      error(elementDom, 24100, "element", false);
    }

    XMLAttr attr;
    String attrNS, attrName, attrValue;

    // A top-level element may not use ref; this is reported and null is returned, so
    // parseTopLevelElems adds nothing for it.
    if (isRef && isTopLevel) {
      error2(elementDom, 24526, "ref", "element", false);
      return null;
    }
    XSDElement element = new XSDElement();
    element.domNode = elementDom;

    BitSet properties = element.getProperties();
    // Starts from the schema's block and final defaults; an explicit block or final attribute
    // clears and resets its own bits below.
    properties.or(schemaDefs.getDefaults());

    // Global declarations take the target namespace directly, while local non-reference
    // declarations start with elementFormDefault as their form.
    if (isTopLevel)
      element.targetNS = schemaDefs.getTargetNSDefault();

    if ((!isTopLevel) && (!isRef)) {
      element.setForm(schemaDefs.getElemFormDefault());
    }

    for (attr = (XMLAttr) elementDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNS = (attr.getNamespace());

      // An attribute in the XML Schema namespace is reported and then, like every namespaced
      // attribute, kept as an annotation attribute by the skipAttribute branch.
      if (attrNS == "http://www.w3.org/2001/XMLSchema") {
        error2(elementDom, 24526, attrName, "element", false);
      }

      // Namespaced attributes and xmlns are cloned and imported into doc as annotation attributes,
      // so the copy belongs to doc rather than to the schema DOM.
      if (skipAttribute(attrName, attrNS)) {
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        element.addAnnotationAttr((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }
      try {
        // Most attributes are honoured only on declarations; on a reference they fall to the final
        // else and are reported. minOccurs and maxOccurs are likewise rejected on global
        // declarations.
        if (attrName == "ref") {
          // ref, type and substitutionGroup hold QNames: getNamespace resolves the prefix, using
          // includingNS for an unprefixed name with no default namespace declared, and
          // getLocalName strips the prefix.
          element.setRef(getNamespace(elementDom, attrValue, includingNS), getLocalName(attrValue));
        } else if (attrName == "id") {
          element.setID(attrValue);
          // isNewId tracks id values in the current document's defaults, so an id repeated within
          // one schema document is reported.
          if (!schemaDefs.isNewId(attrValue))
            error(elementDom, 24544, attrValue, false);
        } else if (attrName == "default" && !isRef)
          element.setDefault(attrValue);
        else if (attrName == "form" && !isRef)
          element.setForm(attrValue);
        else if (attrName == "fixed" && !isRef)
          element.setFixed(attrValue);
        else if (attrName == "nillable" && !isRef)
          element.setNillable(getBooleanValue(attrValue));
        else if (attrName == "block" && !isRef)
          parseBlockValue(attrValue, false, properties);
        else if (attrName == "final" && !isRef) {
          if (parseFinalValue(attrValue, properties, false) == false) {
            error2(elementDom, 24523, attrValue, attrName, false);
          }
        } else if ((attrName == "type") && !isRef) {
          element.setTypeRef(getNamespace(elementDom, attrValue, includingNS), getLocalName(attrValue));
          hasTypeRef = true;
        } else if (attrName == "name" && !isRef) {
          element.setName(attrValue);
        } else if (attrName == "substitutionGroup" && !isRef && isTopLevel)
          element.setEquivClassRef(getNamespace(elementDom, attrValue, includingNS), getLocalName(attrValue));
        else if (attrName == "abstract") {
          if (!isRef)
            element.setAbstract(getBooleanValue(attrValue));
        } else if (attrName == "minOccurs" && !isTopLevel)
          element.setMinOccurs(getMinValue(attrValue));
        else if (attrName == "maxOccurs" && !isTopLevel)
          element.setMaxOccurs(getMaxValue(attrValue));
        else
          error2(elementDom, 24526, attrName, "element", false);
      } catch (Exception e) {
        // Conversion failures from getMinValue, getMaxValue and getBooleanValue, such as
        // minOccurs="-1" or nillable="yes", are reported here as invalid values, and the attribute
        // is ignored.
        error2(elementDom, 24523, attrValue, attrName, false);
      }
    }

    // A null name after the attribute loop is reported, but parsing continues.
    if (element.name == null)
      error(elementDom, 24536, "name", false);

    boolean seenChild = false;
    XMLNode child;
    XMLElement elem;

    for (child = (XMLNode) elementDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;

      elem = (XMLElement) child;
      String childName = elem.getNodeLocalName();

      // annotation is only allowed as the first child
      if (childName == "annotation" && !seenChild) {
        element.annotation = parseAnnotation(elem, element.annotation);
      } else if (childName == "complexType" && !isRef && !hasTypeRef) {
        // An inline complexType or simpleType is accepted only when neither a type attribute nor
        // an earlier inline type was seen; it becomes the element's type, with the element as its
        // parent.
        XSDComplexType complexType = parseComplexType(elem);
        complexType.parent = element;        
        element.setComplexType(complexType);
        hasTypeRef = true;
      } else if (childName == "simpleType" && !isRef && !hasTypeRef) {
        XSDSimpleType stype = parseSimpleType(elem);
        stype.parent = element;       
        element.setSimpleType(stype);
        hasTypeRef = true;
      } else if (!isRef && (childName == "unique" || childName == "key" ||
                            childName == "keyref")) {
        // The element's form is passed as the resolve flag, so a form value of 1 gives the
        // expanded name namespace:name. Expanded names must be unique across the whole build, and
        // keyrefs are also queued for resolveKeyRefs.
        XSDIdentity identity = parseIdentity(elem, childName, element.getForm());
        element.addIdentity(identity);
        String idenId = identity.getExpandedName();
        if (idenConsTable.get(idenId) != null) {
          error2(elem, 24527, childName, "element", false);
        } else {
          idenConsTable.put(idenId, identity);
        }
        if (childName == "keyref")
          keyRefs.addElement(identity);
      } else {
        error2(elementDom, 24527, childName, "element", false);
      }
      // Any child, valid or not, closes the window in which an annotation is allowed.
      seenChild = true;
    }

    // seenType records whether a type came from a type attribute or from an inline definition.
    element.seenType = hasTypeRef;

    // Compares the parsed bounds; for example, minOccurs="3" with maxOccurs="2" is reported.
    if (element.maxOccurs < element.minOccurs)
      error2(elementDom, 24545, "element", "max < min", false);

    // While redefine is on, no lookup happens here, so every node with a pending reference state
    // is left for resolveNodes.
    if (!redefine) {
      if (element.refState == 3) {
        element.resolveTypeReference(schemaxml);
      } else if (element.refState == 1) {
        element.resolveReference(schemaxml);
      }
    }

    // States 1 and 3 are the ones for which resolveNodes retries resolveReference and
    // resolveTypeReference; any other state means the element is complete and can be validated
    // now.
    if ((element.refState == 1) ||
        (element.refState == 3)) {
      addUnresolvedNode(element);
    } else {
      if (!element.isValidDecl()) error(elementDom, 24542, element.getName(), false);
      // Dropping domNode after validation lets the parsed DOM be released when keepDOM is off;
      // queued nodes keep theirs because resolveNodes reports errors against it.
      if (!keepDOM)
        element.domNode = null;
    }
    return element;
  }

  /*******
   *  unique:
   * 1) name*
   *******/
  /*******
   *  key:
   * 1) name*
   *******/
  /*******
   *  keyref:
   * 1) refer*
   * 2) name*
   *******/
  private XSDIdentity parseIdentity(XMLElement identityDom,
                                    String ancestorName,
                                    int resolve) throws XSDException
  {
    // Builds a unique, key or keyref constraint (node type 22, 23 or 24 respectively). It reads a
    // name, which is namespace-qualified when resolve is 1 and a target namespace exists, and for
    // keyref a refer QName expanded to namespace:local. It then reads one selector and one or more
    // fields, and compileExpr compiles their XPath.
    if ((identityDom.getNamespaceURI()) != xsdNamespace) {
      error(identityDom, 24100, ancestorName, false);
    }
    XSDIdentity identity = new XSDIdentity();

    String parsedName, targetNamespace;

    targetNamespace = schemaDefs.getTargetNSDefault();

    if (ancestorName == "unique") {
      identity.setNodeType(22);
    } else if (ancestorName == "key") {
      identity.setNodeType(23);
    } else if (ancestorName == "keyref") {
      identity.setNodeType(24);
      identity.domNode = identityDom;
    }

    XMLAttr attr;
    String attrName, attrValue;

    for (attr = (XMLAttr) identityDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = attr.getValue().intern();
      String attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(identityDom, 24526, attrName, ancestorName, false);
      }

      if (skipAttribute(attrName, attrNs)) {
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        identity.addAnnotationAttr((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }
      if (attrName == "name") {
        if (resolve == 1 && targetNamespace != null &&
                               targetNamespace != "") {
          // For example, target namespace urn:t and name k give the expanded name urn:t:k, which
          // is the key that idenConsTable and resolveKeyRefs use.
          parsedName = targetNamespace + ":" + attrValue;
          identity.setExpandedName(parsedName);
        } else {
          identity.setExpandedName(attrValue);
        }
        identity.setName(attrValue);
      } else if (attrName == "id") {
        identity.setID(attrValue);
        if (!schemaDefs.isNewId(attrValue)) {
          error(identityDom, 24544, attrValue, false);
        }
      } else if ((attrName == "refer") && (ancestorName == "keyref")) {
        String ns;
        // An unprefixed refer uses the default namespace declaration; when a namespace is found,
        // refer="p:k" becomes that namespace plus ":k", so it can be matched against expanded
        // names in idenConsTable.
        String prefix = XMLUtil.getPrefix(attrValue);
        if (prefix == null || prefix == "") {
          prefix = "#default";
        }
        ns = identityDom.resolveNamespacePrefix(prefix);

        if ((ns != null) && (ns != "")) {
          attrValue = ns + ":" + XMLUtil.getLocalName(attrValue);
        }
        identity.setRefer(attrValue);
      } else {
        error2(identityDom, 24526, ancestorName, "element", false);
      }
    }
    boolean seenSelector = false, seenField = false;
    boolean seenChild = false;

    XMLElement innerElem;
    XMLNode child;
    String childName;
    for (child = (XMLNode) identityDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      innerElem = (XMLElement) child;
      childName = innerElem.getNodeLocalName();

      // Children must be an optional leading annotation, then one selector, then fields; a field
      // before the selector or a second selector is reported.
      if (childName == "annotation" && !seenChild) {
        identity.annotation = parseAnnotation(innerElem, identity.annotation);
      } else if (childName == "selector" && !seenSelector) {
        identity.setSelector(parseSelectorField(innerElem));
        seenSelector = true;
      } else if (childName == "field" && seenSelector) {
        seenField = true;
        identity.addField(parseSelectorField(innerElem));
      } else
        error2(identityDom, 24527, childName, "element", false);
      seenChild = true;
    }

    // A constraint without any field is reported as incomplete; otherwise a false result from
    // compileExpr is reported.
    if (seenField == false) {
      error2(identityDom, 24145, "selector/field",
             ancestorName, false);
    } else {
      if (!identity.compileExpr(identityDom))
        error2(identityDom, 24527, ancestorName, "element", false);
    }

    identity.domNode = null;

    return identity;
  }

  /*******
   *  selector:
   * 1) xpath*
   * 2) id
   *******/
  /*******
   *  field:
   * 1) xpath*
   * 2) id
   *******/
  private String parseSelectorField(XMLElement selectorDom) throws XSDException
  {
    // Reads the xpath of a selector or field, allows only one annotation child, and checks the
    // path with parsePaths, which accepts attribute steps only for fields. The interned path is
    // returned even when it was reported as invalid.
    String xpath = null;
    boolean isField;

    isField = (selectorDom.getLocalName() == "field");

    if ((selectorDom.getNamespaceURI()) != xsdNamespace) {
      error(selectorDom, 24100, selectorDom.getLocalName(), false);
    }

    XMLAttr attr;
    String attrName, attrValue, attrNs;
    for (attr = (XMLAttr) selectorDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(selectorDom, 24526, attrName, "selector", false);
      }
      if (skipAttribute(attrName, attrNs))
        continue;
      if (attrName == "xpath")
        xpath = attrValue.intern();
      else if (attrName == "id") {
        // An id must be a valid NCName and must not already be used in this document.
        if (!XSDSimpleType.isNCName(attrValue) || !schemaDefs.isNewId(attrValue)) {
          error(selectorDom, 24544, attrValue, false);
        }
      } else {
        error2(selectorDom, 24526, attrName, "element", false);
      }
    }

    /*******
     *  selector|field:
     * 0) annotation
     *******/

    XMLNode child;
    XMLElement elem;
    String childName;
    boolean seenAnnotation = false;

    for (child = (XMLNode) selectorDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      childName = elem.getLocalName();
      if (childName == "annotation" && !seenAnnotation)
        seenAnnotation = true;
      else
        error2(selectorDom, 24527, childName, "element", false);
    }
    childName = selectorDom.getLocalName();
    // A missing or empty xpath is reported the same way as a path that parsePaths rejects.
    if (xpath == null || xpath == "")
      error2(selectorDom, 24527, childName, "element", false);
    else if (parsePaths(xpath, isField) == false)
      error2(selectorDom, 24527, childName, "element", false);
    return xpath;
  }

  /**
   * Checks the restricted XPath subset allowed in selector and field.
   */
  private boolean parsePaths(String paths, boolean isField)
  {
    // Checks a restricted XPath made of alternatives separated by '|', each a '/'-separated list
    // of steps. A step is '.', optionally followed by "//" when it comes first, or an optional
    // child:: axis, or in the last step of a field attribute:: or '@', followed by an optional
    // prefix and a name or '*'. The method returns false at the first bad step.
    int curPos, out, slash, switchCharPos, prefixPos;
    int length = paths.length();
    boolean firstStep, isSelf;
    String axis, name;

    for (curPos = 0; curPos < length; curPos = out + 1) {
      // out marks the end of the current alternative; for "a/b|c" the first alternative ends at
      // index 3 and the second at the string's length.
      out = paths.indexOf('|', curPos);
      if (out < 0)
        out = length;
      firstStep = true;
      while (curPos < out) {
        isSelf = false;

        // slash marks the end of the current step, capped at the alternative's end; for "a/b" the
        // first step ends at 1 and the second at out.
        slash = paths.indexOf('/', curPos);
        if (slash < 0 || slash > out) {
          slash = out;
        }

        // The "::" found here may lie in a later step or alternative; it counts as an axis only
        // when it falls inside the current step, which is checked below.
        switchCharPos = paths.indexOf("::", curPos);

        // Leading blanks are skipped up to the end of the alternative. A step made only of blanks
        // is rejected.
        while (curPos < out && Character.isWhitespace(paths.charAt(curPos)))
          curPos++; // ignore blanks
        if (curPos >= out)
          return false;

        //axis or not ?
        if (switchCharPos > curPos && switchCharPos < slash) {
          axis = paths.substring(curPos, switchCharPos).trim();
          // child:: is always allowed, but attribute:: only in the last step (slash equals out) of
          // a field; "x/attribute::y" passes as a field and fails as a selector.
          if (!axis.equals("child") &&
              (!axis.equals("attribute") || out != slash || !isField))
            return false;
          curPos = switchCharPos + 2;
        } else if (paths.charAt(curPos) == '@') {
          // '@' follows the same rule as attribute::, so selector "@a" fails while field "b/@a"
          // passes.
          if (out != slash || !isField)
            return false;
          curPos++; // '@'
        } else if (paths.charAt(curPos) == '.') {
          curPos++;
          isSelf = true;
        }

        while (curPos < slash && Character.isWhitespace(paths.charAt(curPos)))
          curPos++;

        //prefix or not ?
        prefixPos = paths.indexOf(':', curPos);
        // A ':' inside the step separates a prefix, which must be an NCName and is not allowed
        // after '.'.
        if (prefixPos > curPos && prefixPos < slash) {
          name = paths.substring(curPos, prefixPos);
          if (!XSDSimpleType.isNCName(name) || isSelf)
            return false;
          curPos = prefixPos + 1;
        }

        //node-test
        name = paths.substring(curPos, slash).trim();
        // After '.' nothing else may stand in the step. For ".//a", slash moves past the extra
        // '/', so the next step starts at "a". Any other step must be '*' or an NCName.
        if (isSelf) {
          if (!name.equals(""))
            return false;
          // a leading ".//"
          if (firstStep && slash + 1 < out && paths.charAt(slash + 1) == '/')
            slash++;
        } else if (!name.equals("*") && !XSDSimpleType.isNCName(name)) {
          return false;
        }

        curPos = slash + 1;
        firstStep = false;
      }
    }
    return true;
  }

  /**
   * Builds an XSDComplexType from its attributes and one content child: simpleContent,
   * complexContent, or any other element, which makes the type a restriction of anyType whose
   * content is parsed directly from the complexType. The base is looked up now; if the base or the
   * content cannot be completed, the type is queued with the current defaults so that resolveNodes
   * can reparse it with the same settings.
   */
  private XSDComplexType parseComplexType(XMLElement complexTypeDom) throws
      XSDException
  {
    if ((complexTypeDom.getNamespaceURI()) != xsdNamespace) {
      error(complexTypeDom, 24100, "complexType", false);
    }
    XSDComplexType complexType = new XSDComplexType();
    // includingNS is stored on the type so that resolveNodes can restore it before reparsing
    // content that holds unprefixed QNames.
    complexType.includingNS = includingNS;

    complexType.domNode = complexTypeDom;
    BitSet properties = complexType.getProperties();
    properties.or(schemaDefs.getDefaults());
    boolean topLevel = isTopLevel(complexTypeDom);

    // Only global types take the target namespace; a name attribute on a local complexType falls
    // to the final else and is reported.
    if (topLevel)
      complexType.targetNS = schemaDefs.getTargetNSDefault();

    XMLAttr attr;
    String attrName, attrValue;
    String attrNs;
    for (attr = (XMLAttr) complexTypeDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(complexTypeDom, 24526, attrName, "complexType", false);
      }
      if (skipAttribute(attrName, attrNs)) {
          XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        complexType.addAnnotationAttr((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }
      try {
        /*****
         * name*+
         * abstract
         * id
         * block
         * final
         * mixed
         ******/
        if (attrName == "name" && topLevel) {
          complexType.setName(attrValue);
        } else if (attrName == "abstract")
          complexType.setAbstract(getBooleanValue(attrValue));
        else if (attrName == "id") {
          complexType.setID(attrValue);

          if (!schemaDefs.isNewId(attrValue))
            error(complexTypeDom, 24544, attrValue, false);
        } else if (attrName == "block")
          parseBlockValue(attrValue, true, properties);
        else if (attrName == "final") {
          if (!parseFinalValue(attrValue, properties, false))
            error2(complexTypeDom, 24523, attrValue, attrName, false);
        } else if (attrName == "mixed")
          complexType.setMixedContent(getBooleanValue(attrValue));
        else
          error2(complexTypeDom, 24526, attrName, "complexType", false);
      } catch (XSDException e) {
        error2(complexTypeDom, 24523, attrValue, attrName, false);
      }
    }

    boolean hasContent = false;

    /******
     *    simpleContent
     * xor complexContent
     * (0 complexContent)
     ******/

    XMLNode child;
    // contentElem starts as the complexType element itself, so a type with no content child is
    // parsed as complex content directly on it.
    XMLElement childElem = null, contentElem = complexTypeDom;
    String localName;
    boolean hasAnnotation = false;

    for (child = (XMLNode) complexTypeDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;

      childElem = (XMLElement) child;
      localName = childElem.getNodeLocalName();

      if (!hasContent) {
        if (localName == "annotation" && !hasAnnotation) {
          hasAnnotation = true;
          complexType.annotation = parseAnnotation(childElem, complexType.annotation);
          continue;
        } else if (localName == "simpleContent") {
          // checkContent returns the restriction or extension element, which then serves as the
          // content element, or null when there is none; content parsing is skipped for null.
          contentElem = checkContent(complexType, childElem);
          complexType.setSimpleContent(true);
        } else if (localName == "complexContent") {
          contentElem = checkContent(complexType, childElem);
        } else {
          // shorthand for a restriction of anyType
          complexType.setBaseRef(xsdNamespace, "anyType");
          complexType.setBaseType(XSDComplexType.urType);
          complexType.setDerivedBy("restriction");
          // The break leaves this child and all later ones to parseComplexContent, which reads
          // them from complexTypeDom itself.
          break;
        }
        hasContent = true;
      } else
        error2(childElem, 24527, localName, "element", false);
    }

    // In refState 7 the recorded base name is looked up now. Under redefine the base is bound only
    // when it names the type itself, with the same name and namespace. Any other state uses the
    // ur-type as base.
    if (complexType.refState == 7) {
      XSDNode baseType = schemaxml.getType(complexType.refNamespace, complexType.refLocalname);
      if (baseType != null) {
        if (redefine) {
          String name = complexType.name;
          String groupNS = complexType.targetNS;

          if (complexType.refLocalname.equals(name) && complexType.refNamespace.equals(groupNS))
            complexType.setBaseType(baseType);
        } else
          complexType.setBaseType(baseType);
      }
    } else
      complexType.setBaseType(XSDComplexType.urType);

    if ((contentElem != null) && complexType.isSimpleContent())
      parseSimpleContent(complexType, contentElem);
    else if (contentElem != null)
      parseComplexContent(complexType, contentElem);

    // An unparsed type keeps its content element as domNode, so resolveNodes can call
    // parseSimpleContent or parseComplexContent on it again.
    if (!complexType.isParsed()) {
      complexType.setSchemaDefaults(schemaDefs);
      complexType.domNode = contentElem;
      addUnresolvedNode(complexType);
    } else
      if (!keepDOM)
        complexType.domNode = null;

    return complexType;
  }

  /**
   * Checks a simpleContent or complexContent element: its id and, for complexContent only, mixed.
   * It then expects exactly one restriction or extension child with a base QName, recorded through
   * setDerivedBy and setBaseRef, and returns that child or null.
   */
  private XMLElement checkContent(XSDComplexType complexType,
                                  XMLElement contentDom) throws XSDException
  {
    if ((contentDom.getNamespaceURI()) != xsdNamespace) {
      error(contentDom, 24100, contentDom.getLocalName(), false);
    }
    XMLElement ancestorDom = contentDom;
    String ancestorName;
    ancestorName = ancestorDom.getLocalName();


    XMLAttr attr;
    String attrName, attrValue;
    String attrNs;
    for (attr = (XMLAttr) ancestorDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(ancestorDom, 24526, attrName, ancestorName, false);
      }
      if (skipAttribute(attrName, attrNs))
        continue;

      /*****
       * id
       * mixed (complexContent)
       *****/
      if (attrName == "mixed" && ancestorName == "complexContent")
        complexType.setMixedContent(getBooleanValue(attrValue));
      else if (attrName == "id") {
        if (!schemaDefs.isNewId(attrValue))
          error(ancestorDom, 24544, attrValue, false);
        if (!XSDSimpleType.isNCName(attrValue))
          error2(ancestorDom, 24523, attrValue, attrName, false);
      } else
        error2(ancestorDom, 24526, attrName, "complexType" + "/" + ancestorName, false);
    }

    XMLNode child;
    XMLElement derivation = null;
    XMLElement childElem;
    String derivationName;
    boolean seenDerivation = false;
    boolean seenAnnotation = false, seenBase = false;
    child = (XMLNode) ancestorDom.getFirstChild();

    // Only a missing first child returns early; a content element that holds only whitespace text
    // still runs the loop and is reported below for having no derivation.
    if (child == null) {
      error2(ancestorDom, 24145, "restriction/extension",
             ancestorName, false);
      return null;
    }

    while (child != null) {
      if (child.getNodeType() != 1) {
        child = (XMLNode) child.getNextSibling();
        continue;
      }

      childElem = (XMLElement) child;
      derivationName = childElem.getNodeLocalName();

      if (derivationName == "annotation" && !seenAnnotation &&
          !seenDerivation) {
        complexType.annotation = parseAnnotation(childElem, complexType.annotation);
        seenAnnotation = true;
      } else if (derivationName == "restriction" ||
                 derivationName == "extension") {
        if (!seenDerivation) {
          complexType.setDerivedBy(derivationName);
          seenDerivation = true;

          for (attr = (XMLAttr) childElem.getFirstAttribute();
               attr != null;
               attr = (XMLAttr) attr.getNextAttribute()) {
            attrName = attr.getNodeLocalName();
            attrValue = (attr.getValue()).intern();

            if (skipAttribute(attrName, attr.getNamespace()))
              continue;

            /*******
             * id
             * base*
             *******/
            try {
              if (attrName == "id") {
                if (!schemaDefs.isNewId(attrValue))
                  error(ancestorDom, 24544, attrValue, false);
                if (!XSDSimpleType.isNCName(attrValue))
                  error2(ancestorDom, 24523, attrValue, attrName, false);
              } else if (attrName == "base" && !seenBase) {
                complexType.setBaseRef(getNamespace(childElem, attrValue, includingNS), getLocalName(attrValue));
                seenBase = true;
              } else
                error2(childElem, 24523, attrValue, attrName, false);
            } catch (XSDException e) {
              error2(childElem, 24523, attrValue, attrName, false);
            }
          }
          derivation = childElem;
        } else
          error2(ancestorDom, 24527, derivationName, "complexType", false);
      } else {
        error2(ancestorDom, 24527, derivationName, "complexType", false);
      }
      child = (XMLNode) child.getNextSibling();
    }

    // A derivation without a base, or no derivation at all, is reported under the content
    // element's name.
    if ((!seenDerivation) || (!seenBase))
      error(ancestorDom, 24226, ancestorDom.getNodeLocalName(), false);

    return derivation;
  }

  /**
   * Parses the restriction or extension of simpleContent once the base is available; if it is not,
   * the method returns with parsed false so resolveNodes can retry. It works out the simple type
   * for the content and applies facets, combined patterns and enumerations to that type.
   * Attributes go into the type's attribute group, which is linked to the base's group.
   */
  private void parseSimpleContent(XSDComplexType complexType,
                                  XMLElement contentDom) throws XSDException
  {
    if ((contentDom.getNamespaceURI()) != xsdNamespace) {
      error(contentDom, 24100, "element", false);
    }
    complexType.parsed = false;

    if (complexType.base == null)
      return;

    XSDSimpleType baseSimpleType = null;

    XSDComplexType baseComplexType = null;
    // The derivation kind was recorded by checkContent and decides which base forms and children
    // are accepted below.
    boolean restriction = complexType.derivedBy ==
                          "restriction";

    if ((complexType.base).isNodeType(2))
      baseSimpleType = (XSDSimpleType) complexType.base;
    else
      baseComplexType = (XSDComplexType) complexType.base;

    if (baseSimpleType != null) {
      // An unparsed base simple type is parsed on demand once it is resolved; if it is still
      // unparsed after that, this type stays unparsed for a later pass.
      if (!baseSimpleType.isParsed()) {
        if (baseSimpleType.isResolved())
          baseSimpleType.parseDerivation(schemaxml);
        if (!baseSimpleType.isParsed())
          return;
      }

      // simpleContent that restricts a simple type is reported, and the type is marked parsed so
      // it is not retried.
      if (restriction) {
        error(contentDom, 24226, contentDom.getNodeLocalName(), false);
        complexType.parsed = true;
        return;
      } else if ((baseSimpleType).properties.get(3))
        error(contentDom, 24539, "extension", false);
    } else if (baseComplexType != null) {
      if (!baseComplexType.isParsed())
        return;
      if (restriction) {
        // Bit 4 of the base's properties is its final restriction bit and bit 3 its final
        // extension bit, as set by parseFinalValue.
        if ((baseComplexType).properties.get(4))
          error(contentDom, 24539, "restriction", false);
      } else if ((baseComplexType).properties.get(3))
        error(contentDom, 24539, "extension", false);
      /******
       * simpleContent base:
       * 1) complexType of simpleContent
       * 2) derivedBy restriction
       * 3) restriction of a complexType with content 13
       ******/
      if ((baseComplexType).isSimpleContent())//case 1
      {
        if (restriction) {   //case 2
          baseSimpleType = new XSDSimpleType();
          baseSimpleType.setDerivation("restriction");
          baseSimpleType.setBaseType((baseComplexType).simpleType);
        } else
          (baseSimpleType) = (baseComplexType).simpleType;
      }
      else if (!(restriction && ((baseComplexType).getContent() == 13)))//case 3
      {
        // A complex base without simple content is accepted only for restriction when its content
        // value is 13; anything else is reported and left unparsed.
        error(contentDom, 24226, baseComplexType.getName(), false);
        return;
      }
    }

    complexType.parsed = true;
    XSDAttrGroup attrgroup = complexType.getAttrGroup();

    XMLElement elem;
    XMLNode child;
    XSDSimpleType derivationSimpleType = null;
    String localName, facetValue, prevfaceValue = null;
    boolean seenChild = false, seenAttribute = false;
    boolean seenWildcard = false, seenFacet = false;

    for (child = (XMLNode) contentDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();


      /*******
       * annotation*
       * attribute*
       * attributeGroup*
       * anyAttribute*
       * simpleType?/restriction+
       * minLength? maxLength? pattern? whitespace? enumeration* length?
       * maxInclusive? maxExclusive? minInclusive? minExclusive?
       * totalDigits? fractionDigits?
       *******/

      if (localName == "annotation" && !seenChild) {
        // The annotation is merged into the type's existing annotation and stored on the attribute
        // group.
        attrgroup.annotation = parseAnnotation(elem,
                                               complexType.annotation);
      } else if (localName == "attribute" && !seenWildcard) {
        attrgroup.addNode(parseAttribute(elem));
        seenAttribute = true;
      } else if (localName == "anyAttribute" && !seenWildcard) {
        attrgroup.setWildcard(parseAnyAttribute(elem));
        seenWildcard = seenAttribute = true;
      } else if (localName == "attributeGroup" && !seenWildcard) {
        attrgroup.addNode(parseAttrGroup(elem));
        seenAttribute = true;
      } else if ((localName == "simpleType") && restriction &&
                 (!seenAttribute) && (!seenFacet)) {
        // An inline simpleType is allowed only in a restriction before any attribute or facet; it
        // becomes the base of a new restriction type, and the following facets apply to that new
        // type.
        derivationSimpleType = new XSDSimpleType();
        derivationSimpleType.setDerivation("restriction");
        derivationSimpleType.setBaseType(parseSimpleType(elem));
        baseSimpleType = derivationSimpleType;
      } else if (isFacet(localName) && restriction && (!seenAttribute)) {
        facetValue = elem.getAttribute("value");
        String fixed = elem.getAttribute("fixed");
        boolean isFixed = false;
        try {
          if ((fixed != null) && ((fixed.equals("true") || fixed.equals("1"))))
            isFixed = true;

          // All pattern facets are joined with '|' and set once after the loop, so patterns a and
          // b become the single pattern a|b, which matches either.
          if (localName == "pattern") {
            if (prevfaceValue == null)
              prevfaceValue = facetValue;
            else
              prevfaceValue = prevfaceValue + "|" + facetValue;
          } else {
            // Every other facet needs a simple type to apply to; without one the base is reported
            // and parsing stops.
            if (baseSimpleType == null) {
              error(contentDom, 24226, complexType.base.getName(), false);
              return;
            } else if (localName == "enumeration") {
              // Only the first annotation found anywhere under the enumeration element is parsed
              // and passed along with the value.
              XMLElement annotationElement = (XMLElement) elem.getElementsByTagNameNS(
                  "http://www.w3.org/2001/XMLSchema", "annotation").item(0);
              XSDAnnotation annotation = null;
              if (annotationElement != null) {
                annotation = parseAnnotation(annotationElement, null);
              }
              baseSimpleType.setEnumeration(elem, annotation, schemaxml);
            } else
              baseSimpleType.setFacet(localName, isFixed, facetValue);
          }
          seenFacet = true;
        } catch (XSDException e) {
          error2(contentDom, 24505, facetValue, localName, false);
        } catch (Exception e) {
          error2(contentDom, 24068, localName, "complexType", false);
        }
      } else {
        // An unexpected child stops parsing of this content; parsed is already true, so the type
        // is not retried.
        error2(contentDom, 24527, localName, "complexType", false);
        return;
      }
      seenChild = true;
    }

    // When neither the base nor an inline simpleType supplied a simple type, the base is reported
    // and no content type is set.
    if (baseSimpleType == null) {
      error(contentDom, 24226, complexType.base.getName(), false);
      return;
    } else if (prevfaceValue != null) {
      try {
        baseSimpleType.setFacet("pattern", false, prevfaceValue);
      } catch (XSDException e) {
        error2(contentDom, 24505, prevfaceValue, "pattern", false);
      } catch (Exception e) {
        error2(contentDom, 24068, "pattern", "complexType", false);
      }
    }

    // The derived simple type becomes the content type, and the content kind is set to textOnly.
    complexType.simpleType = baseSimpleType;
    complexType.setContent("textOnly");

    // Only complex bases chain attribute groups; the restriction flag records which derivation
    // links this group to the base group.
    if (baseComplexType != null) {
      attrgroup.restriction = restriction;
      attrgroup.base = baseComplexType.getAttrGroup();
    }
  }

  /**
   * Parses the particle and attributes of complex content once the base is parsed, and otherwise
   * leaves the type unparsed for resolveNodes. The content kind follows from the derivation and
   * from whether the particle is empty. An extension that has its own particle gets a new type
   * group that holds the base particle followed by the new one.
   */
  private void parseComplexContent(XSDComplexType complexType,
                                   XMLElement contentDom) throws XSDException
  {
    if ((contentDom.getNamespaceURI()) != xsdNamespace) {
      error(contentDom, 24100, "element", false);
    }
    XSDComplexType baseComplexType = null;
    XSDGroup typeGroup = null;

    if ((complexType.base == null) || !complexType.base.isParsed()) {
      complexType.parsed = false;
      return;
    }
    complexType.parsed = true;
    // Complex content derived from a simple type is reported, and the type stays marked parsed so
    // it is not retried.
    if ((complexType.base).isNodeType(2)) {
      error(contentDom, 24226, contentDom.getNodeLocalName(), false);
      return;
    } else
      baseComplexType = (XSDComplexType) complexType.base;

    // A derivation that the base's final restriction (bit 4) or final extension (bit 3) forbids is
    // reported, but parsing continues.
    if (complexType.derivedBy == "restriction") {
      if ((baseComplexType).properties.get(4))
        error(contentDom, 24539, "restriction", false);
    } else if ((baseComplexType).properties.get(3))
      error(contentDom, 24539, "extension", false);

    XSDAttrGroup attrgroup = complexType.getAttrGroup();
    XMLElement elem;
    XMLNode child;
    XSDGroup group = null;
    String localName;
    boolean seenGroup = false, seenChild = false, seenWildcard = false, seenAttribute = false;

    for (child = (XMLNode) contentDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();

      /*******
       * annotation*
       * attribute*
       * attributeGroup*
       * anyAttribute*
       * group?/all?/choice?/sequence?
       ********/
      if (localName == "annotation" && !seenChild) {
        //to avoid annotation of annotation through base
        if (contentDom.getNodeLocalName() != "complexType")
          complexType.annotation = parseAnnotation(elem, complexType.annotation);
      } else if (localName == "attribute" && !seenWildcard) {
        attrgroup.addNode(parseAttribute(elem));
        seenAttribute = true;
      } else if (localName == "anyAttribute" && !seenWildcard) {
        attrgroup.setWildcard(parseAnyAttribute(elem));
        seenWildcard = seenAttribute = true;
      } else if (localName == "attributeGroup" && !seenWildcard) {
        attrgroup.addNode(parseAttrGroup(elem));
        seenAttribute = true;
      } else if (!seenAttribute && !seenGroup) {
        if (localName == "group")
          group = parseGroup(elem);
        else if (localName == "sequence" || localName == "choice" ||
                 localName == "all")
          group = parseCompositor(elem, localName);
        else {
          error2(contentDom, 24527, localName, "complexType", false);
          continue;
        }
        seenGroup = true;
      }
      else {
        error2(contentDom, 24527, localName, "complexType", false);
        return;
      }
      seenChild = true;
    }

    boolean isEmptyContent = false;

    // The particle counts as empty when there is no group, an empty sequence or all, or an empty
    // choice with minOccurs 0; an empty choice with minOccurs 1 counts as non-empty.
    if (group == null)
      isEmptyContent = true;
    else if (group.length() == 0)
      if (group.order != 2 && group.order != 0)
        isEmptyContent = (group.getMinOccurs() == 0);
      else
        isEmptyContent = true;

    // A base with simple content can be derived through complexContent only without adding
    // particles.
    if (baseComplexType.isSimpleContent() && !isEmptyContent) {
      error(contentDom, 24226, contentDom.getNodeLocalName(), false);
      return;
    }

    // Content 13 is left as it is. Otherwise a restriction becomes empty or element-only according
    // to its own particle, and an empty extension inherits the base's content kind, taking over
    // the base's simple type when that kind is 11.
    if (complexType.derivedBy == "restriction") {
      if (complexType.content != 13) {
        if (isEmptyContent)
          complexType.setContent("empty");
        else
          complexType.setContent("elementOnly");
      }
    } else if (complexType.content != 13) {
      if (isEmptyContent && baseComplexType != null) {
        complexType.content = baseComplexType.content;
        if (complexType.content == 11)
          complexType.simpleType = baseComplexType.simpleType;
      } else
        complexType.setContent("elementOnly");
    }

    // The ur-type contributes no attribute group. For an extension with a particle, the new group
    // contains the base particle first and then the extension's, so base content comes before
    // added content.
    if (baseComplexType != null && baseComplexType != XSDComplexType.urType) {
      attrgroup.restriction = (complexType.derivedBy == "restriction");
      attrgroup.base = baseComplexType.getAttrGroup();

      if (complexType.derivedBy == "extension" &&
          baseComplexType.typeGroup != null) {
        if (group == null) {
          complexType.typeGroup = baseComplexType.typeGroup;
        } else {
          complexType.initTypeGroup(0);
          typeGroup = complexType.getTypeGroup();
          typeGroup.addParticleNode(baseComplexType.typeGroup);
          typeGroup.addParticleNode(group);
        }
      }
    }
    // A restriction, or an extension of a base without a particle, uses its own group as the type
    // group.
    if (complexType.typeGroup == null && group != null) {
      complexType.setTypeGroup(group);
    }
  }

  /**
   * Builds an XSDSimpleType from name, id and final, then exactly one restriction, list or union
   * child after an optional annotation. Foreign attributes are collected in a fresh annotation,
   * which reaches the type only through parseAnnotation when an annotation child is present.
   */
  private XSDSimpleType parseSimpleType(XMLElement simpleTypeDom) throws XSDException
  {
    XMLAttr attr;
    XMLNode child;
    String attrName, attrValue, attrNs;
    String localName;
    XMLElement elem;
    XSDAnnotation annotation = null;
    XSDSimpleType simpleType = new XSDSimpleType();
    simpleType.domNode = simpleTypeDom;
    boolean seenLocalDefn = false, seenAnnotation = false;

    attrNs = simpleTypeDom.getNamespace();
    Object finAttrValue = null;

    if (attrNs != xsdNamespace) {
      error(simpleTypeDom, 24100, "simpleType", false);
    }

    boolean isTopLevel = isTopLevel(simpleTypeDom);
    if (isTopLevel)
      simpleType.targetNS = schemaDefs.getTargetNSDefault();

    for (attr = (XMLAttr) simpleTypeDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(simpleTypeDom, 24526, attrName, "attribute", false);
      }
      if (skipAttribute(attrName, attrNs)) {
        if (annotation == null) annotation = new XSDAnnotation();
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        annotation.addAttribute((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }
      try {
        /*******
         * name*
         * id
         * final
         *******/
        if (attrName == "name" && isTopLevel)
          simpleType.setName(attrValue);
        else if (attrName == "id") {
          String idValue = attrValue;
          if (!schemaDefs.isNewId(attrValue))
            error(simpleTypeDom, 24544, attrValue, true);
        } else if (attrName == "final") {
          finAttrValue = attrValue;
        } else
          error2(simpleTypeDom, 24526, attrName, "simpleType", false);
      } catch (XSDException e) {
        error2(simpleTypeDom, 24523, attrValue, attrName, false);
      }
    }

    // final is applied after the loop with the simple-type keywords. Without it the schema's
    // defaults are copied in, so an explicit final replaces the default bits, including the block
    // defaults, rather than adding to them.
    if (finAttrValue != null) {
      if (parseFinalValue((String) finAttrValue, simpleType.properties,
                          true) == false)
        error2(simpleTypeDom, 24523, (String) finAttrValue, "final",
                      false);
      } else
      simpleType.properties.or(schemaDefs.getDefaults());

    for (child = (XMLNode) simpleTypeDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()){
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getLocalName();

      /*******
       * annotation?
       * restriction|list|union --- anySimpleType
       *******/
      if (seenLocalDefn) {
        // Anything after the derivation child is reported, so a second restriction, list or union
        // is rejected.
        error(elem, 24534, localName, false);
      }
      else if (localName == "annotation" && !seenAnnotation) {
        simpleType.annotation = parseAnnotation(elem, annotation);
        seenAnnotation = true;
      } else if (localName == "restriction") {
        seenLocalDefn = true;
        parseRestriction(elem, simpleType);
      } else if (localName == "list") {
        seenLocalDefn = true;
        parseList(elem, simpleType);
      } else if (localName == "union") {
        seenLocalDefn = true;
        parseUnion(elem, simpleType);
      } else
        error(simpleTypeDom, 24226, localName, false);
    }

    if (!seenLocalDefn)
      error(simpleTypeDom, 24226, "missing derivation", false);

    // Only resolved types drop their DOM node; unresolved ones were queued by parseRestriction,
    // parseList or parseUnion and keep it for error reporting.
    if (simpleType.isResolved() && !keepDOM)
      simpleType.domNode = null;
    return simpleType;
  }

  /**
   * Records a restriction. The base named by the base attribute is looked up now, or stored as a
   * reference when not found; an inline simpleType may supply the base instead. Facets follow,
   * with patterns combined and NOTATION enumeration values collected, and each facet may hold at
   * most one annotation. An unresolved type is queued for resolveNodes.
   */
  private XSDSimpleType parseRestriction(XMLElement restrictionDom,
                                         XSDSimpleType simpleType) throws XSDException
  {
    /*******
     * 1) Attributes: base?* id
     * 2) Elements: simpleType? minLength? maxLength? pattern? whitespace?
     **************   enumeration* length? maxInclusive? maxExclusive?
     **************   minInclusive? minExclusive? totalDigits? fractionDigits?
     *******/

    simpleType.setDerivation("restriction");
    simpleType.resolved = true;
    String baseTypeName = restrictionDom.getAttribute("base");
    XSDSimpleType baseSimpleType = null;

    boolean hasBase = false;

    if (baseTypeName != null && !baseTypeName.equals("")) {
      String baseTypeNS = getNamespace(restrictionDom, baseTypeName, includingNS);
      String baseTypeLocal = getLocalName(baseTypeName);
      // Restricting anySimpleType directly is reported unless the type itself belongs to the XML
      // Schema namespace.
      if (baseTypeLocal == "anySimpleType" && baseTypeNS == "http://www.w3.org/2001/XMLSchema"
          && simpleType.getTargetNS() != "http://www.w3.org/2001/XMLSchema") {
        error(restrictionDom, 24226, baseTypeName, false);
      }
      baseSimpleType = (XSDSimpleType) schemaxml.getType(baseTypeNS, baseTypeLocal,
                                    2);
      hasBase = true;
      String name = simpleType.name;
      String groupNS = simpleType.targetNS;

      // Under redefine, only a self-reference with the same name and namespace binds at once. Any
      // other base, like a base not declared yet, is kept as a reference for resolveNodes.
      if ((baseSimpleType != null) &&
          (!redefine || (baseTypeLocal.equals(name) && baseTypeNS.equals(groupNS)))) {
        simpleType.setBaseType(baseSimpleType);
        // Bit 4 of the base's properties is its final restriction bit, so restricting a base that
        // forbids restriction is reported.
        if ((baseSimpleType.properties).get(4))
          error(restrictionDom, 24214, "restriction", false);
      }
      else
        simpleType.setReference(baseTypeNS, baseTypeLocal);
    }

    XMLNode child;
    XMLElement elem;
    String localName, facetValue, prevfaceValue = null;
    boolean seenChild = false;
    boolean seenFacet = false, isFixed;

    for (child = (XMLNode) restrictionDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;

      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();
      facetValue = elem.getAttribute("value");

      // An annotation is skipped here and only allowed as the first child; facets check their own
      // annotations further down.
      if (localName == "annotation" && !seenChild) {
        seenChild = true;
        continue;
      }
      // An inline simpleType serves as the base only when there is no base attribute and no facet
      // has been seen yet.
      if (localName == "simpleType" && !seenFacet && !hasBase) {
        hasBase = true;
        baseSimpleType = parseSimpleType(elem);
        simpleType.setBaseType(baseSimpleType);
      } else if (isFacet(localName)) {
        try {
          seenFacet = true;

          String fixed = elem.getAttribute("fixed");
          if ((fixed != null) && ((fixed.equals("true") || fixed.equals("1"))))
            isFixed = true;
          else
            isFixed = false;

          if (localName == "pattern") {
            if (prevfaceValue == null)
              prevfaceValue = facetValue;
            else
              prevfaceValue = prevfaceValue + "|" + facetValue;
          } else if (localName == "enumeration") {
            // collect the values of NOTATION enumerations
            if (simpleType.getBasicType() == 19) {
              // NOTATION enumeration values are QNames. The prefix is resolved on the restriction
              // element, using the default namespace for an unprefixed value and "" when nothing
              // is declared, and the value is registered for checkNotation.
              String prefix = XMLUtil.getPrefix(facetValue);
              String uri = restrictionDom.resolveNamespacePrefix(prefix == "" ? "#default" : prefix);
              if (uri == null) uri = "";
              QxName notationValue = QxNameHash.create(uri, 
              				XMLUtil.getLocalName(facetValue), 
              				prefix,
              				facetValue);
              schemaxml.addNotationValue(notationValue);
            }
            XMLElement annotationElement = (XMLElement) elem.getElementsByTagNameNS(
                "http://www.w3.org/2001/XMLSchema", "annotation").item(0);
            XSDAnnotation annotation = null;
            if (annotationElement != null) {
              annotation = parseAnnotation(annotationElement, null);
            }
            simpleType.setEnumeration(elem, annotation,schemaxml);
          } else
            simpleType.setFacet(localName, isFixed, facetValue);
        } catch (XSDException e) {
          error2(restrictionDom, 24505, facetValue, localName, false);
        }
        catch (Exception e) {
          error2(restrictionDom, 24068, localName, "simpleType", false);
        }
        XMLNode enumChild;
        XMLElement enumElmt;
        boolean seenAnnotatn = false;

        // a facet may only contain one annotation
        for(enumChild = (XMLNode)elem.getFirstChild(); enumChild != null; enumChild = (XMLNode) enumChild.getNextSibling()) {
          if(enumChild.getNodeType() != 1)
            continue;
          enumElmt = (XMLElement) enumChild;
          String enumElemName;
          enumElemName = enumElmt.getNodeLocalName();
          if (enumElemName == "annotation" &&
              enumElmt.getNamespaceURI() == "http://www.w3.org/2001/XMLSchema") {
            // A second annotation, or any other element inside a facet, is reported.
            if (seenAnnotatn)
              error(restrictionDom, 24534, enumElemName, false);
            else {
              seenAnnotatn = true;
            }
          } else {
            error(restrictionDom, 24534,enumElemName, false);
          }
        }
      }
      else {
        error(restrictionDom, 24226, localName, false);
      }
      seenChild = true;
    }

    // A restriction with neither a base attribute nor an inline simpleType is reported.
    if (!hasBase) {
      error(restrictionDom, 24226, "restriction", false);
    }
    // The combined pattern is set only once, after all facets, so every pattern child of this
    // restriction contributes to it.
    if (prevfaceValue != null) {
      try {
        simpleType.setFacet("pattern", false, prevfaceValue);
      } catch (XSDException e) {
        error2(restrictionDom, 24505, prevfaceValue, "pattern", false);
      }
      catch (Exception e) {
        error2(restrictionDom, 24068, "pattern", "simpleType", false);
      }
    }

    if (!simpleType.isResolved())
      addUnresolvedNode(simpleType);

    return simpleType;
  }

  /**
   * Records a list type. Its item type comes from the itemType QName, looked up now or stored as a
   * reference, or from one inline simpleType when there is no itemType. A false result from
   * setItemType is reported, and an unresolved list is queued.
   */
  private XSDSimpleType parseList(XMLElement listDom,
                                  XSDSimpleType simpleType) throws XSDException
  {
    /*******
     * 1) Attributes: itemType?*
     * 2) Elements: simpleType?*
     *******/

    simpleType.setDerivation("list");

    boolean hasItemType = false;

    String itemTypeName = listDom.getAttribute("itemType");
    XSDSimpleType itemType = null;

    if (itemTypeName != null && !itemTypeName.equals("")) {
      hasItemType = true;
      String itemTypeNS = getNamespace(listDom, itemTypeName, includingNS);
      String itemTypeNS_local = getLocalName(itemTypeName);
      itemType = (XSDSimpleType) schemaxml.getType(itemTypeNS, itemTypeNS_local,
                                 2);

      if (itemType != null) {
        if (!simpleType.setItemType(itemType))
          error(listDom, 24226, itemTypeName, false);
      }
      else
        simpleType.setReference(itemTypeNS, itemTypeNS_local);
    }

    XMLNode child;
    XMLElement elem;
    String localName, facetValue;
    boolean seenChild = false;

    for (child = (XMLNode) listDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;

      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();
      facetValue = elem.getAttribute("value");

      // After the optional first annotation, the only child allowed is one inline simpleType, and
      // only when there is no itemType attribute.
      if (localName == "annotation" && !seenChild)
        seenChild = true;
      else {
        if (localName == "simpleType" && !hasItemType) {
          hasItemType = true;
          itemType = parseSimpleType(elem);
          if (!simpleType.setItemType(itemType))
            error(listDom, 24226, localName, false);
        } else
          error(listDom, 24226, localName, false);
        seenChild = true;
      }
    }
    if (!hasItemType)
      error(listDom, 24226, "list", false);

    if (!simpleType.isResolved())
      addUnresolvedNode(simpleType);

    return simpleType;
  }

  /**
   * Collects union members from the whitespace-separated memberTypes QNames and then from inline
   * simpleType children. A name that is not found yet is added as a placeholder XSDNode that holds
   * its namespace and local name, and a union that is not resolved is queued for resolveNodes.
   */
  private XSDSimpleType parseUnion(XMLElement unionDom,
                                   XSDSimpleType simpleType) throws XSDException
  {
    /*******
     * 1) Attribute: memberTypes?
     * 2) Elements: simpleType*
     *******/

    String memberTypeNames = unionDom.getAttribute("memberTypes");
    simpleType.setDerivation("union");

    XSDSimpleType memberType;
    boolean hasMemberType = false;

    if (memberTypeNames != null && !memberTypeNames.equals("")) {
      hasMemberType = true;
      // For example, memberTypes="xs:int  my:code" gives the two tokens xs:int and my:code, each
      // resolved with the union element's namespace declarations.
      StringTokenizer tok = new StringTokenizer(memberTypeNames);
      while (tok.hasMoreTokens()) {
        String typeName = tok.nextToken();
        String typeNS = getNamespace(unionDom, typeName, includingNS);
        String typeNS_local = getLocalName(typeName);
        memberType = (XSDSimpleType) schemaxml.getType(typeNS, typeNS_local, 2);
        try {
          if (memberType != null)
            simpleType.addMemberType(memberType);
          else
            simpleType.addMemberType(new XSDNode(typeNS, typeNS_local));
        } catch (XSDException e) {
          error(unionDom, 24539, "union", false);
        }
      }
    }

    XMLNode child;
    XMLElement elem;
    String localName, facetValue;
    boolean seenChild = false;

    for (child = (XMLNode) unionDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;

      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();
      facetValue = elem.getAttribute("value");

      if (localName == "annotation" && !seenChild)
        seenChild = true;
      else {
        if (localName == "simpleType") {
          hasMemberType = true;
          memberType = parseSimpleType(elem);
          try {
            simpleType.addMemberType(memberType);
          } catch (XSDException e) {
            error(unionDom, 24539, "union", false);
          }
        } else
          error(unionDom, 24226, localName, false);
        seenChild = true;
      }
    }
    if (!hasMemberType)
      error(unionDom, 24226, "union", false);

    if (!simpleType.isResolved())
      addUnresolvedNode(simpleType);

    return simpleType;
  }

  /**
   * Parses either a named model group (top level, holding one all, choice or sequence) or a local
   * group reference with occurrence bounds and an optional annotation. A reference is resolved now
   * unless redefine is on, and it is queued while still pending.
   */
  private XSDGroup parseGroup(XMLElement groupDom) throws XSDException
  {
    boolean hasCompositor = false, seenChild = false;

    if ((groupDom.getNamespaceURI()) != xsdNamespace) {
      error(groupDom, 24100, "group", false);
    }

    boolean isRef = isRef(groupDom);
    boolean isTopLevel = isTopLevel(groupDom);

    // A top-level group may not use ref; this is reported and null is returned, so nothing is
    // added.
    if (isRef && isTopLevel) {
      error2(groupDom, 24526, "ref", "group", false);
      return null;
    }

    XSDGroup group = new XSDGroup();
    group.order = 0;

    XMLAttr attr;
    String attrName, attrValue, attrNs;
    for (attr = (XMLAttr) groupDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(groupDom, 24526, attrName, "group", false);
      }
      if (skipAttribute(attrName, attrNs)) {
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        group.addAnnotationAttr((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }
      try {
        /*******
         * name?*
         * id?
         * ref?
         * minOccurs?
         * maxOccurs?
         *******/
        if (attrName == "ref" && !isTopLevel) {
          group.setRef(getNamespace(groupDom, attrValue, includingNS), getLocalName(attrValue));
        } else if (attrName == "name" && !isRef && isTopLevel) {
          group.setName(attrValue);
        } else if (attrName == "id") {
          group.setID(attrValue);
          if (!schemaDefs.isNewId(attrValue))
            error(groupDom, 24544, attrValue, false);
        } else if (attrName == "minOccurs" && !isTopLevel)
          group.setMinOccurs(getMinValue(attrValue));
        else if (attrName == "maxOccurs" && !isTopLevel)
          group.setMaxOccurs(getMaxValue(attrValue));
        else
          error2(groupDom, 24526, attrName, "group", false);
      } catch (Exception e) {
        error2(groupDom, 24523, attrValue, attrName, false);
      }
    }

    if (group.maxOccurs < group.minOccurs)
      error2(groupDom, 24545, "group", "max < min", false);

    XMLNode child;
    XMLElement elem;
    String localName;
    for (child = (XMLNode) groupDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();

      /*******
       * annotation?
       * #
       * Model Groups
       *******/
      if (localName == "annotation" && !seenChild) {
        group.annotation = parseAnnotation(elem, group.annotation);
      } else if (!isRef) {
        if ((localName == "all" || localName == "choice" || localName == "sequence") && !hasCompositor) {
          group.addParticleNode(parseCompositor(elem, localName));
          hasCompositor = true;
        } else
          error2(groupDom, 24527, localName, "group", false);
      } else {
        error2(groupDom, 24527, localName, "group", false);
      }
      seenChild = true;
    }

    // A definition must have a name and one compositor. A reference whose refState is still 1
    // after the attempt is queued.
    if (isRef) {
      if (!redefine)
        group.resolveReference(schemaxml);
      if (group.refState == 1)
        addUnresolvedNode(group);
    } else {
      if (group.name == null)
        error(groupDom, 24536, "name", false);
      else if (!hasCompositor)
        error2(groupDom, 24145, "all/choice/sequence",
                      "group", false);
    }

    return group;
  }

  /**
   * Builds an XSDGroup for a sequence, choice or all, with occurrence bounds and child particles.
   * all is restricted to minOccurs of at most 1, maxOccurs of exactly 1, and element children each
   * with maxOccurs of at most 1; violations are reported, but the group is still returned.
   */
  private XSDGroup parseCompositor(XMLElement compositorDom,
                                   String modelGroupName) throws XSDException
  {
    /*******
     *  sequence
     * xor choice
     * xor all
     *******/
    if ((compositorDom.getNamespaceURI()) != xsdNamespace) {
      error(compositorDom, 24100, modelGroupName, false);
    }

    XSDGroup group = new XSDGroup();

    // order: 0 sequence, 1 choice, 2 all
    if (modelGroupName == "sequence") {
      group.order = 0;
    } else if (modelGroupName == "choice") {
      group.order = 1;
    } else {
      group.order = 2;
    }

    XMLAttr attr;
    String attrName, attrValue, attrNs;
    for (attr = (XMLAttr) compositorDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(compositorDom, 24526, attrName, modelGroupName, false);
      }
      if (skipAttribute(attrName, attrNs)) {
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        group.addAnnotationAttr((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }
      try {
        /*******
         * id
         * minOccurs
         * maxOccurs
         *******/
        if (attrName == "id") {
          group.setID(attrValue);
          if (!schemaDefs.isNewId(attrValue))
            error(compositorDom, 24544, attrValue, false);
        } else if (attrName == "minOccurs") {
          // For example, minOccurs="2" on all is reported and the default is kept, while
          // minOccurs="0" is accepted.
          int minOc = getMinValue(attrValue);
          if (minOc > 1 && group.order == 2)
            error2(compositorDom, 24523, attrValue, attrName, false);
          else
            group.setMinOccurs(minOc);
        } else if (attrName == "maxOccurs") {
          int maxOc = getMaxValue(attrValue);
          if (maxOc != 1 && group.order == 2)
            error(compositorDom, 24523, attrName, false);
          else
            group.setMaxOccurs(maxOc);
        } else
          error2(compositorDom, 24526, attrName, modelGroupName, false);
      } catch (Exception e) {
        error2(compositorDom, 24523, attrValue, attrName, false);
      }
    }

    if (group.maxOccurs < group.minOccurs)
      error2(compositorDom, 24545, "group", "max < min", false);

    XMLNode child;
    XMLElement elem;
    String localName;
    boolean seenChild = false;

    /*******
     * annotation?
     * #
     * Model Groups | element | sequence | choice | any
     *******/

    for (child = (XMLNode) compositorDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();

      if (localName == "annotation" && !seenChild) {
        group.annotation = parseAnnotation(elem, group.annotation);
      } else if (localName == "element") {
        XSDElement elementNode = parseElement(elem);
        // An element with maxOccurs above 1 inside all is reported but still added.
        if (group.order == 2 && elementNode.maxOccurs > 1)
          error2(compositorDom, 24527, localName, modelGroupName, false);
        group.addParticleNode(elementNode);
      } else if (group.order != 2) {
        if (localName == "group")
          group.addParticleNode(parseGroup(elem));
        else if (localName == "any")
          group.addParticleNode(parseAny(elem));
        else if (localName == "sequence" || localName == "choice")
          group.addParticleNode(parseCompositor(elem, localName));
        else
          error2(compositorDom, 24527, localName, modelGroupName, false);
      } else {
        error2(compositorDom, 24527, localName, modelGroupName, false);
      }
      seenChild = true;
    }
    return group;
  }

  /**
   * Parses a named attribute group or a reference to one. A reference allows no attribute
   * children. In a definition the optional anyAttribute must come last, because afterwards
   * noMoreAttributes rejects any further attribute, attributeGroup or anyAttribute. A pending
   * reference keeps its DOM node and is queued.
   */
  private XSDAttrGroup parseAttrGroup(XMLElement attrGroupDom) throws XSDException
  {
    boolean isTopLevel;
    boolean isRef;

    if ((attrGroupDom.getNamespaceURI()) != xsdNamespace) {
      error(attrGroupDom, 24100, "attributeGroup", false);
    }
    isRef = isRef(attrGroupDom);
    isTopLevel = isTopLevel(attrGroupDom);

    XSDAttrGroup attrGroup = new XSDAttrGroup(6);

    XMLAttr attr;
    String attrName, attrValue, attrNs;
    for (attr = (XMLAttr) attrGroupDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(attrGroupDom, 24526, attrName, "attributeGroup", false);
      }
      if (skipAttribute(attrName, attrNs)) {
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        attrGroup.addAnnotationAttr((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }

      /*******
       * id
       * ref?
       * name?
       *******/
      if (attrName == "id") {
        attrGroup.setID(attrValue);
        if (!schemaDefs.isNewId(attrValue))
          error(attrGroupDom, 24544, attrValue, false);
      } else if (attrName == "ref" && !isTopLevel) {
        attrGroup.setRef(getNamespace(attrGroupDom, attrValue,
                                                            includingNS), getLocalName(attrValue));
      } else if (attrName == "name" && !isRef && isTopLevel)
        attrGroup.setName(attrValue);
      else
        error2(attrGroupDom, 24526, attrName, "attributeGroup", false);
    }

    XMLNode child;
    XMLElement elem;
    String localName;
    // noMoreAttributes starts true for references, so every attribute child of a reference is
    // reported.
    boolean seenChild = false, noMoreAttributes = isRef;
    for (child = (XMLNode) attrGroupDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;

      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();

      /*******
       * ( annotation?, ( attribute | attributeGroup)*, anyAttribute?)
       *******/
      if (localName == "annotation" && !seenChild) {
        attrGroup.annotation = parseAnnotation(elem, attrGroup.annotation);
      } else if (localName == "attribute" && !noMoreAttributes) {
        attrGroup.addNode(parseAttribute(elem));
      } else if (localName == "attributeGroup" && !noMoreAttributes) {
        attrGroup.addNode(parseAttrGroup(elem));
      } else if (localName == "anyAttribute" && !noMoreAttributes) {
        attrGroup.setWildcard(parseAnyAttribute(elem));
        noMoreAttributes = true;
      } else {
        error2(attrGroupDom, 24527, localName, "attributeGroup", false);
      }
      seenChild = true;
    }

    if (isRef) {
      if (!redefine)
        attrGroup.resolveReference(schemaxml);
      if (attrGroup.refState == 1) {
        attrGroup.domNode = attrGroupDom;
        addUnresolvedNode(attrGroup);
      }
    }
    return attrGroup;
  }

  /**
   * Builds an XSDAttribute from a declaration or reference: name, type QName, form, use, default
   * and fixed, then an optional inline simpleType. use maps to occurrence bounds: required sets
   * minOccurs 1, optional minOccurs 0 and prohibited maxOccurs 0. A reference is resolved now
   * unless redefine is on, and a pending one is queued.
   */
  private XSDAttribute parseAttribute(XMLElement attrDom) throws XSDException
  {
    String attrName, attrValue, attrNs;
    String defaultOrFixed = null, defaultOrFixedvalue = null;
    boolean hasTypeRef, isTopLevel, isRef;
    hasTypeRef = false;

    if ((attrDom.getNamespaceURI()) != xsdNamespace) {
      error(attrDom, 24100, "attribute", false);
    }

    isRef = isRef(attrDom);
    isTopLevel = isTopLevel(attrDom);
    XSDAttribute attribute = new XSDAttribute();
    attribute.domNode = attrDom;

    // Local declarations start with attributeFormDefault as their form, which an explicit form
    // attribute then replaces.
    if ((!isTopLevel) && (!isRef))
      attribute.setForm(schemaDefs.getAttrFormDefault());

    XMLAttr attr;
    for (attr = (XMLAttr) attrDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(attrDom, 24526, attrName, "attribute", false);
      }
      if (skipAttribute(attrName, attrNs)) {
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        attribute.addAnnotationAttr((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }
      try {
        /******
         * name*
         * id
         * ref*
         * type*
         * form*
         * use*
         * default+
         * fixed+
         ******/
        if (attrName == "id") {
          attribute.setID(attrValue);
          if (!schemaDefs.isNewId(attrValue))
            error(attrDom, 24544, attrValue, false);
        }
        else if (attrName == "ref")
          attribute.setRef(getNamespace(attrDom, attrValue, includingNS), getLocalName(attrValue));
        else if (attrName == "name" && !isRef)
          attribute.setName(attrValue);
        else if (attrName == "type" && !isRef) {
          attribute.setTypeRef(getNamespace(attrDom, attrValue, includingNS), getLocalName(attrValue));
          hasTypeRef = true;
        } else if (attrName == "form" && !isTopLevel && !isRef)
          attribute.setForm(attrValue);
        else if (attrName == "use" && !isTopLevel) {
          // use is not allowed on global attributes; there it falls to the final else and is
          // reported.
          if (attrValue == "required")
            attribute.setMinOccurs(1);
          else if (attrValue == "prohibited")
            attribute.setMaxOccurs(0);
          else if (attrValue == "optional")
            attribute.setMinOccurs(0);
          else
            error2(attrDom, 24523, attrValue, attrName, false);
        }
        else if (attrName == "default") {
          attribute.setDefault(attrValue);
        } else if (attrName == "fixed") {
          attribute.setFixed(attrValue);
        }
        else
          error2(attrDom, 24526, attrName, "attribute", false);
      } catch (Exception e) {
        error2(attrDom, 24523, attrValue, attrName, false);
      }
    }

    if (defaultOrFixedvalue != null) {
      if (defaultOrFixed == "default")
        attribute.setDefault(defaultOrFixedvalue);
      else
        attribute.setFixed(defaultOrFixedvalue);
    } else if (defaultOrFixed == "default" || defaultOrFixed == "fixed")
      error2(attrDom, 24523, defaultOrFixedvalue, "value", false);

    XMLNode child;
    XMLElement elem;
    String localName;
    boolean seenChild = false;

    for (child = (XMLNode) attrDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();
      if (localName == "annotation" && !seenChild) {
        attribute.annotation = parseAnnotation(elem, attribute.annotation);
      } else if (localName == "simpleType" && !hasTypeRef && !isRef) {
        XSDSimpleType simpleType = parseSimpleType(elem);

        if (simpleType == null) {
          simpleType = new XSDSimpleType();
          simpleType.domNode = elem;
          simpleType.parent = attribute;
          addUnresolvedNode(simpleType);
        } else {
          simpleType.parent = attribute;
          attribute.setSimpleType(simpleType);
        }
        hasTypeRef = true;
      } else
        error2(attrDom, 24527, localName, "attribute", false);
      seenChild = true;
    }

    // As in parseElement, lookup is deferred while redefine is on, and states 1 and 3 stay queued
    // for resolveNodes.
    if (!redefine) {
      if (attribute.refState == 3)
        attribute.resolveTypeReference(schemaxml);
      else
        if (attribute.refState == 1)
          attribute.resolveReference(schemaxml);
    }

    if ((attribute.refState == 1) ||
        (attribute.refState == 3))
      addUnresolvedNode(attribute);
    else {
      if (!keepDOM)
        attribute.domNode = null;
    }
    return attribute;
  }

  /**
   * Reads an any wildcard's id, occurrence bounds, processContents and namespace, and allows at
   * most one annotation child. Namespaced attributes are imported into doc directly, without a
   * separate clone, as annotation attributes.
   */
  private XSDAny parseAny(XMLElement anyDom) throws XSDException
  {
    /******
     * 1) parent: sequence xor choice xor all
     * 2) attributes: id? minOccurs maxOccurs namespace processContents?
     * 3) children: annotation?
     ******/
    if ((anyDom.getNamespaceURI()) != xsdNamespace) {
      error(anyDom, 24100, "any", false);
    }

    XSDAny any = new XSDAny();

    XMLAttr attr;
    String attrName, attrValue, attrNs;
    for (attr = (XMLAttr) anyDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(anyDom, 24526, attrName, "any", false);
      }
      if (skipAttribute(attrName, attrNs)) {
        any.addAnnotationAttr(
            (XMLAttr)doc.importNode(attr, true));
        continue;
      }
      try {
        if (attrName == "id") {
          any.setID(attrValue);
          if (!schemaDefs.isNewId(attrValue))
            error(anyDom, 24544, attrValue, false);
        } else if (attrName == "minOccurs")
          any.setMinOccurs(getMinValue(attrValue));
        else if (attrName == "maxOccurs")
          any.setMaxOccurs(getMaxValue(attrValue));
        else if (attrName == "processContents")
          any.setProcessContents(attrValue);
        else if (attrName == "namespace")
          any.setNamespace(attrValue);
        else
          error2(anyDom, 24526, attrName, "any", false);
      } catch (Exception e) {
        // Any conversion or setter failure is reported under the element name any rather than the
        // attribute name.
        error2(anyDom, 24523, attrValue, "any", false);
      }
    }

    if (any.maxOccurs < any.minOccurs)
      error2(anyDom, 24545, "any", "max < min", false);

    XMLNode child;
    XMLElement elem;
    String localName;
    boolean hasAnnotation = false;
    for (child = (XMLNode) anyDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();
      if (localName == "annotation" && !hasAnnotation) {
        any.annotation = parseAnnotation(elem, any.annotation);
        hasAnnotation = true;
      } else
        error2(anyDom, 24527, localName, "any", false);
    }
    return any;
  }

  /**
   * Reads an anyAttribute wildcard the way parseAny reads any, but without occurrence bounds;
   * minOccurs or maxOccurs here are reported as unknown attributes.
   */
  private XSDAny parseAnyAttribute(XMLElement anyAttrDom) throws XSDException
  {
    if ((anyAttrDom.getNamespaceURI()) != xsdNamespace) {
      error(anyAttrDom, 24100, "anyAttribute", false);
    }
    XSDAny anyAttribute = new XSDAny(7);

    XMLAttr attr;
    String attrName, attrValue, attrNs;
    for (attr = (XMLAttr) anyAttrDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(anyAttrDom, 24526, attrName, "anyAttribute", false);
      }
      if (skipAttribute(attrName, attrNs)) {
        anyAttribute.addAnnotationAttr(
            (XMLAttr)doc.importNode(attr, true));
        continue;
      }

      /*******
       * id | namespace | processContents
       *******/
      if (attrName == "id") {
        anyAttribute.setID(attrValue);
        if (!schemaDefs.isNewId(attrValue))
          error(anyAttrDom, 24544, attrValue, false);
      }
      else if (attrName == "namespace")
        anyAttribute.setNamespace(attrValue);
      else if (attrName == "processContents")
        anyAttribute.setProcessContents(attrValue);
      else
        error2(anyAttrDom, 24526, attrName, "anyAttribute", false);
    }

    XMLNode child;
    XMLElement elem;
    String localName;
    boolean hasAnnotation = false;

    for (child = (XMLNode) anyAttrDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();
      if (localName == "annotation" && !hasAnnotation) {
        anyAttribute.annotation = parseAnnotation(elem, anyAttribute.annotation);
        hasAnnotation = true;
      } else
        error2(anyAttrDom, 24527, localName, "anyAttribute", false);
    }
    return anyAttribute;
  }

  /**
   * Reads a notation's id, name, public and system identifiers, and allows at most one annotation
   * child.
   */
  private XSDNotation parseNotation(XMLElement notationDom) throws XSDException
  {
    XMLAttr attr;
    XMLNode child;
    XSDNotation notation = new XSDNotation();
    XMLElement elem;
    String attrName, attrValue, attrNs, localName;
    boolean seenAnnotation = false;

    if ((notationDom.getNamespaceURI()) != xsdNamespace) {
      error(notationDom, 24100, "notation", false);
    }
    for (attr = (XMLAttr) notationDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getNodeLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(notationDom, 24526, attrName, "notation", false);
      }
      if (skipAttribute(attrName, attrNs))
        continue;
      try {
        /*******
         * id
         * name (required)
         * public
         * system
         *******/
        if (attrName == "id") {
          notation.setID(attrValue);
          if (!schemaDefs.isNewId(attrValue))
            error(notationDom, 24544, attrValue, false);
        } else if (attrName == "name") {
          notation.setName(attrValue);
        } else if (attrName == "public") {
          notation.setPublicID(attrValue);
        } else if (attrName == "system") {
          notation.setSystemID(attrValue);
        } else
          error2(notationDom, 24526, attrName, "notation", false);
      } catch (XSDException e) {
        error2(notationDom, 24523, attrValue, "notation", false);
      }
    }

    // A notation without a name is reported and null is returned, so parseTopLevelElems adds
    // nothing for it.
    if (notation.name == null) {
      error(notationDom, 24282, "", false);
      return null;
    }

    for (child = (XMLNode) notationDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) child;
      localName = elem.getNodeLocalName();
      if (localName == "annotation" && !seenAnnotation) {
        notation.annotation = parseAnnotation(elem, notation.annotation);
        seenAnnotation = true;
      } else
        error2(notationDom, 24527, localName, "notation", false);
    }
    return notation;
  }

  /**
   * Merges an annotation element into ann, creating ann when null. Foreign attributes are copied,
   * and each documentation and appinfo child is imported into doc and added, so the result does
   * not depend on the schema DOM. Callers pass their existing annotation, so a second annotation
   * on a component adds to the first.
   */
  private XSDAnnotation parseAnnotation(XMLElement annotationDom,
                                        XSDAnnotation ann) throws XSDException
  {
    if ((annotationDom.getNamespaceURI()) != xsdNamespace) {
      error(annotationDom, 24100, "annotation", false);
    }

    if (ann == null)
      ann = new XSDAnnotation();

    XMLAttr attr;
    String attrName, attrValue, attrNs;
    for (attr = (XMLAttr) annotationDom.getFirstAttribute(); attr != null;
         attr = (XMLAttr) attr.getNextAttribute()) {
      attrName = attr.getLocalName();
      attrValue = (attr.getValue()).intern();
      attrNs = attr.getNamespace();

      if (attrNs == "http://www.w3.org/2001/XMLSchema") {
        error2(annotationDom, 24526, attrName, "annotation", false);
      }
      if (skipAttribute(attrName, attrNs)) {
        XMLAttr cloneAttr = (XMLAttr)attr.cloneNode(true);
        ann.addAttribute((XMLAttr)doc.importNode(cloneAttr, true));
        continue;
      }
      try {
        if (attrName == "id") {
          if (!schemaDefs.isNewId(attrValue)) {
            error(annotationDom, 24544, attrValue, false);
          }
        } else
          error2(annotationDom, 24526, attrName, "notation", false);
      } catch (XSDException e) {
        error2(annotationDom, 24523, attrValue, "notation", false);
      }
    }

    XMLNode child;
    XMLElement elem;
    String localName;

    for (child = (XMLNode) annotationDom.getFirstChild(); child != null;
         child = (XMLNode) child.getNextSibling()) {
      if (child.getNodeType() != 1)
        continue;
      elem = (XMLElement) doc.importNode(child, true);
      localName = elem.getLocalName();
      if (localName == "documentation")
        ann.addUserInfo(elem);
      else if (localName == "appinfo")
        ann.addAppInfo(elem);
      else
        error2(annotationDom, 24527, localName, "annotation", false);
    }

    return ann;
  }

  /**
   * Parses a non-negative integer. A negative value throws XSDException, and non-numeric text
   * throws NumberFormatException; callers catch both and report an invalid value. For example, "0"
   * gives 0, while "-1" and "many" are reported.
   */
  private int getMinValue(String minOccuStr) throws Exception
  {
    int minOccur = Integer.parseInt(minOccuStr);

    if (minOccur < 0)
      throw new XSDException();
    else
      return minOccur;
  }

  /**
   * unbounded maps to 2147483640, a value below Integer.MAX_VALUE. Any other text goes through
   * Integer.parseInt, so "5" gives 5.
   */
  private int getMaxValue(String maxOccuStr) throws Exception
  {
    if (maxOccuStr.equals("unbounded"))
      return 2147483640;
    else
      return Integer.parseInt(maxOccuStr);
  }

  /**
   * Accepts exactly the four lexical forms true, false, 1 and 0; anything else, including "TRUE",
   * throws XSDException.
   */
  private boolean getBooleanValue(String value) throws XSDException
  {
    String boolStr = value.intern();
    if (boolStr == "false" || boolStr == "0")
      return false;
    else if (boolStr == "true" || boolStr == "1")
      return true;
    else
      throw new XSDException();
  }

  /**
   * A component is global when its parent is schema or redefine in the namespace held by
   * xsdNamespace; for example, an element inside a sequence is local.
   */
  private boolean isTopLevel(XMLElement element)
  {
    XMLElement schemaDom = (XMLElement) element.getParentNode();
    String parName = schemaDom.getNodeLocalName();

    if ((parName == "schema") || (parName == "redefine")) {
      if (schemaDom.getNamespace() == xsdNamespace)
        return true;
    }
    return false;
  }

  /**
   * Only the presence of an attribute named ref matters here; the parse methods read its value
   * later.
   */
  private boolean isRef(XMLElement element)
  {
    return (((XMLAttr)element.getAttributeNode("ref")) != null);
  }

  /**
   * Returns true for attributes in a namespace and for xmlns,
   * i.e. attributes not processed as schema attributes.
   */
  boolean skipAttribute(String attrName, String attrNs) throws
      XSDException
  {
    // An attribute is processed as a schema attribute only when its namespace is empty and it is
    // not xmlns. For example, name is processed, while xmlns:p and p:info are skipped.
    if (attrNs.equals("") && !attrName.equals("xmlns")) {
      return false;
    }
    return true;
  }

  /**
   * After all documents are built, checks each queued keyref: its refer name must lead to a unique
   * or key constraint in idenConsTable, not to another keyref, and that constraint must have the
   * same number of fields. Both tables are then cleared so the next top-level build starts empty.
   */
  void resolveKeyRefs() throws XSDException
  {
    for (int i = keyRefs.size() - 1; i >= 0; i--) {
      XSDIdentity keyRef = (XSDIdentity) keyRefs.elementAt(i);

      String refer = keyRef.getRefer();
      XSDIdentity referedIdentity = (XSDIdentity) (idenConsTable.get(refer));

      if (referedIdentity == null || referedIdentity.getNodeType() == 24 ||
          keyRef.nfields != referedIdentity.nfields) {
        error2(keyRef.domNode, 24527, "keyref", "element", false);
      }
      keyRef.domNode = null;
    }
    keyRefs.clear();
    idenConsTable.clear();
  }

  /**
   * Passes over unresolvedNodes repeatedly, letting each node retry its reference lookup or
   * content parsing, and removes the nodes that finish. Reparsing can queue new nodes, which the
   * next pass picks up. A full pass that neither resolves nor adds anything ends the loop, and
   * only the last node examined is reported, by its expected name.
   */
  void resolveNodes() throws XSDException
  {
    int textIndex = 0, total;
    boolean resolved = false;
    XSDNode node;
    String theName = null;
    total = unresolvedNodes.size();

    // A removal leaves textIndex in place because the next node shifts into that slot, while an
    // unresolved node advances it. For a queue [A, B] in which A resolves, A is removed, B moves
    // to index 0 and total drops to 1.
    while (total > 0) {
      node = (XSDNode) unresolvedNodes.elementAt(textIndex);

      switch (node.nodeType) {
      case 1:
        XSDComplexType complexType = (XSDComplexType) node;
        theName = getExpandedName(complexType.refNamespace, complexType.refLocalname);
        // Restores the including namespace and schema defaults that were current when the type was
        // queued, because parseSimpleContent and parseComplexContent read them.
        includingNS = complexType.includingNS;
        schemaDefs = complexType.getSchemaDefaults();
        // In state 6 the base lookup is skipped; in any other state the base is looked up again,
        // since it can be declared after this type.
        if (complexType.refState != 6) {
          XSDNode baseNode = schemaxml.getType(complexType.refNamespace, complexType.refLocalname);
          if (baseNode != null)
            complexType.setBaseType(baseNode);
        }
        if (complexType.isSimpleContent()) {
          parseSimpleContent(complexType, complexType.domNode);
        } else {
          parseComplexContent(complexType, complexType.domNode);
        }
        if (complexType.isParsed()) {
          if (!keepDOM)
            complexType.domNode = null;
          resolved = true;
          total--;
          unresolvedNodes.removeElementAt(textIndex);
        } else
          textIndex++;
        break;

      case 2: {
        XSDSimpleType simpleType = (XSDSimpleType) node;
        theName = getExpandedName(simpleType.refNamespace,
                                                        simpleType.refName);
        XSDSimpleType baseSimpleType = simpleType.resolveReference(
            schemaxml);
        // A base whose final restriction bit (4) is set is reported when this type restricts it,
        // against this type's DOM node.
        if (baseSimpleType != null &&
            ((baseSimpleType.properties).get(4)) &&
            (simpleType.derivedBy == "restriction")) {
          error(simpleType.domNode, 24539, "restriction", false);
        }
        if (simpleType.isResolved()) {
          if (!keepDOM)
            simpleType.domNode = null;
          resolved = true;
          total--;
          unresolvedNodes.removeElementAt(textIndex);
        }
        else
          textIndex++;
        break;
      }
      case 3:
        XSDElement element = (XSDElement) node;
        theName = getExpandedName(element.refNamespace,
                                                        element.refLocalname);
        if (element.refState == 1)
          element.resolveReference(schemaxml);
        else if (element.refState == 3)
          element.resolveTypeReference(schemaxml);

        // States 0 and 2 are the finished states; a newly finished element gets the same validity
        // check that elements resolved at parse time receive.
        if (element.refState == 0 || element.refState == 2) {
          if (!element.isValidDecl()) error(element.domNode, 24542, element.getName(), false);
          if (!keepDOM)
            element.domNode = null;
          resolved = true;
          total--;
          unresolvedNodes.removeElementAt(textIndex);
        }
        else
          textIndex++;
        break;

      case 4:
        XSDAttribute attribute = (XSDAttribute) node;
        theName = getExpandedName(attribute.refNamespace,
                                                        attribute.refLocalname);
        if (attribute.refState == 1)
          attribute.resolveReference(schemaxml);
        else if (attribute.refState == 3)
          attribute.resolveTypeReference(schemaxml);

        if (attribute.refState == 0 || attribute.refState == 2) {
          if (!keepDOM)
            attribute.domNode = null;
          resolved = true;
          total--;
          unresolvedNodes.removeElementAt(textIndex);
        }
        else
          textIndex++;
        break;

      case 5:
        XSDGroup group = (XSDGroup) node;
        theName = getExpandedName(group.refNamespace, group.refLocalname);
        if (group.refState == 1)
          group.resolveReference(schemaxml);

        if (group.refState == 0) {
          if (!keepDOM)
            group.domNode = null;
          resolved = true;
          total--;
          unresolvedNodes.removeElementAt(textIndex);
        }
        else
          textIndex++;
        break;

      case 6:
        XSDAttrGroup attrGroup = (XSDAttrGroup) node;
        theName = getExpandedName(attrGroup.refNamespace,
                                                        attrGroup.refLocalname);
        if (attrGroup.refState == 1)
          attrGroup.resolveReference(schemaxml);
        if (attrGroup.refState == 0) {
          if (!keepDOM)
            attrGroup.domNode = null;
          resolved = true;
          total--;
          unresolvedNodes.removeElementAt(textIndex);
        }
        else
          textIndex++;
        break;

      default:
        break;
      }

      // At the end of a pass, another pass starts if anything was resolved or the queue size
      // changed; otherwise the remaining nodes cannot be resolved.
      if (textIndex == total) {
        // another pass while progress is made or new nodes were added
        if (resolved || total != unresolvedNodes.size()) {
          resolved = false;
          textIndex = 0;
          total = unresolvedNodes.size();
        } else
        {
          if (unresolvedNodes.size() > 0)
            error(node.domNode, 24528, theName, false);
          break;
        }
      }
    }
  }

  void addUnresolvedNode(XSDNode node)
  {
    unresolvedNodes.addElement(node);
  }

  /**
   * Joins namespace and local name with ':' for messages and keys, so urn:a and t give urn:a:t; a
   * null or empty namespace gives just the local name.
   */
  String getExpandedName(String namespace, String localName)
  {
    if ((namespace == null) || (namespace == "")) {
      return localName;
    } else {
      return namespace.concat(":").concat(localName);
    }
  }

  /**
   * Formats a one-parameter message through the error handler and sends it; a null or empty
   * parameter becomes a single space in the message.
   */
  void error(XMLElement node, int msgID, String para1, boolean doExcept) throws
      XSDException
  {
    if ((para1 == null) || (para1.length() < 1)) {
      para1 = " ";
    }

    sendError(node, msgID, err.getMessage1(msgID, para1), doExcept);
  }

  void error2(XMLElement node, int msgID, String para1, String para2,
              boolean doExcept) throws XSDException
  {
    if ((para1 == null) || (para1.length() < 1)) {
      para1 = " ";
    }
    sendError(node, msgID, err.getMessage2(msgID, para1, para2), doExcept);
  }

  /**
   * Points the shared locator at the node before reporting, so the handler can attach its
   * position. The error is raised at level 1, and only doExcept turns it into a thrown
   * XSDException.
   */
  private void sendError(XMLElement node, int msgID, String msg,
                         boolean doExcept) throws XSDException
  {
    domLocator.setCurrentNode(node);
    err.error(msgID, 1, msg);
    if (doExcept) {
      throw new XSDException();
    }
  }

  /**
   * Resolves a QName's prefix on elemNode, using "#default" for an unprefixed name. If no
   * namespace is found, an unprefixed name takes defaultNS (the including namespace), and a
   * prefixed one is looked up in the external NamespaceContext when one is set; otherwise the
   * prefix is reported and "" is used. The result is interned so callers can compare it by
   * reference.
   */
  String getNamespace(XMLElement elemNode, String localname,
                      String defaultNS) throws XSDException
  {
    String _prefix = "#default";
    String _namespace = null;
    int prepos;
    prepos = localname.indexOf(':');

    if (prepos > 0) {
      _prefix = localname.substring(0, prepos);
    }

    _namespace = elemNode.resolveNamespacePrefix(_prefix);

    if (_namespace == null || _namespace == "") {
      if (_prefix == "#default") {
        _namespace = defaultNS;
      } else if (ext_ns_ctx != null) {
        _namespace = ext_ns_ctx.getNamespaceURI(_prefix);
      } else {
        error(elemNode, 24520, localname, false);
        _namespace = "";
      }
    }

    return (_namespace != null) ? _namespace.intern() : null;
  }

  /**
   * Returns the interned text after the first ':', or the whole string when it has none; for
   * example, xs:string gives string.
   */
  String getLocalName(String localname)
  {
    int localnull = localname.indexOf(':') + 1;
    int len = localname.length();
    int localpos;
    String _local;

    localpos = localname.indexOf(':');

    if (localpos < 0) {
      return localname.intern();
    } else {
      _local = localname.substring(localnull, len);
      return _local.intern();
    }
  }

  /**
   * Replaces the three block bits with the whitespace-separated keywords, and an empty value
   * leaves all three cleared. substitution is rejected for complex types, and #all, which ORs in
   * BlockAll, must stand alone: any keyword after #all throws, and #all after a keyword throws.
   * For example, "extension restriction" sets bits 1 and 2, while "#all extension" throws
   * XSDException.
   */
  private void parseBlockValue(String blockValStr, boolean isComplex,
                               BitSet blockProp) throws XSDException
  {
    // bits: 0 substitution, 1 extension, 2 restriction
    blockProp.clear(0);
    blockProp.clear(1);
    blockProp.clear(2);

    StringTokenizer tok = new StringTokenizer(blockValStr);
    boolean used = false, got = false;

    while (tok.hasMoreTokens()) {
      String blockStr = tok.nextToken();
      if (blockStr.equals("substitution") && !used && !isComplex) {
        got = true;
        blockProp.set(0);
      } else if (blockStr.equals("extension") && !used) {
        got = true;
        blockProp.set(1);
      } else if (blockStr.equals("restriction") && !used) {
        got = true;
        blockProp.set(2);
      } else if (blockStr.equals("#all") && !used && !got) {
        used = true;
        blockProp.or(XSDComplexType.BlockAll);
      } else
        throw new XSDException();
    }
  }

  /**
   * Clears the extension and restriction bits, then sets bits from the keywords: extension only
   * for complex types, list and union only for simple types, and #all ORs in FinalAll. It returns
   * false at the first unexpected keyword, leaving any bits set before that keyword in place.
   */
  private boolean parseFinalValue(String finalValStr, BitSet finalProp,
                                  boolean isSimple) throws XSDException
  {
    // bits: 3 extension, 4 restriction, 5 list, 6 union
    finalProp.clear(3);
    finalProp.clear(4);

    StringTokenizer tok = new StringTokenizer(finalValStr);

    while (tok.hasMoreTokens()) {
      String finalStr = tok.nextToken();
      if (finalStr.equals("extension") && !isSimple) {
        finalProp.set(3);
      } else if (finalStr.equals("restriction"))
        finalProp.set(4);
      else if (finalStr.equals("list") && isSimple)
        finalProp.set(5);
      else if (finalStr.equals("union") && isSimple)
        finalProp.set(6);
      else if (finalStr.equals("#all"))
        finalProp.or(XSDComplexType.FinalAll);
      else
        return false;
    }
    return true;
  }

  /**
   * A name counts as a facet when getFacetId returns a non-negative id; an exception from the
   * lookup also means it is not a facet.
   */
  private boolean isFacet(String facet)
  {
    try {
      if (XSDSimpleType.getFacetId(facet) < 0) return false;
    } catch (XSDException e) {
      return false;
    }
    return true;
  }

  /**
   * Passed to the parser by initParser; it stays true unless setDebugMode changes it.
   */
  private boolean debugMode = true;

  /**
   * Nodes whose references or content could not be completed yet, shared by every document of a
   * build and drained by resolveNodes.
   */
  private Vector unresolvedNodes;
  /**
   * One XSDSchemaDefaults per document still being built, with the innermost on top; schemaDefs
   * always mirrors the top entry.
   */
  private Stack schemaDefStack;

  private XSDSchemaDefaults schemaDefs;
  private EntityResolver entResolver;
  /**
   * A single parser shared by all builds and nested includes; each document is taken from it right
   * after its own parse.
   */
  private DOMParser domParser;
  private DOMLocator domLocator;
  /**
   * The schema that every build adds to; in incremental mode a top-level build replaces it with a
   * copy.
   */
  private XMLSchema schemaxml;
  private Locale locale;
  private boolean localErr;
  private XMLError err;

  /**
   * Namespace of the current schema element, set per document by parseTopLevelElems and compared
   * by reference in every component parser.
   */
  private String xsdNamespace;
  /**
   * Fallback for prefixes that the schema DOM does not declare, set through NAMESPACE_CONTEXT.
   */
  private NamespaceContext ext_ns_ctx;
  /**
   * True while a redefined document is built; the parse methods then leave reference resolution to
   * resolveNodes.
   */
  private boolean redefine;
  private boolean isJAXP;

  /**
   * Target namespace of the including schema, used for unprefixed QNames when no default namespace
   * is declared; it is empty for top-level and imported documents.
   */
  private String includingNS;

  /**
   * Document for proxy to 
   * perform importNode duties
   */
  private XMLDocument doc;
  /**
   * Support for annotation/SQL DDL.
   */
  private HashMap schemaDocs;
  /**
   * Base locations of the documents currently being built in SQL inline mode, with the outermost
   * first.
   */
  private Stack<String> buildStack;
  private HashSet circleSet;
  private ArrayList<String> schemaList;
  //Sub-Feature of Annotation/SQL DDL
  private boolean annotation = false;
  private boolean sqlOffLine = false;
  /**
   * Set through SQL_OFFLINE_SIZE only to values from 11 to 999.
   */
  private int sizeLimit = 800;
  private boolean sortImport = false;
  private XSDAnalyzerContext anaContext;
  /**
   * keyref constraints waiting for resolveKeyRefs.
   */
  private Vector keyRefs;
  /**
   * Every identity constraint of the current build, keyed by expanded name, used to detect
   * duplicates and to find keyref targets.
   */
  private Hashtable idenConsTable;
  private boolean keepDOM;
  private boolean incr;
  /**
   * When false, include and import documents that cannot be found or parsed are skipped without an
   * error.
   */
  private boolean reportImportError = true;
  private boolean ignoreDuplicate = false;

  private HashMap<String, ArrayList> importSchemas = new HashMap<String, ArrayList>();

  // Property names accepted by setXMLProperty
  public static final String SCHEMA_ANNOTATION = "XDK_Schema_Annotation";
  public static final String XDB_SQLINLINE = "XDB_Annotation_SQLInline";
  public static final String SQL_OFFLINE_SIZE = "XDB_SQL_Offline_Size";
  public static final String SORT_SCHEMA_IMPORTS = "XDK_Sort_Schema_Imports";
  public static final String ANNOTATION_CONTEXT = "XDK_Annotation_Context";
  public static final String KEEP_DOM_NODE = "XDK_Keep_DOM_Node";
  public static final String INCREMENTAL_BUILD = "XDK_Incremental_Build";
  public static final String NAMESPACE_CONTEXT = "XDK_Namespace_Context";
  public static final String IMPORT_INCLUDE_ERROR = "XDK_Report_Import_Include_Error";
  public static final String IGNORE_DUPLICATE = "oracle.xml.schema/Ignore_Duplicate_Components";
}
