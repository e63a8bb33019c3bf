package oracle.xml.shade.xslt;

import java.util.Hashtable;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLEntity;

import org.w3c.shade.dom.NamedNodeMap;

/**
  * SourceContext holds all the context information gathered from
  * the input source file needed for processing the stylesheet.
  */

public class XSLSourceContext
{
  /**
    * Element node of the input source file.
    */
  XMLElement srcRoot;
  /**
    * Id hash table for the id() or key() function.
    */
  Hashtable idHashTable;
  /**
    * Entity map for the unparsed-entity-uri() function.
    */
  NamedNodeMap entityMap;
  /**
    * KeyTables that caches key information for the key() function
    * index by key name in a hashtable.
    */
  Hashtable keyTables;

  public XSLSourceContext(XMLElement srcRoot, XMLDocument doc) throws XSLException
  {
    this.srcRoot = srcRoot;
    // Without an owning document, order numbers start from the root element; a document already
    // ordered is not renumbered.
    if (doc == null)
      this.srcRoot.makeDocumentOrder(0);
    else
    {
      if (!doc.isDocOrdered())
        doc.setDocOrder(0);
    }

    // Without a document there is no ID table or entity map, so id() lookups give null and the
    // unparsed-entity functions give "".
    if (doc != null)
    {
      idHashTable = doc.getIDHashtable();
      DTD d = (DTD)doc.getDoctype();
      if (d != null)
        entityMap = d.getEntities();
    }
  }

  public Hashtable getKeyTable(NSName name) throws XSLException
  {
    // The key table map is created lazily by setKeyTable; before any key is built, every lookup
    // gives null.
    if (keyTables == null)
      return null;
    return (Hashtable)keyTables.get(name);
  }

  public void setKeyTable(NSName qname, Hashtable keyTable) throws XSLException
  {
    if (keyTables == null)
      keyTables = new Hashtable(20);
    keyTables.put(qname, keyTable);
  }

  public XMLElement getIDElement(String id) throws XSLException
  {
    if (idHashTable == null)
      return null;
    return (XMLElement)idHashTable.get(id);
  }

  public String getUnparsedEntityUri(String name) throws XSLException
  {
    if (entityMap == null)
      return "";
    XMLEntity e = (XMLEntity)entityMap.getNamedItem(name);
    if (e == null)
      return "";
    // An entity without a notation is parsed, so it counts as unknown and gives "" like a missing
    // one.
    if (e.getNotationName() == null)
      return "";
    return e.getSystemId();
  }
	
  public String getUnparsedEntityPublicId(String name) throws XSLException
  {
    if (entityMap == null)
      return "";
    XMLEntity e = (XMLEntity)entityMap.getNamedItem(name);
    if (e == null)
      return "";
    if (e.getNotationName() == null)
      return "";
    return e.getPublicId();
  }

}
