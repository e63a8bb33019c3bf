package oracle.xml.shade.parser.schema;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.util.FastVector;

/**
 * This class represents a xsd:complexType definition within a 
 * XML Schema segment.
 */
public class XSDComplexType extends XSDNode {

  private XSDSchemaDefaults defaults;
  // contents of the type definition
  //

  // the xsd:group definition
  XSDGroup group;

  // the local type group that is inlined - this has to be put into a group
  // wrapper after the parsing
  XSDGroup typeGroup;

  // local attribute group
  XSDAttrGroup attrGroup;

  // a base simple type definition, if the content is simpleContent
  XSDSimpleType simpleType;
  //
  // boolean flags container
  BitSet properties;

  // true if the content type is simpleType
  boolean simpleContent;

  // the content type flag
  int content;

  // derived by value, either #undef if no derivation, "restriction",
  // or "extension" 

  String derivedBy;
  
  // the references
  //

  // reference namespace uri 
  String refNamespace;
  // reference name
  String refLocalname;
  // targetnamespace of including schema
  // used during redef to resolve element/type references.
  String includingNS;

  // base type node, in case of derivation and derived type
  // is defined at the top level. This is initialized by either
  // reference resolution or at the end of parsing.
  XSDNode base;

  // reference resolution state of this type definition
  int refState;

  // true if this definition originated from a parsed document
  boolean parsed;

  // the anyType definition
  static XSDComplexType urType;

  // block bits 0-2 set
  static BitSet BlockAll;
  // final bits 3-6 set
  static BitSet FinalAll;
  // no bits set
  static BitSet BFNONE;
  
  static {
    // The urType must be fully built, with its group post-processed and its path table built,
    // before any other type compares against it or derives from it. An exception here is
    // swallowed, which leaves urType and the BitSet constants null.
    try {
      XSDComplexType t = new XSDComplexType();
      t.initTypeGroup(0);
      t.name = "anyType";
      t.targetNS = "http://www.w3.org/2001/XMLSchema";
      XSDAny any = new XSDAny();
      // This large value is also used as maxOccurs in initTypeGroup, so it serves as the unbounded
      // occurrence count.
      any.setMaxOccurs(2147483640);
      any.setMinOccurs(0);
      any.setProcessContents("lax");
      t.typeGroup.addParticleNode(any);

      // Attribute wildcard for anyType, processed laxly like the element wildcard above.
      XSDAny anyAttr = new XSDAny(7);
      anyAttr.setProcessContents("lax");
      t.attrGroup.setWildcard(anyAttr);
      t.setContent("mixed");
      t.postProcess(new FastVector(4), new Hashtable(10), null);
      t.group.buildPathTable(null, null, 0);
      t.defaults =  null;
      urType = t;
      BlockAll = new BitSet(8);
      FinalAll = new BitSet(8);
      BFNONE = new BitSet(8);
      BlockAll.set(0);
      BlockAll.set(1);
      BlockAll.set(2);
      FinalAll.set(3);
      FinalAll.set(4);
      FinalAll.set(5);
      FinalAll.set(6);
    }
    catch (Exception ex) {
      // ignore
    }
  }

  /**
   * Static call to initialize the urType.
   */
  public static void init() throws XSDException {
    ; // nothing
  }

  XSDComplexType() {
    nodeType = 1;
    base = null;
    derivedBy = "#undef";
    // Seven means the base is still an unresolved reference, as set by setBaseRef; setBaseType and
    // this constructor use six.
    refState = 6;
    // Twenty-one is none of the codes 10 to 13 that setContent assigns, so print writes no content
    // line until the content is set.
    content = 21;
    attrGroup = new XSDAttrGroup(6);
    attrGroup.parent = this;
    properties = new BitSet(8);
    parsed = true;
  }

  // Called to set schema default values for this node.
  //
  void setSchemaDefaults(XSDSchemaDefaults val) {
    defaults = val;
  }

  // Called to get any schema default values for this node
  //
  XSDSchemaDefaults getSchemaDefaults() {
    return defaults;
  }

  /**
   * Initializes to a new type group.
   * This is used by the extension and restriciton to shortcut the initial
   * set up. The order is the compositor order constant.
   */

