/*
 * Models XQuery sequence types as a bit pattern of allowed node kinds and atomic primitive ids,
 * plus a set of occurrence bits and an optional node name, type name and resolved schema node.
 * Static factories build instances from QNames, schema components, live DOM nodes or other types.
 * For built-in atomic types and for generic item, node and atomic types they return the shared
 * constants declared at the end. setType resolves the schema node and ORs the matching primitive
 * bits into pattern. The subtype checks can then compare patterns by bitwise containment first,
 * and only afterwards compare names and schema derivation. Static fields initialise in declaration
 * order, so each constant must be declared after the tables and constants it reads.
 */
package oracle.xml.shade.xqxp.datamodel;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.schema.XSDAny;
import oracle.xml.shade.parser.schema.XSDAttribute;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDNode;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.parser.schema.XSDTypeConstants;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.functions.builtIns.FNUtil;

/*
 * Atomic types are treated as a Sequence Type
 * Node types is considered as content sequence type
 */

public class OXMLSequenceType implements OXMLConstants,
                                         XSDTypeConstants,
                                         FSType {

    // bit set of the allowed node kinds and atomic types.
    int pattern;

    /**
     * Node name from a name test. matchQName treats "*" in either part as a wildcard, and null
     * means any name is accepted.
     */
    QName nodeName = null;
    /**
     * Schema type name. initNodeType swaps xs:untyped and xs:untypedAtomic for the shared
     * FSTypeUtil QNames so that identity comparisons with them, as in toString, hold.
     */
    QName typeName = null;
    /**
     * Resolved schema node: a simple or complex type, or for a schema element test the element
     * declaration itself. getTypeNode unwraps declarations to their type before comparisons.
     */
    XSDNode typeNode = null;

    //if nillable is false, cannot have an NULL
    boolean nillable = false;
    /**
     * occur holds ALLOW_EMPTY, ALLOW_ONE and ALLOW_MORE bits taken from Occurs. flag holds
     * SCHEMA_TEST and COMPLEX_TYPE bits, which setFlag only adds and never clears.
     */
    int occur, flag;

    /*
     * Constants for OXMLSequenceType kind.
     */
    public final static int EMPTY_FLAG = 0;
    /**
     * SCHEMA_TEST marks schema-element and schema-attribute tests. setType sets COMPLEX_TYPE when
     * the resolved type is missing or not simple.
     */
    public final static int SCHEMA_TEST = 1;
    public final static int COMPLEX_TYPE = 2;

    /*
     * A number of useful constants used for pattern.
     */
    private final static int NODE_WINDOW = 0xBF800000;
    /**
     * Bits 0 to 22 stand for primitive ids 0 to 22, since setType sets bit (1 << id). NODE_WINDOW
     * holds the node-kind bits set by setNodeType plus the top bit, leaving bit 30 free for
     * setValueFlag.
     */
    private final static int ALL_ATOMIC_SET = 0x007FFFFF;
    /**
     * ALL_ATOMIC_SET plus the value bit from setValueFlag. isAnyAtomicType and getPrimitiveId
     * recognise the any-atomic type only by an exact match with this pattern.
     */
    private final static int ATOMIC_WINDOW = 0x407FFFFF;
    /**
     * Every bit is set, so any pattern is contained in it. Both simpleTestIsOfTypeIgnoreOccurence
     * and matchNode accept everything for this pattern.
     */
    private final static int ITEM_WINDOW = 0xFFFFFFFF;

    /**
     * Occurrences are compared by bit containment. For example, ZERO_OR_ONE maps to 1|2 = 3 and
     * ZERO_OR_MORE maps to 1|2|4 = 7.
     */
    private final static int ALLOW_EMPTY = 1;
    private final static int ALLOW_ONE = 2;
    private final static int ALLOW_MORE = 4;

    /**
     * Starts with no pattern bits, and the factories fill in pattern, occur and the names
     * afterwards. An instance left as built here matches no node kind and no atomic id.
     */
    protected OXMLSequenceType() {
        pattern = 0;
    }

    /**
     * Passes no schema, so only built-in type names can resolve.
     */
    public static OXMLSequenceType createValueType(QName qname,
                                                   int occurence) {
        return createValueType(qname, occurence, null);
    }

    /**
     * Identity with the built-in instance for the type's primitive id selects the shared constant,
     * at index occurence-1, so occurence must be 1 to 4 on that path. A restricted simple type
     * with the same primitive id gets a fresh instance whose pattern bits come from setType.
     */
    static OXMLSequenceType createValueType(XSDSimpleType xsdSimpleType,
                                            int occurence) {
        int id = getPrimitiveId(xsdSimpleType);
        if (xsdSimpleType == XSDSimpleType.getBuiltInType(id)) {
            // reuse existing type
            return constantTypes[occurence-1][id];
        }
        OXMLSequenceType sType = new OXMLSequenceType();
        sType.occur    = Occurs[occurence];
        sType.setType(xsdSimpleType);
        sType.typeName = xsdSimpleType.getQName();
        sType.setValueFlag();
        return sType;
    }

    /**
     * In the XML Schema namespace, the ANY_SIMPLE local name and anyAtomicType map to the
     * any-atomic constant. Other built-in names with a positive occurrence come from
     * constantTypes. Everything else, including EMPTY occurrence, gets a fresh instance, and
     * setType resolves its name among built-in types first, then in schema.
     */
    public static OXMLSequenceType createValueType(QName qname,
                                                   int occurence,
                                                   XMLSchema schema) {
        if ("http://www.w3.org/2001/XMLSchema".equals(qname.getNamespaceURI())) {
            if (qname.getLocalPart().equals(ANY_SIMPLE) ||
                qname.getLocalPart().equals("anyAtomicType")) {
                return createAnyAtomicType(occurence);
            }
        }

        int qId = XSDSimpleType.getTypeId(qname);
        if (qId >= 0 && occurence > 0) {
            // reuse existing type
            return constantTypes[occurence-1][qId];
        }
        OXMLSequenceType sType = new OXMLSequenceType();
        sType.typeName  = qname;
        sType.occur = Occurs[occurence];
        sType.setType(schema);
        sType.setValueFlag();
        return sType;
    }

	/**
	 * Delegates with no schema and isSchema false, so typeName is resolved only among built-in
	 * types.
	 */
	public static OXMLSequenceType createNodeType(QName qname,
                                                  QName typeName,
                                                  int nodeType,
                                                  boolean nillable,
                                                  int occurence,
                                                  boolean isElementContent) throws XQException {
        return createNodeType(qname, typeName, nodeType, nillable, occurence,
                              null, isElementContent, false);
    }

    /**
     * Same as the six-argument form with isElementContent false, so document tests keep their
     * plain document bit.
     */
    public static OXMLSequenceType createNodeType(QName qname,
                                                  QName typeName,
                                                  int nodeType,
                                                  boolean nillable,
                                                  int occurence) throws XQException {
        return createNodeType(qname, typeName, nodeType, nillable, occurence, false);
    }

    /**
     * Initialises like createNodeType, but the instance is an OXMLSequenceTypeAllowChildren so
     * that it can carry attribute and children types. No schema is passed, and the flag stays
     * EMPTY_FLAG.
     */
    public static OXMLSequenceType createNodeTypeAllowChildren(QName qname,
                                                               QName typeName,
                                                               int nodeType,
                                                               boolean nillable,
                                                               int occurence) throws XQException {
        OXMLSequenceTypeAllowChildren sType =
            new OXMLSequenceTypeAllowChildren();
        initNodeType(sType, qname, typeName, nodeType, nillable, occurence,
                     null, false, EMPTY_FLAG);
        return sType;
    }

    /**
     * Builds a type from a schema component. The wildcard, element and attribute cases combine the
     * caller's occurrence with the declared occurrence through FSTypeUtil.calculateQuantifier. The
     * type cases keep the caller's occurrence unchanged. Kinds 5, 6 and 8 raise an XQException,
     * and any other unlisted kind falls through with an empty pattern.
     */
    static OXMLSequenceType createNodeType(XSDNode xsdNode,
                                           int occurence) throws XQException {
        OXMLSequenceType sType = new OXMLSequenceType();
        int nodeType = xsdNode.getNodeType();
        switch (nodeType) {
        case 0: // any element
        case 7: // any attribute
            XSDAny xsdAny = (XSDAny)xsdNode;
            if (nodeType == 0) {
                sType.setNodeType(XMLNode.ELEMENT_NODE);
            }
            else {
                sType.setNodeType(XMLNode.ATTRIBUTE_NODE);
            }
            occurence = FSTypeUtil.calculateQuantifier(occurence,
                                                       calculateOccurs(xsdAny.getMinOccurs(),
                                                                       xsdAny.getMaxOccurs()),
                                                       ZERO_OR_ONE);
            // When processContents is anything but "skip", every atomic bit is set, so the
            // wildcard accepts any content, the same way initNodeType treats a test with no type.
            if (xsdAny.getProcessContents().equals("skip")) {
                QName qname = nodeType == 0 ? FSTypeUtil.UNTYPED_ATOMIC_QNAME : FSTypeUtil.UNTYPED_QNAME;
                sType.setType(null);
            }
            else {
                sType.pattern |= ALL_ATOMIC_SET;
            }
            break;
        // No node-kind bit is set for a type definition, so the result carries only the bits that
        // setType adds and behaves as a value type in the pattern tests.
        case 1: // complex type
        case 2: // simple type
            sType.typeName = xsdNode.getQName();
            sType.setType(xsdNode);
            break;
        case 3: // element
            XSDElement xsdElem = (XSDElement)xsdNode;
            occurence = FSTypeUtil.calculateQuantifier(occurence,
                                                       calculateOccurs(xsdElem.getMinOccurs(),
                                                                       xsdElem.getMaxOccurs()),
                                                       ZERO_OR_ONE);
            sType.setNodeType(XMLNode.ELEMENT_NODE);
            sType.nodeName = xsdElem.getQName();
            sType.nillable = xsdElem.isNillable();
            XSDNode elemType = xsdElem.getType();
            sType.typeName = elemType.getQName();
            sType.setType(elemType);
            break;
        case 4: // attribute
            XSDAttribute xsdAttr = (XSDAttribute)xsdNode;
            // A required attribute counts as exactly one and an optional one as zero or one,
            // before combining with the caller's occurrence.
            int occur = xsdAttr.isRequired() ? EXACTLY_ONE : ZERO_OR_ONE;
            occurence = FSTypeUtil.calculateQuantifier(occurence, occur, ZERO_OR_ONE);
            sType.setNodeType(XMLNode.ATTRIBUTE_NODE);
            sType.nodeName = xsdAttr.getQName();
            XSDNode attrType = xsdAttr.getType();
            sType.typeName = attrType.getQName();
            sType.setType(attrType);
            break;
        case 5:
        case 6:
        case 8:
            throw new XQException("XSD node type error");
        default:
            break;
        }
        // The switch may have replaced occurence through calculateQuantifier, so the occurrence
        // bits are looked up only after it.
        sType.occur = Occurs[occurence];
        return sType;
    }

    /**
     * Example: minOccurs 0 with maxOccurs 1 gives ZERO_OR_ONE, and minOccurs 1 with maxOccurs 5
     * gives ONE_OR_MORE. Any minOccurs other than 0 or 1 gives ONE_OR_MORE whatever maxOccurs is.
     */
    private static int calculateOccurs(int minOccurs, int maxOccurs) {
        int occurs = ZERO_OR_MORE;
        if (minOccurs == 0) {
            occurs = maxOccurs == 1
                ? ZERO_OR_ONE
                : ZERO_OR_MORE;
        }
        else if (minOccurs == 1) {
            occurs = maxOccurs == 1
                ? EXACTLY_ONE
                : ONE_OR_MORE;
        }
        else {
            occurs = ONE_OR_MORE;
        }
        return occurs;
    }

    /**
     * Derives an exactly-one type that describes a live DOM node. A document or fragment with a
     * single root element becomes an element-content document test, for which getNodeType reports
     * 92, and its name and type come from that root. Without a root it becomes a plain document
     * test.
     */
    public static OXMLSequenceType createNodeType(XMLNode xmlNode) throws XQException {
        short nodeType = xmlNode.getNodeType();
        OXMLSequenceType sType = new OXMLSequenceType();
        sType.occur = Occurs[1];
        if (nodeType == XMLNode.DOCUMENT_FRAGMENT_NODE) {
            xmlNode = (XMLNode) FNUtil.getOnlyElementChild(xmlNode);
            if (xmlNode != null) {
                // Passing isElemContent true omits the 0x80000000 bit. That bit is what separates
                // the 92 result from DOCUMENT_NODE in getNodeType.
                sType.setNodeType(nodeType, true);
                nodeType = xmlNode.getNodeType();
            }
            else {
                sType.setNodeType(nodeType);
            }
        }
        else if (nodeType == XMLNode.DOCUMENT_NODE) {
            // getDocumentElement is null for a document with no root element; in that case the
            // type is a plain document test with no element name.
            xmlNode = (XMLNode)((XMLDocument)xmlNode).getDocumentElement();
            if (xmlNode != null) {
                sType.setNodeType(nodeType, true);
                nodeType = xmlNode.getNodeType();
            }
            else {
                sType.setNodeType(nodeType);
            }
        }
        else {
            sType.setNodeType(nodeType);
            if (nodeType == XMLNode.PROCESSING_INSTRUCTION_NODE) {
                sType.nodeName = xmlNode.getQName();
            }
        }

        // nodeType now refers to the root element whenever a document or fragment had one, so the
        // name and type are read from that element.
        if (nodeType == XMLNode.ELEMENT_NODE ||
            nodeType == XMLNode.ATTRIBUTE_NODE) {
            sType.nodeName = xmlNode.getQName();
            // The schema type name, nillability (the second flag) and primitive id are read only
            // when the node reports this flag. A positive primitive id places the built-in type in
            // typeNode before setType is called.
            if (xmlNode.isNodeFlag(0x01000000)) {
                sType.typeName = xmlNode.getSchemaTypeName();
                sType.nillable = xmlNode.isNodeFlag(0x00400000);
                int id = xmlNode.getPrimitiveTypeId();
                if (id > 0) {
                    sType.typeNode = XSDSimpleType.getBuiltInType(id);
                    sType.setType(null);
                    if (sType.typeName != null) {
                        // typeName is sufficient, drop the typeNode
                        sType.typeNode = null;
                    }
                }
            }
            else {
                //Default - untyped or untypedAtomic
                sType.typeName = (nodeType == XMLNode.ELEMENT_NODE)
                    ? FSTypeUtil.UNTYPED_QNAME
                    : FSTypeUtil.UNTYPED_ATOMIC_QNAME;
                // typeNode is still null here, so setType() looks up the untyped name among
                // built-in types through getType(null).
                sType.setType();
            }
        }
        return sType;
    }

    /**
     * Shared entry point for QName-based node tests. isSchema turns on SCHEMA_TEST, which makes
     * getType resolve an element test through the schema's element declarations instead of through
     * typeName.
     */
    public static OXMLSequenceType createNodeType(QName qname,
                                                  QName typeName,
                                                  int nodeType,
                                                  boolean nillable,
                                                  int occurs,
                                                  XMLSchema schema,
                                                  boolean isElementContent,
                                                  /*By default false */
                                                  boolean isSchema)
        throws XQException {
        OXMLSequenceType sType = new OXMLSequenceType();
        int flag = (isSchema) ? SCHEMA_TEST : EMPTY_FLAG;
        initNodeType(sType, qname, typeName, nodeType, nillable, occurs,
                     schema, isElementContent, flag);
        return sType;
    }

    /**
     * Sets name, occurrence bits, flag, node-kind bit and nillability first, because isSchemaTest
     * and setType read them. With no type name, a schema test that has a schema resolves its
     * declaration. If that resolves nothing, every atomic bit is set so the test accepts any
     * content, and xs:anyType gets the same treatment.
     */
    private static void initNodeType(OXMLSequenceType sType,
                                     QName qname,
                                     QName typeName,
                                     int nodeType,
                                     boolean nillable,
                                     int occurs,
                                     XMLSchema schema,
                                     boolean isElementContent,
                                     int flag) throws XQException {
        sType.nodeName = qname;
        // occurs indexes Occurs directly, so it must lie between EMPTY (0) and ZERO_OR_MORE (4).
        sType.occur = Occurs[occurs];
        sType.setFlag(flag);
        sType.setNodeType(nodeType, isElementContent);
        sType.nillable = nillable;
        if (typeName == null) {
            if (sType.isSchemaTest() && schema != null) {
                sType.setType(schema);
            }
            if (sType.typeNode == null) {
                sType.pattern |= ALL_ATOMIC_SET;
            }
        }
        else if ("http://www.w3.org/2001/XMLSchema".equals(typeName.getNamespaceURI()) &&
                 typeName.getLocalPart().equals("anyType")) {
            sType.pattern |= ALL_ATOMIC_SET;
        }
        else {
            // The untyped names are replaced by the shared FSTypeUtil QNames because toString
            // compares typeName with UNTYPED_QNAME by identity.
            sType.typeName = typeName;
            if ("http://www.w3.org/2001/XMLSchema".equals(typeName.getNamespaceURI())) {
                String lName = typeName.getLocalPart();
                if (lName.equals("untyped")) {
                    sType.typeName = FSTypeUtil.UNTYPED_QNAME;
                }
                else if (lName.equals("untypedAtomic")) {
                    sType.typeName = FSTypeUtil.UNTYPED_ATOMIC_QNAME;
                }
            }
            // Looks typeName up among built-in types first, then in schema when one is given. If
            // the name stays unresolved, typeNode remains null and setType adds COMPLEX_TYPE.
            sType.setType(schema);
        }
    }

    /**
     * Delegates with isElementContent and isSchema both false.
     */
    public static OXMLSequenceType createNodeType(QName qname,
                                                  QName typeName,
                                                  int nodeType,
                                                  boolean nillable,
                                                  int occurence,
                                                  XMLSchema schema) throws XQException {
        return createNodeType(qname, typeName, nodeType, nillable,
                              occurence, schema, false, false);

    }

    /**
     * The pattern NODE_WINDOW | ALL_ATOMIC_SET is exactly what isNodeType tests for, so only
     * instances built here report as node().
     */
    static OXMLSequenceType buildNodeType(int occurence) {
        OXMLSequenceType sType = new OXMLSequenceType();
        sType.pattern = NODE_WINDOW;
        sType.pattern |= ALL_ATOMIC_SET;
        sType.occur = Occurs[occurence];
        return sType;
    }

    //uses pre-built constants.
    public static OXMLSequenceType createNodeType(int occurence) {
       // Occurrence 1 to 4 maps to nodeTypes index 0 to 3, which lists ONE, ZERO_OR_ONE,
       // ONE_OR_MORE and ZERO_OR_MORE in that order. EMPTY (0) would index -1.
       return nodeTypes[occurence-1];
    }

    /**
     * Returns an exactly-one value type for a node with a positive primitive type id, and null
     * when the id is 0 or negative. typeNode is filled before setType and cleared afterwards
     * whenever the node supplies a schema type name.
     */
    public static OXMLSequenceType createValueType(XMLNode xmlNode) {
        int id = xmlNode.getPrimitiveTypeId();
        if (id > 0) {
            OXMLSequenceType sType = new OXMLSequenceType();
            sType.typeName = xmlNode.getSchemaTypeName();
            sType.typeNode = XSDSimpleType.getBuiltInType(id);
            sType.setType(null);
            if (sType.typeName != null) {
                // typeName is sufficient, drop the typeNode
                sType.typeNode = null;
            }
            sType.occur = Occurs[EXACTLY_ONE];
            sType.setValueFlag();
            return sType;
        }
        return null;
    }

    /**
     * No node bits are set. isAnyAtomicType needs an exact pattern match, so adding bits to this
     * instance later would stop it counting as any-atomic.
     */
    static OXMLSequenceType buildAnyAtomicType(int occurence) {
        OXMLSequenceType sType = new OXMLSequenceType();
        //set the atomic type bits
        sType.pattern = ATOMIC_WINDOW;
        sType.occur = Occurs[occurence];
        return sType;
    }

    //uses pre-built constant
    public static OXMLSequenceType createAnyAtomicType(int occurence) {
        // Indexed by occurence-1 in the same way as createNodeType(int).
        return anyAtomicTypes[occurence-1];
    }

    /**
     * The resulting pattern has bits 3, 4, 5 and 22 plus the value bit. getPrimitiveId scans
     * upward from bit 1, so it reports 3 for this type.
     */
    static OXMLSequenceType createNumericType(int occurence) {
        OXMLSequenceType sType = new OXMLSequenceType();
        // double, float, decimal and integer bits
        sType.pattern |= 0x10 | 8 | 0x20 | 0x400000;
        sType.setValueFlag();
        sType.occur = Occurs[occurence];
        return sType;
    }

    /**
     * Kind test with any name and type: one node-kind bit plus every atomic bit, the same pattern
     * initNodeType gives an untyped test. The DOCUMENT_, ELEMENT_ and other constants below are
     * built through this method during class initialisation.
     */
    public static OXMLSequenceType createNodeType(int nodeType, //default all-nodes test
                                                  int occurence) throws XQException {
        OXMLSequenceType sType = new OXMLSequenceType();
        sType.setNodeType(nodeType);
        sType.pattern |= ALL_ATOMIC_SET;
        sType.occur = Occurs[occurence];
        return sType;
    }

    //pre-built constant.
    public static OXMLSequenceType createItemType(int occurence) {
        // Uses the same occurence-1 index rule, applied to itemTypes.
        return itemTypes[occurence-1];
    }

    /**
     * Every pattern bit is set and only the occurrence varies. Called with EMPTY it builds
     * EMPTY_SEQUENCE, which isEmpty recognises by identity rather than by pattern.
     */
    private static OXMLSequenceType buildItemType(int occurence) {
        OXMLSequenceType sType = new OXMLSequenceType();
        sType.pattern = ITEM_WINDOW;
        sType.occur = Occurs[occurence];
        return sType;
    }

    /**
     * Copies type with a new occurrence and an optional new node or type name. A new type name
     * goes through setType(), which returns the copied typeNode when there is one, and which only
     * ORs bits in, so bits already in the copied pattern remain.
     */
    static OXMLSequenceType createSequenceType(OXMLSequenceType type,
                                               int occurence,
                                               QName reName,
                                               QName reType) {
        OXMLSequenceType sType = createSequenceType(type, occurence);
        if (reName != null) {
            sType.nodeName = reName;
        }
        if (reType != null) {
            sType.typeName = reType;
            sType.setType();
        }
        return sType;
    }

    /**
     * An atomic type with a built-in type name and a positive occurrence comes back as the shared
     * constant, so callers must not change the result through setOccurence. Otherwise a new
     * instance of the same class copies every field except occur. The attribute and children types
     * of OXMLSequenceTypeAllowChildren pass to the new instance's constructor.
     */
    public static OXMLSequenceType createSequenceType(OXMLSequenceType type,
                                                      int occurence) {
        if (type.typeName != null && !type.isNode()) {
            int id = XSDSimpleType.getTypeId(type.typeName);
            if (id >= 0 && occurence > 0) {
                // reuse existing type
                return constantTypes[occurence-1][id];
            }
        }
        OXMLSequenceType sType = null;
        if (type instanceof OXMLBuiltInType) {
            // respect the instance
            sType = new OXMLBuiltInType();
        }
        else if (type instanceof OXMLSequenceTypeAllowChildren) {
            // respect the instance
            OXMLSequenceTypeAllowChildren sTypeAC =
                new OXMLSequenceTypeAllowChildren(type.getAttributeType(),
                                                  type.getChildrenType());
            sType = sTypeAC;
        }
        else {
            sType = new OXMLSequenceType();
        }
        sType.typeName = type.typeName;
        sType.nodeName = type.nodeName;
        // the typeNode is already resolved
        sType.typeNode = type.typeNode;
        sType.nillable = type.nillable;
        sType.pattern = type.pattern;
        sType.flag = type.flag;
        // occurence indexes Occurs, so only values 0 to 4 are valid.
        sType.occur = Occurs[occurence];
        return sType;
    }

    /**
     * Inverse of setOccurence. An occur holding only ALLOW_EMPTY, or any combination not listed,
     * yields EMPTY.
     */
    public int getOccurence() {
        switch (occur) {
        case ALLOW_ONE : return EXACTLY_ONE;
        case ALLOW_EMPTY | ALLOW_ONE : return ZERO_OR_ONE;
        case ALLOW_ONE | ALLOW_MORE : return ONE_OR_MORE;
        case ALLOW_EMPTY | ALLOW_ONE | ALLOW_MORE: return ZERO_OR_MORE;
        default : // EMPTY_SEQUENCE
            break;
        }
        return EMPTY;
    }

    public void setOccurence(int occurence) {
        // This is used to adjust static type of a sequence expression
        switch(occurence) {
        // Values outside 0 to 4 leave occur unchanged.
        case EMPTY : occur = ALLOW_EMPTY;
            break;
        case EXACTLY_ONE : occur = ALLOW_ONE;
            break;
        case ZERO_OR_ONE : occur = ALLOW_EMPTY | ALLOW_ONE;
            break;
        case ONE_OR_MORE : occur = ALLOW_ONE | ALLOW_MORE;
            break;
        case ZERO_OR_MORE: occur = ALLOW_EMPTY | ALLOW_ONE | ALLOW_MORE;
            break;
        default :
            break;
        }
    }


    /**
     * Only a simple type held in typeNode (kind 2) qualifies. A complex type, an element
     * declaration or an unresolved type raises FOTY0002.
     */
    public XSDSimpleType getDataType() throws XQException {
        if (typeNode != null && typeNode.isNodeType(2)) { // simple type
            return (XSDSimpleType)typeNode;
        }
        throw new XQException("FOTY0002");
    }

    /**
     * Returns -1 for the empty sequence, complex types and patterns without atomic bits, and 199
     * for the exact any-atomic pattern. Otherwise it returns the id derived from a simple
     * typeNode, or else the lowest set bit from 1 to 22. Example: a pattern with bits 5 and 22
     * returns 5.
     */
    public int getPrimitiveId() {
        if (isEmpty()) {
            return -1;
        }
        if (typeNode != null) {
            if (typeNode.isNodeType(1)) { // complex type
                return -1;
            }
            return getPrimitiveId((XSDSimpleType)typeNode);
        }
        else {
            if (pattern == ATOMIC_WINDOW) {
                return 199;
            }
            int ret = pattern & ATOMIC_WINDOW;
            if (ret > 0) {
                for (int ii=1; ii <= 22; ii++) {
                    if ((pattern & (1 << ii)) > 0) {
                        return ii;
                    }
                }
            }
        }
        return -1;
    }

    public boolean isAnyAtomicType() {
        return !isEmpty() && pattern == ATOMIC_WINDOW;
    }

    /**
     * The item type has every pattern bit set. EMPTY_SEQUENCE shares that pattern but is excluded
     * by isEmpty.
     */
    boolean isItemType() {
        return !isEmpty() && pattern == ITEM_WINDOW;
    }

    /**
     * Requires an exact match with buildNodeType's pattern, so a kind test such as element(),
     * which has a single node bit, does not count.
     */
    public boolean isNodeType() {
        return !isEmpty() &&  pattern == (NODE_WINDOW | ALL_ATOMIC_SET);
    }

    /**
     * Matches any pattern with all atomic bits and the document bit. That covers both
     * element-content and plain document tests built without a type name.
     */
    private boolean isDocNodeType() {
        return !isEmpty() && (pattern & ALL_ATOMIC_SET) == ALL_ATOMIC_SET
                          && (pattern & 0x10000000) > 0;
    }

    /**
     * Example: a type with flag 32 returns 22 whatever getBasicType says. setType maps the same
     * three flags to bits 22, 20 and 21, so ids and bits line up.
     */
    private static int getPrimitiveId(XSDSimpleType dType) {
        //integer and the two duration subtypes have their own ids
        if (dType.hasFlag(32)) {
            return 22;
        }
        else if (dType.hasFlag(64)) {
            return 20;
        }
        else if (dType.hasFlag(128)) {
            return 21;
        }
        return dType.getBasicType();
    }

    /**
     * True when any node-kind bit, including the top bit, is set.
     */
    public boolean isNode() {
        return !isEmpty() && (pattern & NODE_WINDOW) != 0;
    }

    /**
     * Unlike isNode there is no isEmpty check. Callers use it only after
     * simpleTestIsOfTypeIgnoreOccurence has returned 3, which rules out the empty sequence on both
     * sides.
     */
    private boolean isAtomic() {
        return (pattern & NODE_WINDOW) == 0;
    }

    /**
     * occur must be an occurrence constant from 1 to 4 and id a primitive id from 0 to 22,
     * matching the table's dimensions.
     */
    public static OXMLSequenceType getConstantType(int occur,
                                                   int id) {
        return constantTypes[occur - 1][id];
    }

    /**
     * Schema tests need a schema. A named type is resolved and the result stored on this instance.
     * An unresolved name is still accepted when it is the FSTypeUtil untyped QName or
     * xs:anyAtomicType.
     */
    public boolean isSchemaValid(XMLSchema schema) {
        if (isSchemaTest() && schema == null) {
            return false;
        }
        if (typeName == null) {
            return true;
        }
        setType(schema);
        if (typeNode == null) { //check if it's valid schema-type
            if (FSTypeUtil.UNTYPED_QNAME.equals(typeName) ||
                ("http://www.w3.org/2001/XMLSchema".equals(typeName.getNamespaceURI()) &&
                 typeName.getLocalPart().equals("anyAtomicType"))) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Bit 30 lies outside NODE_WINDOW but inside ATOMIC_WINDOW, so it marks a value type without
     * adding a node kind. NodeTypes uses the same bit at index 0.
     */
    protected void setValueFlag() {
        pattern |= 0x40000000;
    }

    /**
     * Resolves without a schema, so only an already set typeNode or a built-in type name can be
     * found.
     */
    protected void setType() {
        setType(getType(null));
    }

    protected void setType(XMLSchema xmlSchema) {
        setType(getType(xmlSchema));
    }

    /**
     * Element and attribute declarations yield their type, and type definitions yield themselves.
     * Any other kind, wildcards included, yields null.
     */
    private XSDNode getTypeNode(XSDNode xsdNode) {
        if (xsdNode == null) {
            return null;
        }
        XSDNode ret = null;
        switch(xsdNode.getNodeType()) {
        case 3: // element
            ret = ((XSDElement)xsdNode).getType();
            break;
        case 4: // attribute
            ret = ((XSDAttribute)xsdNode).getType();
            break;
        case 1: // complex type
        case 2: // simple type
            ret = xsdNode;
            break;
        }
        return ret;
    }

    /**
     * Stores the node as given, then adds bits for the type it stands for. A simple type sets its
     * own id bit, but the subtypes flagged 32, 64 and 128 set bits 22, 20 and 21 instead. Decimal
     * (id 5) also sets the integer bit, and duration (id 6) sets both duration subtype bits, so a
     * subtype's pattern is contained in its base's. A null or complex type sets COMPLEX_TYPE.
     */
    protected void setType(XSDNode xsdNode) {
        typeNode = xsdNode;
        xsdNode = getTypeNode(typeNode);

        if (xsdNode != null && !xsdNode.isNodeType(1)) {
            //we have simple type
            XSDSimpleType dType = (XSDSimpleType)xsdNode;
            if (dType.hasFlag(32)) {
                pattern |=  0x400000;
            }
			else if (dType.hasFlag(64)) {
                pattern |=  0x100000;
            }
            else if (dType.hasFlag(128)) {
                pattern |=  0x200000;
            }
            else {
                int id = dType.getBasicType();
                pattern |= (1 << id);
                // Example: xs:integer sets only bit 22 and xs:decimal sets bits 5 and 22. integer
                // & decimal then equals integer, so the containment step of
                // simpleTestIsOfTypeIgnoreOccurence passes.
                if (id == 5) {
                    pattern |=  0x400000;
                }
                else if (id == 6) {
                    pattern |=  0x100000 | 0x200000;
                }
            }
        }
        else {
            setFlag(COMPLEX_TYPE);
        }
    }

    /**
     * A cached typeNode is returned first. A schema test resolves an element name through the
     * schema's element declarations, so xmlSchema must be non-null then, and a schema test of any
     * other kind yields null. In all other cases typeName is looked up.
     */
    protected XSDNode getType(XMLSchema xmlSchema) {
        if (typeNode != null) {
            return typeNode;
        }
        if (isSchemaTest()) {
            XSDElement elem = null;
            switch (getNodeType()) {
            case XMLNode.ELEMENT_NODE:
                elem = xmlSchema.getElement(nodeName.getNamespaceURI(),
                                            nodeName.getLocalPart());
                break;
            }
            return elem;
        }
        return getTypeNode(typeName, xmlSchema);
    }

    protected XSDNode getType() {
        return typeNode;
    }

    private void setNodeType(int nodeQuery) throws XQException {
        setNodeType(nodeQuery, false);
    }

    /**
     * Each DOM kind ORs in one bit. CDATA shares the text bit, documents and fragments share a
     * bit, and 0x80000000 is added unless isElemContent is true. Kind 16 gets 0x20000000, and any
     * other kind raises FOTY0021. Bits accumulate, so two calls with different kinds leave a
     * pattern that getNodeType rejects.
     */
    private void setNodeType(int nodeQuery, boolean isElemContent) throws XQException {
        switch(nodeQuery) {
        case XMLNode.ELEMENT_NODE:
            pattern |=  0x00800000;
            break;
        case XMLNode.ATTRIBUTE_NODE:
            pattern |=  0x01000000;
            break;
        case XMLNode.TEXT_NODE:
        case XMLNode.CDATA_SECTION_NODE:
            pattern |=  0x02000000;
            break;
        case XMLNode.PROCESSING_INSTRUCTION_NODE:
            pattern |=  0x04000000;
            break;
        case XMLNode.COMMENT_NODE:
            pattern |=  0x08000000;
            break;
        case XMLNode.DOCUMENT_NODE:
        case XMLNode.DOCUMENT_FRAGMENT_NODE:
            pattern |=  0x10000000;
            if (!isElemContent) {
                pattern |=  0x80000000;
            }
            break;
        case 16:
            pattern |=  0x20000000;
            break;
        default:
            throw new XQException("FOTY0021");
        }
    }

    /**
     * Compares the node bits with single-kind patterns. All node bits give 90, the document bit
     * with 0x80000000 gives DOCUMENT_NODE, the document bit alone gives 92, and 0x20000000 gives
     * 99. Any other mix, including no node bits, raises FOTY0021.
     */
    public int getNodeType() throws XQException {
        if ((pattern & NODE_WINDOW) == NODE_WINDOW) {
            return 90;
        }
        else if ((pattern & NODE_WINDOW) == 0x00800000) {
            return XMLNode.ELEMENT_NODE;
        }
        else if ((pattern & NODE_WINDOW) == 0x01000000) {
            return XMLNode.ATTRIBUTE_NODE;
        }
        else if ((pattern & NODE_WINDOW) == 0x02000000) {
            return XMLNode.TEXT_NODE;
        }
        else if ((pattern & NODE_WINDOW) == 0x04000000) {
            return XMLNode.PROCESSING_INSTRUCTION_NODE;
        }
        else if ((pattern & NODE_WINDOW) == 0x08000000) {
            return XMLNode.COMMENT_NODE;
        }
        else if ((pattern & NODE_WINDOW) == 0x90000000) {
            return XMLNode.DOCUMENT_NODE;
        }
        else if ((pattern & NODE_WINDOW) == 0x10000000) {
            return 92;
        }
        else if ((pattern & NODE_WINDOW) == 0x20000000) {
            return 99;
        }
        throw new XQException("FOTY0021");
    }

    /**
     * A sequence type serves as its own item type, with its occurrence kept.
     */
    public OXMLSequenceType getItemType() {
        return this;
    }

    /**
     * Occurrence comes first: this type's occurrence bits must be a subset of typeC's. Example:
     * ZERO_OR_ONE (3) against ONE_OR_MORE (6) gives 3|6 = 7, not 6, so the result is false.
     * EXACTLY_ONE (2) against ZERO_OR_MORE (7) passes.
     */
    public boolean isOfType(OXMLSequenceType typeC) {
        if (this == typeC) {
            return true;
        }
        else if (typeC.isEmpty()) {
            return false;
        }
        // The empty sequence fits any type whose occurrence allows empty. An empty typeC was
        // already refused unless it is this same object.
        if (isEmpty()) {
            return (typeC.occur & ALLOW_EMPTY) == ALLOW_EMPTY;
        }
        if ((occur | typeC.occur) != typeC.occur) {
            return false;
        }
        return isOfTypeIgnoreOccurence(typeC);
    }

    /**
     * Runs the pattern test first, which returns 0 for yes, 1 for no and 3 for undecided. After
     * that it requires equal nillability, a matching node name or substitution group member, a
     * compatible type name, and finally schema derivation between the resolved type nodes.
     */
    public boolean isOfTypeIgnoreOccurence(OXMLSequenceType typeC) {
        int retValue;
        if ((retValue = simpleTestIsOfTypeIgnoreOccurence(typeC, false)) == 0) {
            return true;
        }
        else if (retValue == 1) {
            return false;
        }
        // could be a subtype of..
        else if (nillable && !typeC.nillable ||
                 !nillable && typeC.nillable) {
            return false;
        }
        else if (typeC.nodeName != null &&
                !matchNodeQName(typeC, nodeName)) {
            return false;
        }
        // An identical or wildcard type name matches at once. untypedAtomic fits only the
        // any-atomic type or an atomic typeC with the ANY_SIMPLE local name in the schema
        // namespace, and an untypedAtomic typeC accepts no other named type.
        if (typeC.typeName != null) {
            if (matchQName(typeC.typeName, typeName)) {
                return true;
            }
            if (FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeName)) { // atomic untypedAtomic sequence.
                if (typeC.isAnyAtomicType() ||
                    (typeC.isAtomic() &&
                    typeC.typeName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                    typeC.typeName.getLocalPart().equals(ANY_SIMPLE))) {
                    return true;
                }
                return false;
            }
            else if (typeName != null &&
                     FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeC.typeName)) {
                return false;
            }
            // Untyped content fits node(), pattern 0x00FFFFFF, or xs:anyType. 0x00FFFFFF is the
            // element bit plus every atomic bit, as createNodeType(ELEMENT_NODE, ...) builds it. A
            // typeC named untyped accepts no other type name.
            if (FSTypeUtil.UNTYPED_QNAME.equals(typeName)) {
                //some node or empty
                if (typeC.isNodeType() ||
                    (!typeC.isEmpty() && typeC.pattern == 0x00FFFFFF) ||
                    (typeC.typeName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                    typeC.typeName.getLocalPart().equals("anyType"))) {
                    return true;
                }
                return false;
            }
            else if (FSTypeUtil.UNTYPED_QNAME.equals(typeC.typeName)) {
                return false;
            }
        }

        //check typeNode
        XSDNode node = typeC.getTypeNode(typeC.typeNode);
        // When typeC has no resolvable type node, the earlier checks have decided and the method
        // returns true.
        XSDNode ptype = getTypeNode(this.typeNode);
        if (node != null) {
            if (ptype == null) {
                // If this type has no type node, a target without an owner schema is decided by
                // pattern. A built-in data type needs atomic bits and no COMPLEX_TYPE, and any
                // other such target refuses atomic bits. A schema-owned target resolves this
                // type's name in that schema, which updates typeNode, pattern and flag on this
                // instance.
                XMLSchema ts = node.getOwnerSchema();
                if (ts == null) { //have to be built-in
                    if (node.isBuiltInDataType()) {
                        if (isFlagSet(COMPLEX_TYPE) ||
                            (pattern & ATOMIC_WINDOW) == 0) {
                            return false;
                        }
                    }
                    else if ((pattern & ATOMIC_WINDOW) > 0) {
                        return false;
                    }
                    return true;
                }
                else {
                    setType(ts);
                    if (typeNode == null) {
                        return false;
                    }
                    ptype = getTypeNode(this.typeNode);
                }
            }
            // Derivation is checked from this type toward typeC's, so a derived type fits its base
            // but a base does not fit its derived type.
            if (ptype.isDerivedFrom(node)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Static variant that returns 0 when the type always fits, 1 when it never fits, and 2 when it
     * may fit and needs a runtime check or cast. Passing true to the pattern test makes a typeC
     * narrower than this type come back as 2 instead of 1.
     */
    protected int isOfStaticTypeIgnoreOccurence(OXMLSequenceType typeC) {
        int retValue;
        if ((retValue = simpleTestIsOfTypeIgnoreOccurence(typeC, true)) == 0 ||
            retValue == 1) {
            return retValue;
        }
        else if (nillable && typeC.isNodeType()) {
            // A nillable type checked against node() is treated as fitting.
            return 0; //cast
        }
        else if (nillable && !typeC.nillable ||
                 !nillable && typeC.nillable) {
            return 1;
        }
        // When typeC names a node but this type does not, a match can only be possible, so later
        // successes return 2 rather than 0.
        boolean maybeUnique = false;
        if (typeC.nodeName != null) {
            if (nodeName == null) {
                maybeUnique = true;
            }
            else if (nodeName != null &&
                !matchNodeQName(typeC, nodeName)) {
                return 1;
            }
        }

        if (typeC.typeName != null) {
            if (matchQName(typeC.typeName, typeName)) {
                return maybeUnique ? 2 : 0;
            }
            if (FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeName)) { // atomic untypedAtomic sequence.
                if (typeC.isAnyAtomicType() ||
                    (typeC.isAtomic() &&
                    typeC.typeName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                    typeC.typeName.getLocalPart().equals(ANY_SIMPLE))) {
                    return maybeUnique ? 2 : 0;
                }
                return 1;
            }
            else if (typeName != null &&
                     FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeC.typeName)) {
                return 1;
            }
            if (FSTypeUtil.UNTYPED_QNAME.equals(typeName)) {
                //some node or empty
                if (typeC.isNodeType() ||
                    (!typeC.isEmpty() && typeC.pattern == 0x00FFFFFF) ||
                    (typeC.typeName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
                    typeC.typeName.getLocalPart().equals("anyType"))) {
                    return maybeUnique ? 2 : 0;
                }
                return 1;
            }
            else if (FSTypeUtil.UNTYPED_QNAME.equals(typeC.typeName)) {
                return 1;
            }
        }

        //check typeNode
        XSDNode node = typeC.getTypeNode(typeC.typeNode);
        XSDNode ptype = getTypeNode(this.typeNode);
        if (node != null) {
            if (ptype == null) {
                XMLSchema ts = node.getOwnerSchema();
                if (ts == null) { //built-in
                    if (node.isBuiltInDataType()) {
                        if (isFlagSet(COMPLEX_TYPE) ||
                            (pattern & ATOMIC_WINDOW) == 0) {
                            //not valid to downcast.
                            return 1;
                        }
                    }
                    else if ((pattern & ATOMIC_WINDOW) > 0) {
                        return 1;
                    }
                    return 2; //cast
                }
                else {
                    setType(ts);
                    if (typeNode == null) {
                        return 1;
                    }
                    ptype = getTypeNode(typeNode);
                }
            }

            if (ptype.isDerivedFrom(node)) {
                return maybeUnique ? 2 : 0;
            }
            //check if the other type derives from mine
            else if (ptype.getNodeType() == 1 &&
                     node.isDerivedFrom(ptype)) {
                // When this type is complex and typeC's type derives from it, a value of this
                // static type may still be of typeC at run time, hence 2.
                return 2;
            }
            else {
                return 1;
            }
        }
        // retValue is 2 or 3 here, since 0 and 1 returned earlier. A 2 from the pattern test, like
        // maybeUnique, keeps the answer at 2.
        return (!maybeUnique && retValue != 2)
            ? 0
            : 2;
    }

    //Check if "this" is of typeC type
    private int simpleTestIsOfTypeIgnoreOccurence(OXMLSequenceType typeC,
                                                  boolean isStaticTest) {
        // Result codes are 0 for fits, 1 for does not fit, and 3 when the patterns allow it but
        // further checks are needed. With isStaticTest, 2 means typeC's pattern lies inside this
        // type's. Identity and an item() target short-circuit, and an empty side returns 1.
        if (this == typeC) {
            return 0;
        }
        else if (isEmpty() || typeC.isEmpty()) {
            return 1;
        }
        else if (typeC.pattern == ITEM_WINDOW) {
            return 0;
        }

        // Example: this type with bits 5 and 22 against typeC with bit 22 alone gives bits = bit
        // 22, which differs from this pattern. The plain test therefore returns 1, while the
        // static test returns 2 because bits equals typeC's pattern.
        int bits = pattern & typeC.pattern;
        if (bits != pattern) {
            if (isStaticTest && bits == typeC.pattern) {
                return 2;
            }
            return 1;
        }
        else if ((pattern & NODE_WINDOW) == 0 &&
                 (typeC.pattern & NODE_WINDOW) != 0) {
            return 1;
        }
        // Reached only when this pattern is contained in typeC's and an atomic type is not being
        // tested against a node typeC.
        return 3;
    }

    /**
     * Exact equality including occurrence bits; equals delegates here.
     */
    public boolean exactlyMatches(OXMLSequenceType typeC) {
        if (occur != typeC.occur) {
            return false;
        }
        return exactlyMatchesIgnoreOccurrence(typeC);
    }

    /**
     * Requires identical pattern and nillability and an accepted node name, and wildcards in
     * typeC's names are accepted. If the type names do not match, the unwrapped type nodes must be
     * the same object. When this type has no type node, the result is true only if typeC had no
     * type name either.
     */
    public boolean exactlyMatchesIgnoreOccurrence(OXMLSequenceType typeC) {
        if (this == typeC) {
            return true;
        }
        if (isEmpty() || typeC.isEmpty() || pattern != typeC.pattern) {
            return false;
        }
        else if (nillable && !typeC.nillable ||
                 !nillable && typeC.nillable) {
            return false;
        }
        else if ((pattern & NODE_WINDOW) == 0 &&
                 (typeC.pattern & NODE_WINDOW) != 0) {
            return false;
        }
        boolean sameQName = true;
        if (typeC.nodeName != null &&
            !matchNodeQName(typeC, nodeName)) {
            return false;
        }
        if (typeC.typeName != null) {
            if (matchQName(typeC.typeName, typeName)) {
                return true;
            }
            sameQName = false;
        }
        if (typeNode != null) {
            return getTypeNode(typeNode) == typeC.getTypeNode(typeC.typeNode);
        }
        return sameQName;
    }

    //parse sequence type node-only
    public boolean matchNode(XMLNode xmlNode) {
        // Runtime test of a DOM node. The node's kind bit from NodeTypes must be in pattern.
        // Documents and fragments are then judged by their single root element, so a name or type
        // test fails when there is no root. Without a type name, any node of the right kind and
        // name fits.
        if (pattern == ITEM_WINDOW) {
            return true;
        }
        short id = xmlNode.getNodeType();
        // NodeTypes is indexed by the DOM node type number, so only kinds 0 to 16 can be looked
        // up.
        if ((pattern & NodeTypes[id]) == 0) {
            return false;
        }
        XMLNode node = xmlNode;
        if (id == XMLNode.DOCUMENT_FRAGMENT_NODE) {
            node = (XMLNode) FNUtil.getOnlyElementChild(node);
        }
        else if (id == XMLNode.DOCUMENT_NODE) {
            node = (XMLNode)((XMLDocument)node).getDocumentElement();
        }
        if (nodeName != null &&
            (node == null || !matchNodeQName(this, node.getQName()))) {
            return false;
        }
        if (typeName == null) {
            return true;
        }
        XSDNode ptype = null;
        if (node == null) {
            return false;
        }
        // The node's schema type name is compared first. If it differs, it is resolved in the
        // schema that owns this type's node and must derive from that node. When this type has no
        // resolved type node, any type name is accepted.
        QName qname = node.getSchemaTypeName();
        if (matchQName(typeName, qname)) {
            return true;
        }
        else {
            ptype = getTypeNode(typeNode);
            if (ptype != null) {
                XSDNode node1 = getTypeNode(qname, ptype.getOwnerSchema());
                if (node1 != null) {
                    return node1.isDerivedFrom(ptype);
                }
            }
            else {
                return true;
            }
        }
        return false;
    }

    public boolean isNillable() {
        return nillable;
    }

    public QName getNodeName() {
        return nodeName;
    }

    public QName getTypeName() {
        return typeName;
    }

    /**
     * Built-in types win. The schema's type table is searched only when the name is not built-in
     * and a schema is given, and a null name gives null.
     */
    private XSDNode getTypeNode(QName type,
                                XMLSchema xmlSchema) {
        if (type == null) {
            return null;
        }
        XSDNode xsdNode = XSDSimpleType.getBuiltInDatatype(type);
        if (xsdNode == null && xmlSchema != null) {
            xsdNode = xmlSchema.getType(type.getNamespaceURI(), type.getLocalPart());
        }
        return xsdNode;
    }

    //match node name, node type has matched already.
    //a schema element test also matches its substitution group.
    private static boolean matchNodeQName(OXMLSequenceType type,
                                          QName qname) {
        // Falls back to the substitution group through findEquivClass only for schema tests whose
        // typeNode is an element declaration (kind 3).
        boolean ret = matchQName(type.getNodeName(), qname);
        if (ret) return ret;
        if (type.isSchemaTest() && type.typeNode != null &&
            type.typeNode.getNodeType() == 3) {
            ret = ((XSDElement)type.typeNode).
                findEquivClass(qname.getNamespaceURI(),
                               qname.getLocalPart()) != null;
        }
        return ret;
    }

    /**
     * ptype must be non-null, and a null qname never matches. A null namespace in ptype matches
     * only a null namespace, "*" matches any namespace, and a local part of "*" matches any local
     * name. Example: a test {*}item matches item in every namespace.
     */
    private static boolean matchQName(QName ptype,
                                      QName qname) {
        if (qname == null) {
            return false;
        }
        String namespaceUri = ptype.getNamespaceURI();
        String localPart = ptype.getLocalPart();
        if (namespaceUri == null) {
            if (qname.getNamespaceURI() != null) {
                return false;
            }
        }
        else if (!namespaceUri.equals("*") &&
                 !namespaceUri.equals(qname.getNamespaceURI())) {
            return false;
        }
        return localPart.equals("*") || localPart.equals(qname.getLocalPart());
    }


    /**
     * Maps each DOM node type number, used as the index, to a pattern bit. Text (3) and CDATA (4)
     * share a bit, and document (9) and fragment (11) share the document bit. Index 0 uses the
     * value bit, and the unlisted kinds map to 0 so they never match.
     */
    private static int[] NodeTypes = { 0x40000000, 0x00800000, 0x01000000, 0x02000000,
                                       0x02000000, 0, 0, 0x04000000,
                                       0x08000000, 0x10000000, 0, 0x10000000,
                                       0, 0, 0, 0, 0x20000000 };

    /**
     * Occurrence Constants
     */
    final public static int EMPTY = 0;
    /**
     * The occurrence constants also serve as indexes. Occurs uses them directly, while
     * constantTypes and the item, node and any-atomic tables use them minus one, so EMPTY is valid
     * only for Occurs.
     */
    final public static int EXACTLY_ONE = 1;
    final public static int ZERO_OR_ONE = 2;
    final public static int ONE_OR_MORE = 3;
    final public static int ZERO_OR_MORE = 4;

    /**
     * Maps an occurrence constant to its occur bit set; getOccurence performs the reverse mapping.
     */
    final public static int[] Occurs = {ALLOW_EMPTY, //for empty
    ALLOW_ONE, //for exactly one
    ALLOW_EMPTY | ALLOW_ONE, //for zero or one
    ALLOW_ONE | ALLOW_MORE, //for one, more
    ALLOW_EMPTY | ALLOW_ONE | ALLOW_MORE, //for none, one or more
    };

    /**
     * Shared built-in atomic types indexed [occurrence-1][primitive id], with ids 0 to 22 and one
     * row each for EXACTLY_ONE through ZERO_OR_MORE. Factories hand out these instances directly,
     * so they must not be modified.
     */
    final static public OXMLSequenceType[][] constantTypes = {
        // Exactly One Types
        {new OXMLBuiltInType(0, 1), new OXMLBuiltInType(1, 1), new OXMLBuiltInType(2, 1), new OXMLBuiltInType(3, 1),
        new OXMLBuiltInType(4, 1), new OXMLBuiltInType(5, 1), new OXMLBuiltInType(6, 1),
        new OXMLBuiltInType(7, 1), new OXMLBuiltInType(8, 1), new OXMLBuiltInType(9, 1),
        new OXMLBuiltInType(10, 1), new OXMLBuiltInType(11, 1), new OXMLBuiltInType(12, 1),
        new OXMLBuiltInType(13, 1), new OXMLBuiltInType(14, 1), new OXMLBuiltInType(15, 1),
        new OXMLBuiltInType(16, 1), new OXMLBuiltInType(17, 1), new OXMLBuiltInType(18, 1),
        new OXMLBuiltInType(19, 1), new OXMLBuiltInType(20, 1), new OXMLBuiltInType(21, 1),
        new OXMLBuiltInType(22, 1),
        },
        // Zero Or One Types
        {new OXMLBuiltInType(0, 2), new OXMLBuiltInType(1, 2), new OXMLBuiltInType(2, 2), new OXMLBuiltInType(3, 2),
        new OXMLBuiltInType(4, 2), new OXMLBuiltInType(5, 2), new OXMLBuiltInType(6, 2),
        new OXMLBuiltInType(7, 2), new OXMLBuiltInType(8, 2), new OXMLBuiltInType(9, 2),
        new OXMLBuiltInType(10, 2), new OXMLBuiltInType(11, 2), new OXMLBuiltInType(12, 2),
        new OXMLBuiltInType(13, 2), new OXMLBuiltInType(14, 2), new OXMLBuiltInType(15, 2),
        new OXMLBuiltInType(16, 2), new OXMLBuiltInType(17, 2), new OXMLBuiltInType(18, 2),
        new OXMLBuiltInType(19, 2), new OXMLBuiltInType(20, 2), new OXMLBuiltInType(21, 2),
        new OXMLBuiltInType(22, 2),
        },
        // One Or More Types
        {new OXMLBuiltInType(0, 3), new OXMLBuiltInType(1, 3), new OXMLBuiltInType(2, 3), new OXMLBuiltInType(3, 3),
        new OXMLBuiltInType(4, 3), new OXMLBuiltInType(5, 3), new OXMLBuiltInType(6, 3),
        new OXMLBuiltInType(7, 3), new OXMLBuiltInType(8, 3), new OXMLBuiltInType(9, 3),
        new OXMLBuiltInType(10, 3), new OXMLBuiltInType(11, 3), new OXMLBuiltInType(12, 3),
        new OXMLBuiltInType(13, 3), new OXMLBuiltInType(14, 3), new OXMLBuiltInType(15, 3),
        new OXMLBuiltInType(16, 3), new OXMLBuiltInType(17, 3), new OXMLBuiltInType(18, 3),
        new OXMLBuiltInType(19, 3), new OXMLBuiltInType(20, 3), new OXMLBuiltInType(21, 3),
        new OXMLBuiltInType(22, 3),
        },
        // Zero Or More Types
        {new OXMLBuiltInType(0, 4), new OXMLBuiltInType(1, 4), new OXMLBuiltInType(2, 4), new OXMLBuiltInType(3, 4),
        new OXMLBuiltInType(4, 4), new OXMLBuiltInType(5, 4), new OXMLBuiltInType(6, 4),
        new OXMLBuiltInType(7, 4), new OXMLBuiltInType(8, 4), new OXMLBuiltInType(9, 4),
        new OXMLBuiltInType(10, 4), new OXMLBuiltInType(11, 4), new OXMLBuiltInType(12, 4),
        new OXMLBuiltInType(13, 4), new OXMLBuiltInType(14, 4), new OXMLBuiltInType(15, 4),
        new OXMLBuiltInType(16, 4), new OXMLBuiltInType(17, 4), new OXMLBuiltInType(18, 4),
        new OXMLBuiltInType(19, 4), new OXMLBuiltInType(20, 4), new OXMLBuiltInType(21, 4),
        new OXMLBuiltInType(22, 4),
        }
    };

    /**
     * Built during class initialisation after Occurs and constantTypes exist. They run before
     * EMPTY_SEQUENCE is assigned, while isEmpty is still false for every instance.
     */
    final static public OXMLSequenceType
        DOCUMENT_ZERO_OR_MORE = createNodeType(XMLNode.DOCUMENT_NODE, ZERO_OR_MORE),
        DOCUMENT_ZERO_OR_ONE = createNodeType(XMLNode.DOCUMENT_NODE, ZERO_OR_ONE),
        DOCUMENT_ONE = createNodeType(XMLNode.DOCUMENT_NODE, EXACTLY_ONE),
        ELEMENT_ZERO_OR_MORE = createNodeType(XMLNode.ELEMENT_NODE, ZERO_OR_MORE),
        ELEMENT_UNTYPED_ZERO_OR_MORE = createNodeType(null, FSTypeUtil.UNTYPED_QNAME, XMLNode.ELEMENT_NODE, false, ZERO_OR_MORE),
        ELEMENT_ZERO_OR_ONE =  createNodeType(XMLNode.ELEMENT_NODE, ZERO_OR_ONE),
        ELEMENT_UNTYPED_ZERO_OR_ONE = createNodeType(null, FSTypeUtil.UNTYPED_QNAME, XMLNode.ELEMENT_NODE, false, ZERO_OR_ONE),
        ELEMENT_ONE = createNodeType(XMLNode.ELEMENT_NODE, EXACTLY_ONE),
        ATTRIBUTE_ZERO_OR_MORE = createNodeType(XMLNode.ATTRIBUTE_NODE, ZERO_OR_MORE),
        ATTRIBUTE_UNTYPED_ZERO_OR_MORE = createNodeType(null, FSTypeUtil.UNTYPED_ATOMIC_QNAME, XMLNode.ATTRIBUTE_NODE, false, ZERO_OR_MORE),
        ATTRIBUTE_ZERO_OR_ONE = createNodeType(XMLNode.ATTRIBUTE_NODE, ZERO_OR_ONE),
        ATTRIBUTE_ONE = createNodeType(XMLNode.ATTRIBUTE_NODE, EXACTLY_ONE),
        TEXT_ONE = createNodeType(XMLNode.TEXT_NODE, EXACTLY_ONE),
        TEXT_ZERO_OR_MORE = createNodeType(XMLNode.TEXT_NODE, ZERO_OR_MORE),
        TEXT_ZERO_OR_ONE = createNodeType(XMLNode.TEXT_NODE, ZERO_OR_ONE),
        COMMENT_ZERO_OR_MORE = createNodeType(XMLNode.COMMENT_NODE, ZERO_OR_MORE),
        COMMENT_ONE = createNodeType(XMLNode.COMMENT_NODE, EXACTLY_ONE),
        PI_ZERO_OR_ONE = createNodeType(XMLNode.PROCESSING_INSTRUCTION_NODE, ZERO_OR_ONE),
        PI_ONE = createNodeType(XMLNode.PROCESSING_INSTRUCTION_NODE, EXACTLY_ONE);

    // atomic types by primitive id
    final public static OXMLSequenceType
        TUNTYPED = getConstantType(EXACTLY_ONE, 0),
        TUNTYPED_ZERO_OR_ONE = getConstantType(ZERO_OR_ONE, 0),
        TSTRING = getConstantType(EXACTLY_ONE, 1),
        TBOOLEAN = getConstantType(EXACTLY_ONE, 2),
        TFLOAT = getConstantType(EXACTLY_ONE, 3),
        TDOUBLE = getConstantType(EXACTLY_ONE, 4),
        TDECIMAL = getConstantType(EXACTLY_ONE, 5),
        TDURATION = getConstantType(EXACTLY_ONE, 6),
        TDATETIME = getConstantType(EXACTLY_ONE, 7),
        TTIME = getConstantType(EXACTLY_ONE, 8),
        TDATE = getConstantType(EXACTLY_ONE, 9),
        TGYEARMONTH = getConstantType(EXACTLY_ONE, 10),
        TGYEAR = getConstantType(EXACTLY_ONE, 11),
        TGMONTH = getConstantType(EXACTLY_ONE, 12),
        TGMONTHDAY = getConstantType(EXACTLY_ONE, 13),
        TGDAY = getConstantType(EXACTLY_ONE, 14),
        THEXBINARY = getConstantType(EXACTLY_ONE, 15),
        TBASE64BINARY = getConstantType(EXACTLY_ONE, 16),
        TANYURI = getConstantType(EXACTLY_ONE, 17),
        TANYURI_ZERO_OR_ONE = getConstantType(ZERO_OR_ONE, 17),
        TQNAME = getConstantType(EXACTLY_ONE, 18),
        TNOTATION = getConstantType(EXACTLY_ONE, 19),
        TINTEGER = getConstantType(EXACTLY_ONE, 22),
        TYMDURATION = getConstantType(EXACTLY_ONE, 20),
        TDTDURATION = getConstantType(EXACTLY_ONE, 21);

    /**
     * Every pattern bit set with only ALLOW_EMPTY. isEmpty compares against this very instance, so
     * another instance with the same fields is not treated as empty.
     */
    final public static OXMLSequenceType EMPTY_SEQUENCE = buildItemType(EMPTY);
    final public static OXMLSequenceType ITEM_ONE = buildItemType(EXACTLY_ONE);
    final public static OXMLSequenceType ITEM_ZERO_OR_ONE = buildItemType(ZERO_OR_ONE);
    final public static OXMLSequenceType ITEM_ONE_OR_MORE = buildItemType(ONE_OR_MORE);
    final public static OXMLSequenceType ITEM_ZERO_OR_MORE = buildItemType(ZERO_OR_MORE);
    /**
     * Must be declared after the ITEM constants it lists, because static initialisers run in order
     * and an earlier declaration would store nulls.
     */
    final private static OXMLSequenceType[]
        itemTypes = { ITEM_ONE, ITEM_ZERO_OR_ONE, ITEM_ONE_OR_MORE, ITEM_ZERO_OR_MORE};

    /**
     * These are listed in nodeTypes in occurrence order 1 to 4, which is ONE, ZERO_OR_ONE,
     * ONE_OR_MORE, ZERO_OR_MORE and differs from the declaration order here.
     */
    final public static OXMLSequenceType NODE_ONE = buildNodeType(EXACTLY_ONE);
    final public static OXMLSequenceType NODE_ZERO_OR_ONE = buildNodeType(ZERO_OR_ONE);
    final public static OXMLSequenceType NODE_ZERO_OR_MORE = buildNodeType(ZERO_OR_MORE);
    final public static OXMLSequenceType NODE_ONE_OR_MORE = buildNodeType(ONE_OR_MORE);
    final private static OXMLSequenceType[]
        nodeTypes = { NODE_ONE, NODE_ZERO_OR_ONE, NODE_ONE_OR_MORE, NODE_ZERO_OR_MORE };

    /**
     * The table below follows the same occurrence order; createAnyAtomicType indexes it by
     * occurence-1.
     */
    final public static OXMLSequenceType ANYATOMIC_ONE = buildAnyAtomicType(EXACTLY_ONE);
    final public static OXMLSequenceType ANYATOMIC_ZERO_OR_ONE = buildAnyAtomicType(ZERO_OR_ONE);
    final public static OXMLSequenceType ANYATOMIC_ONE_OR_MORE = buildAnyAtomicType(ONE_OR_MORE);
    final public static OXMLSequenceType ANYATOMIC_ZERO_OR_MORE = buildAnyAtomicType(ZERO_OR_MORE);
    final private static OXMLSequenceType[]
        anyAtomicTypes = { ANYATOMIC_ONE, ANYATOMIC_ZERO_OR_ONE, ANYATOMIC_ONE_OR_MORE, ANYATOMIC_ZERO_OR_MORE };

    /**
     * Fresh instances rather than entries of constantTypes, so they carry the pattern from
     * createNumericType and no type name.
     */
    final public static OXMLSequenceType
        NUMERIC_ONE = createNumericType(EXACTLY_ONE),
        NUMERIC_ZERO_OR_ONE = createNumericType(ZERO_OR_ONE),
        NUMERIC_ZERO_OR_MORE = createNumericType(ZERO_OR_MORE);

    //Some arbitrary constants.
    final public static OXMLSequenceType
        TSTRING_ZERO_OR_ONE = getConstantType(ZERO_OR_ONE, 1),
        TBOOLEAN_ZERO_OR_ONE = getConstantType(ZERO_OR_ONE, 2);

    /**
     * Holds references to the shared constants above and must therefore be declared after them, or
     * it would capture nulls.
     */
    final static OXMLSequenceType[] arithmeticTypeMatching = {
        null, OXMLSequenceType.TFLOAT, OXMLSequenceType.TDOUBLE, OXMLSequenceType.TDECIMAL,
        OXMLSequenceType.TFLOAT, OXMLSequenceType.TDOUBLE, OXMLSequenceType.TDECIMAL,
        OXMLSequenceType.TFLOAT, OXMLSequenceType.TDOUBLE, OXMLSequenceType.TDECIMAL,
        OXMLSequenceType.TFLOAT, OXMLSequenceType.TDOUBLE, OXMLSequenceType.TDECIMAL,
        OXMLSequenceType.TINTEGER, OXMLSequenceType.TFLOAT, OXMLSequenceType.TDOUBLE,
        OXMLSequenceType.TDECIMAL, OXMLSequenceType.TDURATION, OXMLSequenceType.TDURATION,
        OXMLSequenceType.TDURATION, OXMLSequenceType.TDURATION, OXMLSequenceType.TDTDURATION,
        OXMLSequenceType.TDTDURATION, OXMLSequenceType.TDATETIME, OXMLSequenceType.TDATETIME,
        OXMLSequenceType.TDATE, OXMLSequenceType.TDATE, OXMLSequenceType.TTIME, OXMLSequenceType.TTIME,
        OXMLSequenceType.TDATETIME, OXMLSequenceType.TDATE, OXMLSequenceType.TTIME,
        OXMLSequenceType.TINTEGER, OXMLSequenceType.TINTEGER, OXMLSequenceType.TDECIMAL,
        OXMLSequenceType.TDTDURATION, OXMLSequenceType.TDURATION, OXMLSequenceType.TDURATION, OXMLSequenceType.TDURATION
    };

    static OXMLSequenceType[] minTargetTypes = {
        OXMLSequenceType.TSTRING, OXMLSequenceType.TANYURI, OXMLSequenceType.TINTEGER,
        OXMLSequenceType.TDECIMAL, OXMLSequenceType.TDOUBLE, OXMLSequenceType.TFLOAT,
        OXMLSequenceType.TDATE, OXMLSequenceType.TTIME, OXMLSequenceType.TDATETIME,
        OXMLSequenceType.TDTDURATION, OXMLSequenceType.TYMDURATION
    };

    static OXMLSequenceType[] avgTargetTypes = {
        OXMLSequenceType.TDECIMAL, OXMLSequenceType.TDOUBLE, OXMLSequenceType.TFLOAT,
        OXMLSequenceType.TDTDURATION, OXMLSequenceType.TYMDURATION
    };

    static OXMLSequenceType[] sumTargetTypes = {
        OXMLSequenceType.TINTEGER, OXMLSequenceType.TDECIMAL, OXMLSequenceType.TDOUBLE,
        OXMLSequenceType.TFLOAT, OXMLSequenceType.TDTDURATION, OXMLSequenceType.TYMDURATION
    };

    /**
     * Prints the occurrence and primitive id of a few constants and the results of several
     * isOfType and static checks between them.
     */
    public static void main(String[] args) throws XQException {
        OXMLSequenceType t =
            OXMLSequenceType.getConstantType(OXMLSequenceType.EXACTLY_ONE,
                                             0);
        System.out.println(t.getOccurence() + " " + t.getPrimitiveId());
        boolean b = TDOUBLE.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE);
        boolean b1 = TSTRING.isOfType(OXMLSequenceType.ANYATOMIC_ONE);
        boolean b2 = ANYATOMIC_ONE.isOfType(ANYATOMIC_ZERO_OR_MORE);
        boolean b3 = TDATE.isOfType(TDOUBLE);
        boolean b4 = TINTEGER.isOfType(TDECIMAL);
        boolean b5 = NODE_ONE.isOfType(ITEM_ONE_OR_MORE);
        boolean b6 = ANYATOMIC_ONE.isOfType(ITEM_ONE_OR_MORE);
        System.out.println(b + " " + b1 + " " + b2 + " " + b3 + " " + b4 + " " + b5 + " " + b6);

        OXMLSequenceType t1 = createNodeType(XMLNode.ATTRIBUTE_NODE, ZERO_OR_ONE);
        b = t1.isOfType(NODE_ZERO_OR_MORE);
        b1 = t1.isOfType(ITEM_ZERO_OR_MORE);
        b2 = t1.isOfType(ANYATOMIC_ZERO_OR_MORE);
        System.out.println(b + " " + b1 + " " + b2);

        OXMLSequenceType t2 = TSTRING_ZERO_OR_ONE;
        System.out.println(t2.getOccurence() + " " + t2.getPrimitiveId());
        OXMLSequenceType t3 = TDOUBLE;
        System.out.println(t3.getOccurence() + " " + t3.getPrimitiveId());
    }

    /**
     * Removes the occurrence: any type other than exactly one becomes an exactly-one copy through
     * createSequenceType, which for a built-in atomic type is the shared constant. EMPTY_SEQUENCE
     * is returned unchanged.
     */
    @Override
    public FSType prime() {
        if (occur != Occurs[1] && this != EMPTY_SEQUENCE) {
            return OXMLSequenceType.createSequenceType(this, 1);
        }
        return this;
    }

    @Override
    public void calculatePrime(FSPrimeChoiceType chain) {
        //nothing to chain.
    }

    /**
     * Reports 2 for EMPTY_SEQUENCE instead of EMPTY (0); other instances report getOccurence.
     */
    @Override
    public int quantifier() {
        return this == EMPTY_SEQUENCE ? 2 : getOccurence();
    }

    /**
     * Returns 0 when this type always fits type, 1 when it never does, and 2 when it might. A kind
     * other than 2 gives 2. When the item types match, the result is 0 only if
     * FSTypeUtil.quantifierLessThan accepts the two quantifiers, and 2 otherwise.
     */
    @Override
    public int instanceOf(FSType type) {
        if (type.getKind() != 2) { //not a sequence type
            return 2;
        }
        else if (this == type) {
            return 0;
        }
        else if (type.isEmpty()) {
            // Against an empty target, a type that allows empty may be empty at run time (2);
            // otherwise it can never fit (1).
            return ((occur & ALLOW_EMPTY) == ALLOW_EMPTY)
                ? 2
                : 1;
        }
        final OXMLSequenceType myType = (OXMLSequenceType)type;
        // An empty this fits when the target allows empty.
        if (isEmpty()) {
            return ((myType.occur & ALLOW_EMPTY) == ALLOW_EMPTY)
                ? 0
                : 1;
        }
        final int ans = isOfStaticTypeIgnoreOccurence(myType);
        if (ans == 0) {
            return FSTypeUtil.quantifierLessThan(quantifier(), type.quantifier())
             ? 0
             : 2;
        }
        // For generic types the reverse test decides. Unless the target can never be of this type,
        // a runtime check or cast may succeed, so the answer is 2.
        if (myType.isAnyType() || isItemType() || isAnyAtomicType() || isNodeType() || isDocNodeType()) {
            //do sub-typing check the other way round
            return (myType.isOfStaticTypeIgnoreOccurence(this) == 1)
                ? 1
                : 2; //does cast
        }
        return ans;
    }

    @Override
    public int getKind() {
        return 2;
    }

    /**
     * Identity, not pattern, marks the empty sequence, because EMPTY_SEQUENCE shares item()'s
     * pattern.
     */
    @Override
    public boolean isEmpty() {
        return this == EMPTY_SEQUENCE;
    }

    @Override
    public boolean isNone() {
        return false;
    }

    @Override
    public void toString(StringBuffer ctxt) {
         toString(ctxt, true /*Print Quantifier*/);
    }

    /**
     * Writes the XQuery syntax for this type. node(), anyAtomicType and item() are recognised by
     * exact patterns before any kind test. The quantifier suffix comes from
     * FSTypeUtil.appendQuanString when printQuan is true.
     */
    public void toString(StringBuffer ctxt, boolean printQuan) {
        if (isEmpty()) {
            ctxt.append("empty-sequence");
            return;
        }
        int occurence = getOccurence();
        if (isNodeType()) {
            ctxt.append("node()");
        }
        else if (isAnyAtomicType()) {
            ctxt.append("anyAtomicType");
        }
        else if (isItemType()) {
            ctxt.append("item()");
        }
        else if (isNode()) {
            boolean printEnd = false;
            boolean isExpDoc = false;
            final int id = getNodeType();
            final boolean isSchema = isSchemaTest();
            switch (id) {
            case XMLNode.ELEMENT_NODE:
                if (isSchema) {
                    ctxt.append("schema-element(");
                }
                else {
                    ctxt.append("element(");
                }
                break;
            case XMLNode.ATTRIBUTE_NODE:
                if (isSchema) {
                    ctxt.append("schema-attribute(");
                }
                else {
                    ctxt.append("attribute(");
                }
                break;
            case XMLNode.DOCUMENT_FRAGMENT_NODE:
            case XMLNode.DOCUMENT_NODE:
            // 92 is what getNodeType returns for an element-content document test.
            case 92:
                ctxt.append("document-node(");
                isExpDoc = true;
                // Example: a document test with no name and no or untyped type prints
                // document-node(*). One with name n and type T prints document-node(element(n,
                // T)), where printEnd supplies the inner ')'.
                if (nodeName == null &&
                    (typeName == null || typeName == FSTypeUtil.UNTYPED_QNAME)) {
                    break;
                }
                if (isSchema) {
                    ctxt.append("schema-element(");
                }
                else {
                    ctxt.append("element(");
                }
                printEnd = true;
                break;
            case XMLNode.COMMENT_NODE:
                ctxt.append("comment(");
                break;
            case XMLNode.TEXT_NODE:
            case XMLNode.CDATA_SECTION_NODE:
                ctxt.append("text(");
                break;
            case XMLNode.PROCESSING_INSTRUCTION_NODE:
                ctxt.append("processing-instruction(");
                break;
            }
            // Without a node name the test prints "*" as its name.
            if (nodeName != null) {
                ctxt.append(nodeName.toString());
            }
            else {
                ctxt.append("*");
            }
            // Prints typeName if set, otherwise the resolved node's name, followed by '?' when
            // nillable.
            if (!isExpDoc || printEnd) {
                if (typeName != null) {
                    ctxt.append(", ").append(typeName);
                }
                else if (typeNode != null) {
                    ctxt.append(", ").append(typeNode.getQName());
                }
                if (nillable) {
                    ctxt.append('?');
                }
                if (printEnd) {
                    ctxt.append(')');
                }
            }
            ctxt.append(')');
        }
        else if (typeName != null) {
            // Atomic types with a type name print it as stored.
            ctxt.append(typeName.toString());
        }
        else {
            // Without a name, ids 22, 0, 20 and 21 get fixed spellings, and other ids index
            // sTypes.
            final int id = getPrimitiveId();
            switch (id) {
            case 22:
                ctxt.append("xs:integer");
                break;
            case 0:
                ctxt.append("xdt:untypedAtomic");
                break;
            case 20:
                ctxt.append("xdt:yearMonthDuration");
                break;
            case 21:
                ctxt.append("xdt:dayTimeDuration");
                break;
            default:
                ctxt.append("xs:");
                ctxt.append(sTypes[id]);
            }
        }
        if (printQuan) {
            FSTypeUtil.appendQuanString(occurence, ctxt);
        }
    }

    /**
     * True when there is no type constraint: no type name and nothing resolved.
     */
    boolean isAnyType() {
        return typeName == null && typeNode == null;
    }

    /**
     * True for the untypedAtomic built-in node, or for an unresolved xs:untyped name.
     */
    boolean isUntyped() {
        return typeNode == XSDSimpleType.untypedAtomic ||
               (typeNode == null && FSTypeUtil.UNTYPED_QNAME.equals(typeName));
    }

    /**
     * Element tests are compared with xs:untyped, while other node kinds and value types are
     * compared with xs:untypedAtomic. getNodeType throws for a node pattern that mixes several
     * kinds.
     */
    boolean isTypeNameUntyped() {
        if (isNode()) {
            return (getNodeType() == XMLNode.ELEMENT_NODE)
                ? FSTypeUtil.UNTYPED_QNAME.equals(typeName)
                : FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeName);
        }
        return FSTypeUtil.UNTYPED_ATOMIC_QNAME.equals(typeName);
    }

    //a document-node test also answers a document node query.
    boolean isNodeType(int id) {
        // Example: an element-content document test reports 92, and this method accepts it for a
        // DOCUMENT_NODE query.
        if (!isNode()) {
            return false;
        }
        int myNodeType = getNodeType();
        return myNodeType == id ||
               (myNodeType == 92 && id == XMLNode.DOCUMENT_NODE);
    }

     //Check only after you make sure it's a node sequence type.
    boolean isATCPType() {
        // True for attribute, text, comment and processing-instruction tests; element and document
        // tests give false.
        if (isEmpty()) {
            return false;
        }
        int id = getNodeType();
        return id == XMLNode.ATTRIBUTE_NODE ||
               id == XMLNode.TEXT_NODE ||
               id == XMLNode.COMMENT_NODE ||
               id == XMLNode.PROCESSING_INSTRUCTION_NODE;
    }

    public boolean isSchemaTest() {
        return (flag & SCHEMA_TEST) == SCHEMA_TEST;
    }

    /**
     * True only when every bit of ret is set in flag.
     */
    private boolean isFlagSet(int ret) {
        return (flag & ret) == ret;
    }

    private void setFlag(int ret) {
         flag |= ret;
    }

    /**
     * Mixes the pattern with the local parts of the node and type names. Occurrence and namespaces
     * are left out, so types that differ only in those share a hash.
     */
    public int hashCode() {
        int ret = pattern; //occurrence is not included.
        if (nodeName != null) { ret ^= nodeName.getLocalPart().hashCode(); }
        if (typeName != null) { ret ^= typeName.getLocalPart().hashCode(); }
        return ret;
    }

    /**
     * Delegates to exactlyMatches, which also compares occurrence. A non-OXMLSequenceType argument
     * fails at the cast.
     */
    public boolean equals(Object obj) {
        return exactlyMatches((OXMLSequenceType)obj);
    }

    /**
     * A no-op in this class, which keeps no attribute or children types; the getters below return
     * null for it.
     */
    public void addAttributeType(FSType FTSequenceTypeC, boolean s) {
    }

    public void addChildrenType(FSType FTSequenceTypeC, boolean s) {
    }

    public FSType getAttributeType() {
        return null;
    }

    public FSType getChildrenType() {
        return null;
    }

    /**
     * Removes the type annotation while keeping name and occurrence: element tests become
     * xs:untyped and other kinds xs:untypedAtomic. getNodeType throws for non-node or mixed
     * patterns, so this applies only to single-kind node types.
     */
    OXMLSequenceType strip() {
        if (isUntyped()) {
            //already untyped
            return this;
        }
        QName reType;
        if (getNodeType() == XMLNode.ELEMENT_NODE) {
            reType = FSTypeUtil.UNTYPED_QNAME;
        }
        else {
            reType = FSTypeUtil.UNTYPED_ATOMIC_QNAME;
        }
        return createSequenceType(this, getOccurence(), nodeName, reType);
    }
}
