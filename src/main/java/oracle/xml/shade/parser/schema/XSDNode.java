package oracle.xml.shade.parser.schema;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.QxNameHash;

/**
 * Base for all schema components. The hooks that return fixed defaults here (false, null, 1,
 * no-op) are for subclasses to override.
 */
public class XSDNode implements XSDComponent, XSDConstantValues
{
    String 	name;       // name of node, if any
    String 	targetNS;   // namespace
    String	id;         // ID of node, if any
    int 	nodeType;   // kind of schema component
    XSDNode	parent;     // parent of element, attribute, or anyNode
    XSDAnnotation annotation;

    boolean	isClean;// clean ptr to this object
    XMLElement domNode;	// DOM node that defines this node

    boolean     parsed;
    boolean     inUsed;

    int 	contentSize;    // size of the content model

    XSDNode()
    {
	init();
    }

    /**
     * init() runs first and sets targetNS to "", so the ns passed in replaces that default.
     */
    XSDNode(String ns, String name)
    {
	init();
	targetNS = ns;
	this.name = name;
    }

    private void init()
    {
	nodeType = 0;
	targetNS = "";
	name = null;
	id = null;
	isClean = true;
    }

    public XMLElement getDomNode()
    {
	return domNode;
    }

    public int getNodeType()
    {
	return nodeType;
    }

    public boolean isNodeType(int nodeType)
    {
	return this.nodeType == nodeType;
    }

    /**
     * A component counts as top level only when its direct parent is the schema node itself.
     */
    boolean isTopLevel()
    {
	return parent instanceof XMLSchemaNode;
    }

    int getSQLTableSize(int depth)
    {
	return 1;
    }

    /**
     * name(String newName)
     * @return void
     * @param newName String
     * set the name of this schema component
     */

    void setName(String newName) throws XSDException
    {
	name = newName.intern();
	if (!XSDSimpleType.isNCName(newName))
	    throw new XSDException(24507, newName, "name");
    }

    public String getName()
    {
	return name;
    }

    public QName getQName()
    {
	// The resolved namespace is written back into targetNS, so later calls no longer consult the
	// parent. If nothing resolves, targetNS becomes null.
	targetNS = getTargetNS();

	if (name != null)
	    return QxNameHash.create(targetNS, name, "", name);

	// The unnamed ur-type still gets the XML Schema anyType QName. Any other anonymous component
	// gets null.
	if (this == XSDComplexType.urType)
	    return QxNameHash.create("http://www.w3.org/2001/XMLSchema", "anyType", "", "anyType");
	    
	return null;
    }

    public XSDNode getNamedBaseType()
    {
	return null;
    }

    public String getRefLocalname()
    {
	return null;
    }

    /**
     * Walks up to the nearest named ancestor. It returns "schema" once the chain reaches a node
     * with no parent.
     */
    String getContainerName()
    {
	if (parent == null)
	    return "schema";
	if (parent.getName() != null)
	    return parent.getName();
	else
	    return parent.getContainerName();
    }

    void setNSName(String newNS, String newName)
    {
	targetNS = newNS;
	name = newName;
    }

    /**
     * getTargetNS()
     * @return String
     * get the target namespace for this element
     */
    public String getTargetNS()
    {
	// This is an identity comparison against the interned literal "", the value init() stores.
	// Only that instance means unset and falls back to the parent. A missing namespace all the way
	// up yields null.
	if (targetNS != "")
	    return targetNS;
	if (parent != null)
	    return parent.getTargetNS();
	return null;
    }

    /**
     * getOwnerSchema()
     * @return  XMLSchema
     * get the owner document of this node
     */
    public XMLSchema getOwnerSchema()
    {
	// Ownership is found by walking parent links. A node not attached under an XMLSchema yields
	// null.
	if (this instanceof XMLSchema)
	    return (XMLSchema) this;
	if (parent != null)
	    return parent.getOwnerSchema();
	return null;
    }

    public XSDAnnotation getAnnotation()
    {
	return annotation;
    }

    public void setAnnotation(XSDAnnotation annotation)
    {
	this.annotation = annotation;
    }

    void printAnnotation()
    {

    }

    public XSDAnnotation getRefAnnotation()
    {
	return null;
    }

    public XSDNode getParent()
    {
	return parent;
    }

    XSDNode getMatchingNode(XMLSchema schemaDoc, String nsName, String eName)
    {
	return this;
    }

    int getWidth()
    {
	return 1;
    }

    void setID(String newId) throws XSDException
    {
	// The check runs before assignment, so a rejected id leaves the previous id in place.
	if (!XSDSimpleType.isNCName(newId))
	    throw new XSDException(24507, newId, "id");
	id = newId.intern();
    }