  void initTypeGroup(int order) {

    typeGroup = new XSDGroup();
    typeGroup.order = order;
    // Order 0 gets exactly one occurrence; order 1 gets zero to unbounded. Any other order keeps
    // the XSDGroup defaults.
    if (order == 0) {
        typeGroup.minOccurs = 1;
        typeGroup.maxOccurs = 1;
    }
    else if (order == 1) {
      typeGroup.minOccurs = 0;
      typeGroup.maxOccurs = 2147483640;
    }

    typeGroup.parent = this;
  }

  void setTypeGroup(XSDGroup inlineGroup) {
    typeGroup = inlineGroup;
    typeGroup.parent = this;
  }

  /**
   * Gets the local simple type if it exists.
   */
  public XSDSimpleType getSimpleType() {
    return simpleType;
  }
    
  /*
   * Gets the base unredefined type (named type)
   */
  public XSDNode getNamedBaseType() {
    // A named type or the urType ends the walk; an anonymous type defers to its base.
    if ((name != null) || (this == urType))
      return this;
    
    if (base != null)
      return base.getNamedBaseType();
    
    return null;
    
  }
  
  /**
   * Post processes the group. This attaches every element/wildcard/
   * group to the respective parent. Also note that only a local type
   * group or a type group can exists.
   */
  int postProcess(FastVector stack, Hashtable visit, XMLSchema schema)
    throws Exception {
    // The urType is post-processed once in the static initializer; skipping it here keeps that
    // shared instance from being rebuilt.
    if (this == urType) return 0;
    // The wrapper group is created only once, so repeated calls reuse the first wrapper and only
    // redo attribute resolution and group post-processing.
    if (group == null) {
      group = new XSDGroup();
      group.topGroup = true;
      group.parent = this;
      group.order = 0;
      group.minOccurs = 1;
      group.maxOccurs = 1;
      
      if (typeGroup == null) {
	// Set the local simple type as the monolithic element.
        if (simpleType != null) {

	  // The simple content type must resolve its derivation before it is placed in the wrapper
	  // group as the single content node.
	  simpleType.parseDerivation(schema);
          group.nodeVector.add(simpleType);
          // vectorSize has to be kept in step by hand because this adds to nodeVector directly
          // instead of going through addParticleNode.
          group.vectorSize = group.nodeVector.size();
        }
      }
      else {
        group.addParticleNode(typeGroup);
      }
    }
    this.resolveAttrGroup(schema);
    // The identity comparison with "restriction" works because setDerivedBy interns its value and
    // string literals are interned. The base is cast to XSDComplexType, so a restriction here
    // assumes a complex base.
    if (derivedBy == "restriction" && base != null
        && !this.isValidRestriction((XSDComplexType)base))
        throw new XSDException(24226,
                               base.name, domNode);
      
    group.postProcess(stack, visit, schema);
    return 0;
  }
  

  /*
   * In order to get a table size we sum up the table sizes of all the
   * contents and then proceed to remove one by one the content that's
   * sized above the limit. Since this method does not ever lower the
   * initial settings for SQLInline annotations or defaultTables
   * provided by the user, we only add different tables when some
   * element is mapped differently and add an occurs SQLInline to false.
   */

