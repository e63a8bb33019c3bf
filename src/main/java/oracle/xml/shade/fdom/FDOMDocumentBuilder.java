/*
 * Builds DOM nodes from SAX content and lexical events beneath a starting node, creating every
 * node through that node's document, or through the node itself when it is a document.
 * startElement appends the new element and makes it the current parent, and endElement climbs back
 * to its parent, so the two calls must come in matched pairs. Text between startCDATA and endCDATA
 * is gathered and emitted as one CDATA section; other text, comments and processing instructions
 * are appended as they arrive.
 */
package oracle.xml.shade.fdom;

import oracle.xml.shade.parser.v2.XMLConstants;

import org.w3c.shade.dom.Attr;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

public class FDOMDocumentBuilder implements XMLConstants, ContentHandler, LexicalHandler
{
private Document docf;
/**
 * Node that new children are appended to; it moves down on startElement and back up on endElement.
 */
Node currentParent;
Node lastChild;

/**
 * True between startCDATA and endCDATA, while strBuffer collects the section's text.
 */
boolean cdata = false;
StringBuffer strBuffer = null;

public FDOMDocumentBuilder(Node currentParent)
{
	this.currentParent = currentParent;
	if(currentParent.getNodeType() == Node.DOCUMENT_NODE)
		this.docf = (Document)currentParent;
	else
		this.docf = currentParent.getOwnerDocument();
}

//appends a newly built child to the current parent, or makes it the parent if there is none
public void addChild(Node node)
{
	if (node == null) return;
	if (this.currentParent == null )
	{
		this.currentParent = node;
	}
	else
		currentParent.appendChild(node);
}

public void characters(char[] ch, int start, int length) throws SAXException
{
	if(cdata)
	{
		// The parser may split one CDATA section over several calls, so the buffer is created
		// lazily and appended to until endCDATA.
		if(strBuffer == null)
		{
			strBuffer = new StringBuffer();
		}
		strBuffer.append(ch, start, length);
	}
	else
		addChild((Node) docf.createTextNode(new String(ch, start, length)));
}

public void endDocument() throws SAXException
{
}

public void endElement(String namespaceURI, String localName, String qName) throws SAXException
{
	currentParent = currentParent.getParentNode();
}

public void endPrefixMapping(String prefix) throws SAXException
{
	
}

public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
{
	
}

public void processingInstruction(String target, String data) throws SAXException
{
	addChild(docf.createProcessingInstruction(target, data));
}

public void setDocumentLocator(Locator locator)
{
}

public void skippedEntity(String name) throws SAXException
{
}

public void startDocument() throws SAXException
{
}

public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
{
	Element newElem = docf.createElementNS(namespaceURI, qName);
	Attr newAttr = null;
	
	for(int i=0; i<atts.getLength(); i++)
	{
		newAttr = docf.createAttributeNS(atts.getURI(i), atts.getQName(i));
		newAttr.setValue(atts.getValue(i));
		newElem.setAttributeNode(newAttr);
	}
	addChild((Node)newElem);
	// Descend so later events nest inside this element until its endElement.
	currentParent = newElem;

}

public void startPrefixMapping(String prefix, String uri) throws SAXException
{
}

public void comment(char[] ch, int start, int length) throws SAXException
{
	addChild(docf.createComment(new String(ch, start, length)));
}

public void endCDATA() throws SAXException
{
	// An empty section gets no characters call, which leaves the buffer null, so it becomes "".
	addChild(docf.createCDATASection(strBuffer == null ? "" : strBuffer.toString()));
	strBuffer = null;
	cdata = false;	
}

public void endDTD() throws SAXException
{
}

public void endEntity(String name) throws SAXException
{
}

public void startCDATA() throws SAXException
{
	cdata = true;
}

public void startDTD(String name, String publicId, String systemId) throws SAXException
{
}

public void startEntity(String name) throws SAXException
{
}

}
