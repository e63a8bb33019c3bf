/*
 * Turns SAX content, lexical and error events into XML text through one XMLOutputStream, which
 * start() creates on the first event that needs output. A start tag is left open (openTag) until
 * the next event shows whether the element has content, so an element with no content can be
 * closed with "/>". The elemState stack saves each enclosing element's text and child flags, and
 * these decide where indentation newlines may go. Prefix mappings wait in two parallel vectors
 * until the next start tag writes them, and endDocument closes the output and resets every flag.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXParseException;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * Writes the SAX events it receives as XML text to an output stream or a
 * writer. Namespace mappings reported through startPrefixMapping become
 * xmlns attributes of the next start tag, an element with no content is
 * written as an empty tag, and CDATA sections, comments and the DOCTYPE
 * come through the lexical events. Properties: ENCODING (String, default
 * UTF-8, applied to byte output), INDENT (Boolean, default false) and
 * OMIT_XML_DECL (Boolean, default false). Warnings are ignored; errors stop
 * the serialization.
 */
public class XMLSAXSerializer implements ContentHandler, LexicalHandler, ErrorHandler
{
  /**
   * Matched with equals in setProperty, so these exact strings are the only recognised names.
   */
  public static final String ENCODING =
    "oracle.xml.shade.parser.v2.XMLSAXSerializer.encoding";
  public static final String INDENT =
    "oracle.xml.shade.parser.v2.XMLSAXSerializer.indent";
  public static final String OMIT_XML_DECL =
    "oracle.xml.shade.parser.v2.XMLSAXSerializer.omit-xml-decl";

  /**
   * Each constructor sets only one of outStream and outWriter, and start() picks the one that is
   * non-null.
   */
  private OutputStream   outStream;
  private PrintWriter    outWriter;
  /**
   * Null until start() runs and set back to null by endDocument, so events that write to it
   * without calling start() first need an earlier event to have done so.
   */
  private XMLOutputStream out;

  /**
   * Null means UTF-8 for byte output; for writer output the value goes straight into the XML
   * declaration.
   */
  private String  encoding    = null;
  private boolean indent      = false;
  private boolean omitXMLDecl = false;

  /** prefixes and URIs mapped since the last start tag */
  private Vector  pmPrefixes  = new Vector();
  /**
   * Kept parallel to pmPrefixes: index i of each vector holds one mapping.
   */
  private Vector  pmURIs      = new Vector();

  /** a start tag is written up to its attributes and not closed yet */
  private boolean openTag     = false;
  /** the current element has text content, so no indentation inside it */
  private boolean textSeen    = false;
  /** the current element has child elements, comments or PIs */
  private boolean childSeen   = false;
  /** text and child flags of the enclosing elements */
  private Vector  elemState   = new Vector();
  /**
   * While set, characters are copied unescaped.
   */
  private boolean inCDATA     = false;
  /**
   * While set, comments and processing instructions are dropped.
   */
  private boolean inDTD       = false;
  private boolean started     = false;
  /** a node has been written at the top of the document */
  private boolean topSeen     = false;

  /**
   * Creates a serializer that writes bytes, in UTF-8 unless ENCODING says
   * otherwise.
   */
  public XMLSAXSerializer(OutputStream os)
  {
    outStream = os;
  }

  /**
   * Creates a serializer that writes characters.
   */
  public XMLSAXSerializer(PrintWriter pw)
  {
    outWriter = pw;
  }

  /**
   * Sets one of ENCODING (String), INDENT (Boolean) or OMIT_XML_DECL
   * (Boolean). Any other name or type of value gives an
   * IllegalArgumentException.
   */
  public void setProperty(String name, Object value)
  {
    // The value's type must also match, so a Boolean passed for ENCODING falls through to the
    // exception.
    if (ENCODING.equals(name) && value instanceof String)
      encoding = (String)value;
    else if (INDENT.equals(name) && value instanceof Boolean)
      indent = ((Boolean)value).booleanValue();
    else if (OMIT_XML_DECL.equals(name) && value instanceof Boolean)
      omitXMLDecl = ((Boolean)value).booleanValue();
    else
      throw new IllegalArgumentException(name);
  }

  // ContentHandler

  public void setDocumentLocator(Locator locator)
  {
  }

