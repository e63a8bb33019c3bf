/*
 * Holds the binary-XML metadata for one schema component: its XSD node and type node, a property
 * id, a type id resolved on demand, child properties in child-number order with a map from child
 * to number, and the node's enumeration values. Each setXSDNode call rebuilds the enumerations, so
 * getEnumID and getEnum always work from the node set last. Type and encoding ids come from the
 * attached BinXMLSchema, so setBinXMLSchema and setTypeNode must run before getTypeId or
 * getEncTypeId can return anything but -1 or an id set directly.
 */
package oracle.xml.shade.binxml;

import java.util.HashMap;
import java.util.Vector;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.schema.XSDAnnotation;
import oracle.xml.shade.parser.schema.XSDAny;
import oracle.xml.shade.parser.schema.XSDAttribute;
import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDConstantValues;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;

public class BinXMLProperty implements XSDConstantValues {
    int typeId = -1;
    int propId = -1;

    QName qname;
    XSDNode xnode;
    XSDNode typenode;
    int xtypecode;
    /**
     * The child number given in the last setKidNum call; getKidNum(kid) falls back to it when the
     * kid or the map is null.
     */
    short kidnum = -1;
    short maxkidnum = 0;
    boolean sequential = false;
    BinXMLSchema bxschema;
    int csxencodingtypeid;

    /**
     * The position of a value in this vector is its enumeration id.
     */
    Vector enums;
    /**
     * Child number n is stored at index n-1.
     */
    Vector kids;
    /**
     * Maps each child property to its child number; keys compare by identity because this class
     * does not override equals.
     */
    HashMap kidnummap;

    BinXMLProperty() { }

    Vector getKidProperties() {
        return kids;
    }

    void setKidProperties(Vector kids) {
        this.kids = kids;
    }

    /**
     * Places prop at index kidnum-1; Vector.add shifts later entries right, so with kids [A,B],
     * addKid(C,2) gives [A,C,B]. It throws when kidnum-1 exceeds the current size, so numbers must
     * start at 1 and leave no gaps. A prop already in the list stays where it is, so adding it
     * again under another number has no effect.
     */
    void addKid(BinXMLProperty prop, short kidnum) {
        if (kids == null) {
            kids = new Vector();
        }

        if (kids.contains(prop)) {
            return;
        } else {
            kids.add(kidnum-1, prop);
            kids.set(kidnum-1, prop);
        }
    }

    /**
     * Stores num both as this property's own kidnum and as kid's map entry, so the last call
     * decides what getKidNum() returns.
     */
    void setKidNum(BinXMLProperty kid, short num) {
        this.kidnum = num;
        if (kidnummap == null) {
            kidnummap = new HashMap(5);
        }
        kidnummap.put(kid, Short.valueOf(num));
    }

    void setKidNumMap(HashMap kidnummap) {
        this.kidnummap = kidnummap;
    }

    HashMap getKidNumMap() {
        return kidnummap;
    }

    void setBinXMLSchema(BinXMLSchema bxschema) {
        this.bxschema = bxschema;
    }
    BinXMLSchema getBinXMLSchema() {
        return bxschema;
    }

    void setXSDTypeCode(int typecode) {
        this.xtypecode = typecode;
    }

    /**
     * The schema gives an id only for simple type nodes; the result is -1 when no schema is
     * attached.
     */
    int getEncTypeId() {
        int id = -1;
        if (bxschema != null) {
            id = bxschema.getEncTypeId(typenode);
        }
        return id;
    }

    public boolean isSequential() {
        return this.sequential;
    }

    void setIsSequential(boolean isSequential) {
        this.sequential = isSequential;
    }

    /**
     * Resolves the id from the type node and caches it; a result of -1 is not cached, so the
     * lookup repeats on later calls.
     */
    public int getTypeId() {
        if ((typeId == -1) && (bxschema != null)) {
            typeId = bxschema.getTypeId(typenode);
        }
        return typeId;
    }

    void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    void setCSXEncodingType(int type) {
        this.csxencodingtypeid = type;
    }

    public int getCSXEncodingType()
    {
        return this.csxencodingtypeid;
    }

    void setTypeNode(XSDNode typeNode) {
        this.typenode = typeNode;
    }

    XSDNode getTypeNode() {
        return this.typenode;
    }

    public QName getQName() {
        return qname;
    }

    void setQName(QName name) {
        qname = name;
    }

    void setPropId(int propId) {
        this.propId = propId;
    }

    public int getPropId() {
        return propId;
    }

