package oracle.xml.shade.binxml;

import oracle.xml.shade.parser.schema.XSDValidator;

/**
 * Marks the element whose xsi:schemaLocation (or xsi:noNamespaceSchemaLocation) opened a schema
 * scope: its names and depth tell the end of the scope, and the validator is the one in force
 * inside it.
 */
class BinXMLSchLocTag {
	String namespaceURI;
	String localName;
	String qName;
	int depth;
	XSDValidator validator;

	/**
	 * depth is the element's depth while it is open. The scope is popped at its end tag, after the
	 * encoder's depth has dropped back by one, so that is the depth kept for the match.
	 */
	BinXMLSchLocTag(String namespaceURI, String localName, String qName, int depth) {
		// A null namespace is kept as "", so a name compared with this tag needs no null case.
		this.namespaceURI = (namespaceURI == null) ? "" : namespaceURI;
		this.localName = localName;
		this.qName = qName;
		// Example: an element opened at depth 3 is kept as 2, the encoder's depth when its end tag
		// closes the scope.
		this.depth = depth - 1;
	}

	String getNamespaceURI() {
		return namespaceURI;
	}

	String getLocalName() {
		return localName;
	}

	String getQName() {
		return qName;
	}

	int getDepth() {
		return depth;
	}

	void setValidator(XSDValidator validator) {
		this.validator = validator;
	}

	XSDValidator getValidator() {
		return validator;
	}
}
