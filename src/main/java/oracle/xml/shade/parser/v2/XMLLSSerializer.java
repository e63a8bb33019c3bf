/*
 * Serializes a node by choosing a destination stream, choosing an encoding, and handing both to a
 * new XMLPrintDriver. print configures the driver from the shared parameters, filter and newline
 * before it dispatches on the node type, then flushes. writeToURI and writeToString only build an
 * XMLLSOutput and call write. LSConfiguration keeps the two boolean parameters under lowercase
 * names, so every lookup ignores case.
 */
package oracle.xml.shade.parser.v2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import org.w3c.shade.dom.DOMConfiguration;
import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DOMStringList;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.ls.LSException;
import org.w3c.shade.dom.ls.LSOutput;
import org.w3c.shade.dom.ls.LSSerializer;
import org.w3c.shade.dom.ls.LSSerializerFilter;

/**
 * Writes nodes of this DOM as XML for DOM Level 3 Load and Save, through
 * XMLPrintDriver. The destination is the character stream, byte stream or
 * system id of the LSOutput, the first given; the encoding that of the
 * LSOutput, else that of the document, else UTF-8. The configuration takes
 * format-pretty-print (default false) and xml-declaration (default true).
 */
class XMLLSSerializer implements LSSerializer
{
  /**
   * One configuration object serves every write and is handed to each new print driver.
   */
  private LSConfiguration    config = new LSConfiguration();
  private String             newLine;
  private LSSerializerFilter filter;

  XMLLSSerializer()
  {
  }

  public DOMConfiguration getDomConfig()
  {
    return config;
  }

  /**
   * The end-of-line sequence written, or null for the default one.
   */
  public String getNewLine()
  {
    return newLine;
  }

  public void setNewLine(String newLine)
  {
    this.newLine = newLine;
  }

  public LSSerializerFilter getFilter()
  {
    return filter;
  }

  public void setFilter(LSSerializerFilter filter)
  {
    this.filter = filter;
  }

  public boolean write(Node nodeArg, LSOutput destination) throws LSException
  {
    String encoding = encodingFor(nodeArg, destination.getEncoding());
    try
    {
      // The caller's character stream is written and flushed but not closed.
      if (destination.getCharacterStream() != null)
      {
        XMLPrintDriver pd = new XMLPrintDriver(destination.getCharacterStream());
        print(nodeArg, pd, encoding);
        return true;
      }

      OutputStream os = destination.getByteStream();
      boolean close = false;
      // The system id is used only when there is no byte stream; only a stream opened here is
      // closed afterwards.
      if (os == null && destination.getSystemId() != null)
      {
        os = openURI(destination.getSystemId());
        close = true;
      }
      // With no character stream, byte stream or system id there is nowhere to write, which is a
      // serialize error.
      if (os == null)
        throw new LSException(LSException.SERIALIZE_ERR,
                              XMLDocument.defErr.getMessage0(22122));

      XMLPrintDriver pd = new XMLPrintDriver(os);
      print(nodeArg, pd, encoding);
      if (close)
        os.close();
      return true;
    }
    catch (IOException e)
    {
      // I/O failures are wrapped as serialize errors, with the original exception as the cause.
      LSException le = new LSException(LSException.SERIALIZE_ERR,
                           XMLDocument.defErr.getMessage1(22003, e.getMessage()));
      le.initCause(e);
      throw le;
    }
  }

  public boolean writeToURI(Node nodeArg, String uri) throws LSException
  {
    XMLLSOutput out = new XMLLSOutput();
    out.setSystemId(uri);
    return write(nodeArg, out);
  }

  /**
   * Returns the node as a string; a declaration gives UTF-16 as the
   * encoding, as strings are in UTF-16.
   */
  public String writeToString(Node nodeArg) throws DOMException, LSException
  {
    StringWriter sw = new StringWriter();
    XMLLSOutput out = new XMLLSOutput();
    out.setCharacterStream(sw);
    // Because the encoding is non-empty, encodingFor returns it unchanged, so a printed
    // declaration names UTF-16 whatever the document's own encoding is.
    out.setEncoding("UTF-16");
    write(nodeArg, out);
    return sw.toString();
  }

