/*
 * Each parse builds a new SAXParser and XMLLSDocumentBuilder, configures both from the boolean DOM
 * parameters, runs the parse and returns the builder's document. The calling thread sets the busy
 * flag and the current builder for exactly the span of parser.parse, and abort reaches the running
 * parse through that builder. parseWithContext reuses the same parse, then deep-imports the
 * result's top-level nodes into the context node's document through a fragment and places them as
 * the action says. parse(LSInput) and parseWithContext first turn the LSInput into an InputSource
 * in toInputSource.
 */
package oracle.xml.shade.parser.v2;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.shade.dom.DOMConfiguration;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.DocumentFragment;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.ls.LSException;
import org.w3c.shade.dom.ls.LSInput;
import org.w3c.shade.dom.ls.LSParser;
import org.w3c.shade.dom.ls.LSParserFilter;
import org.xml.shade.sax.InputSource;

/**
 * Loads documents for DOM Level 3 Load and Save. Each parse runs this
 * project's SAX parser into an XMLLSDocumentBuilder, set up from the
 * configuration parameters: comments, cdata-sections, entities (entity
 * references kept rather than expanded), element-content-whitespace and
 * validate (against the DTD, or against XML Schema when that is the schema
 * type asked for). The parse runs in the calling thread in either mode; a
 * parse stopped through abort returns null.
 */
class XMLLSParser implements LSParser
{
  private short          mode;
  private String         schemaType;
  private LSParserFilter filter;
  private XMLDOMConfiguration config;
  /**
   * Both are volatile because getBusy and abort may be called from other threads while a parse
   * runs in the caller's thread.
   */
  private volatile boolean busy = false;
  private volatile XMLLSDocumentBuilder builder;

  private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

  XMLLSParser(short mode, String schemaType)
  {
    this.mode = mode;
    this.schemaType = schemaType;
  }

  public DOMConfiguration getDomConfig()
  {
    // The configuration is created on first use with its own empty document, so param still gets
    // the defaults when no one has called getDomConfig.
    if (config == null)
      config = new XMLDOMConfiguration(new XMLDocument());
    return config;
  }

  public LSParserFilter getFilter()
  {
    return filter;
  }

  public void setFilter(LSParserFilter filter)
  {
    this.filter = filter;
  }

  public boolean getAsync()
  {
    return mode == XMLDOMImplementation.MODE_ASYNCHRONOUS;
  }

  public boolean getBusy()
  {
    return busy;
  }

  public Document parse(LSInput input) throws DOMException, LSException
  {
    return parse(toInputSource(input), input.getSystemId());
  }

  public Document parseURI(String uri) throws DOMException, LSException
  {
    return parse(new InputSource(uri), uri);
  }

  /**
   * Parses input and puts its top-level nodes (all but a doctype) into
   * the document of contextArg, as action says. Returns the first node put
   * in, or null.
   */
  public Node parseWithContext(LSInput input, Node contextArg, short action)
    throws DOMException, LSException
  {
    XMLDocument parsed = parse(toInputSource(input), input.getSystemId());
    if (parsed == null)
      return null;

    // A document is used as its own owner, because the DOM gives null as the owner document of a
    // Document node.
    Document owner = (contextArg.getNodeType() == Node.DOCUMENT_NODE) ?
                     (Document)contextArg : contextArg.getOwnerDocument();
    DocumentFragment frag = owner.createDocumentFragment();
    for (Node n = parsed.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.DOCUMENT_TYPE_NODE)
        frag.appendChild(owner.importNode(n, true));
    }
    // The first node is read before insertion, because inserting a fragment moves its children out
    // and leaves it empty.
    Node first = frag.getFirstChild();

