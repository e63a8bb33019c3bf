/*
 * Holds one xsl:character-map declaration. The name attribute is resolved and the map is
 * registered with the stylesheet at once, and use-character-maps becomes a Vector of resolved
 * names returned by getMaps(). xsl:output-character children are kept in arrival order in ocnodes,
 * returned by getMap(). Any other child is reported as error 1057.
 */
package oracle.xml.shade.xslt;

import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.xqxp.XQException;

class XSLCharacterMap extends XSLNode
{
	private Vector maps;

	private NSName name;

	/**
	 * This is null until the first output-character child arrives, so getMap() returns null for an
	 * empty map.
	 */
	private Vector ocnodes;

	int importLevel;

	XSLCharacterMap(XSLStylesheet xss)
		throws XSLException
	{
		super(xss);
		this.elementType = MISC_ELEMENTS;
	}

	/**
	 * super.appendChild is not called, so output-character nodes live only in ocnodes.
	 */
	public void appendChild(XSLNode child) throws XSLException
	{
		if ((child.namespace == "http://www.w3.org/1999/XSL/Transform")
			&& (child.localName == "output-character"))
		{
			if (this.ocnodes == null) {
				this.ocnodes = new Vector(5, 5);
			}
			this.ocnodes.add(child);
		}
		else
		{
			this.xss.err.error2(1057, 1, "<xsl:character-map>", "<xsl:output-character>");
		}
	}

	public void setAttribute(String uri, String prefix, String lName, String value)
		throws XSLException, XQException
	{
		if ((uri == "") && (lName == "name"))
		{
			this.name = resolveQname(value);
			this.xss.addCharacterMap(this.name, this);
		}
		else if ((uri == "") && (lName == "use-character-maps"))
		{
			this.maps = getMaps(value);
		}
		super.setAttribute(uri, prefix, lName, value);
	}

	public void startContent() throws XSLException
	{
		if (this.name == null)
		{
			this.xss.err.error2(1009, 1, "name", getQualifiedName());
		}
	}

	public void finalizeXSLNode() throws XSLException, XQException
	{
		super.finalizeXSLNode();
	}

	Vector getMaps()
	{
		return this.maps;
	}

	Vector getMap()
	{
		return this.ocnodes;
	}

	/**
	 * The value is split on spaces and tabs only, and runs of them count as one break. For
	 * example, "a:x  y" gives two resolved names, and an empty value gives an empty Vector.
	 */
	private Vector getMaps(String s) throws XSLException
	{
		Vector v = new Vector(5, 5);
		StringTokenizer st = new StringTokenizer(s, " \t");
		while (st.hasMoreTokens()) {
			v.add(resolveQname(st.nextToken()));
		}
		return v;
	}
}
