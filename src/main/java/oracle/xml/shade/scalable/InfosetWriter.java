package oracle.xml.shade.scalable;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.TypedAttributes;

/**
 * Event codes alias InfosetReader's, so an event read can be written back with the same code.
 */
public interface InfosetWriter {
  /**
   *  Node type constant for Element node.
   */
  public static final int START_ELEMENT=InfosetReader.START_ELEMENT;

  /**
   *  Node type constant for End Element node.
   */
  public static final int END_ELEMENT=InfosetReader.END_ELEMENT;

  /**
   *  Node type constant for Processing Instruction node.
   */
  public static final int PROCESSING_INSTRUCTION=InfosetReader.PROCESSING_INSTRUCTION;

  /**
   *  Node type constant for Characters node.
   */
  public static final int CHARACTERS=InfosetReader.CHARACTERS;

  /**
   *  Node type constant for Comment node.
   */
  public static final int COMMENT=InfosetReader.COMMENT;

  /**
   * Whitespace event; StreamWriter copies its char data as it does for text.
   */
  public static final int SPACE=InfosetReader.SPACE;

  /**
   *  Node type constant for Document node.
   */
  public static final int START_DOCUMENT=InfosetReader.START_DOCUMENT;

  /**
   *  Node type constant for End Document node.
   */
  public static final int END_DOCUMENT=InfosetReader.END_DOCUMENT;
    public static final int ENTITY_REFERENCE= InfosetReader.ENTITY_REFERENCE;


  public static final int ATTRIBUTE    = InfosetReader.ATTRIBUTE;
  public static final int DTD          = InfosetReader.DTD;
  public static final int CDATA        = InfosetReader.CDATA;
  public static final int NAMESPACE    = InfosetReader.NAMESPACE;
  public static final int START_ENTITY = InfosetReader.START_ENTITY;
  public static final int END_ENTITY   = InfosetReader.END_ENTITY;

  public BinaryStream getStream();

  public void setEncoding(String encoding);
  public void setVersion(String version);
  public void setStandalone(String standalone);

  public void setDoctype(DTD t);

  public void setQName(QName qname);
  public void setTypeName(QName t);
  public void setPrimitiveTypeId(int t);
  public void setGlobal(boolean isGlobal);
  public void setNilled(boolean isNilled);
  public void setAttributes(TypedAttributes tattribs);
  public void setAttribute(QName qname, String value);

  public void setValue(String nodeValue);
  public void setData(char[] buff, int os, int len);
  public void setEventFlags(int f);
  /**
   * Save a reference back to the reader that is used in case
   * of patternmatching to insert the saved subtree of a specific
   * offset
   */
  public  boolean saveReference(InfosetReader doc, InfosetReader.Offset o);
  /**
   * An event is built by createEvent, then the setters, then save, in that order, as StreamWriter
   * does.
   */
  public  void createEvent(int eventType);
  public  void save();
  public  void close();
}
