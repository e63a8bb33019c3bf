package oracle.xml.shade.parser.schema;

import java.util.BitSet;
import java.util.HashSet;

/**
 * The defaults one schema document sets on its schema element: target namespace,
 * attributeFormDefault, elementFormDefault, the blockDefault/finalDefault bits, and whether the
 * document is read under a redefine. It also keeps the id values used in the document, which
 * must be unique within it.
 */
class XSDSchemaDefaults
{
  /**
   * Until setDefaults is called there is no target namespace and both forms are unqualified.
   */
  private String targetNS = "";
  private String attrFormDefault = "unqualified";
  private String elemFormDefault = "unqualified";
  private BitSet defaults = new BitSet(8);
  private boolean modification;
  private HashSet ids;

  XSDSchemaDefaults()
  {
  }

  void setDefaults(String attrFormDefault, String elemFormDefault,
                   BitSet properties, boolean modification)
  {
    this.attrFormDefault = attrFormDefault;
    this.elemFormDefault = elemFormDefault;
    // The bits are cloned, so later changes to the caller's BitSet do not reach these defaults.
    defaults = (properties != null) ? (BitSet) properties.clone() : new BitSet(8);
    this.modification = modification;
  }

  String getTargetNSDefault()
  {
    return targetNS;
  }

  void setTargetNSDefault(String targetNS)
  {
    // Null is stored as "", so callers can compare the target namespace without a null check.
    this.targetNS = (targetNS == null) ? "" : targetNS;
  }

  String getAttrFormDefault()
  {
    return attrFormDefault;
  }

  String getElemFormDefault()
  {
    return elemFormDefault;
  }

  /**
   * The blockDefault and finalDefault bits, which components copy into their own properties.
   */
  BitSet getDefaults()
  {
    // The BitSet itself is returned, so a caller that changes it changes the defaults.
    return defaults;
  }

  /**
   * Whether the document is read as part of a redefine.
   */
  boolean getModificationDefault()
  {
    return modification;
  }

  /**
   * Records id and tells whether it was not yet used in this document.
   */
  boolean isNewId(String id)
  {
    if (ids == null)
      ids = new HashSet();
    // HashSet.add returns false for an id already recorded, so only its first use returns true.
    return ids.add(id);
  }
}
