/*
 * Node for an XML declaration or text declaration, whose data string is built from the version,
 * encoding and standalone fields and cached as the node value. getData rebuilds the string only
 * when that cache is empty, and each setter clears it, so field changes appear on the next
 * getData, getNodeValue or print call. The getters fall back to static defaults, and writeNodeInfo
 * hands the resulting values to an infoset writer; readNodeInfo stores values back through the
 * setters.
 */
package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;

import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxNameHash;

import org.w3c.shade.dom.DOMException;

/**
 * Class representing an XML Declaration processing instruction.
 */

public class XMLDeclPI extends XMLPI implements Externalizable
{
  /**
   * When true, the data is formatted as a text declaration: version optional, encoding always
   * written, standalone never.
   */
  boolean textDecl;
  String  encoding;
  String  standalone;
  String  version;

  /**
   * Construct an XMLDeclPI with the indicated version, encoding,
   * standalone, and text decl flag.
   */
  public XMLDeclPI( String version, String encoding,
                    String standalone, boolean textDecl )
  {
    super( "xml" );
    this.textDecl = textDecl;
    this.version = version;
    this.encoding = encoding;
    this.standalone = standalone;
  }

  XMLDeclPI(XMLDocument doc) {
    super(doc);
    // Nodes built from a document get their name as a QxName, while the public constructors pass
    // "xml" to the superclass.
    xdkSetQxName(QxNameHash.create("", "xml", "", "xml"));
  }

  public XMLDeclPI() { super("xml"); }

  public String getData () throws DOMException
  {
    String data = xdkGetNodeValue();
    if (data != null) return data;
    // Example: version "1.0", encoding "UTF-8" and standalone null give "version = '1.0' encoding
    // = 'UTF-8'".
    if (!textDecl)
    {
      data = "version = '"+version+"'";
      if (encoding != null)
        data += " "+"encoding"+" = '"+encoding+"'";
      if (standalone != null)
      {
        data += " "+"standalone"+" = '"+standalone+"'";
      }
    }
    else
    {
      data = (version != null) ? "version = '"+version+"' " : "";
      data += "encoding"+" = '"+encoding+"'";
    }
    // The built string is cached, so later calls return it until a setter clears it.
    xdkSetNodeValue(data);
    return data;
  }

  public String getNodeValue() throws DOMException { return getData(); }

  public boolean checkTypeNSName(int nodeType, String nsURI, String name)
  {
    // Always false, so namespace and name matching never selects this node.
    return false;
  }

  /**
   * get version from an internal member 
   * @return XML version. 
   */
  public final String getVersion()
  {
    return (version != null) ? version : defaultVersion;
  }

  /** Sets version.
   */
  public final void setVersion(String s)
  {
    xdkSetNodeValue(null);
    version = s;
  }

  /** Returns encoding.
   * @return Encoding. 
   */
  public final String  getEncoding()
  {
    // The fallback comes from XMLUtil.getProperty with the default character set key, passing
    // "UTF-8" as its default.
    return (encoding != null) ? encoding : oracle.xml.shade.util.XMLUtil.getProperty(
                                    "oracle.xml.shade.parser.default.character.set", 
                                    defaultEncoding);
  }

  /** Sets Encoding
   */
  public final void setEncoding(String s)
  {
    xdkSetNodeValue(null);
    encoding = s;
  }

  /** Returns standalone property.
   * @return Standalone character string. Must be either "yes" or "no".
   */
  public final String getStandalone()
  {
    return (standalone != null) ? standalone : defaultStandalone;
  }

  /** Sets standalone
   * @return true if the standalone value is "yes".
   */
  public final boolean setStandalone(String s)
  {
    xdkSetNodeValue(null);
    standalone = s;
    // The string is stored as given, but only "yes" in any letter case returns true; null returns
    // false.
    return (s != null && s.equalsIgnoreCase("yes"));
  }

  /** Copies the node.
   * @return Copied element 
   */
  XMLNode xdkCopyNode (XMLDocument doc, int depth)
  {
    // Fields are copied directly, bypassing the setters, and user data handlers are told about the
    // new node afterwards.
    XMLDeclPI newnode = (XMLDeclPI)doc.createNodeFromType ((short)15);
    newnode.version = version;
    newnode.standalone = standalone;
    newnode.encoding = encoding;
    newnode.textDecl = textDecl;
    callUserDataHandlers(getUserDataHandlerOpcode(depth), newnode);
    return newnode;
  }

  // print xml decl pi without creating one
  public static void printXMLDecl (XMLOutputStream out, String verStr, 
                                   String encStr, String STAStr)
    throws IOException
  {
    out.writeIndent();
    out.writeChars ("<?");
    String data = "version = '"+verStr+"'";
    if (encStr != null) data += " "+"encoding"+" = '"+encStr+"'";
    if (STAStr != null)
    {
      data += " "+"standalone"+" = '"+STAStr+"'";
    }
    out.writeChars ("xml "+data);
    out.writeChars ("?>");
    out.writeNewLine();
    out.flush();
  }

  void print (XMLOutputStream out, boolean html) 
    throws IOException
  {
    // Output happens only when the html argument equals node flag 128, so any one print pass
    // either includes or skips the declaration.
    if (html == isNodeFlag(128))
    {
      out.writeIndent();
      out.writeChars ("<?");
      out.writeChars (getNodeName()+" "+getData());
      out.writeChars ("?>");
      out.writeNewLine();
    }
  }

  void writeNodeInfo(InfosetWriter wrttr, boolean inclAttrs) {
      wrttr.createEvent(7);
      // Goes through the getters, so unset fields are saved as their defaults, e.g. a null
      // standalone is written as "no".
      wrttr.setVersion(getVersion());
      wrttr.setEncoding(getEncoding());
      wrttr.setStandalone(getStandalone());
      wrttr.save();
  }

  void readNodeInfo(InfosetReader rdr, boolean inclAttrs){
    setVersion(rdr.getVersion());
    setEncoding(rdr.getEncoding());
    setStandalone(rdr.getStandalone());
  }

  static String defaultEncoding = "UTF-8";
  static String defaultVersion  = "1.0";
  static String defaultStandalone= "no";
}
