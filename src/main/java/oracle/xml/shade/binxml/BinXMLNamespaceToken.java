package oracle.xml.shade.binxml;

/**
 * Token of a namespace: the namespace id with its URI, which is kept as the token's name.
 */
class BinXMLNamespaceToken extends BinXMLToken {
	/**
	 * tokenId is the namespace id; the URI goes into the base class name.
	 */
	BinXMLNamespaceToken(long tokenId, String uri) {
		super(tokenId, uri);
	}
	/**
	 * The URI is stored in the base class localName field.
	 */
	String getNamespaceURI () {
		return localName ;
	}
}
