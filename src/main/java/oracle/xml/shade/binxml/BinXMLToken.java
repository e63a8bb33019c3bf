/*
 * Pairs a numeric token id with a local name, and offers static factories that build the
 * qualified-name and namespace token kinds from their ids, names, prefixes and default-namespace
 * flag.
 */
package oracle.xml.shade.binxml;

class BinXMLToken {
	BinXMLToken(long tokenId, String localName) {
		this.tokenId = tokenId;
		this.localName = localName;
	}
	long getTokenId () {
		return tokenId ;
	}
	String getLocalName () {
		return localName ;
	}
	static BinXMLQNameToken createQNameToken (long tokenId, long nsTokenId, 
	                                          String localName, boolean hasDefaultNamespace) {
		BinXMLQNameToken qnameToken = new BinXMLQNameToken (tokenId,
		                                                    nsTokenId, 
		                                                    localName, 
		                                                    hasDefaultNamespace);
		return qnameToken ;
	}
	/**
	 * Namespace tokens are built from an id and a prefix only; no local name is passed.
	 */
	static BinXMLNamespaceToken createNamespaceToken (long tokenId,
	                                                  String prefix) {
		BinXMLNamespaceToken nsToken = new BinXMLNamespaceToken (tokenId,
		                                                         prefix) ;
		return nsToken ;
	}
	long tokenId ;
	String localName ;
}