    /**
     * addAnnotationAttr(XMLAttr)
     * @return void
     * @param	XMLAttr	an attribute which is not defined in the schema
     * this method takes an attribute of an element which is not in schema
     * namespace. It is stored as unknown attribute in the annotation object.
     */
    void addAnnotationAttr(XMLAttr a)
    {
	String prefix = a.getPrefix();
	// Because && binds tighter than ||, this drops both xmlns:* declarations and an unprefixed
	// xmlns in no namespace. Namespace declarations are never recorded as unknown attributes.
	if (prefix != null && prefix.equals("xmlns") ||
	    a.getNamespace().equals("") && a.getName().equals("xmlns"))
	    return;
	// The annotation is created lazily, on the first foreign attribute only.
	if (annotation == null)
	    annotation = new XSDAnnotation();
	annotation.addAttribute(a);
    }

    boolean buildPathTable(FastVector pathTable, byte[] refList, int preNum)
	throws Exception
    {
	isClean = true;
	return true;
    }

    /**
     * buildPaths(HashMap, int)
     * build all of the PathNodes in the XSDNode
     */
    void buildPaths(HashMap pathNodes, int nodeNum)
    {

    }

    int postProcess(FastVector pathTable, Hashtable SQLTables,
		    XMLSchema xsDoc) throws Exception
    {
	isClean = false;
	return 0;
    }

    boolean isParsed()
    {
	return false;
    }

    /**
     * isDerivedFrom(XSDNode, BitSet)
     * @return boolean
     * @param XSDNode baseType
     * @param BitSet finalFlags
     * returns true if this nodes simple/complex type is derived from
     * parameter XSDNode.
     */
    boolean isDerivedFrom(XSDNode baseType, BitSet finalFlags)
    {
	return false;
    }

    /**
     * isDerivedFrom(XSDNode)
     * @return boolean
     * @param XSDNode baseType
     * returns true if this nodes simple/complex type is derived from
     * parameter XSDNode.
     */
    public boolean isDerivedFrom(XSDNode baseType)
    {
	return isDerivedFrom(baseType, XSDComplexType.BFNONE);
    }

    public boolean isBuiltInDataType()
    {
	return false;
    }

    /**
     * isSubstitutableFor(XSDNode, boolean, boolean)
     * @return boolean
     * @param XSDNode baseType
     * @param boolean finalCheck perform the final derivation check of the two types
     * @param boolean findFirst  stop search when a duplicate is found in substitution blocked types
     * returns true if this node is substitutable for parameter baseType.
     */

    boolean isSubstitutableFor(XSDNode baseType, boolean finalCheck,
			       boolean findFirst)
    {
	return false;
    }

    BitSet getProperties()
    {
	return null;
    }

    void print()
    {
	// Codes not listed here print nothing at all, for example 25, which XSDNotation uses.
	switch (nodeType)
	{
	case 0:
	    System.out.print("any");
	    break;
	case 1:
	    System.out.print("complexType");
	    break;
	case 2:
	    System.out.print("simpleType");
	    break;
	case 3:
	    System.out.print("element");
	    break;
	case 4:
	    System.out.print("attribute");
	    break;
	case 5:
	    System.out.print("group");
	    break;
	case 6:
	    System.out.print("attributeGroup");
	    break;
	case 22:
	    System.out.print("unique");
	    break;
	case 23:
	    System.out.print("key");
	    break;
	case 24:
	    System.out.print("keyref");
	    break;

	}
    }

    void printSTag(int depth)
    {
	System.out.print(indent(depth));
	System.out.print("<");
	print();
	System.out.println();
	if (name != null)
	    System.out.println(indent(depth) + "name = " +
			       name);

	if (id != null)
	    System.out.println(indent(depth) + "id = " + id);
    }

    void printEmptySTag(int depth)
    {
	System.out.print(indent(depth));
	System.out.println("/>");
    }

    void printSTagEnd(int depth)
    {
	System.out.print(indent(depth));
	System.out.println(">");
    }

    void printETag(int depth)
    {
	System.out.print(indent(depth));
	System.out.print("</");
	print();
	System.out.println(">");
    }

    void print(int depth)
    {
	printSTag(depth);
    }

    private static final String _indent =
                 "                                                                     ";

    /**
     * Depth counts spaces. It must be between 0 and the length of _indent, otherwise substring
     * throws StringIndexOutOfBoundsException.
     */
    static String indent(int depth)
    {
	return _indent.substring(0,depth);
    }
}
