/*
 * Models XML Schema simple types: each object is an atomic, list or union type with constraining
 * facets kept in an array indexed by facet id. A static initializer builds the built-in types, and
 * each derived one is made from an earlier one through derivedFrom. A type that names a base not
 * yet known is marked unparsed and unresolved by setReference. Its facets and enumerations are
 * then queued by saveFacet and replayed by parseDerivation once resolveReference has found the
 * base. setBaseType copies the base's primitive id, flags, facet slots, variety and item or member
 * types, so each new facet is checked against the inherited one before it replaces that slot.
 * Instance values go through validateValue, which normalizes whitespace with processWS, dispatches
 * on variety and checks the facets.
 */
package oracle.xml.shade.parser.schema;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.XMLUtil;

/** 
 *<p> XML Schema simple types. Built-in primitive and derived types as well
 * as user defined atomic, list and union types are handled here as objects
 * of this class, together with their constraining facets.
 * </p><p>
 * The built-in types are kept in <code>builtInArray</code>, indexed by their
 * built-in type id.
 * </p>
**/
public class XSDSimpleType extends XSDNode 
  implements XSDParticleNode, XSDTypeConstants {

  /**
   * Built-in types keyed by local name only; holds every entry of builtInArray plus untypedAtomic,
   * which has no array slot.
   */
  static final HashMap builtInTypes = new HashMap();
  /**
   * Filled from builtInTypes by one putAll at the end of the static initializer, so it holds the
   * same entries.
   */
  static final Hashtable builtInTypesHashtable = new Hashtable();
  /**
   * Maps each built-in's QName to its Integer index in builtInArray; filled after all built-ins
   * exist, so untypedAtomic is absent.
   */
  static final HashMap typeIdTable;
  /**
   * Indexed by built-in id: 0 anySimpleType, 1 to 19 the primitives, 20 and 21 the duration
   * subtypes, 22 integer, 23 to 34 the integer family, 35 to 43 the string family, 44 to 46 the
   * list types. Every slot must be filled before the final static loop, which dereferences each
   * one.
   */
  static final XSDSimpleType[] builtInArray = new XSDSimpleType[47];
  /**
   * Maps a built-in id to a coarser id: 0 to 22 map to themselves, 23 to 34 to 22, 35 to 43 to 1,
   * 44 to 46 to 0.
   */
  static final int[] bltToPrim;
  /**
   * Bits 16 to 21 of fundamentals, where the static initializer stores each built-in's index; six
   * bits hold 0 to 63, enough for the 47 ids.
   */
  static final int TYPE_FLAGS = 0x3f0000; // reserve 6 bits of fundamentals for type 

  /**
   * urType is anySimpleType at index 0, the two durations are slots 20 and 21, and untypedAtomic
   * lives only in builtInTypes.
   */
  public static final XSDSimpleType 
    urType,
    yearMonthDuration,
    dayTimeDuration,
    untypedAtomic;

  /**
   * Both start true and are cleared together only by setReference; resolveReference sets resolved,
   * parseDerivation sets parsed, setBaseType may clear parsed, and setFacet queues facets while
   * either is false.
   */
  boolean            parsed  = true;// set to true if its reference part is done
  boolean            resolved = true;// set to true if its reference part is resolved 
  /**
   * One bit per facet id for facets declared fixed while queued in facetVals; parseDerivation
   * reads it when replaying them.
   */
  BitSet             fixedFacets = null; 
  String             variety;       // atomic, list or union
  String             derivedBy;     // how this type is derived
  String             refNamespace;  // referenced type, if it was not 
  String             refName;       // resolved at that time
  /**
   * Slots 1 to 12 by the facet ids listed above tfTable, slot 0 unused; after setBaseType the
   * slots hold the base's own facet objects, and setters replace a slot with a new object instead
   * of changing the shared one.
   */
  XSDConstrainingFacet[] facets;    // must initialize if used
  /**
   * Facets queued by saveFacet: indices 0 to 12 hold facet strings by id, and enumeration elements
   * are appended after index 12.
   */
  Vector             facetVals;
  /**
   * Marks facets declared on this type itself; setDerivation gives each restriction a fresh array,
   * so inherited facets count as not new.
   */
  boolean[]          isNewFacet ;   // this facet is new for this type
  /**
   * Inherited enumeration set moved aside by the first enumeration this type declares; later
   * values are kept only if it includes them.
   */
  XSDConstrainingFacet enumFacet;   // enumeration inherited from the base type
  /**
   * Copied from the base by setBaseType; selects the tfTable row and the whitespace rule in
   * processWS, and is passed to XSDDataValue to parse values.
   */
  int basicType ; // primitive type id
  /**
   * Bit flags tested by hasFlag, such as 8 for ID and 16 for IDREF in validateValue, plus the
   * built-in id in the TYPE_FLAGS bits; copied whole from the base.
   */
  int         fundamentals;
  /**
   * Merged from the base by OR, so a bit once set stays set down the chain; bit 7 is read by
   * isAbstract, bits 5 and 6 by setItemType and addMemberType.
   */
  BitSet      properties;
  /**
   * Annotations of enumeration values keyed by the raw value attribute; filled by setEnumeration,
   * read by getEnumAnnotation.
   */
  HashMap     enumAnnotations;
  XSDSimpleType baseType;  // applicable for atomic types
  XSDSimpleType itemType;  // applicable for list types
  Vector      memberTypes;  // applicable for union types

  /**
   * Creates an unnamed type of node kind 2 with variety #undef and primitive id 0; derivation
   * methods and setBaseType fill in the rest.
   */
  public XSDSimpleType(){
    super();
    nodeType = 2;
    variety  = "#undef"; 
    baseType = null;
    properties = new BitSet(8);
    basicType = 0;
    parsed = true;
  }

  /**
   * True when any bit of flag is set, so a mask of several bits tests for at least one.
   */
  public boolean hasFlag(int flag){
    return ((fundamentals & flag) != 0);    
  }
    
  void setFlag(int flag){
    fundamentals |= flag;
  }

  public String getTargetNS(){
    if (parent != null)
      return parent.getTargetNS();
    // A type with no parent, such as a built-in, belongs to the XML Schema namespace.
    return "http://www.w3.org/2001/XMLSchema";
  }

  public boolean isEmptiable() {
    return false;
  }

  /**
   * Walks base types upward to the first one with a name: an anonymous restriction of int yields
   * int; null if the chain ends unnamed.
   */
  public XSDNode getNamedBaseType() {
    if (name != null)
      return this;
    if (baseType != null)
      return baseType.getNamedBaseType();
    return null;
  }
  public boolean isPrimitive(){
    // True only for the built-in object of this type's primitive id: int has basicType 5, but
    // builtInArray[5] is decimal, so int is not primitive.
    return (this == builtInArray[basicType]);
  }

  public boolean isBuiltInDataType(){
    // Compares by reference; built-ins get targetNS set to this same literal in the static
    // initializer, and Java interns literals.
    return targetNS == "http://www.w3.org/2001/XMLSchema";
  }

  /**
   * Builds an atomic primitive with a 13-slot facet array; its base is urType, which is still null
   * while anySimpleType itself is being built.
   */
  public XSDSimpleType(int primitiveType, String name){ 
    this();
    this.name = name;
    this.basicType = primitiveType;
    variety = "atomic";
    isNewFacet = new boolean[13];
    facets = new XSDConstrainingFacet[13];
    baseType = urType;
  }

  /**
   * Compared by reference, so derivedBy must be one of the interned literals; restriction gets
   * fresh facet slots and isNewFacet marks, while union and list get urType as base and their
   * variety, and union an empty member vector.
   */
  void setDerivation(String derivedBy){
    this.derivedBy = derivedBy;
    if (this.derivedBy == "restriction"){
      isNewFacet = new boolean[13];
      facets = new XSDConstrainingFacet[13];

    } else if (this.derivedBy == "union")  {
      memberTypes = new Vector(4);
      variety = "union";
      baseType = urType;
    } else if (this.derivedBy == "list") {
      variety = "list";
      baseType = urType;
    }
  }

  public String getDerivedMethod(){
    return derivedBy;
  }

  /**
   * Only invoked if a reference: restriction, union or list
   */
  void setReference(String refNamespace, String refName){
    // Records the name to look up later and clears both state flags, so setFacet queues facets and
    // parseDerivation will act on this type.
    this.refNamespace = refNamespace;
    this.refName = refName;
    resolved = false;
    parsed  = false;
  }

  boolean isValidRestriction(XSDSimpleType baseType){
    return true;
  }

  boolean isParsed(){
    return parsed;
  }
  boolean isResolved(){
    return resolved;
  }

  void parseDerivation(XMLSchema m) throws XSDException{
    if (parsed) // either not a reference type
      return;   // or already parsed
    // Set before recursing, so a call that comes back to this type returns at once.
    parsed = true;
    if (derivedBy == "restriction"){
      if (baseType != null && !baseType.parsed){
        // must resolve the baseType first
        if (!baseType.resolved)
          baseType.resolveReference(m);
        if (baseType.resolved)
          baseType.parseDerivation(m);
        if (!baseType.parsed){ // give up
          // Clearing parsed again lets a later call retry from the start.
          parsed = false;
          return;
        }
      } 
      if (baseType != null)
        // as the baseType is now parsed, copy its properties into this
        this.setBaseType(baseType); // facets may be influenced by this method
      // Queued facets are applied after setBaseType has installed the inherited slots, so each is
      // checked against its inherited counterpart; ids 1 to 12 go in id order, then the appended
      // enumeration elements.
      if (facetVals != null) {
        // set facets
        int size = facetVals.size();
        for (int i=0; i < size; i++){	
          if (facetVals.elementAt(i) != null)	
            if (i < 13) {	
              boolean isFixed = false; 
              if (fixedFacets != null)
                isFixed = fixedFacets.get(i); // isFixed facet
              // sFacets[i] supplies the key for id i, which getFacetId matches by reference.
              setFacet(sFacets[i], isFixed, 
                       (String)facetVals.elementAt(i));	
            } else {
              // Entries past index 12 are enumeration elements queued by setEnumeration; their
              // annotations were stored then, so null is passed.
              setEnumeration((XMLElement)facetVals.elementAt(i), null, m);	
            }
        }
      }
    } else if (derivedBy == "union") {
      // Members that were never references have parsed true and return at once.
      for (int i=0; i < memberTypes.size(); i++) {
        ((XSDSimpleType)memberTypes.elementAt(i)).parseDerivation(m);
      }

    }
  }

  /**
   * This assumes baseType has been set if it is restriction.
  **/
  XSDSimpleType resolveReference(XMLSchema m) throws XSDException{
    XSDSimpleType st = null; 
    XSDBuilder domBuilder = m.getBuilder();
    // Returns the type found by name, or null when it is not yet defined, leaving resolved false
    // for a later attempt.
    if (derivedBy == "restriction"){
      // Kind 2 asks the schema for a simple type.
      st = (XSDSimpleType)m.getComponent(refNamespace, refName, 2);
      if (st == null)// this is valid, later this can be resolved
        return null;
      resolved = true;
      setBaseType(st);
    } else if (derivedBy == "list"){
      st = (XSDSimpleType)m.getComponent(refNamespace, refName, 2);
      if (st == null)// this is valid, later this can be resolved
        return null;
      resolved = true;
      parsed = true;
      // setItemType refuses a non-list variety, a list item or an item with property bit 5; the
      // builder then reports error 24226 with the item's name, and resolved stays true.
      if (!setItemType(st))
        // cannot set item type
        domBuilder.error(domNode, 24226, st.getName(), false);  
        
    } else if (derivedBy == "union"){
      resolved = true; // assume resolved
      parsed = true;
      // member types not yet resolved are looked up by their own names
      int size = memberTypes.size();
      // Placeholders added by addMemberType (node kind other than 2) are swapped for the named
      // simple type; a member still missing keeps resolved false, and one found but unparsed
      // clears parsed so parseDerivation runs later.
      for (int i=0; i < size; i++) {
        XSDNode typei = (XSDNode)memberTypes.elementAt(i); 
        if (typei.getNodeType() != 2){
          st = (XSDSimpleType)m.getComponent(typei.targetNS,
                                             typei.getName(),
                                             2);
          if (st != null) {
            if (!st.parsed)
              parsed = false;
            memberTypes.setElementAt(st,i);
          } else
            resolved = false; 
        } 
      }
    }
    // The result of the last lookup, which for a union may be null.
    return st;
  }

  /**
   * factory method returning one of the primitives     
   */
  public static XSDSimpleType getPrimitiveType(int type) { 
    // Ids 0 to 19 are anySimpleType and the primitives; other ids, including 20 and 21, give null.
    if (type >= 0 && type < 20) // 20 primitives     
      return builtInArray[type];
    return null;
  }
  /**
   * factory method returning one of the builtin primitives and derived     
   */
  public static XSDSimpleType getBuiltInType(int type) { 
    // Accepts any index of builtInArray, 0 to 46.
    if (type >= 0 && type < builtInArray.length) 
      return builtInArray[type];
    return null;
  }
  /**      
   * factory method returning a derived or list or union  
   */
  public static XSDSimpleType derivedFrom(XSDSimpleType baseType, String name, 
                                      String method ) 
    throws XSDException {
    // method is compared by reference with the literals; anything other than list or union,
    // including null, builds a restriction.
    XSDSimpleType s = new XSDSimpleType();
    if (name != null)
      s.setName(name);
    if (method == "list"){
      s.setDerivation("list");
      // Fails when the base cannot be a list item, for example when it is itself a list.
      if (!s.setItemType(baseType))
        throw new XSDException();
    } else if (method == "union"){
      s.setDerivation("union");
      // A union base is flattened into its members by addMemberType.
      s.addMemberType(baseType);
    } else {
      s.setDerivation("restriction");
      s.setBaseType(baseType);
    }
    return s;
  }

  /**
   * Sets the baseType of this type and inherits the properties
  **/
  void setBaseType(XSDSimpleType st) 
  {
    // The base is recorded even when unparsed; this type is then marked unparsed and copying waits
    // for parseDerivation to call here again.
    baseType = st;
    if (!st.parsed) {
      parsed = false;
      return;
    }
    // Copies the primitive id and all flag bits, including the base's built-in id bits, so a
    // restriction of int declared in a schema reports built-in id 27.
    basicType = st.basicType;
    fundamentals = st.fundamentals;

    // Needs this.facets to exist, as setDerivation("restriction") or the primitive constructor
    // provides; a base without facet slots, such as a list, leaves them untouched.
    if (st.facets != null){
      for (int i=0; i < 13; i++)
        facets[i] = st.facets[i];
    }
    // Restricting a list gives a list with the same item type; the member vector is the same
    // object as the base's.
    variety = st.variety;
    memberTypes = st.memberTypes;
    itemType = st.itemType;
    // OR never clears a bit this type already has.
    properties.or(st.properties);
  }
  public Vector getMemberTypes(){
    return memberTypes;
  }
  public XSDSimpleType getItemType(){
    return itemType;
  }
  /**
   * Lexical values of the facet in slot 10, which may be inherited from the base; null when there
   * is none.
   */
  public Vector getEnumeration(){
    if (facets != null){
      XSDConstrainingFacet xsdf = facets[10];
      if (xsdf != null)
        return xsdf.getLexicalEnumeration();
    }
    return null;
  }

  /**
   * Adds one member to a union: a non-simple placeholder is queued and marks the union unresolved,
   * a type with property bit 6 is refused, and a union is flattened, so union(A, union(B, C))
   * keeps A, B, C.
   */
  void addMemberType(XSDNode st) throws XSDException {
    if (st.getNodeType() != 2){
      resolved = false;
      memberTypes.addElement(st);
      return;
    }
    XSDSimpleType s = (XSDSimpleType)st;
    if (s.properties.get(6))
      throw new XSDException();
    if (s.variety == "union") {
      Vector bMemberTypes = s.memberTypes;
      int size = bMemberTypes.size();
      for (int i=0; i < size; i++){
        addMemberType((XSDNode)bMemberTypes.elementAt(i));
      }
    } else 
      memberTypes.addElement(s);
  }

  /**
   * Accepts an item only for a list type, and only if the item is not a list and lacks property
   * bit 5; otherwise nothing changes and false is returned.
   */
  boolean setItemType(XSDSimpleType st) {
    if (variety != "list") 
      return false;
    if (st.variety == "list")
      return false;
    if (st.properties.get(5)) 
      return false;
    itemType = st;
    return true;
  }

  public int getBasicType(){ return basicType; }
  /**
   * Maps a built-in id through bltToPrim: 27 (int) gives 22 and 38 (ID) gives 1; ids outside 0 to
   * 46 throw.
   */
  public static int getBasicType(int peculiarType){ return bltToPrim[peculiarType]; }

  /**
   *  index of this type in the built-in types, kept in bits 16-21 of fundamentals
   */
  public int getBuiltInId() {
    // int is index 27, stored as 27 << 16 = 0x1b0000; masking and shifting back yields 27.
    return (fundamentals & TYPE_FLAGS) >> 16;
  }

  public boolean isAbstract(){
    return properties.get(7); // Abstract flag 
  }

  public XSDSimpleType getBase(){
    return baseType;
  }
  /**
   * Lists report collapse and primitive id 0 an empty string; strings report their whiteSpace
   * facet or preserve, and every other primitive collapse.
   */
  public String getWSFacetValue(){ 
    if (variety.equals("list"))  // list item types
      return "collapse";
    switch (basicType) {
    case 0: 
      return ""; // not applicable
    case 1: 
      if (facets == null || facets[12] == null)
        return "preserve";
      return facets[12].getLexicalValue();
    default: return "collapse";
    }
  }
  public XSDConstrainingFacet[] getFacets(){
    // Allocates empty slots on first use so callers never get null.
    if (facets == null)
      facets = new XSDConstrainingFacet[13];
    return facets; 
  }
  public String getVariety(){ return variety; }

  public static Hashtable getBuiltInDatatypes() throws XSDException {
    return builtInTypesHashtable;
  }

  public static HashMap getBuiltInDatatypesAsHashMap() throws XSDException{
    return builtInTypes;
  }

  /**
   * -1 for any QName that is not one of the 47 indexed built-ins.
   */
  public static int getBuiltInTypeId(QName type) {
    Integer tid = (Integer)typeIdTable.get(type);
    if (tid != null)
      return tid.intValue();
    return -1;
  }

  public static int getTypeId(QName type) {
    // Only ids up to 22 (primitives, the two durations and integer) are returned; a lookup miss of
    // -1 also passes and is returned.
    int tid = getBuiltInTypeId(type);
    if (tid <= 22)
      return tid;
    return -1;
  }

  public static XSDSimpleType getBuiltInDatatype(QName type) {
    String nsURI = type.getNamespaceURI();
    String typeName = type.getLocalPart();
    // Only the local name is used once the namespace matches, so untypedAtomic is found here too.
    if (nsURI.equals("http://www.w3.org/2001/XMLSchema"))
      return (XSDSimpleType)builtInTypes.get(typeName);
    return null;
  }

  BitSet getProperties(){
    return properties;
  }

  /**
   * Can you derive this from t1
  **/
  boolean isDerivedFrom(XSDNode st, BitSet type){

    boolean restrictionFound = false;
    // Against a complex type only the complex ur-type counts as a base.
    if (st instanceof XSDComplexType)
      if (st == XSDComplexType.urType)
        return true;
      else
        return false;
    XSDSimpleType t1 = (XSDSimpleType)st;
    // An atomic type derives from a union when it derives from any member.
    if (variety == "atomic" && t1.variety == "union") {
      int size = t1.memberTypes.size();
      for (int i=0; i < size; i++) {
        if (this.isDerivedFrom( (XSDSimpleType) t1.memberTypes.elementAt(i),
                                type))
          return true;
      }
      return false;
    }
    // Walks from this type up its base chain looking for t1 by identity; for int and long the
    // match comes on the second step.
    XSDSimpleType nextType = this, nextNextType;
    // walk up the base types; stop at the top most type
    while (nextType != null) {
      nextNextType = nextType.getBase();
      if (nextType == t1) { // identity
        if (restrictionFound && type.get(2)) { 
          return false;
        }
        return true;
      }
      // This reads this type's own derivedBy, so when this type was made by restriction every
      // match after the first step is refused if bit 2 of type is set.
      if (derivedBy == "restriction")      
        restrictionFound = true;
      if (nextNextType == null)
        break;
      if (nextType == nextNextType) // the top most 
        break;
      nextType = nextNextType;
    }
    return false;
  }

  /**
   * Whether this type can be used where st is expected
  **/
  boolean isSubstitutableFor(XSDNode st, boolean sameParent, 
                             boolean base) {
    // Identity or the complex ur-type allows substitution whatever sameParent says.
    if (this == st || st == XSDComplexType.urType)
      return true;

    if (sameParent)
      return false;

    // An atomic type is substitutable for whatever its base is, recursively; byte reaches int
    // through short.
    if (variety == "atomic" && baseType != null) 
      if (this.baseType.isSubstitutableFor(st, false, false))
        return true;

    // A union target accepts a type substitutable for any member; other targets not matched above
    // are refused, while the simple ur-type reaches the final return.
    if (st != XSDSimpleType.urType && 
        st != XSDComplexType.urType) {
      // Check special cases
      if (st instanceof XSDSimpleType &&
          ((XSDSimpleType)st).variety == "union") {
        XSDSimpleType ts = ((XSDSimpleType)st);
        int size = ts.memberTypes.size();
        for (int i=0; i < size; i++){
          if (this.isSubstitutableFor(
                                      (XSDSimpleType)ts.memberTypes.elementAt(i), false, false))
            return true;
        }
      }
      return false;
    }
    
    return true;
  }

  /**
   * As a particle a simple type occurs exactly once; the setters below ignore their argument.
   */
  public int getMinOccurs(){
    return 1;
  }

  public int getMaxOccurs(){
    return 1;
  }

  public void setMinOccurs(int min){}
  public void setMaxOccurs(int max){}

  /**
   * Copies facet slots from node, which must be a simple type with facets, into this type's
   * existing array; the facet objects are shared.
   */
  public void setSource(XSDNode node) throws XSDException {
    XSDSimpleType simpleType = (XSDSimpleType)node;
    for (int i=0 ; i < 13 ; i++) {
      facets[i] = simpleType.facets[i];
    }
  }

  /**
   *  validate with out validator logic 
  **/
  public void validateValue(String instance) throws Exception {
    // Without a validator whitespace is checked rather than normalized, and the ID, IDREF and
    // QName prefix checks are skipped.
    validateValue(instance,null); 
  }

  /**
   *  validates the value for this particular simpleType and returns
   *  the type that accepted it
  **/
  XSDSimpleType validateValue(String instance, XSDValidator validator) 
    throws Exception {
    XSDDataValue dv = null;
    // Pattern and enumeration declared on the union apply to the raw text; then members are tried
    // in order and the first that accepts is returned, so the result is the member, not the union.
    if (variety == "union"){
      if (facets != null && facets[11] != null)
        facets[11].validateLexical(instance);
      if (facets != null && facets[10] != null)
        facets[10].validateLexical(instance);
      int size = memberTypes.size();
      for (int i=0; i < size; i++) {
        XSDSimpleType st = (XSDSimpleType)memberTypes.elementAt(i);
        try{
          return st.validateValue(instance, validator); // valid member
        } catch (Exception e) {
          continue;
        }       
      }
      throw new XSDException(24507, instance, name);      
    } else if (variety == "list"){
      if (itemType == null)
        throw new XSDException(24507, instance, name);
      // An empty value gives 0 items, which NMTOKENS, with minLength 1, refuses.
      int length = 0;
      // StringTokenizer splits on whitespace, so "a  b c" gives 3 items, each validated against
      // the item type.
      StringTokenizer t = new StringTokenizer(instance);
      while (t.hasMoreTokens()) {       
        String childValue = t.nextToken();
        itemType.validateValue(childValue, validator);       
        ++length ;
      }
      // The normalized whole value is what pattern and enumeration see; the loop stops before slot
      // 12, so whiteSpace is not checked on lists.
      String ownValue = processWS(instance);
      if (facets != null) {
        for (int i=1; i < 12;i++){
          if (facets[i] != null)
            if (i != 11 && i != 10)
              // length facets apply to the number of items
              facets[i].validateLength(length);
            else
              // pattern & enumeration checked on list value
              facets[i].validateLexical(ownValue);
        }
      }
    } else { // atomic type + builtin
      // With a validator the value is normalized first; facet slots must exist here, as they do
      // for primitives and restrictions.
      String vsString = instance;
      if (validator != null)
        vsString = processWS(instance);
      else 
        // without a validator the value is not normalized, only checked
        // against the whiteSpace facet
        if (facets[12] != null) 
          facets[12].validateLexical(vsString); 
      // The validator's data value object is reused when it offers one; otherwise a new one is
      // parsed from the text and primitive id.
      if (validator != null)
        dv = validator.getDataValue();
      if (dv != null)
        dv.setValue(basicType, vsString);
      else
        dv = new XSDDataValue(basicType, vsString);
      // Ids 18 and 19 are the QName and NOTATION primitives built below.
      if ( basicType == 18 ||
           basicType == 19){ 
        // parse QName and get the prefix and check if it is declared
        if (validator != null)
          validator.checkQName(vsString, dv);
      }
      // Every slot 1 to 12, inherited or own, checks the parsed value.
      for (int i=1 ; i < 13; i++) {
        if (facets[i] != null)
          facets[i].validateFacet(dv);
      }
      // register identity constraints
      if (hasFlag(8)){
        if (validator != null)
          validator.checkID(vsString);
      } else if (hasFlag(16)){
        if (validator != null)
          validator.addIDRef(vsString);
      }

    }
    // For atomic and list types the type itself accepted the value.
    return this;
  }

  /**
   * Parses both values with this type's primitive id and returns their compareTo result, or 2 when
   * parsing or comparing throws.
   */
  public int compareValues(String value1, String value2)
  {
    try
    {
      XSDDataValue dv1 = new XSDDataValue(basicType, value1);
      XSDDataValue dv2 = new XSDDataValue(basicType, value2);
      return dv1.compareTo(dv2);
    } catch (Exception exp) {
      // values cannot be compared
      return 2;
    } 
  }

  String getCanonicalForm(String value) {
    // Normalizes, validates without a validator, then takes the canonical form with the primitive
    // id of the accepting type, the member for a union; any failure gives null.
    value = processWS(value);
    try {
      XSDSimpleType t = validateValue(value, null);
      XSDDataValue dt = new XSDDataValue(t.basicType, value);
      return dt.getCanonicalValue();
    } catch (Exception exp) {
      // invalid value, no canonical form
    } 
    return null;
  }

  /**
   *  Applies the whiteSpace facet to the lexical value.
   *  Strings follow their whiteSpace facet, all other types are collapsed.
   *
   *  @param lexicalValue
   *  @return String the normalized value
   */
  String processWS(String lexicalValue) {
    String wsValue ;
    // null and empty input come back unchanged.
    if (lexicalValue == null || lexicalValue.length() == 0)
      return lexicalValue;
    // Strings follow their whiteSpace facet, staying unchanged when none is set; every other
    // primitive id, including 0, is collapsed.
    if (basicType == 1){
      if (facets[12] == null) 
        return lexicalValue;
      wsValue = facets[12].getLexicalValue().intern();
      if (wsValue == "preserve")
        return lexicalValue;
    } else {
      wsValue = "collapse";
    }
    // Each tab, newline and carriage return becomes a space; replace stops here.
    String value = lexicalValue.replaceAll("[\t\n\r]", " ");
    if (wsValue == "replace")
      return value;
    // Runs of spaces are squeezed in place: "  a \n b  " replaced is "  a   b  ", which squeezes
    // to " a b " with loc 5.
    int loc = 0;
    char ch[] = value.toCharArray();
    boolean lastIsSpace = false;
    // squeeze runs of spaces into one
    for (int i=0; i < ch.length; i++) {
      if (! (ch[i] == ' ' && lastIsSpace)) {
        ch[loc++] = ch[i];
        if (ch[i] == ' ')
          lastIsSpace = true;
        else
          lastIsSpace = false;
      }
    }
    // At most one leading and one trailing space remain and are trimmed, so " a b " becomes "a b";
    // a value of only spaces squeezes to " " with loc 1, start 0 and end 1, giving an empty
    // string.
    int start = 0;
    if (ch[0] == ' ' && loc > 1) 
      start = 1; // left trim
    int end = 0;
    if (loc >= 1 && ch[loc-1] == ' ')
      end = 1; // right trim
    String finalValue = new String(ch, start, loc-start-end);
    return finalValue;
  }
                                                                                                                                            
  /**
   * Slots 0 to 12 hold one value per id, so a second facet of one id throws; enumerations are
   * appended past slot 12 because slot 10 stays empty.
   */
  void saveFacet(String key, boolean isFixed, Object value)
    throws XSDException{
                                                                                   
    if (facetVals == null) {
      // Capacity leaves room for appended enumerations; setSize(13) creates the empty id slots.
      facetVals = new Vector(23);
      facetVals.setSize(13);
    }
    int id = getFacetId(key);
    if (id < 13 && facetVals.elementAt(id) == null){
      if (isFixed){
        if (fixedFacets == null)
          fixedFacets = new BitSet(13);
        fixedFacets.set(id);
      }
      if (id == 10)
        facetVals.addElement(value);
      else
        facetVals.setElementAt(value, id);
    } else 
      throw new XSDException();
  }

  public void setFacet(String key, String value) throws XSDException {
    setFacet(key, false, value);
  }

  void setFacet(String key, boolean isFixed, String value) 
    throws XSDException {      
    // A type whose base is not ready queues the facet; otherwise an atomic type consults tfTable
    // by primitive id, a union allows only enumeration and pattern, and any other variety uses
    // uTable.
    if (parsed && resolved == true){
      int id = getFacetId(key);
      boolean isAllowed = false ;
      // length on a decimal restriction reads tfTable[5][7], which is 0, so error 24504 follows;
      // maxLength on a string restriction reads tfTable[1][8], which is 1.
      if (variety == "atomic")
        isAllowed = (tfTable[basicType][id] == 1);
      else if (variety == "union"){
        isAllowed = (id == 10 || 
                     id == 11); 
      } else
        isAllowed = (uTable[id] == 1);
      if (!isAllowed)      
        // throw invalid error
        throw new XSDException(24504, value, name, key);
      // An XSDException from the facet rules passes through unchanged; any other failure, such as
      // an unparsable value, becomes error 24504.
      try {
        setFacet(id, isFixed, value);
      } catch (XSDException e) { // to catch facet specific errors
        throw e;
      } catch (Exception e){
        throw new XSDException(24504, value, name, key);
      }
    } else 
      // save these facets
      saveFacet(key, isFixed, value);
  }

  public XSDAnnotation getEnumAnnotation(String value) {
    if (enumAnnotations != null)
      return (XSDAnnotation)enumAnnotations.get(value);
    return null;
  }
  void setEnumeration(XMLElement enumNode, XSDAnnotation anno, XMLSchema schema) 
    throws XSDException {
    // Adds one enumeration value from a schema element; primitive id 2, the boolean built-in,
    // refuses enumeration.
    String value = enumNode.getAttribute("value");
    if (basicType == 2){
      // enumeration is not allowed on boolean
      throw new XSDException(24504, value, name, sFacets[10]);
    }
    // Stored before any deferral, so a queued enumeration keeps its annotation when
    // parseDerivation replays it with null.
    if (anno != null) {
      if (enumAnnotations == null)
        enumAnnotations = new HashMap(20);
      enumAnnotations.put(value, anno);
    }
    // The whole element is queued so its namespace scope is still there when the value is
    // replayed.
    if (!parsed ||resolved != true || 
        !baseType.parsed || baseType.resolved != true) {
      saveFacet("enumeration", false, enumNode);
      return;
    }
    // The first enumeration on this type starts a new facet instead of extending the inherited
    // one; later ones add to it since isNewFacet[10] is then true.
    if (facets[10] == null ||
        !isNewFacet[10]) {
      facets[10] = 
        new XSDConstrainingFacet(10);
      facets[10].lexical = value;
      isNewFacet[10] = true;      
    } 
    String ownValue = processWS(value);
    XSDDataValue enumValue = new XSDDataValue(basicType, ownValue);
    // Resolved in the element's scope: no prefix looks up #default, an unknown prefix gives an
    // empty namespace, and NOTATION values are also registered with the schema.
    if ( basicType == 18 ||
         basicType == 19){ 
      String prefix = XMLUtil.getPrefix(ownValue);
      String ns = enumNode.resolveNamespacePrefix(prefix == "" ?  
                                                  "#default" : prefix);
      if (ns == null)
        ns = "";
      String uri = XMLUtil.getLocalName(ownValue);
      enumValue.setQNameValue(ownValue, ns, uri);
      if (basicType == 19 ) {
        if (schema != null) schema.addNotationValue(
                                                new QxName(ns, uri, prefix, ownValue));
      }
    }
    try {
      // Each value must be valid for the base, including the base's own enumeration, so a
      // restriction can only narrow an inherited set; for a union the value is re-parsed with the
      // primitive id of the accepting member.
      XSDSimpleType st = baseType.validateValue(ownValue, null);
      if (variety == "union")
        enumValue = new XSDDataValue(st.basicType, ownValue);
      // for union basicType has no meaning
    } catch (Exception exp) {
      // Any failure, including one from the base's facets, is reported as error 24505.
      throw new XSDException(24505,
                             sFacets[10],
                             ownValue);
    }
    facets[10].addEnumeration(enumValue);
  }

  private void setFacet(int id, boolean isFixed, String value) throws Exception {
    // a facet may be set only once per type, and a fixed one cannot be overridden
    if (isNewFacet[id] && id != 10)
      throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
    else if (facets[id] != null && facets[id].isFixed)
      throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
    // The value is parsed with this type's primitive id, so text invalid for that primitive throws
    // before the checks below.
    XSDConstrainingFacet xsdFacet = new XSDConstrainingFacet(id);
    xsdFacet.setFixed(isFixed);
    xsdFacet.setValue(value, basicType);
    switch(id){
    // For int over long, the inherited -9223372036854775808 is below -2147483648 and passes; a
    // minExclusive declared on this same type conflicts outright.
    case 1: // minInclusive
      // inherited minInclusive must not be greater
      if (facets[id] != null && 
          facets[id].compareTo(xsdFacet) > 0)  
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // minExclusive
      if (facets[2] != null && 
              (isNewFacet[2] ||
               facets[2].compareTo(xsdFacet) >= 0)) 
        throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
      // maxInclusive
      if (facets[3] != null && 
          facets[3].compareTo(xsdFacet) < 0) 
        throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
      // maxExclusive
      if (facets[4] != null && 
          facets[4].compareTo(xsdFacet) <= 0) 
        throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
      // Slot and mark are set only after every check passes, so a rejected facet leaves the type
      // unchanged.
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
    // minExclusive 0 under an inherited minInclusive of 1 fails, since 1 compares greater than 0.
    case 2: // minExclusive
      // inherited minExclusive must not be greater
      if (facets[id] != null && 
          facets[id].compareTo(xsdFacet) > 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // minInclusive
      if (facets[1] != null && 
          (isNewFacet[1] ||
            facets[1].compareTo(xsdFacet) > 0))
        throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
      // maxInclusive
      if (facets[3] != null && 
          facets[3].compareTo(xsdFacet) < 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // maxExclusive
      if (facets[4] != null && 
          facets[4].compareTo(xsdFacet) <= 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);

      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
    // negativeInteger's -1 passes against the inherited 0 from nonPositiveInteger, because 0 is
    // not smaller than -1.
    case 3: // maxInclusive
      // inherited maxInclusive must not be smaller
      if (facets[id] != null && 
          facets[id].compareTo(xsdFacet) < 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // minInclusive
      if (facets[1] != null && 
          facets[1].compareTo(xsdFacet) > 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // minExclusive
      if (facets[2] != null && 
          facets[2].compareTo(xsdFacet) >= 0) 
        throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
      // maxExclusive
      if (facets[4] != null && 
              (isNewFacet[4] ||
               facets[4].compareTo(xsdFacet) <= 0)) 
        throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
    case 4: // maxExclusive
      // inherited maxExclusive must not be smaller
      if (facets[id] != null && 
          facets[id].compareTo(xsdFacet) < 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // minInclusive
      if (facets[1] != null && 
          facets[1].compareTo(xsdFacet) >= 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // minExclusive
      if (facets[2] != null && 
          facets[2].compareTo(xsdFacet) >= 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // maxInclusive
      if (facets[3] != null && 
             (isNewFacet[3] ||
              facets[3].compareTo(xsdFacet) < 0)) 
        throw new XSDException(24504, 
                             sFacets[id], sFacets[id]);
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
    // compareTo is called on the new facet here, the reverse of the range cases: totalDigits 10
    // under an inherited 5 compares greater and fails.
    case 5: // totalDigits
      // must not be greater than an inherited totalDigits
      if (facets[id] != null && xsdFacet.compareTo(facets[id]) > 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // totalDigits must not be smaller than fractionDigits
      if (facets[6] != null
          && xsdFacet.compareTo(facets[6]) < 0
          )
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
  // integer's fractionDigits 0 passes, as decimal carries neither fractionDigits nor totalDigits.
  case 6: // fractionDigits
      // must not be greater than an inherited fractionDigits
      if (facets[id] != null && xsdFacet.compareTo(facets[id]) > 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // fractionDigits must not be greater than totalDigits
      if (
          facets[5] != null &&
          xsdFacet.compareTo(facets[5]) > 0
          )
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
  // An inherited or own minLength or maxLength rules out length, and an inherited length may only
  // be restated with the same value.
  case 7: // length
      // must equal an inherited length
      if (facets[id] != null && 
          facets[id].compareTo(xsdFacet) != 0)
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // length cannot be combined with minLength or maxLength
      if (facets[9] != null)
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      if (facets[8] != null)
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
    // maxLength may only shrink: an inherited 10 with a new 20 compares smaller and fails.
    case 8: // maxLength
      // must not be greater than an inherited maxLength
      if (facets[id] != null && 
          facets[id].compareTo(xsdFacet) < 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // (minLength > maxLength)
      if (facets[9] != null && 
          facets[9].compareTo(xsdFacet) > 0 ) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      if (facets[7] != null)
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
    // minLength may only grow; NMTOKENS sets 1 over a list with no length facets.
    case 9: // minLength
      // must not be smaller than an inherited minLength
      if (facets[id] != null && 
          facets[id].compareTo(xsdFacet) > 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      // (minLength > maxLength)
      if (facets[8] != null && 
          facets[8].compareTo(xsdFacet) < 0) 
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      if (facets[7] != null)
        throw new XSDException(24504, 
                               sFacets[id], sFacets[id]);
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
    case 11: // pattern
      // an inherited pattern is merged into the new one
      if (!isNewFacet[id] && facets[id] != null) 
        xsdFacet.mergePattern(facets[id]);
      // Only the first pattern on a type merges the inherited one; isNewFacet[11] is then set, so
      // a second pattern on the same type is refused by the opening check.
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;
    case 12: // whiteSpace
      // only strings and anySimpleType may use other values than collapse
      if (basicType != 1 && baseType != urType && !value.equals("collapse"))
        throw new XSDException();
      // Strictness runs preserve, replace, collapse: normalizedString sets replace over string,
      // which has no whiteSpace facet, token sets collapse over replace, but replace over collapse
      // throws.
      XSDConstrainingFacet oldFacet = facets[id];
      String oldValue = null;
      if (oldFacet != null)
        oldValue = oldFacet.getLexicalValue();
      // whiteSpace can only be made stricter
      if (oldValue != null && (value.equals("preserve") && !oldValue.equals("preserve")
                               || value.equals("replace") && oldValue.equals("collapse")))
        throw new XSDException();
      facets[id] = xsdFacet;
      isNewFacet[id] = true;
      break;      
    case 10: // enumeration
      // On the first enumeration the inherited set moves to enumFacet and the slot empties, so the
      // new facet starts with this value alone.
      if (!isNewFacet[id]) { // not a restriction
        if (facets[id] != null) {
          enumFacet = facets[id];
          facets[id] = null;          // <- this is important
        }
        isNewFacet[id] = true;
      } // val should be in enumeration
      // A value outside the inherited set is dropped without an error and without changing the
      // facet.
      XSDDataValue enumValue = new XSDDataValue(basicType, value);
      if (enumFacet != null && !enumFacet.includeEnum(enumValue)) 
        return;
      // The first value is held by the facet created above; later ones are added to it.
      if (facets[id] == null) {
        facets[id] = xsdFacet;        
      } else 
        facets[id].addEnumeration(enumValue);
      break;
    }
  }

  /**
   * Keys are compared by reference, so an equal but distinct string misses every branch and raises
   * error 24000; precision and scale share ids 5 and 6.
   */
  static int getFacetId(String key) throws XSDException {
    if (key == MININCLUSIVE)
      return 1;
    else if (key == MINEXCLUSIVE)
      return 2;
    else if (key == MAXINCLUSIVE)
      return 3;
    else if (key == MAXEXCLUSIVE)
      return 4;
    else if (key == "precision")
      return 5;
    else if (key == "scale")
      return 6;

    else if (key == TOTAL_DIGITS)
      return 5;
    else if (key == FRACTION_DIGITS)
      return 6;
    else if (key == LENGTH)
      return 7;
    else if (key == MAXLENGTH)
      return 8;
    else if (key == MINLENGTH)
      return 9;
    else if (key == ENUMERATION)
      return 10 ;
    else if (key == PATTERN)
      return 11 ;
    else if (key == WHITESPACE) {
      return 12 ;
    }
    throw new XSDException(24000, "05");
  }

  /**
   * Prints to standard output: start tag, annotation, abstract flag, variety unless #undef, then
   * one line per non-null facet.
   */
  void print(int tab) 
  { 
    printSTag(tab);
    super.printAnnotation();
    if (isAbstract())
      System.out.println(indent(tab)+"abstract = true");
    else 
      System.out.println(indent(tab)+"abstract = false");
    if (variety != "#undef") 
      System.out.println(indent(tab)+ 
                         "variety = "+variety);
    printSTagEnd(tab);
    if (facets != null){
      for (int i=0; i < 13;i++)  {
        if (facets[i] != null) {
          System.out.print(indent(tab+3)); 
          System.out.print("<"+sFacets[i]+" ");
          System.out.println("value = "+facets[i].print() + "/>");
        } 
      }
    }      
    printETag(tab);
  }

  /**
   * Returns the array itself, so a caller's change affects every lookup.
   */
  public static XSDSimpleType[] getBuiltInArray() {
    return builtInArray;
  }

  ///////////////////// Facets allowed per primitive type
  // row: primitive type id; column: facet id
  // (1 minInclusive, 2 minExclusive, 3 maxInclusive, 4 maxExclusive,
  //  5 totalDigits, 6 fractionDigits, 7 length, 8 maxLength, 9 minLength,
  //  10 enumeration, 11 pattern, 12 whiteSpace)
  final static byte [][] tfTable = new byte[20][];
  static {
    // Row 0, anySimpleType, allows enumeration, pattern and whiteSpace; row 2, boolean, only
    // pattern and whiteSpace; row 5, decimal, is the only row with totalDigits; rows 1 and 15 to
    // 19 take the length facets.
    tfTable[0]  = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1};
    tfTable[1]  = new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    tfTable[2]  = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    tfTable[3]  = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1};
    tfTable[4]  = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1};
    tfTable[5]  = new byte[] {0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1}; 
    tfTable[6]  = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1};
    tfTable[7]  = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1}; 
    tfTable[8]  = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1}; 
    tfTable[9]  = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1}; 
    tfTable[10] = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1}; 
    tfTable[11] = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1}; 
    tfTable[12] = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1}; 
    tfTable[13] = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1}; 
    tfTable[14] = new byte[] {0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1}; 
    tfTable[15] = new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    tfTable[16] = new byte[] {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    tfTable[17] = new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    tfTable[18] = new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    tfTable[19] = new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
  }

  // facets allowed on list types, indexed by facet id
  static final byte[] uTable = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};

  /**
   * Indexed by character code below 160; isURI treats an entry equal to a space as a character
   * that may not appear.
   */
  private static final String LEGAL_ASCII_CHARACTER_STRING =
    "                                _! #$%&'()*+,-./0123456789:; = ?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[ ] _ abcdefghijklmnopqrstuvwxyz   ~" +
    "                                 ";
  
  private static final char[] LEGAL_ASCII_CHARACTERS = 
    LEGAL_ASCII_CHARACTER_STRING.toCharArray();
  static {
    // Final field, filled by the closing loop.
    bltToPrim = new int[47];

    // Built before urType is assigned, so anySimpleType's own base stays null; every primitive
    // after it takes it as base.
    XSDSimpleType anySimpleType = 
      new XSDSimpleType(0, ANY_SIMPLE);
    urType = anySimpleType;
    builtInArray[0] = urType;
    builtInTypes.put(ANY_SIMPLE, anySimpleType);
    XSDSimpleType t = null;

    // Each primitive is stored under its name and at the index equal to its primitive id; gMonth
    // takes index 12 after gMonthDay and gDay.
    t = new XSDSimpleType(1, STRING);
    t.setFlag(2);   
    builtInTypes.put(STRING, t);
    builtInArray[1] = t;
    t = new XSDSimpleType(2, BOOLEAN);
    builtInTypes.put(BOOLEAN, t);
    builtInArray[2] = t;
    t = new XSDSimpleType(3, FLOAT);
    t.setFlag(2);   
    t.setFlag(1);   
    builtInTypes.put(FLOAT, t);
    builtInArray[3] = t;
    t = new XSDSimpleType(4, DOUBLE);
    t.setFlag(2);   
    t.setFlag(1);   
    builtInTypes.put(DOUBLE, t);
    builtInArray[4] = t;
    t = new XSDSimpleType(5, DECIMAL);
    t.setFlag(2);   
    t.setFlag(1);   
    builtInTypes.put(DECIMAL, t);
    builtInArray[5] = t;
    t = new XSDSimpleType(6, DURATION);
    builtInTypes.put(DURATION, t);
    builtInArray[6] = t;
    t = new XSDSimpleType(7, DATE_TIME);
    t.setFlag(2);   
    builtInTypes.put(DATE_TIME, t);
    builtInArray[7] = t;
    t = new XSDSimpleType(8, TIME);
    t.setFlag(2);   
    builtInTypes.put(TIME, t);
    builtInArray[8] = t;
    t = new XSDSimpleType(9, DATE);
    t.setFlag(2);   
    builtInTypes.put(DATE, t);
    builtInArray[9] = t;
    t = new XSDSimpleType(10, GYEAR_MONTH);
    t.setFlag(2);   
    builtInTypes.put(GYEAR_MONTH, t);
    builtInArray[10] = t;
    t = new XSDSimpleType(11, GYEAR);
    t.setFlag(2);   
    builtInTypes.put(GYEAR, t);
    builtInArray[11] = t;
    t = new XSDSimpleType(13, GMONTH_DAY);
    t.setFlag(2);   
    builtInTypes.put(GMONTH_DAY, t);
    builtInArray[13] = t;
    t = new XSDSimpleType(14, GDAY);
    t.setFlag(2);   
    builtInTypes.put(GDAY, t);
    builtInArray[14] = t;
    t = new XSDSimpleType(12, GMONTH);
    t.setFlag(2);   
    builtInTypes.put(GMONTH, t);
    builtInArray[12] = t;
    t = new XSDSimpleType(15, HEX_BINARY);
    builtInTypes.put(HEX_BINARY, t);
    builtInArray[15] = t;
    t = new XSDSimpleType(16, BASE64_BINARY);
    builtInTypes.put(BASE64_BINARY, t);
    builtInArray[16]   = t;
    t = new XSDSimpleType(17, ANY_URI);
    builtInTypes.put(ANY_URI, t);
    builtInArray[17]       = t;
    t = new XSDSimpleType(18, QNAME);
    builtInTypes.put(QNAME, t);
    builtInArray[18]      = t;
    t = new XSDSimpleType(19, SNOTATION);
    builtInTypes.put(SNOTATION, t);
    builtInArray[19]      = t;
    
    // Has primitive id 0 and a name entry but no array slot, so the closing loop gives it no
    // namespace, id or QName entry.
    untypedAtomic = new XSDSimpleType(0, "untypedAtomic");
    builtInTypes.put("untypedAtomic", untypedAtomic);

    // START DERIVED TYPES
    try {
          // Derived built-ins must follow their bases, since derivedFrom copies the base's facets
          // at that moment; token inherits replace from normalizedString and overrides it with
          // collapse.
          XSDSimpleType derivedType = null;
    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get(STRING), "normalizedString", "restriction");
    // The int overload is called directly, so built-in facets skip the table checks and deferral
    // of the string overload.
    derivedType.setFacet(12, false, "replace");
    builtInTypes.put("normalizedString", derivedType);
    builtInArray[35] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("normalizedString"), 
                  "token", "restriction");
    derivedType.setFacet(12, false, "collapse");
    builtInTypes.put("token", derivedType);
    builtInArray[36] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("token"), 
                  "language", "restriction");
    derivedType.setFacet(11, false, 
                         "[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*"); 
    builtInTypes.put("language", derivedType);
    builtInArray[37] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("token"), 
                  "NMTOKEN", "restriction");
    derivedType.setFacet(11, false,"\\c+");
    builtInTypes.put("NMTOKEN", derivedType);
    builtInArray[40] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("token"), 
                  "Name", "restriction");
    derivedType.setFacet(11, false, "\\i\\c*");
    builtInTypes.put("Name", derivedType);
    builtInArray[42] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get(DECIMAL), 
                  "integer", "restriction");
    // Set after derivation; every integer type derived below copies it.
    derivedType.setFlag(32);   
    derivedType.setFacet(11, false, "[^//.]+");
    derivedType.setFacet(6, false, "0");
    builtInTypes.put("integer", derivedType);
    builtInArray[22] = derivedType;

     derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("Name"), 
                  "NCName", "restriction");
    derivedType.setFacet(11, false, "[\\i-[:]][\\c-[:]]*");
    builtInTypes.put("NCName", derivedType);
    builtInArray[43] = derivedType;
    // ID, IDREF and ENTITY all restrict NCName; ID and IDREF add the flags that make validateValue
    // register IDs and ID references.
    XSDSimpleType b = (XSDSimpleType)builtInTypes.get("NCName");

    derivedType = derivedFrom(b, "ID", "restriction");
    derivedType.setFlag(8);
    builtInTypes.put("ID", derivedType);
    builtInArray[38] = derivedType;

    derivedType = derivedFrom(b, "IDREF", "restriction");
    builtInTypes.put("IDREF", derivedType);
    derivedType.setFlag(16);
    builtInArray[39] = derivedType;

    derivedType = derivedFrom(b, "ENTITY", "restriction");
    builtInTypes.put("ENTITY", derivedType);
    builtInArray[41] = derivedType;
    
    XSDSimpleType intt = (XSDSimpleType)builtInTypes.get("integer");
    derivedType = derivedFrom(intt, "nonPositiveInteger", "restriction");
    derivedType.setFacet(3, false, "0");
    builtInTypes.put("nonPositiveInteger", derivedType);
    builtInArray[23] = derivedType;

    derivedType = derivedFrom(intt, "long", "restriction");
    // int, short and byte below each restate both bounds inside their base's range.
    derivedType.setFacet(1, false, "-9223372036854775808");
    derivedType.setFacet(3, false, "9223372036854775807");
    builtInTypes.put("long", derivedType);
    builtInArray[24] = derivedType;

    derivedType = derivedFrom(intt, "nonNegativeInteger", "restriction");
    derivedType.setFacet(1, false, "0");
    builtInTypes.put("nonNegativeInteger", derivedType);
    builtInArray[25] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("nonPositiveInteger"), 
                  "negativeInteger", "restriction");
    derivedType.setFacet(3, false, "-1");
    builtInTypes.put("negativeInteger", derivedType);
    builtInArray[26] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("long"), "int", "restriction");
    derivedType.setFacet(1, false, "-2147483648");
    derivedType.setFacet(3, false, "2147483647");
    builtInTypes.put("int", derivedType);
    builtInArray[27] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("int"), "short", "restriction");
    derivedType.setFacet(1, false, "-32768");
    derivedType.setFacet(3, false, "32767");
    builtInTypes.put("short", derivedType);
    builtInArray[28] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("short"), "byte", "restriction");
    derivedType.setFacet(1, false, "-128");
    derivedType.setFacet(3, false, "127");
    builtInTypes.put("byte", derivedType);
    builtInArray[29] = derivedType;

    derivedType = 
      derivedFrom( (XSDSimpleType)builtInTypes.get("nonNegativeInteger"), 
                   "unsignedLong", "restriction");
    derivedType.setFacet(3, false, "18446744073709551615" );
    builtInTypes.put("unsignedLong", derivedType);
    builtInArray[30] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType) builtInTypes.get("nonNegativeInteger"), 
                  "positiveInteger", "restriction");
    derivedType.setFacet(1, false, "1");
    builtInTypes.put("positiveInteger", derivedType);
    builtInArray[31] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType) builtInTypes.get("unsignedLong"), 
                  "unsignedInt", "restriction");
    derivedType.setFacet(3, false, "4294967295" );
    builtInTypes.put("unsignedInt", derivedType);
    builtInArray[32] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("unsignedInt"), 
                  "unsignedShort", "restriction");
    derivedType.setFacet(3, false, 
                         "65535" );
    builtInTypes.put("unsignedShort", derivedType);
    builtInArray[33] = derivedType;

    derivedType = 
      derivedFrom((XSDSimpleType)builtInTypes.get("unsignedShort"), 
                  "unsignedByte", "restriction");
    derivedType.setFacet(3, false, 
                         "255" );
    builtInTypes.put("unsignedByte", derivedType);
    builtInArray[34] = derivedType;

    // NMTOKENS restricts an unnamed list of NMTOKEN with minLength 1, while IDREFS and ENTITIES
    // are named lists with no length facet.
    XSDSimpleType listOfNMTOKEN = 
      derivedFrom((XSDSimpleType)builtInTypes.get("NMTOKEN"), null, "list");
    derivedType = derivedFrom(listOfNMTOKEN, "NMTOKENS", "restriction");
    derivedType.setFacet(9, false, "1");
    builtInTypes.put("NMTOKENS", derivedType);
    builtInArray[46] = derivedType;

    derivedType = derivedFrom ((XSDSimpleType)builtInTypes.get("IDREF"), "IDREFS", "list");
    builtInTypes.put("IDREFS", derivedType);
    builtInArray[44] = derivedType;
    derivedType = derivedFrom ((XSDSimpleType)builtInTypes.get("ENTITY"), "ENTITIES", "list");
    builtInTypes.put("ENTITIES", derivedType);
    builtInArray[45] = derivedType;


    // END DERIVED TYPES
    XSDSimpleType base = (XSDSimpleType)builtInTypes.get(DURATION);
    // Built after the main block but before the id loop, so they still get ids 20 and 21 and the
    // namespace.
    derivedType = derivedFrom(base, "yearMonthDuration", "restriction");
    derivedType.setFacet(11, false, "[^DTHS]+");
    derivedType.setFlag(64);
    builtInTypes.put("yearMonthDuration", derivedType);
    builtInArray[20] = derivedType;

    derivedType = derivedFrom(base, "dayTimeDuration", "restriction");
    derivedType.setFacet(11, false, "\\-?P([0-9]+D)?(T.+)?");
    derivedType.setFlag(128);
    builtInTypes.put("dayTimeDuration", derivedType);
    builtInArray[21] = derivedType;

    } catch (Exception e) {// not reached for the built-in definitions
    }


    // Copied once all names exist; later additions to builtInTypes do not appear in it.
    builtInTypesHashtable.putAll(builtInTypes);
    typeIdTable = new HashMap(50);
    yearMonthDuration = builtInArray[20];
    dayTimeDuration = builtInArray[21];
    // Every index 0 to 46 gets the XML Schema namespace, its index in the TYPE_FLAGS bits, a QName
    // entry and its bltToPrim mapping.
    for (int i=0; i < builtInArray.length; i++){
      t = builtInArray[i];
      t.targetNS = "http://www.w3.org/2001/XMLSchema";
      // Types derived later copy these bits through setBaseType.
      t.setFlag(( i << 16) );
      typeIdTable.put(t.getQName(), new Integer(i) );
      if (i <= 22) 
        bltToPrim[i] = i;
      else if (i <= 34) 
        bltToPrim[i] = 22;
      else if (i <= 43) 
        bltToPrim[i] = 1;
      else 
        bltToPrim[i] = 0;
    }
  } // static initializer end

  /**
   * Empty text, a colon or non-name-start first character, or a colon later fails: "a1" passes,
   * "a:b" and "1a" do not.
   */
  static boolean isNCName(String text) { 
    if (text.equals(""))
      return false;
    char c = text.charAt(0);
    if (!XMLUtil.isFirstNameChar(c) || c == ':') 
      return false;
   int length = text.length();
    for (int index = 1; index < length; index++) {
      c = text.charAt(index);
      if (c == ':' || !XMLUtil.isNameChar(c)) 
        return false;
    }
    return true;
  }

  /**
   * Checks the characters of a URI reference; the URI syntax itself is
   * not parsed.
   */
  public static boolean isURI(String text) { 
    char c;
    boolean containsFraq = false;
    int length = text.length(), val = 0; 
    for (int i=0; i < length; i++) {
      c = text.charAt(i);
      // Code points below 160 are checked in the table, and a second '#' fails; 160 up to 0xd7ff
      // pass unchecked.
      if (c < 160) { // look up the table of allowed ASCII characters
        val = LEGAL_ASCII_CHARACTERS[ (int)c];
        if (val == ' ') 
          return false;
        if (c == '#') { 
          if (containsFraq == true)   // only one fragment separator
            return false;
          containsFraq = true;
        }
      } else if (c > 0xd7ff) {
        // From 0xf900 only up to 0xfdcf and 0xfdf0 to 0xffef pass; 0xdc00 through 0xf8ff all fail.
        if (c >= 0xf900) {
          if ((c > 0xfdcf) && ! (c >= 0xfdf0 && c <= 0xffef)) 
            return false;
        } else if (c >= 0xdc00) {      
          return false; // Unmatched UTF16 low surrogate.
        } else { 
          // If d800 <= c < dc00, then this is the start of a UTF-16 pair.
          if ((i + 1) >= length)
            return false;            // Unmatched UTF16 high surrogate.
          char c_low = text.charAt(i + 1);
          if (c_low < 0xdc00 || c_low >= 0xe000)
            return  false; // Malformed UTF-16 surrogate pair.
          // Subtraction binds before the shift: 0xd800 with 0xdc00 gives 0x10000, and 0xdbff with
          // 0xdfff gives 0x10ffff.
          int full_value = (c - 0xd800 << 10) + (c_low - 0xdc00) + 0x10000;
          // Code points above 0xEFFFD fail, as do those whose low 16 bits exceed 0xfffd, such as
          // 0x1fffe.
          if (full_value > 0xEFFFD) 
            return false;
          val = full_value & 0x0000FFFF; // get last 16 bits
          if (val > 0xfffd) 
            return false;
          // The low surrogate is consumed with its high one.
          i++; // skip next character
        } 
      }
    }
    return true;
  }

}
