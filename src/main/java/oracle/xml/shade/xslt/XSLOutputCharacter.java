/*
 * Reads the character and string attributes of a character-map entry, which record the character
 * and its replacement text. startContent reports error 1009 for each attribute that is missing,
 * and getCharacter and getString expose the values.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xqxp.XQException;

public class XSLOutputCharacter extends XSLNode
{
        private String character;
        private String replaced;

        XSLOutputCharacter(XSLStylesheet p) throws XSLException
        {
                super(p);
                elementType = EMPTY;
        }

        public void setAttribute(String nsURI, String localName,
                        String qname, String value) throws XSLException, XQException
        {
                // The tests compare by reference, so they match only interned strings. Both
                // attributes are still passed on to the superclass, so the node's own attribute
                // table keeps them too.
                if (nsURI == "" && localName == "character")
                        character = value;
                else if (nsURI == "" && localName == "string")
                        replaced = value;
                super.setAttribute(nsURI, localName, qname, value);
        }

        public void startContent() throws XSLException
        {
                if (character == null)
                       xss.err.error2(1009, 1,
                                       "character", getQualifiedName());
                if (replaced == null)
                       xss.err.error2(1009, 1,
                                       "string", getQualifiedName());
        }
	
	public void finalizeXSLNode() throws XSLException, XQException
        {
		super.finalizeXSLNode();
        }

        String getCharacter()
        {
                return character;
        }

        String getString()
        {
                return replaced;
        }
}
