/*
 * Represents one schema element declaration, or an attribute recast as an element, holding either
 * a complex or a simple type (chosen by type), occurrence bounds, default and fixed values, block,
 * final and abstract bits, substitution group members and identity constraints. Element
 * references, type references and substitution group heads are first recorded as qualified names
 * with a pending state. They are later resolved against an XMLSchema by resolveReference,
 * resolveTypeReference and resolveSubstitutionGroup. postProcess and buildPathTable flip the
 * inherited isClean flag between passes, while buildPaths and addPath record path indexes per
 * qualified name. The public queries for content, attributes, children, siblings, parents and
 * enumerations all read the resolved type.
 */
package oracle.xml.shade.parser.schema;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.util.FastVector;

public class XSDElement extends XSDNode implements XSDParticleNode, XSDTypeConstants {
    int qualified; // 0: not qualified; 1:qualified
    XSDSimpleType simpleType;
    XSDComplexType complexType;
    int type; // 1: complex type, 2: simple type
    /**
     * This pair is shared by element references (setRef) and type references (setTypeRef);
     * refState tells which of the two it currently names.
     */
    String refNamespace;
    String refLocalname;
    int refState; 
    // 0: element reference resolved. 1: element reference not yet resolved.
    // 2: no pending type reference. 3: type reference not yet resolved.
    String defaultVal, fixedVal;
    int minOccurs, maxOccurs;
    /**
     * Bit indexes as read by getBlockString, getFinalString and isAbstract: 0, 1 and 2 are block
     * substitution, extension and restriction; 3 and 4 are final extension and restriction; 7 is
     * abstract.
     */
    BitSet properties; 
    // block (substitution, extension, restriction), final (extension, restriction) and abstract flags
    boolean bNillable;
    /**
     * Members are appended by addToSubstitutionGroup; resolveReference makes a referencing element
     * point at the same Vector object as the referenced declaration.
     */
    Vector equivClass;
    String equivRefNamespace, equivRefLocalname;
    /**
     * 5 means a substitutionGroup head is recorded but not yet resolved; 4 means nothing is
     * pending or resolution has already started.
     */
    int equivRefState;

    /**
     * Created lazily by addIdentity, so it stays null for elements without identity constraints.
     */
    Vector identities;

    String expandedName;
    FastVector ptable; // path table
    /**
     * Read by resolveSubstitutionGroup: while false, the element takes over the head's type
     * instead of having its own type checked.
     */
    boolean seenType; // has seen type attribute

    /**
     * After resolveReference, holds the referencing declaration's own annotation, because the
     * annotation field is then replaced by the referenced declaration's one.
     */
    XSDAnnotation refAnnotation;

    /* Element Default constructor */
    XSDElement() {
        init();
    }

    XSDElement(String tns, String lname) {
        super(tns, lname);
        init();
    }

    /* Element Constructor */
    XSDElement(int ntype) {
        init();
        this.nodeType = ntype;
    }

    /* Attribute Constructor */
    XSDElement(XSDAttribute attrib) {
        this(4);
        this.simpleType = attrib.simpleType;
        this.complexType = null;
        this.type = 2;
        this.minOccurs = attrib.minOccurs;
        this.maxOccurs = 1;
        this.name = attrib.name;
        this.qualified = attrib.qualified;
        this.defaultVal = attrib.defaultVal;
        this.fixedVal = attrib.fixedVal;
        this.parent = attrib.parent;
        this.refLocalname = attrib.refLocalname;
        this.refNamespace = attrib.refNamespace;
        this.refState = attrib.refState;

    }

    void addIdentity(XSDIdentity id) {
        if (identities == null) {
            identities = new Vector(10);
        }
        identities.addElement(id);
    }
    public boolean hasIdentityConstraints() { return identities != null && !identities.isEmpty(); }
    
    public boolean isEmptiable() { return minOccurs == 0; }

    public XSDIdentity[] getIdentities() {
        if (identities == null) {
            return null;
        }
        XSDIdentity ret[] = new XSDIdentity[identities.size()];
        identities.copyInto(ret);
        return ret;
    }

