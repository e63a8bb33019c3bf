package oracle.xml.shade.binxml;

/**
 * Token of a qualified name: a local name with the token id of its namespace. Element and
 * attribute names are kept apart by the isAttribute flag, since one local name can stand for both
 * with different ids.
 */
class BinXMLQNameToken extends BinXMLToken {
	/**
	 * Pass hasDefaultNamespace as true for element names and false for attribute names.
	 */
	BinXMLQNameToken(long tokenId, long nsTokenId, String localName,
	                 boolean hasDefaultNamespace) {
		super(tokenId, localName);
		this.nsTokenId = nsTokenId;
		this.hasDefaultNamespace = hasDefaultNamespace;
	}
	long getNamespaceId () {
		return nsTokenId ;
	}
	/**
	 * True for attribute names: element names take the default namespace of their scope,
	 * attribute names without a prefix are in no namespace.
	 */
	boolean isAttribute () {
		// The inverse of hasDefaultNamespace; no separate attribute flag is kept.
		return !hasDefaultNamespace ;
	}
	/**
	 * The token id of the namespace, not its URI.
	 */
	long nsTokenId ;
	boolean hasDefaultNamespace ;
}
