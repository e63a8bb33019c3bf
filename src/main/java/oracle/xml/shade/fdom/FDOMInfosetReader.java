package oracle.xml.shade.fdom;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.NamedNodeMap;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.ProcessingInstruction;

/**
 * Streams a DOM subtree as InfosetReader events by a depth-first walk. END_ELEMENT events come
 * from the reportEndElement count, not from a node, so during them currentNode may already be the
 * following node.
 */
public class FDOMInfosetReader implements InfosetReader2
{
public Node currentNode;
public Node originalNode;
boolean first = true;
int event = -1;
int elemCount = 0;
boolean isDoc = true;

SAXAttrList attList = null;
	
/**
   *  Create FDOMInfosetReader.
   */

public FDOMInfosetReader(Node node)
{
	this.attList = new SAXAttrList(100);

	this.currentNode = node;
	this.originalNode = node;

	// For a Document root, the first next() keeps START_DOCUMENT as the current event. For any
	// other root, the first next() already moves past the root's event.
	if(currentNode.getNodeType() != Node.DOCUMENT_NODE){
		isDoc = false;
		first = false;
	}

	event = getEvent();
}

/**
   *  Close the reader; nothing is released or reset.
   */
public void close()
{
	return;
}

private int getEvent()
{
	// Once the walk runs off the tree, a document reports END_DOCUMENT and other roots keep their
	// last event.
	if(currentNode == null && isDoc) return END_DOCUMENT;
	else if(currentNode == null) return event;
	switch(currentNode.getNodeType())
	{
		case Node.DOCUMENT_NODE:
			return START_DOCUMENT;
		case Node.ELEMENT_NODE:
			// elemCount counts elements started but not yet ended, and hasNext treats any open
			// element as more to read.
			elemCount++;
			return START_ELEMENT;
		case Node.ATTRIBUTE_NODE:
			return ATTRIBUTE;
		case Node.TEXT_NODE:
			return CHARACTERS;
		case Node.CDATA_SECTION_NODE:
			return CDATA;
		case Node.COMMENT_NODE:
			return COMMENT;
		case Node.DOCUMENT_TYPE_NODE:
			return DTD;
		case Node.ENTITY_REFERENCE_NODE:
			return ENTITY_REFERENCE;
		case Node.PROCESSING_INSTRUCTION_NODE:
			return PROCESSING_INSTRUCTION;
		case Node.ENTITY_NODE:
			return NOTATION_DECLARATION;
		default:
			return 0;

	}
}

boolean firstC = false;
boolean nSibling = false;

public void next()
{
	if(first) {
		first = false;
		return;
	}	

	// End tags owed from an earlier move are reported one per call before the walk advances.
	if(reportEndElement > 0)
	{
		reportEndElement --;
		elemCount--;
		event = END_ELEMENT;
		getNext = false;
		return;
	}
	
	if(currentNode == null) {
		if(isDoc)
			event = END_DOCUMENT;
		return;
	}
	
	if(getNext) {
		currentNode = getNextNode(false);
		// The move may close several elements. The first END_ELEMENT is reported now, and the node
		// already reached is reported once all are drained.
		if(reportEndElement > 0)
		{
			reportEndElement --;
			elemCount--;
			event = END_ELEMENT;
			getNext = false;
			return;
		}
		event = getEvent();
		return;
	}
		
	// Reports the node already positioned on without moving, then lets the following call advance.
	event = getEvent();
	getNext = true;

}

int reportEndElement = 0;
boolean getNext = true;

/**
 * Pre-order successor: the first child, else the next sibling of the node or of its nearest
 * ancestor below the reader's root that has one. reportEndElement counts the elements closed on the way. For example, from
 * a childless <b> that is the last child of <a>, both b and a close, giving 2. With avoidCount
 * true the count stays 0, for look-ahead only.
 */
private Node getNextNode(boolean avoidCount)
{

	//currentNode must not be null when this is called

	reportEndElement = 0;
	Node node = currentNode;
	Node nextNode = node.getFirstChild();

	if(nextNode == null)
	{
		if(node.getNodeType() == Node.ELEMENT_NODE && avoidCount == false ) 
			reportEndElement++;
	}

	while(nextNode == null && node != originalNode)
	{
		nextNode = node.getNextSibling();
		if(nextNode == null)
		{
			node = node.getParentNode();
			if(node == null) break;
			if(node.getNodeType() == Node.ELEMENT_NODE && avoidCount == false ) 
				reportEndElement++;
		}
	}
	return nextNode;
}


/**
   *  Clone the InfosetReader.
   */

public Object clone(){

	FDOMInfosetReader reader = new FDOMInfosetReader(originalNode);
	reader.originalNode = this.originalNode;
	reader.first = first;
	reader.currentNode = currentNode;
	reader.first = first;
	reader.event = event;
	reader.elemCount = elemCount;
	reader.reportEndElement = reportEndElement;
	reader.getNext = getNext;
	return reader;
}


/**
   *  Get Attribute Value associated with a QName for specified element.
   */

public String getAttribute(QName qName){

	if(currentNode.getNodeType() == Node.ELEMENT_NODE && qName != null){
		String ns = qName.getNamespaceURI();
		if(ns != null && ns.length() > 0)
			return ((Element) currentNode).getAttributeNS(ns, qName.getLocalPart());
		return ((Element) currentNode).getAttribute(qName.getLocalPart());
	}
	return null;
}


/**
     * Get  an instance of the TypedAttributes.
     */

public TypedAttributes getAttributes() 
{
	// One shared SAXAttrList is reset and refilled on every call, so the previous result is
	// overwritten.
	attList.reset();
	if(currentNode.getNodeType() == Node.ELEMENT_NODE) 
	{
		NamedNodeMap nodemap = ((Element) currentNode).getAttributes();
		if(nodemap != null)
		{
			if(nodemap.getLength() > 0 ) 
			{
				for (int i=0; i< nodemap.getLength(); i++)
				{
					Node att = nodemap.item(i);

					// Null DOM names become empty strings. The value is passed as the DOM returns
					// it.
					String nsURI = (att.getNamespaceURI() != null) ? 
							       att.getNamespaceURI() : "";

					String prefix = (att.getPrefix() != null) ? 
							       att.getPrefix() : "";

					String lname =  (att.getLocalName() != null) ? 
							       att.getLocalName() : "";

					String nName =  (att.getNodeName() != null) ? 
							       att.getNodeName() : "";

					attList.addAttr(prefix, lname, nName, att.getNodeValue(), true, 0, nsURI);
				}
			}
		}
		
	}
	return attList;
}

/**
       *  Characters, CDATA etc...
     */
public char[] getData()
{
	// On an element, text content joins all descendant text. On a document node it is null, so
	// this yields null data and a length of 0.
	String content = currentNode.getTextContent();
	char[] data =     null;
	if( content != null )
	{
		data = content.toCharArray();
	}
	return data;
}


/**
       *   Get the length of the data.
     */
public int getDataLength()
{
	// Builds a new array on each call. The data always starts at 0.
	char[] data = getData();
	if( data != null )
	{
		return data.length;
	}
	else 
		return 0;
}


/**
       *   Get the starting posistion of the data.
     */
public int getDataStart()
{

	return 0;
}

/**
       *  Get the DTD object.
     */
public DTD getDoctype()
{
	return null;
}


/**
       *  Get the encoding for the document
     */

public String getEncoding()
{
	String encoding = "";
	if(currentNode.getNodeType() == Node.DOCUMENT_NODE) {
		encoding = ((Document)currentNode).getInputEncoding();
	}	
	else
		encoding = currentNode.getOwnerDocument().getInputEncoding(); 
	return encoding;
}

/**
     * Get the Event Flags.
     */

public int getEventFlags()
{
   return 0;
}

/**
     * Get the Event Type.
     */

public int getEventType(){

	return event;

}


/**
     * Get the namespace for a given prefix.
     */

public String getNamespaceURI(String prefix){

	return currentNode.lookupNamespaceURI(prefix);
}

/**
      * Returns the implementation specific Offset.
     */

public Offset getOffset(){
	return null;
}

public Object getOffsetObject(){
	// No offset is given for end events, since currentNode then need not be the node that ended.
	if (event != END_ELEMENT && event != END_DOCUMENT)
		return (Object) currentNode;
	return null;
}


/**
      * Get the Prefix for a specified Namespace URI
     */

public String getPrefix(String namespaceURI){

	String prefix = currentNode.lookupPrefix(namespaceURI);
	return prefix;
}


/**
     * Get a typeId representing the type of data returned by this reader.
     */

public int getPrimitiveTypeId(){

	return 0;
}


/**
     * Get the QName for the current structure.
     */

public QName getQName(){

	
	int type  = currentNode.getNodeType();
	
	switch(type)
	{
		case Node.ELEMENT_NODE:
		case Node.ATTRIBUTE_NODE:
			String nsURI = (currentNode.getNamespaceURI() != null) ? 
							       currentNode.getNamespaceURI() : "";

			String prefix = (currentNode.getPrefix() != null) ? 
					       currentNode.getPrefix() : "";

			// The local name is taken from the node name, so nodes created without namespace
			// support still get one.
			String lname =  (currentNode.getNodeName() != null) ? 
					       XMLUtil.getLocalName(currentNode.getNodeName()) : "";
			
			return QxNameHash.create(nsURI, lname, prefix);

		case Node.PROCESSING_INSTRUCTION_NODE:
			return QxNameHash.create("", ((ProcessingInstruction)currentNode).getTarget(), "");

		case Node.ENTITY_REFERENCE_NODE:
			return QxNameHash.create("", currentNode.getNodeName(), "");
	}
	return QxNameHash.create("", "", "");

}

/**
     * Get standalone flag.
     */

public String getStandalone(){
	return null;
}


/**
     * Get the associated Binary Stream.
     */

public BinaryStream getStream(){
	return null;
}


/**
     * Not implemented.
     */

public QName getTypeName(){
	return null;
}


/**
     * Get the current character value.
     */

public String getValue()
{
	return currentNode.getTextContent();
}


/**
     * Get version.
     */

public String getVersion(){

	return null;
}


/**
     * Does the reader have more events to parse.
     */

public boolean hasNext(){

	// More events remain while any element is open, end tags are owed, or a next node exists.
	if(elemCount > 0) return true;
	if(!getNext && isDoc && event != END_DOCUMENT) return true;
	if(reportEndElement > 0) return true;
	if( (currentNode !=null) && (getNextNode(true) != null)) return true;
	return false;
}

/**
     * Return if the the element is global.
     */


public boolean isGlobal(){
	return false;
}


/**
     * Return if NameSpace Resolution is supported.
     */


public boolean isNSResolutionSupported(){

	return false;
}


/**
     * Is the element nilled.
     */


public boolean isNilled(){

	return false;
}


/**
     * Is Seek Supported.
     */

public boolean isSeekSupported(){

	return true;
}


/**
     *Create Offset from bytes.
     */

public Offset offsetFromBytes(byte[] data, int offset){
	return null;
}


/**
     *Convert Offset into bytes.
     */

public byte offsetToBytes(Offset os, byte[] data, int offset )
{  
	return 0;

}

/**
     *Create Offset Object from bytes.
     */

public Object offsetObjectFromBytes(byte[] data, int offset){
	return null;
}


/**
     *Convert Offset Object into bytes.
     */

public byte offsetObjectToBytes(Object os, byte[] data, int offset )
{  
	return 0;

}


/**
     *  Seek Method.
     */

public void seek(Offset os){

}


/**
     *  Seek from Object.
     */

public void seekFromObject(Object object){

	currentNode = (Node)object;
	event = getEvent();
	// getEvent counted the element as opened, but seeking does not open it. The count is undone
	// and owed end tags are dropped.
	if(event == START_ELEMENT) elemCount--;
	reportEndElement = 0;
	getNext = true;
}

/**
       * Skip the node.
     */

public void skip(){

	skipNode();

}

void skipNode()
{
	// Skipping an element reports END_ELEMENT and moves to its next sibling. With no sibling, it
	// climbs to the first ancestor that has one, counting each ancestor closed, and stops at the
	// document node or the reader's root with currentNode left null.
	if(event == START_ELEMENT)
	{
		elemCount--;
		Node node = (currentNode == originalNode) ? null : currentNode.getNextSibling();
		if(node == null)
		{
			//Now go to END ELEMENT and find next sibling

			event = END_ELEMENT;
			getNext = false;
			Node parent = (currentNode == originalNode) ? null : currentNode.getParentNode();
			reportEndElement = 0;
			Node foundNode = null;
			while(true)
			{
				if(parent == originalNode)
				{
					if(parent.getNodeType() == Node.ELEMENT_NODE) reportEndElement++;
					break;
				}
				if(parent == null || parent.getNodeType() == Node.DOCUMENT_NODE) 
				{
					break;
				}

				foundNode = parent.getNextSibling();
				if(foundNode != null)
				{
					reportEndElement++;
					break;
				}
				parent = parent.getParentNode();
				reportEndElement++;
			}
			currentNode = foundNode;
			return;
		} // Sibling is not null
		currentNode = node;
		event = END_ELEMENT;
		getNext = false;
	} // Element Case
	else if(event == PROCESSING_INSTRUCTION || event == CHARACTERS || event == COMMENT)
	{
		// leaf events: nothing to skip
	}
	else
		throw new RuntimeException("Invalid SKIP event");

}

public int compareTo(Object otherObject)
{
	// Non-nodes and an exhausted reader compare as 0. A following or contained node gives 1, a
	// preceding or containing node gives -1, and any other result gives 0.
	if(!(otherObject instanceof Node) || currentNode == null)
		return 0;
	short ret = currentNode.compareDocumentPosition((Node)otherObject);
	if((ret & Node.DOCUMENT_POSITION_DISCONNECTED) != 0)
		return 0;
	if((ret & (Node.DOCUMENT_POSITION_FOLLOWING | Node.DOCUMENT_POSITION_CONTAINED_BY)) != 0)
		return 1;
	if((ret & (Node.DOCUMENT_POSITION_PRECEDING | Node.DOCUMENT_POSITION_CONTAINS)) != 0)
		return (-1);
	return 0;

}

}