  public void startDocument() throws SAXException
  {
    try
    {
      start();
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   * Opens the output and writes the XML declaration; runs once, at the first
   * event of a document.
   */
  private void start() throws IOException
  {
    // Every writing event calls start(), so the declaration is written even if startDocument never
    // arrives.
    if (started)
      return;
    started = true;

    if (outStream != null)
      out = new XMLOutputStream(outStream);
    else
      out = new XMLOutputStream(outWriter);
    // The output style is fixed here, at the first event; the indent flag is still read later for
    // newline decisions.
    out.setOutputStyle(indent ? XMLOutputStream.PRETTY : XMLOutputStream.COMPACT);

    String enc = encoding;
    // The encoding is set only for byte output; for a writer it only appears in the declaration.
    if (outStream != null)
    {
      if (enc == null)
        enc = "UTF-8";
      out.setEncoding(enc, true, true);
    }

    if (!omitXMLDecl)
    {
      XMLDeclPI.printXMLDecl(out, "1.0", enc, null);
      // In compact style nothing else separates the declaration from the root, so a newline is
      // added here.
      if (!indent)
        out.writeChars("\n");
    }
  }

  public void endDocument() throws SAXException
  {
    try
    {
      // start() runs here so that an empty document still gets its declaration and a non-null out
      // to close.
      start();
      closeTag();
      if (indent)
        out.writeChars("\n");
      out.close();
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
    // The reset lets the next startDocument run start() again and begin with empty stacks.
    out = null;
    started = false;
    pmPrefixes.removeAllElements();
    pmURIs.removeAllElements();
    elemState.removeAllElements();
    openTag = false;
    textSeen = false;
    childSeen = false;
    inCDATA = false;
    inDTD = false;
    topSeen = false;
  }

  public void startPrefixMapping(String prefix, String uri)
    throws SAXException
  {
    // A null prefix is stored as "", which later becomes a plain xmlns attribute.
    pmPrefixes.addElement(prefix == null ? "" : prefix);
    pmURIs.addElement(uri == null ? "" : uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException
  {
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes atts)
    throws SAXException
  {
    if (qName == null || qName.length() == 0)
      qName = localName;
    try
    {
      start();
      // Closing the parent's pending start tag here means the parent gets a real end tag and is
      // not written as empty.
      closeTag();
      // This flag belongs to the parent and is set before the state is saved.
      childSeen = true;
      // No newline goes inside an element that already has text, so mixed content gets no added
      // whitespace.
      if (indent && !textSeen)
        newLine();

      // endElement pops this pair to restore the parent's flags.
      elemState.addElement(new boolean[] { textSeen, childSeen });
      textSeen = false;
      childSeen = false;

      out.writeChars("<");
      out.writeChars(qName);

      int len = (atts == null) ? 0 : atts.getLength();
      for (int i = 0; i < pmPrefixes.size(); i++)
      {
        String prefix = (String)pmPrefixes.elementAt(i);
        String name = (prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix;
        // A mapping already present as an attribute is skipped; e.g. after
        // startPrefixMapping("a","u") with xmlns:a in atts, only the attribute is written.
        if (len == 0 || atts.getIndex(name) < 0)
          writeAttribute(name, (String)pmURIs.elementAt(i));
      }
      pmPrefixes.removeAllElements();
      pmURIs.removeAllElements();

      for (int i = 0; i < len; i++)
      {
        String name = atts.getQName(i);
        if (name == null || name.length() == 0)
          name = atts.getLocalName(i);
        writeAttribute(name, atts.getValue(i));
      }
      // Left open so that endElement can still write "/>" if no content follows.
      openTag = true;
      out.addIndent(1);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if (qName == null || qName.length() == 0)
      qName = localName;
    try
    {
      // The indent is lowered before any newline so the end tag lines up with its start tag.
      out.addIndent(-1);
      // The tag is still open, so nothing was written inside: <a></a> becomes <a/>.
      if (openTag)
      {
        out.writeChars("/>");
        openTag = false;
      }
      else
      {
        // The closing tag gets its own line only when the element had children and no text.
        if (indent && childSeen && !textSeen)
          newLine();
        out.writeChars("</");
        out.writeChars(qName);
        out.writeChars(">");
      }

      // The size check keeps an unmatched endElement from failing on an empty stack.
      if (elemState.size() > 0)
      {
        boolean[] state = (boolean[])elemState.lastElement();
        elemState.removeElementAt(elemState.size() - 1);
        textSeen = state[0];
        childSeen = state[1];
      }
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    // Returning early leaves an open tag open, so empty text does not turn <a/> into <a></a>.
    if (length == 0)
      return;
    try
    {
      start();
      closeTag();
      textSeen = true;
      int end = start + length;
      // CDATA content is copied as is; escaping it would change its text.
      if (inCDATA)
      {
        for (int i = start; i < end; i++)
          out.write(ch[i]);
        return;
      }

      for (int i = start; i < end; i++)
      {
        char c = ch[i];
        // Escaping '>' keeps "]]>" from appearing in text, and '\r' goes out as a character
        // reference so line-end normalisation does not remove it when the text is parsed again.
        if (c == '&')
          out.writeChars("&amp;");
        else if (c == '<')
          out.writeChars("&lt;");
        else if (c == '>')
          out.writeChars("&gt;");
        else if (c == '\r')
          out.writeChars("&#xD;");
        else
          out.write(c);
      }
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException
  {
    characters(ch, start, length);
  }

  public void processingInstruction(String target, String data)
    throws SAXException
  {
    try
    {
      start();
      // start() runs before the DTD check, so a PI inside the DTD still triggers the declaration
      // but writes nothing.
      if (inDTD)
        return;
      closeTag();
      childSeen = true;
      if (indent && !textSeen)
        newLine();
      out.writeChars("<?");
      out.writeChars(target);
      if (data != null && data.length() > 0)
      {
        out.writeChars(" ");
        out.writeChars(data);
      }
      out.writeChars("?>");
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  public void skippedEntity(String name) throws SAXException
  {
    try
    {
      start();
      closeTag();
      // An entity reference counts as text, so no indentation is added around it.
      textSeen = true;
      out.writeChars("&");
      out.writeChars(name);
      out.writeChars(";");
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  // LexicalHandler

  public void startDTD(String name, String publicId, String systemId)
    throws SAXException
  {
    try
    {
      start();
      inDTD = true;
      out.writeChars("<!DOCTYPE ");
      out.writeChars(name);
      // The XML grammar requires a system literal after a public id, so an empty one is written
      // when it is missing.
      if (publicId != null)
      {
        out.writeChars(" PUBLIC ");
        out.writeQuotedString(publicId);
        out.writeChars(" ");
        out.writeQuotedString(systemId == null ? "" : systemId);
      }
      else if (systemId != null)
      {
        out.writeChars(" SYSTEM ");
        out.writeQuotedString(systemId);
      }
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  public void endDTD() throws SAXException
  {
    try
    {
      // Only the name and external id were written, so this closes the DOCTYPE directly.
      out.writeChars(">");
      out.writeChars("\n");
      inDTD = false;
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  public void startEntity(String name) throws SAXException
  {
  }

  public void endEntity(String name) throws SAXException
  {
  }

  public void startCDATA() throws SAXException
  {
    try
    {
      start();
      closeTag();
      // A CDATA section counts as text for indentation.
      textSeen = true;
      out.writeChars("<![CDATA[");
      inCDATA = true;
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  public void endCDATA() throws SAXException
  {
    try
    {
      out.writeChars("]]>");
      inCDATA = false;
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  public void comment(char[] ch, int start, int length) throws SAXException
  {
    try
    {
      start();
      // Comments inside the DTD are dropped.
      if (inDTD)
        return;
      closeTag();
      childSeen = true;
      if (indent && !textSeen)
        newLine();
      out.writeChars("<!--");
      for (int i = start; i < start + length; i++)
        out.write(ch[i]);
      out.writeChars("-->");
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  // ErrorHandler

  public void warning(SAXParseException e) throws SAXException
  {
  }

  public void error(SAXParseException e) throws SAXException
  {
    throw e;
  }

  public void fatalError(SAXParseException e) throws SAXException
  {
    throw e;
  }

  /**
   * Writes the pending ">" before any content of the current element.
   */
  private void closeTag() throws IOException
  {
    if (openTag)
    {
      out.writeChars(">");
      openTag = false;
    }
  }

  /**
   * Starts a new line at the current depth, except before the first node
   * at the top of the document.
   */
  private void newLine() throws IOException
  {
    // The first node at the top of the document gets no leading newline; e.g. a comment after the
    // root element does get one.
    if (elemState.size() > 0 || topSeen)
    {
      out.writeNewLine();
      out.writeIndent();
    }
    if (elemState.size() == 0)
      topSeen = true;
  }

  private void writeAttribute(String name, String value) throws IOException
  {
    out.writeChars(" ");
    out.writeChars(name);
    out.writeChars("=\"");
    // A null value is written as an empty value.
    int len = (value == null) ? 0 : value.length();
    for (int i = 0; i < len; i++)
    {
      char c = value.charAt(i);
      // Tabs, line feeds and carriage returns become character references, because attribute value
      // normalisation would otherwise turn them into spaces when the text is parsed again.
      if (c == '&')
        out.writeChars("&amp;");
      else if (c == '<')
        out.writeChars("&lt;");
      else if (c == '"')
        out.writeChars("&quot;");
      else if (c == '\t')
        out.writeChars("&#x9;");
      else if (c == '\n')
        out.writeChars("&#xA;");
      else if (c == '\r')
        out.writeChars("&#xD;");
      else
        out.write(c);
    }
    out.writeChars("\"");
  }
}
