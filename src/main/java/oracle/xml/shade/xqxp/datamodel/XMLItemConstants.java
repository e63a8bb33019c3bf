package oracle.xml.shade.xqxp.datamodel;

// ----------------------------------------------------------------------------------
/**
 *
 *  Constants of the data model items: the codes that
 *  OXMLItem.getPrimitiveType() returns beside those of the atomic types
 *  (0 to 22, in the numbering of the built-in schema types).
 *
 */
 // ----------------------------------------------------------------------------------
public interface XMLItemConstants {

  /** the code of an item that holds a node */
  public final static int ITEM_NODE            = 90;
  /** the code of an item that holds an external (Java) object */
  public final static int ITEM_EXTERNAL        = 98;
}