  int getSQLTableSize(int limit) {
    
    // contentSize acts as a per-pass memo: positive means already sized, negative means sizing is
    // in progress, so a recursive type counts as one table instead of recursing without end.
    if (contentSize > 0) // we've been called already this pass
      return contentSize;
    else
      if (contentSize < 0) // this is a recursive type, we unroll once
          return 1;
      
    // Mark as in progress before visiting children, so a cycle back to this type returns 1 at the
    // check above.
    contentSize = -1;
    
    XMLElement domE = domNode;
    
    if (isTopLevel()) {
      inUsed = true;
      XSDNode base = getBaseType();
      if (base.isTopLevel() && base instanceof XSDComplexType) 
        base.getSQLTableSize(limit);
    } 

    // children elements
    int sum_size = attrGroup.getVectorSize(); // add room for attrs

    if (simpleContent)
      sum_size++;
    else if (group != null && group.elemList != null) {
      FastVector elementVector = group.elemList;
      int vectorSize = elementVector.size();
      XSDNode tmpList[]  = new XSDNode[vectorSize];
      int childSize;
      int max = 0; // max SQL table size, start with 0
      int maxIdx=-1;

      // for each child element and attr see if it's "large" - if so
      // then do getSQLTableSize(limit) on it - if this returns 
      // something > limit -> put SQLInline annotation to false
      XSDNode n;
      for (int i=0; i < vectorSize; i++) {
        tmpList[i] = n = (XSDNode)elementVector.elementAt(i);
        if (n instanceof XSDElement) {
          XSDElement e = (XSDElement)n;
          e.getChildElements();
          XMLSchema sch = getOwnerSchema();
          if (e.refState == 0) {
            XSDElement ref = (XSDElement)
              sch.getComponent(e.refNamespace, e.refLocalname,
                               3);
            ref.inUsed = true;
            int c = e.getContent();
            // skip text-only (11) and empty (10) content
            if (sch.annoFlag >= 2 && c != 11 &&
                c != 10 ) {
              XMLElement refE = ref.domNode;
              XMLDocument doc= (XMLDocument) refE.getOwnerDocument();
              String defTab = refE.getAttributeNS("http://xmlns.oracle.com/xdb",
                                                  "defaultTable");
              // Keep a user-supplied defaultTable; only generate a name when it is absent or
              // empty.
              if (defTab == null || defTab.equals("")) {
                defTab = sch.newTableName(e.refLocalname)+"_TAB";
                refE.setAttributeNS("http://xmlns.oracle.com/xdb",
                                    "xdb:defaultTable",
                                    defTab);
              }
              XMLElement refL = e.domNode;
	      // The ref target is annotated only when annoFlag is at least 4, or when the referencing
	      // declaration lives in the same document as the referenced element.
	      if (sch.annoFlag >= 4 || refL.getOwnerDocument()==doc){
                refL.setAttributeNS("http://xmlns.oracle.com/xdb",
                                    "xdb:SQLInline",
                                    "false");
    
                refL.setAttributeNS("http://xmlns.oracle.com/xdb",
                                    "xdb:defaultTable",
                                    defTab);
                e.contentSize = 1;
              }
	    }
          } else if (e.isTopLevel()) {
            e.inUsed = true;
            XMLElement grLocal = e.domNode;
            String defTab = 
              grLocal.getAttributeNS("http://xmlns.oracle.com/xdb",
                                     "defaultTable");
            if (defTab==null || defTab.equals(""))
              grLocal.setAttributeNS("http://xmlns.oracle.com/xdb",
                                     "xdb:defaultTable",
                                     sch.newTableName(e.getName())+"_TAB");
          }
          XSDNode r = e.getType();
          if (r instanceof XSDComplexType && r!=urType && r.isTopLevel())
             r.getSQLTableSize(limit);
       }
        childSize = tmpList[i].getSQLTableSize(limit);
        sum_size += childSize;
        if (childSize > max) {
          max=childSize; // store size
          maxIdx=i;      // store index of element with the largest table
        }
      }

      // so that we have the sum of the element tables 

      while (sum_size > limit) {
        // maxIdx stays -1 when no child has a size above zero, and keeps a cleared slot when no
        // child is left to move out, so the loop stops in either case.
        if (maxIdx < 0 || tmpList[maxIdx] == null)
          break;
        XMLElement e = tmpList[maxIdx].domNode;
        if (e != null) {
          e.setAttributeNS("http://xmlns.oracle.com/xdb",
                           "xdb:SQLInline","false");
          tmpList[maxIdx].contentSize = 1;
        }
        tmpList[maxIdx]=null; // clear from consideration next time
        // The removed child still needs one slot for its out-of-line reference, hence the +1.
        sum_size = sum_size - max +1; //adjust table size
        // now we figure out the next element with the largest table
        max=0;
        // Sizes are memoized in contentSize, so calling getSQLTableSize again here only reads
        // cached values for children already sized.
        for (int j=0; j<vectorSize; j++) 
          if (tmpList[j] != null && max< tmpList[j].getSQLTableSize(limit)) {
            max=tmpList[j].getSQLTableSize(limit);
            maxIdx=j;
          }
      } // while size > limit
    } //
    contentSize = sum_size;
    return contentSize;
  }