    /**
     * A null namespace is looked up as "" (no namespace); only complex-typed elements (type 1) can
     * declare attributes, so a simple-typed element returns null.
     */
    public XSDAttribute getAttributeDeclaration(String ns, String localName) {
        if(ns == null){ //continue processing at this time.
          ns = "";
        }
        
        if(localName == null){
          return null;
        }
        
        XSDAttribute type = null;
        if (this.type == 1) {
            type = complexType.getAttrGroup().getAttributeDeclaration(ns, localName);
        }
        return type;
    }

    public XSDAttribute[] getAttributeDeclarations() {
        XSDAttribute attr[] = null;
        if (this.type == 1) {
            attr = complexType.getAttributeDeclarations();
        }
        return attr;
    }

    /**
     * validates the value of the attribute with the specified name and
     * namespace declared under this element. Returns false if no such
     * attribute is declared.
     */
    public boolean validateAttr(String ns, String lname, String value) throws XSDException {
        XSDAttribute attr = getAttributeDeclaration(ns, lname);
        if (attr == null) {
            return false;
        }
        return attr.validateValue(value);
    }

    /**
     * returns an array of the element particles of this element's complex
     * type content model, or null if there are none.
     */
    public XSDNode[] getChildElements() {
        // If the group's element list has not been built yet, buildPathTable is run on the group
        // to fill it; any exception from that build makes this return null, as does a simple type.
        XSDNode result[] = null;
        if (this.type == 1) {
            XSDGroup grp = complexType.getGroup();
            FastVector vElem = grp.elemList;
            if (vElem == null) {
                try {
                    grp.buildPathTable(null, null, 0);
                } catch (Exception e) {
                    return null;
                }
                vElem = grp.elemList;
            }
            if (vElem == null) {
                return null;
            }
            int len = vElem.size();
            result = new XSDNode[len];
            for (int i = 0; i < len; i++) {
                result[i] = (XSDNode)vElem.elementAt(i);
            }
        }
        return result;
    }

    int getNIdentities() {
        if (identities == null) {
            return 0;
        }
        return identities.size();
    }

    /**
     * Sets name and targetNS to the referenced name at once, so the element is identified by that
     * qualified name even before resolveReference runs; refState 1 marks it pending.
     */
    void setRef(String tns, String lname) {
        this.refLocalname = lname.intern();
        this.refNamespace = tns.intern();
        this.refState = 1;
        this.name = refLocalname;
        this.targetNS = refNamespace;
    }

    /**
     * Unlike setRef, leaves name untouched; refState 3 tells resolveReference and
     * resolveTypeReference that a type lookup is still due.
     */
    void setTypeRef(String tns, String lname) {
        this.refLocalname = lname.intern();
        this.refNamespace = tns.intern();
        this.refState = 3;
    }

    /**
     * State 5 makes postProcess call resolveSubstitutionGroup later.
     */
    void setEquivClassRef(String tns, String lname) {
        this.equivRefLocalname = lname.intern();
        this.equivRefNamespace = tns.intern();
        this.equivRefState = 5;
    }

    public String getEquivClassRef() {
        return equivRefLocalname;
    }

