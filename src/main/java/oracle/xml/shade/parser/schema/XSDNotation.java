package oracle.xml.shade.parser.schema;

/**
 * A notation declaration component, identified by nodeType 25.
 */
class XSDNotation extends XSDNode
{
    String publicID;  // public notation ID
    String systemID;  // system notation ID

    XSDNotation()
    {
	init();
    }

    XSDNotation(String nsName, String name)
    {
	super(nsName, name);
	// The private init here does not override XSDNode's private init, so both run. This one
	// changes only nodeType, keeping the ns and name set by super.
	init();
    }

    private void init()
    {
	nodeType = 25;

    }

    /**
     * setPublicID
     * @param String publicID
     * set the public ID of this notation
     */
    void setPublicID(String publicID)
    {
	this.publicID = publicID;
    }

    /**
     * setSystemID
     * @param String systemID
     * set the system ID of this notation
     */
    void setSystemID(String systemID)
    {
	this.systemID = systemID;
    }

    /**
     * The public and system IDs print only when set. The start tag is then closed and the end tag
     * written at the same depth.
     */
    void print(int depth)
    {
	printSTag(depth);
	if (publicID != null)
	    System.out.println(indent(depth) + "public ="
			       + publicID);
	if (systemID != null)
	    System.out.println(indent(depth) + "system ="
			       + systemID);
	printSTagEnd(depth);
	printETag(depth);
    }

}