  /**
   * Check if this is a valid restriction relative to base.
   * A special case is urType, which is allowed to
   * be restriction of anything.
   */
  boolean isValidRestriction(XSDComplexType base) {

    if (base == urType)
        return true;

    // Make sure the attrGroups are valid.
    if (!(attrGroup.isValidRestriction(base.attrGroup)))
         return false;

    // With simple content on both sides, the simple types alone decide the result; BFNONE blocks
    // no derivation method.
    if (simpleContent && base.simpleContent)
      return simpleType.isDerivedFrom(base.simpleType,BFNONE);
    // Empty content may only restrict a base that can itself be empty, and mixed content requires
    // a mixed base.
    if ((content == 10) &&
        !base.isEmptiable())
      return false;
    if ((content == 13) &&
        (base.content != 13))
      return false;

    return true;
  }
    
  public XSDGroup getGroup() {
    return group;
  }

  public XSDNode[] getChildElements() {

    // The urType has no owner schema, so the path table step is skipped for it; its path table was
    // built in the static initializer.
    if (this != urType) {
    // fast resolution and path building
    XMLSchema xsdSchema = getOwnerSchema();
    if (!xsdSchema.isPathTableBuilt()) {
      try {
        xsdSchema.buildSchemaPathTable();
      } catch (Exception e) {
	// A failure while building the path table is reported as null, the same as having no child
	// elements.
	return null;
      }
    }
    }

    FastVector elemList = group.elemList;
    if (elemList == null)
      return null;
    int size = elemList.size();
    XSDNode children[] = new XSDNode[size];

    for (int i=0; i < size; i++)
      children[i] = (XSDNode)elemList.elementAt(i);

    return children;
  }

  // resolve the attribute group references
  //

  void resolveAttrGroup(XMLSchema schemaObj) throws XSDException {

    attrGroup.resolveGroup(schemaObj);
  }

  /**
   * For internal use only.
   */
  public XSDGroup getTypeGroup() {
    return typeGroup;
  }

  /**
   * For internal use only.
   */
  XSDAttrGroup getAttrGroup() {
    return attrGroup;
  }

  void setBaseRef(String namespace, String qname) {

    refLocalname= qname;
    refNamespace = namespace;
    refState = 7;
  }

  void setBaseType(XSDNode nd) {
    base = nd;
    refState = 6;
  }
  
  /**
   * Gets the base type if this is a derivation from another type.
   */
  public XSDNode getBaseType() {
    return base;
  }

  /**
   * The reference local name for use by the type resolver.
   */
  public String getRefLocalname() {
    return refLocalname;
  }

  /**
   * Sets the derivation method.
   */
  void setDerivedBy(String derivation) throws XSDException {

    // Interning lets derivedBy be compared by identity throughout this class.
    String value = derivation.intern();
    if (value == "restriction" || value == "extension") {
      derivedBy = value;
      attrGroup.restriction = (value=="restriction");
    }
    else
        throw new XSDException();
  }

  /**
   * Sets content mode.
   */
  void setContent(String contentvalue) throws XSDException {

    String value  = contentvalue.intern();
    if (value == "textOnly")  
      content = 11;
    else if (value == "mixed")
      content = 13;
    else if (value == "elementOnly")
      content = 12;
    else if (value == "empty")
      content = 10;
    else
      throw new XSDException();
  }

  /**
   * Sets the mixed flag
   */
  void setMixedContent(boolean val) {
    if (val)
      content = 13;
    else
      content = 12;
  }

  /**
   * Gets the content type flag.
   */
  public int getContent() {
    return content;
  }

  /**
   * Retrieves properties of this complexType.
   * Overrides XSDNode's implementation, since the semantics differ slightly.
   */
  BitSet getProperties() {
    return properties;
  }

  /**
   * Sets abstract property. By default, complexType is not abstract.
   */
  void setAbstract(boolean val) {
    if (val)
      properties.set(7);
  }

  void setSimpleContent(boolean val) {
    simpleContent = val;
  }
    
  /**
   * Indicates if the node has been parsed from an underlying document.
   */
  boolean isParsed() {
    return parsed;
  }