    /**
     * Setting state 4 first stops the recursive call on a pending head from coming back into this
     * element. The head is resolved before its type is used. An element without its own type
     * inherits the head's type; otherwise its type must be substitutable under the head's final
     * bits 4 and 3. Abstract elements then return without joining any group. The loop walks the
     * head chain, e.g. A heads to B and B to C: A is offered to B, then to C. Each head whose
     * block-substitution bit 0 is clear gets A when A's type derives from the head's type.
     * Reaching this element again means a cycle (24297).
     */
    void resolveSubstitutionGroup(XMLSchema xs) throws XSDException {
        this.equivRefState = 4; // to avoid infinite loop in recursion
        XSDElement eRef = xs.getElement(this.equivRefNamespace, this.equivRefLocalname);
        XSDNode t1, t2 = getType();
        if (eRef != null) {
            if (eRef.equivRefState == 5) {
                /* this element references another element which hasn't been resolved */
                eRef.resolveSubstitutionGroup(xs);
            }
            if(!xs.isSameSchemaSet(eRef.getOwnerSchema())){
              throw new XSDException(24298, equivRefLocalname, domNode);
            }
            t1 = eRef.getType();
            BitSet props = eRef.getProperties();
            if (!seenType) {
                setType(t1);
                t2 = t1;
            } else {
                if (!t2.isSubstitutableFor(t1, props.get(4),
                                           props.get(3))) {
                    throw new XSDException(24541, name, domNode);
                }
            }
            // t2 is the derived type, t1 is the base type
            if (isAbstract()) {
                return;
            }
            while (eRef != null) {
                if (eRef == this) {
                    throw new XSDException(24297, name,domNode);
                }
                BitSet props2 = eRef.getProperties();
                if (!props2.get(0)) {
                    if (t2.isDerivedFrom(eRef.getType(), props2)) {
                        eRef.addToSubstitutionGroup(this);
                    }
                }
                if (eRef.equivRefLocalname != null) {
                    eRef = xs.getElement(eRef.equivRefNamespace,
                                         eRef.equivRefLocalname);
                } else {
                    break;
                }
            }
        } else {
            throw new XSDException(24002, equivRefLocalname, domNode);
        }
    }

    void addToSubstitutionGroup(XSDParticleNode xsdParticleNode) {
        this.equivClass.addElement(xsdParticleNode);
    }

    public int getRefState() {
        return refState;
    }

    /**
     * State 1 is an unresolved reference, so the annotation field is still its own; after
     * resolution (state 0) that field holds the referenced one and the own one sits in
     * refAnnotation; other states give null.
     */
    public XSDAnnotation getRefAnnotation() {
        if (refState == 1) {
            return annotation;
        } else if (refState == 0) {
            return refAnnotation;
        } else {
            return null;
        }
    }

    public Vector getSubstitutionGroup() {
        return equivClass;
    }

    /**
     * Depth-first search over this element and, recursively, each substitution group member,
     * matching on target namespace and local name. Members are cast to XSDElement, and a null ns
     * never matches because equals(null) is false.
     */
    public XSDElement findEquivClass(String ns, String lname) {
        String elName, tns = getTargetNS();
        elName = getName();
        if (tns.equals(ns) && elName.equals(lname)) {
            return this;
        }
        int len = equivClass.size();
        for (int i = 0; i < len; i++) {
            XSDElement ret = ((XSDElement)equivClass.elementAt(i)).findEquivClass(ns, lname);
            if (ret != null) {
                return ret;
            }

        }
        return null;
    }

    /**
     * Any value other than "qualified" yields unqualified (0).
     */
    void setForm(String form) {
        if (form.equals("qualified")) {
            this.qualified = 1;
        } else {
            this.qualified = 0;
        }
    }

    void setNillable(boolean b) {
        this.bNillable = b;
    }

    public boolean isNullable() {
        return bNillable;
    }

    public boolean isNillable() {
        return bNillable;
    }

    /* takes either 'true' or 'false' */
    void setAbstract(boolean b) {
        if (b) {
            this.properties.set(7);
        }
    }

    public boolean isAbstract() {
        return properties.get(7);
    }

    BitSet getProperties() {
        return properties;
    }