    // The parent is read before the switch, since ACTION_REPLACE removes contextArg from it.
    Node parent = contextArg.getParentNode();
    switch (action)
    {
      case ACTION_APPEND_AS_CHILDREN:
        contextArg.appendChild(frag);
        break;
      case ACTION_REPLACE_CHILDREN:
        Node c;
        while ((c = contextArg.getFirstChild()) != null)
          contextArg.removeChild(c);
        contextArg.appendChild(frag);
        break;
      case ACTION_INSERT_BEFORE:
        checkParent(parent);
        parent.insertBefore(frag, contextArg);
        break;
      case ACTION_INSERT_AFTER:
        checkParent(parent);
        // When contextArg is the last child, the next sibling is null and insertBefore appends at
        // the end.
        parent.insertBefore(frag, contextArg.getNextSibling());
        break;
      case ACTION_REPLACE:
        checkParent(parent);
        parent.insertBefore(frag, contextArg);
        parent.removeChild(contextArg);
        break;
      default:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21014,
                                  XMLDocument.defErr, String.valueOf(action),
                                  "action");
    }
    return first;
  }

  /**
   * Stops the parse in progress, if any.
   */
  public void abort()
  {
    // The volatile field is read once, so a parse that ends and clears it between the check and
    // the call can't cause a null dereference.
    XMLLSDocumentBuilder b = builder;
    if (b != null)
      b.abort();
  }

  private void checkParent(Node parent)
  {
    if (parent == null)
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21014,
                                XMLDocument.defErr, "null", "parent");
  }

  /**
   * The input source for an LS input: its character stream, byte stream,
   * string data or system id (against its base URI), the first given.
   */
  private InputSource toInputSource(LSInput input)
  {
    InputSource src;
    // Sources are tried in order: character stream, byte stream, non-empty string data, then
    // system id. Empty string data counts as absent and falls through to the system id.
    if (input.getCharacterStream() != null)
      src = new InputSource(input.getCharacterStream());
    else if (input.getByteStream() != null)
    {
      src = new InputSource(input.getByteStream());
      // Only a byte stream takes the encoding, because the other sources are already characters.
      if (input.getEncoding() != null)
        src.setEncoding(input.getEncoding());
    }
    else if (input.getStringData() != null && input.getStringData().length() > 0)
      src = new InputSource(new StringReader(input.getStringData()));
    else if (input.getSystemId() != null)
      src = new InputSource(resolve(input.getSystemId(), input.getBaseURI()));
    else
      throw new LSException(LSException.PARSE_ERR,
                            XMLDocument.defErr.getMessage0(20220));

    // The resolved system id is set even on a stream source, since SAX resolves relative
    // references against the source's system id.
    if (input.getSystemId() != null && src.getSystemId() == null)
      src.setSystemId(resolve(input.getSystemId(), input.getBaseURI()));
    if (input.getPublicId() != null)
      src.setPublicId(input.getPublicId());
    return src;
  }

  private static String resolve(String systemId, String baseURI)
  {
    // Without a base the id is used as given. A malformed base or id also gives the id unchanged;
    // for example, base ".../dir/doc.xml" and id "part.xml" give ".../dir/part.xml".
    if (baseURI == null)
      return systemId;
    try
    {
      return new URL(new URL(baseURI), systemId).toString();
    }
    catch (MalformedURLException e)
    {
      return systemId;
    }
  }

  private boolean param(String name)
  {
    return ((Boolean)getDomConfig().getParameter(name)).booleanValue();
  }

  /**
   * Parses one document; null when the parse was aborted.
   */
  private XMLDocument parse(InputSource src, String systemId) throws LSException
  {
    SAXParser parser = new SAXParser();
    XMLLSDocumentBuilder b = new XMLLSDocumentBuilder(parser);
    try
    {
      // The entities parameter is inverted: true keeps entity reference nodes, so expansion is
      // off.
      parser.setAttribute("oracle.xml.shade.parser.XMLParser.ExpandEntityRef",
                          Boolean.valueOf(!param("entities")));
      parser.setPreserveWhitespace(param("element-content-whitespace"));
      if (param("validate"))
      {
        // Schema validation is used only when the schema type equals this exact string; any other
        // value, null included, gives DTD validation.
        if (XML_SCHEMA.equals(schemaType))
          parser.setValidationMode(XMLConstants.SCHEMA_VALIDATION);
        else
          parser.setValidationMode(XMLConstants.DTD_VALIDATION);
      }
      // The builder also takes the lexical and declaration events, which carry comments, CDATA
      // boundaries and the doctype.
      parser.setProperty("http://xml.org/sax/properties/lexical-handler", b);
      parser.setProperty("http://xml.org/sax/properties/declaration-handler", b);
      parser.setContentHandler(b);
      b.retainCDATASection(param("cdata-sections"));
      b.setDropComments(!param("comments"));
      b.setBuilderFilter(filter);
    }
    catch (Exception e)
    {
      // Any setup failure is reported as a parse error.
      throw new LSException(LSException.PARSE_ERR,
                            XMLDocument.defErr.getMessage1(22004, e.getMessage()));
    }

    // busy and builder are set only after setup, so an abort made before this point finds no
    // builder and has no effect.
    busy = true;
    builder = b;
    try
    {
      parser.parse(src);
    }
    catch (Exception e)
    {
      // An aborted builder throws at its next startElement, and that exception ends up here and
      // becomes a null result instead of an error.
      if (b.isAborted())
        return null;
      LSException le = new LSException(LSException.PARSE_ERR,
                            XMLDocument.defErr.getMessage1(22004, e.getMessage()));
      le.initCause(e);
      throw le;
    }
    finally
    {
      // Clearing both here covers success, failure and abort alike.
      busy = false;
      builder = null;
    }

    XMLDocument doc = b.getDocument();
    // The document URI is the system id as the caller gave it, not the resolved one.
    if (doc != null && systemId != null)
      doc.setDocumentURI(systemId);
    return doc;
  }
}