  /**
   * Checks if the type is abstract. By default, a type is not abstract.
   */
  public boolean isAbstract() {
    return properties.get(7);
  }

  /**
   * isSimpleContent determines if the content type is simple.
   */
  public boolean isSimpleContent() {
    return simpleContent;
  }

  /**
   * isEmptiable is not part of the API. This was created for the
   * restriction derivation, as well as when the type is used.
   * Simple content and empty content are emptiable. Otherwise, the
   * type is emptiable if the typeGroup is emptiable or absent.
   */
  boolean isEmptiable() {

    if (simpleContent)
      return true;
    
    if (content == 10)
      return true;

    if (typeGroup != null)
      return typeGroup.isEmptiable();
    else
      return true;
  }

  /**
   * Retrieves element set that is a part of this definition.
   * The elements and wildcards form the model group. As such,
   * this is the set of elements that are in the model, but have
   * not been declared explicitly.
   */
  public XSDNode[] getElementSet() {
    if (typeGroup != null) {
      Vector v = typeGroup.getNodeVector();
      XSDNode[] set = new XSDNode[v.size()];
      v.copyInto(set);
      return set;
    }
    else return null;
  }

  /**
   * Retrieves the element set of the base type
   */
  public XSDNode[] getBaseElementSet() {

    if (base != null && base instanceof XSDComplexType) {
      XSDGroup baseGroup = ((XSDComplexType)base).getTypeGroup();
      if (baseGroup == null)
        return null;
      Vector v = baseGroup.getNodeVector();
      XSDNode[] set = new XSDNode[v.size()];
      v.copyInto(set);
      return set;
    }
    else return null;
  }

  /**
   * Retrieves attribute set that is a part of this definition.
   */
  public XSDNode[] getAttributeSet() {
    int numAttrs = attrGroup.length();
    if (attrGroup.wildcard != null) numAttrs++;

    XSDNode[] set = new XSDNode[numAttrs];
    if (numAttrs > 0) {
      // The last slot is kept for the wildcard when there is one; otherwise it takes the last
      // attribute.
      for (int i = 0; i< numAttrs -1; i++)
	set[i] = new XSDElement((XSDAttribute)attrGroup.item(i));
      if (attrGroup.wildcard != null)
	set[numAttrs -1] = attrGroup.wildcard;
      else set[numAttrs -1] = new XSDElement((XSDAttribute)attrGroup.item(numAttrs-1));
    }
    return set;
  }
  /**
   * Retrieves the attribute declarations that are a part of this definition.
   */
  public XSDAttribute[] getAttributeDeclarations() {
    
    int numAttrs = attrGroup.length();
    XSDAttribute[] set = new XSDAttribute[numAttrs];
    // The copy takes the first length() entries of nodeVector, so the result is only correct if
    // the declarations sit at the front of that array.
    System.arraycopy(attrGroup.nodeVector, 0, set, 0, numAttrs);
    return set;
	
  }
  /**
   * Retrieves a specific attribute declaration by URI and name
   */
  public XSDAttribute getAttributeDeclaration(String uri, String aname) {
    // A null URI is looked up as the empty namespace.
    if (uri == null) uri = "";
    return attrGroup.getAttributeDeclaration(uri, aname);
  }

  /**
   * Retrieves the attribute wildcard if present
   */
  public XSDAny getAttributeWildcard() {
    return attrGroup.wildcard;
  }
  
  /**
   * Retrieves the base attribute set.
   */
  public XSDNode[] getBaseAttributeSet() {

    // Checking for a self-referencing base stops the recursion into getAttributeSet from looping.
    if (base == this) return null;

    if (base != null && base instanceof XSDComplexType) {
      return ((XSDComplexType)base).getAttributeSet();
    }
    else return null;
  }

  public short getDerivationMethod() {
    if (derivedBy == "restriction")
      return 2;
    else if (derivedBy == "extension")
      return 1;
    else return 0;
  }

  public String getDerivedMethod() {
      return derivedBy;
  }

  /**
   * Returns true if this type is the urType itself.
   */
  public boolean isUrType() {
    if (this == urType)
      return true;
    else return false;
  }