    void setDefault(String defaultVal) {
        this.defaultVal = defaultVal.intern();
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    public String getFixedVal() {
        return fixedVal;
    }

    /**
     * Once a reference is resolved (state 0), reports the referenced local name rather than the
     * name field.
     */
    public String getName() {
        if ((refState == 0) && (refLocalname != null)) {
            return refLocalname;
        } else {
            return name;
        }
    }

    public String getRefNamespace() {
        return refNamespace;
    }

    public String getRefLocalname() {
        return refLocalname;
    }

    int getForm() {
        return qualified;
    }

    /**
     * A resolved reference reports the referenced namespace. Otherwise a qualified element takes
     * its parent's target namespace, and an unqualified one gets "", e.g. a local element with
     * form unqualified is in no namespace.
     */
    public String getTargetNS() {
        if ((refState == 0) && (refNamespace != null)) {
            return refNamespace;
        } else {
            if (qualified == 1) {
                return parent.getTargetNS();
            } else {
                return "";
            }
        }
    }

    XSDNode getMatchingNode(XMLSchema schema, String tns, String lname) {
        return findEquivClass(tns, lname);
    }

    /**
     * Throws a message-only exception when type is neither 1 (complex) nor 2 (simple).
     */
    boolean isTypeAbstract() throws XSDException {
        if (this.type == 1) {
            return complexType.isAbstract();
        }

        if (this.type == 2) {
            return simpleType.isAbstract();
        }

        throw new XSDException();
    }

    void setFixed(String fixedVal) {
        this.fixedVal = fixedVal;
    }

    /**
     * Simple-typed elements report 11, the same code isValidDecl checks for simple content.
     */
    public int getContent() {
        if (type == 1) {
            return complexType.content;
        } else {
            return 11;
        }
    }

    public boolean isElementGlobal() {
        return (isTopLevel() || (refLocalname != null));
    }

    /**
     * Checked in order: a simple type gives 5, the ur-type gives 2 before its content is looked
     * at, content 10 gives 1, content 12 gives 4, and anything else gives 3.
     */
    public short getContentType() {
        if (type == 2) {
            return 5;
        }
        if (complexType == XSDComplexType.urType) {
            return 2;
        }
        if (complexType.getContent() == 10) {
            return 1;
        }
        if (complexType.getContent() == 12) {
            return 4;
        }
        return 3;

    }

    public XSDNode getType() {
        if (type == 1) {
            return complexType;
        } else {
            return simpleType;
        }
    }

    /**
     * Node type 1 means complex; any other node is cast to XSDSimpleType.
     */
    void setType(XSDNode node) {
        if (node.isNodeType(1)) {
            setComplexType((XSDComplexType)node);
        } else {
            setSimpleType((XSDSimpleType)node);
        }
    }

    void setComplexType(XSDComplexType t) {
        complexType = t;
        simpleType = null;
        type = 1;
    }

    void setSimpleType(XSDSimpleType t) {
        simpleType = t;
        complexType = null;
        type = 2;
    }

    /**
     * Tries the lookup with kind 1 first, then kind 2. Only a successful lookup moves refState to
     * 2; otherwise it stays 3 so a later call can retry.
     */
    void resolveTypeReference(XMLSchema xs) {
        XSDNode ret;
        // find component in components table
        ret = xs.getType(refNamespace, refLocalname, 1);
        if (ret == null) {
            ret = xs.getType(refNamespace, refLocalname, 2);
        }

        if (ret != null) {
            if (ret.isNodeType(2)) {
                setSimpleType((XSDSimpleType)ret);
            } else {
                setComplexType((XSDComplexType)ret);
            }
            this.refState = 2;
        }
    }

    /**
     * Looks up the referenced declaration with this element's node type. If that target still has
     * a pending type, the method tries to resolve it and returns early if it is still pending,
     * leaving this element at state 1 for a later retry. On success the type, name, nillable,
     * default, fixed, properties and substitution group are copied from the target. properties and
     * equivClass are the same objects, so later changes show through both. Local identities win
     * over the target's, and the annotations are swapped as getRefAnnotation expects. A missing
     * target changes nothing.
     */
    void resolveReference(XMLSchema schema) throws XSDException {
        XSDElement ret;
        ret = (XSDElement)schema.getComponent(this.refNamespace, this.refLocalname, nodeType);
        if (ret != null) {
            if (ret.refState == 3) {
                ret.resolveTypeReference(schema);
            }
            if (ret.refState == 3) {
                return; // type is not resolved
            }
            setType(ret.getType());
            name = ret.name; // holds refname
            bNillable = ret.bNillable;
            defaultVal = ret.defaultVal;
            fixedVal = ret.fixedVal;
            properties = ret.properties;
            if (identities == null) {
                identities = ret.identities;
            }
            equivClass = ret.equivClass;
            refState = 0;
            refAnnotation = annotation;
            annotation = ret.annotation;
        }
    }

    /** Build the path table for this element given a XSDGroup definition
      *
      */
    boolean buildPathTable(FastVector vElem, byte level[], int index) throws Exception
    {
        if (maxOccurs == 0) {
            return false;
        }
        if (vElem != null)
        {
            level[vElem.size()] = (byte)(index + 1);
            vElem.addElement(this);
        }
        if (!isClean)
        {
            isClean = true;
            XSDNode t = getType();
            if (t.isNodeType(1)) {
                XSDGroup group = ((XSDComplexType)t).getGroup();
                if (group != null) {
                    group.buildPathTable(null, null, 0);
                }
            }
        }
        return true;
    }

    /** Get Width - if MaxOccurs is zero, then this is NOT an element from a SQL
      * table's perspective.
      */
    int getWidth()
    {
        return (maxOccurs == 0) ? 0 : 1;
    }

    /** Get SQL Table Size
      * @param index the number of elements seen so far
      */
    int getSQLTableSize(int index)
    {
        if (contentSize > 0)
            return contentSize;
        if (this.type == 2)
            contentSize = 1;
        else
            contentSize = complexType.getSQLTableSize(index);
        return contentSize;
    }

    /** Build Paths : Build Path Table separate structure
     * @param paths map from qname to array of paths
     * @param index current path level
     */
    void buildPaths(HashMap paths, int index)
    {
        addPath(paths, this, index);
        if (this.equivClass != null) {
            int len = this.equivClass.size();
            for (int i=0; i<len; i++) {
                XSDNode subst = (XSDNode)this.equivClass.elementAt(i);
                if (subst != this)
                    addPath(paths, subst, index);
            }
        }
    }
    
    /** Scans the model tree and for top-level elements as well as complex types
     *  to build the path table for each top-level element and every local name
     *  and namespace (qname) of every child element.
     */
    int postProcess(FastVector complexElems, Hashtable topLevels, XMLSchema schema) throws Exception
    {
        if( equivRefState == 5 ) { // if substitution group hasn't been resolved
          resolveSubstitutionGroup( schema );
        }
        if (this.maxOccurs == 0) {
            return 0;
        }
        if (this.isClean) {
            targetNS = getTargetNS();
        }
        if (!isTopLevel()) {
            XSDElement e = (XSDElement)topLevels.get(getQName());
            if ((e == null) || (e == this)) topLevels.put(getQName(), this);
            else 
              if ((this.type == 1 && this.complexType != e.complexType) ||
                  (this.type == 2 && this.simpleType != e.simpleType))
                    throw new XSDException(24509,name,domNode);
        }
        if (!this.isClean)
            return 1;
        this.isClean = false;
        XSDNode xsdNode = getType();
        if (xsdNode.isNodeType(1)) {
            complexElems.addElement(this);
        }
        return 1;
    }

    /**
     * Joins namespace and name with ':', e.g. "urn:a" and "item" give "urn:a:item"; the first
     * result is cached, so later name changes are not reflected.
     */
    String getExpandedName() {
        if (expandedName == null) {
            expandedName = (this.getTargetNS() + ':' + this.getName());
        }
        return expandedName;
    }

    /**
     * Combines block bits 0 to 2 into the attribute text; all three set gives "#all", none gives
     * "".
     */
    String getBlockString() {
        if (this.properties.get(0)) {
            if (this.properties.get(1)) {
                if (this.properties.get(2)) {
                    return "#all";
                } else {
                    return "substitution extension";
                }
            } else {
                if (this.properties.get(2)) {
                    return "substitution restriction";
                } else {
                    return "substitution";
                }
            }
        } else {
            if (this.properties.get(1)) {
                if (this.properties.get(2)) {
                    return "extension restriction";
                } else {
                    return "extension";
                }
            } else {
                if (this.properties.get(2)) {
                    return "restriction";
                } else {
                    return "";
                }
            }
        }
    }

    /**
     * Combines final bits 3 and 4; none set gives "".
     */
    String getFinalString() {
        if (this.properties.get(3)) {
            if (this.properties.get(4)) {
                return "extension restriction";
            } else {
                return "extension";
            }
        } else {
            if (this.properties.get(4)) {
                return "restriction";
            } else {
                return "";
            }
        }
    }

    /**
     * Having both a default and a fixed value makes the declaration invalid. For simple content,
     * the element's simple type or the complex type's simple content type is used; if none exists,
     * the declaration is valid. A type with flag 8 set rejects any default or fixed value.
     * Otherwise the value must validate after whitespace processing. Any other content is always
     * valid.
     */
    boolean isValidDecl() {
        String defaultVal=null;
        if (this.defaultVal != null) {
            if (this.fixedVal != null) {
                return false;
            } else {
                defaultVal = this.defaultVal;
            }
        } else if (this.fixedVal != null) {
            defaultVal = this.fixedVal;
        }

        if (getContent() == 11) {
            XSDSimpleType st = simpleType;
            if (st == null) {
                st = complexType.simpleType;
            }
            if (st == null) {
                return true;
            }
            if (defaultVal != null) {
                if (st.hasFlag(8)) {
                    return false;
                }
                try {
                    st.validateValue(st.processWS(defaultVal));
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Defaults to the ur-type with one occurrence, qualified form and no pending references.
     * equivClass and properties are allocated here so the other methods can use them without null
     * checks.
     */
    private void init() {
        this.nodeType = 3;
        this.minOccurs = 1;
        this.maxOccurs = 1;
        this.defaultVal = null;
        this.fixedVal = null;
        this.complexType = XSDComplexType.urType;
        this.simpleType = null;
        this.qualified = 1;
        this.type = 1;
        this.refState = 2; /* no pending type reference */
        this.equivRefState = 4;
        this.equivClass = new Vector(10);
        this.properties = new BitSet(8);
        this.seenType = false;
    }

    /**
     * When a ref or named type was printed, the type body is not printed again, so referenced
     * types are shown by name only; nested parts are indented by level + 3.
     */
    void print(int level) {
        boolean printed = false;
        printSTag(level);
        super.printAnnotation();
        if (this.isAbstract() == true) { // ABSTRACT
            System.out.println(indent(level) + "abstract = true");
        } else {
            System.out.println(indent(level) + "abstract = false");
        }
        String str = getBlockString();
        if (!str.equals("")) {
            System.out.println(indent(level) + "block =" + str);
        }
        str = getFinalString();
        if (!str.equals("")) {
            System.out.println(indent(level) + "final = " + str);
        }
        if (defaultVal != null) {
            System.out.println(indent(level) + "default =" + defaultVal);
        }
        if (fixedVal != null) {
            System.out.println(indent(level) + "fixed = " + fixedVal);
        }
        switch (qualified) {
            case 0:
                System.out.println(indent(level) + "form = " + "unqualified");
                break;
            case 1:
                System.out.println(indent(level) + "form = " + "qualified");
                break;
        }
        System.out.println(indent(level) + "minOccurs = " + minOccurs);
        System.out.println(indent(level) + "maxOccurs = " + maxOccurs);
        if (isNillable()) { // NILLABLE
            System.out.println(indent(level) + "nullable = true");
        } else {
            System.out.println(indent(level) + "nullable = false");
        }

        switch (refState) {
            case 0:
            case 1:
                if (refLocalname != null) {
                    printed = true;
                    System.out.print(indent(level) + "ref = " + refNamespace);
                    System.out.println(":" + refLocalname);
                }
                break;
            case 2:
            case 3:
                if (refLocalname != null) {
                    printed = true;
                    System.out.print(indent(level) + "type = " + refNamespace);
                    System.out.println(":" + refLocalname);
                }
                break;
        }
        if (equivRefLocalname != null) {
            System.out.print(indent(level) + "equivClass = " + equivRefNamespace);
            System.out.println(":" + equivRefLocalname);
        }
        int i, len=0;
        if (equivClass != null) {
            len = equivClass.size();
        }
        if (len != 0) {
            System.out.println(indent(level) + "equivClassSize = " + len);
        }
        for (i = 0; i < len; i++) {
            System.out.println(indent(level) + "equivClassName = " +
                               ((XSDNode)equivClass.elementAt(i)).getTargetNS()
                               + ":" +
                               ((XSDNode)equivClass.elementAt(i)).getName());
        }
        printSTagEnd(level);
        switch (type) {
            case 1:
                if (printed == false) {
                    complexType.print(level + 3);
                }
                break;
            case 2:
                if (printed == false) {
                    simpleType.print(level + 3);
                }
                break;
        }
        if (identities == null) {
            len = 0;
        } else {
            len = identities.size();
        }
        for (i = 0; i < len; i++) { // print identity constraints
            ((XSDIdentity)identities.elementAt(i)).print(level + 3);
        }
        printETag(level);
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMinOccurs(int occurs) {
        minOccurs = occurs;
    }

    public void setMaxOccurs(int occurs) {
        maxOccurs = occurs;
    }



    // static member to reduce number of integer arrays
    static int pathSet[][] = new int[1024][];
    /* Appends index to the paths recorded for the node's qname */
    static void addPath(HashMap paths, XSDNode node, int index){
        QName qname = node.getQName();
        int [] nPaths = (int[]) paths.get(qname);
        int [] addedPaths = null;
        if(nPaths != null){
          int len = nPaths.length;
          addedPaths = new int[len+1];
          System.arraycopy(nPaths, 0, addedPaths, 0, len);
          addedPaths[len] = index;
        }
        else{
          if(index < pathSet.length){
            addedPaths = pathSet[index];
            if(addedPaths == null){
              addedPaths = new int[1];
              addedPaths[0] = index;
              pathSet[index] = addedPaths;
            }
          }
          else{
            addedPaths = new int[1];
            addedPaths[0] = index;
          }
        }
        paths.put(qname,addedPaths);
    }

    /**
     * Returns null for simple types and for simple-content complex types, which have no child
     * group; the sibling queries below follow the same rule.
     */
    public XSDElement[] getAllowedFirstChildElements() {
        if ((type == 1) && !complexType.isSimpleContent())
            return complexType.getGroup().getVisible();
        return null;
    }

    public XSDElement[] getAllowedPreviousSiblings(String tns, String lname) {
        if ((type == 1) && !complexType.isSimpleContent())
            return complexType.getGroup().getVisible(true, tns, lname);
        return null;
    }

    public XSDElement[] getAllowedNextSiblings(String tns, String lname) {
        if ((type == 1) && !complexType.isSimpleContent())
            return complexType.getGroup().getVisible(false, tns, lname);
        return null;
    }


    /**
      * given an element, find all the elements in the current schema which could be
      * the parent of the element specified. Does not consider potential (ancestor)
      * parents outside the current schema.
      */
    public XSDElement[] getAllowedParents() {
        XMLSchemaNode xsn;
        Iterator it = getOwnerSchema().getXMLSchemaNodeTable().values().iterator();
        Vector parents = new Vector();
        XSDElement parent;
        XSDNode elements[];
        while(it.hasNext()) {
          xsn = (XMLSchemaNode)it.next();
          elements = xsn.getElementSet();
          if (elements == null)
            continue;
          for(int i=0;i<elements.length;i++) {
            parent = (XSDElement)elements[i];
            if (parent.isParentOf(this))
              parents.addElement(parent);
          }
        }
        if (parents.size() > 0) {
          int len = parents.size();
          XSDElement parentsArray[] = new XSDElement[len];
          for(int i=0; i<len; i++) {
            parentsArray[i] = (XSDElement)parents.elementAt(i);
          }
          return parentsArray;
        } else
          return null;
    }

    /**
     * Matches children by target namespace and local name, not by object identity;
     * getChildElements may build the group's path table as a side effect.
     */
    boolean isParentOf(XSDElement child) {
      XSDNode childArray[] = this.getChildElements();
      if (childArray == null)
        return false;
      String tns = child.getTargetNS();
      String lname = child.getName();
      for(int i=0; i< childArray.length; i++) {
        XSDNode node = childArray[i];
        if (tns.equals(node.getTargetNS()) && lname.equals(node.getName())) {
          return true;
        }
      }
      return false;
    }

    /**
     * A complex type without simple content has no enumeration and gives null; otherwise the
     * enumeration comes from the element's or the content's simple type.
     */
    public Vector getEnumeratedValues() {
      XSDSimpleType st;
      if (this.type == 1) {
        if(!complexType.isSimpleContent())
          return null;
        st = complexType.simpleType;
      } else
        st = this.simpleType;
      return st.getEnumeration();
    }

}