  private void print(Node node, XMLPrintDriver pd, String encoding)
    throws IOException
  {
    // Driver settings must be applied before any printing, because each call makes a new driver.
    pd.setConfig(config);
    pd.setFilter(filter);
    if (newLine != null)
      pd.setEOLChars(newLine);

    switch (node.getNodeType())
    {
      // A document receives the encoding through its own print method; every other type sets it on
      // the driver first.
      case Node.DOCUMENT_NODE:
        ((XMLDocument)node).print(pd, encoding);
        break;
      case Node.ELEMENT_NODE:
        pd.setEncoding(encoding);
        pd.printElement((XMLElement)node);
        break;
      case Node.DOCUMENT_FRAGMENT_NODE:
        pd.setEncoding(encoding);
        pd.printDocumentFragment((XMLDocumentFragment)node);
        break;
      case Node.TEXT_NODE:
        pd.setEncoding(encoding);
        pd.printTextNode((XMLText)node);
        break;
      case Node.CDATA_SECTION_NODE:
        pd.setEncoding(encoding);
        pd.printCDATASection((XMLCDATA)node);
        break;
      case Node.COMMENT_NODE:
        pd.setEncoding(encoding);
        pd.printComment((XMLComment)node);
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        pd.setEncoding(encoding);
        pd.printProcessingInstruction((XMLPI)node);
        break;
      case Node.ENTITY_REFERENCE_NODE:
        pd.setEncoding(encoding);
        pd.printEntityReference((XMLEntityReference)node);
        break;
      case Node.ATTRIBUTE_NODE:
        pd.setEncoding(encoding);
        pd.printAttribute((XMLAttr)node);
        break;
      case Node.DOCUMENT_TYPE_NODE:
        pd.setEncoding(encoding);
        pd.printDoctype((DTD)node);
        break;
      default:
        pd.setEncoding(encoding);
        pd.printNode((XMLNode)node);
        break;
    }
    // The flush pushes buffered output to the destination before write closes a stream it opened
    // or returns.
    pd.flush();
  }

  /**
   * The encoding asked for, else the document's, else UTF-8.
   */
  private static String encodingFor(Node node, String asked)
  {
    // An empty requested encoding counts as not given.
    if (asked != null && asked.length() > 0)
      return asked;
    Document doc = (node.getNodeType() == Node.DOCUMENT_NODE) ?
                   (Document)node : node.getOwnerDocument();
    if (doc instanceof XMLDocument)
    {
      // The encoding the document was read in comes before the one its declaration names. A
      // document with neither, such as one built in memory, gets UTF-8.
      String enc = ((XMLDocument)doc).getInputEncoding();
      if (enc == null)
        enc = ((XMLDocument)doc).getXmlEncoding();
      if (enc != null)
        return enc;
    }
    return "UTF-8";
  }

  /**
   * An output stream to a file: name or URL.
   */
  private static OutputStream openURI(String uri) throws IOException
  {
    // A file: URL is written to its path component as a local file.
    if (uri.startsWith("file:"))
      return new FileOutputStream(new File(new URL(uri).getPath()));
    // A colon that is absent (-1) or at index 1 means a plain file name: "out.xml" gives -1 and
    // "C:/out.xml" gives 1. Anything else is opened as a URL connection with output enabled.
    if (uri.indexOf(':') < 2)
      return new FileOutputStream(uri);
    URLConnection conn = new URL(uri).openConnection();
    conn.setDoOutput(true);
    return conn.getOutputStream();
  }

  /**
   * The parameters of the serializer.
   */
  static class LSConfiguration implements DOMConfiguration
  {
    /**
     * The names are lowercase; index lowercases its argument to compare, so "XML-Declaration"
     * matches the second entry.
     */
    static final String[] names =
      { "format-pretty-print", "xml-declaration" };

    private Hashtable params = new Hashtable();

    LSConfiguration()
    {
      params.put(names[0], Boolean.FALSE);
      params.put(names[1], Boolean.TRUE);
    }

    public void setParameter(String name, Object value) throws DOMException
    {
      if (!canSetParameter(name, value))
      {
        // A failed check is split in two: an unknown or null name gives NOT_FOUND_ERR, and a known
        // name with a non-Boolean value gives TYPE_MISMATCH_ERR.
        if (name == null || index(name) < 0)
          throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21013,
                                    XMLDocument.defErr, name);
        throw new XMLDOMException(DOMException.TYPE_MISMATCH_ERR, 21014,
                                  XMLDocument.defErr, String.valueOf(value), name);
      }
      // Values are stored under the lowercase key, where getParameter looks them up.
      name = name.toLowerCase();
      if (value == null)
        value = name.equals(names[0]) ? Boolean.FALSE : Boolean.TRUE;
      params.put(name, value);
    }

    public Object getParameter(String name) throws DOMException
    {
      if (name == null || index(name) < 0)
        throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21013,
                                  XMLDocument.defErr, name);
      return params.get(name.toLowerCase());
    }

    public boolean canSetParameter(String name, Object value)
    {
      if (name == null)
        return false;
      int i = index(name);
      if (i < 0)
        return false;
      // Any Boolean is accepted, and null is accepted because setParameter treats it as a reset.
      return value == null || value instanceof Boolean;
    }

    public DOMStringList getParameterNames()
    {
      XMLDOMStringList list = new XMLDOMStringList(names.length);
      for (int i = 0; i < names.length; i++)
        list.addString(names[i]);
      return list;
    }

    private static int index(String name)
    {
      name = name.toLowerCase();
      for (int i = 0; i < names.length; i++)
      {
        if (names[i].equals(name))
          return i;
      }
      return -1;
    }
  }
}