  /**
   * Checks if this type is derived from the given type.
   */
  boolean isDerivedFrom(XSDNode other, BitSet derivation) {

    boolean res= false;
    // We must check each type in the base until
    // either urType bubbles up or we finish the derivation chain.
    // 
    // We know "a priori" that only restriction or extension is allowed.
    //

      XSDComplexType temp = this;
      boolean foundRestriction=false;
      boolean foundExtension=false;
      while (temp != null) {

        if (temp == other) {
            // Reaching the target fails if a step of a blocked kind was passed on the way: bit 2
            // blocks restriction and bit 1 blocks extension.
            if ((foundRestriction && derivation.get(2))
                || (foundExtension && derivation.get(1)))
                return false;
          return true;
          }

        XSDNode base = temp.getBaseType();
        // we may have base pointing to a simple type, and in that case
        // we refer to the XSDSimpleType method and just return its
        // result.
        if (base instanceof XSDSimpleType)
          return ((XSDSimpleType)base).isDerivedFrom(other, derivation);

        // These flags read temp's derivedBy, so each step records its own method.
        if (temp.derivedBy == "restriction") foundRestriction = true;
        if (temp.derivedBy == "extension") foundExtension = true;

        // the second clause of the below if-statement is here to handle
        // the situation when this==urType and urType.base==urType;
        if (base!=null && temp!=base) { //else we'd go into an infinite loop
        // we have a complex type derived type - we need to add the derived
        // method properties and go for another round until urType.
          temp = (XSDComplexType)base;
          // The properties of each base are merged into the caller's derivation set, so the
          // caller's BitSet is changed by this call.
          derivation.or(temp.getProperties());
        }
        else return false;
      }
      return res;
  }
    
  /**
   * Performs the substitutability test. Walks the base chain, failing
   * on a restriction step when block is set and on an extension step
   * when fina is set.
   */
  boolean isSubstitutableFor(XSDNode source, boolean block, boolean fina)
  {
    if (this == source) // basic test, if the types are identical then we can
      return true;     // go for it!
    else if (block && derivedBy == "restriction")
      return false;
    else if (fina && derivedBy == "extension")
      return false;
    else if (base != null && this != urType) {
      // The check recurses up the base chain until it reaches the source or the urType.
      return base.isSubstitutableFor(source, block, fina);
    }

    return false;
  }

  String getBlockString() {

    // Bit 1 alone gives "extension", bit 2 alone gives "restriction", and both give "#all".
    if (properties.get(1))
      if (properties.get(2))
        return "#all";
    else return "extension";
    else if (properties.get(2))
      return "restriction";
    else return "";
  }

  String getFinalString() {

    // Bits 3 and 4 are the final flags for extension and restriction.
    if (properties.get(3)) // f-extension
      if (properties.get(4)) // f-restriction
        return "extension restriction";
      else return "extension";
    else if (properties.get(4))
      return "restriction";
    else return "";
  }

  /**
   * Prints out the form values.
   */ 
  void print(int level) {
    printSTag(level);
    if (isAbstract())
      System.out.println(indent(level)+"abstract = true");
    else System.out.println(indent(level)+"abstract = false");

    switch (content) {
    case 10:
      System.out.println(indent(level)+"content = "+"empty");
      break;
    case 11:
      System.out.println(indent(level)+"content = "+"textOnly");
      break;
    case 12:
      System.out.println(indent(level)+"content = "+"elementOnly");
      break;
    case 13:
      System.out.println(indent(level)+"content = "+"mixed");
      break;
    }

    if (derivedBy != "#undef")
      System.out.println(indent(level)+"derivedBy = "+derivedBy);
    String property = getBlockString();
    if (!property.equals(""))
        System.out.println(indent(level)+"block ="+property);
    property = getFinalString();
    if (!property.equals(""))
        System.out.println(indent(level)+"final ="+property);

    if (refLocalname != null) {
      System.out.print(indent(level)+"ref = "+refNamespace);
      System.out.println(":"+refLocalname);
    }
    printSTagEnd(level);

    super.printAnnotation();
    
    if (attrGroup != null)
      attrGroup.print(level+3);
    if (typeGroup != null)
      typeGroup.print(level+3);
    if (simpleType != null)
      simpleType.print(level+3);
    printETag(level);
  }
}