    /**
     * Only elements qualify; the result is true when the element's DOM node carries a
     * substitutionGroup attribute with no namespace.
     */
    boolean isSubstitutionGroupMember() {
        if (!(xnode instanceof XSDElement)) {
            return false;
        }
        if (xnode.getDomNode().getAttributeNodeNS("", "substitutionGroup") != null) {
            return true;
        }
        return false;
    }

    boolean isAnyAttr() {
            if (qname.getLocalPart().equals("anyAttribute") &&
                qname.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
            return true;
        }
        return false;
    }

    boolean isAnyElement() {
        return xnode instanceof XSDAny;
    }

    /**
     * Compares for equality, so a code that combines several flag values matches neither this
     * check nor isElement.
     */
    boolean isAttribute() {
        if (xtypecode == BIN_XML_PROPERTY_ATTRIBUTE) {
            return true;
        }
        return false;
    }

    boolean isElement() {
        if (xtypecode == BIN_XML_PROPERTY_ELEMENT) {
            return true;
        }
        return false;
    }

    XSDNode getXSDNode() {
        return xnode;
    }

    /**
     * The node must not be null, because the enumeration vector is rebuilt from it straight away.
     */
    void setXSDNode(XSDNode xnode) {
        this.xnode = xnode;
        enums = generateEnumerationVector();
    }

    /**
     * Returns the index of the first stored value that equals enumeration after only the stored
     * value is trimmed; with stored values " a" and "b", "a" gives 0 and "c" gives -1.
     */
    int getEnumID(String enumeration) {
        if (enums == null) {
            return -1;
        }
		
        if (enumeration == null) {
            return -1;
        }

        for (int i=0; i < enums.size(); i++) {
            String enuminenum = (String)enums.get(i);
            if (enuminenum == null) {
                continue;
            }
            if (enuminenum.trim().equals(enumeration)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns "" when there are no enumerations or when id is at or past the end of the vector.
     */
    String getEnum(int id) {
        if (enums == null) {
            return "";
        }

	if(id < enums.size()) {
            return (String)enums.get(id);
        } else {
            return "";
        }
    }

    short getKidNum() {
        return kidnum;
    }

    /**
     * Looks up kid's child number in this property's map; a null kid or a missing map gives this
     * property's own kidnum.
     */
    public short getKidNum(BinXMLProperty kid) {
        if (kid == null) {
            return kidnum;
        }
        if (kidnummap == null) {
            return kidnum;
        }

        // A kid without its own entry falls back to the entry of the property attached to its type
        // node's annotation; when that lookup also finds no entry, -1 is returned.
        Short n = (Short)kidnummap.get(kid);

        if (n == null) {
            XSDNode typeNode = kid.getTypeNode();
            if (typeNode != null) {
                XSDAnnotation ann = typeNode.getAnnotation();
                if (ann != null) {
                    BinXMLProperty typeProp = (BinXMLProperty)ann.getObject();
                    Short t = (Short)kidnummap.get(typeProp);
                    return (t == null) ? -1 : t;
                }
                return -1;
            }

            return -1;
        }

        return n;
    }

    /**
     * Counted from the kid list, so a list holding kids 1 to 3 gives 3.
     */
    short getMaxKidNum() {
        if (kids != null) {
            return (short) kids.size();
        }
        return 0;
    }

    /**
     * Each flag is a distinct power of two.
     */
    final static int BIN_XML_PROPERTY_ELEMENT = 1;
    final static int BIN_XML_PROPERTY_ATTRIBUTE = 2;
    final static int BIN_XML_PROPERTY_COMPLEX_TYPE = 4;
    final static int BIN_XML_PROPERTY_SIMPLE_TYPE = 8;

    /**
     * Each case casts xnode to the node class that fits its type code. A complex type gives
     * enumerations only when it has simple content. Any other code gives null, which makes
     * getEnumID return -1 and getEnum return "".
     */
    private Vector generateEnumerationVector () {

        Vector enums = null;
        // cases are the node type codes of the XSD node
        switch (xnode.getNodeType()) {
            case 3:
                enums = ((XSDElement) xnode).getEnumeratedValues();
                break;
            case 4:
                enums = ((XSDSimpleType) ((XSDAttribute) xnode).getType())
                    .getEnumeration();
                break;
            case 1:
                XSDComplexType xsdCT = (XSDComplexType) xnode;
                if (xsdCT.isSimpleContent()) {
                    enums = xsdCT.getSimpleType().getEnumeration();
                }
                break;
            case 2:
                enums = ((XSDSimpleType) xnode).getEnumeration();
                break;
            default:
        }
        return enums;
    }

}
