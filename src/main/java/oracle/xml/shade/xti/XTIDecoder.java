/*
 * Turns a paged binary node tree into SAX events. decode reads the header page for the root
 * address, then walks the tree depth-first: decodeNodes emits the events for one node, child links
 * go down, next-sibling links go across, and parent links go back up, while a stack of open
 * elements supplies the endElement calls. A node record is XTIN_NODE_SIZE bytes; in its address
 * the low 8 bits pick the slot and the higher bits pick the XTIN page, while string addresses use
 * the low 12 bits as the offset within an XTIC page. Every node accessor first calls
 * getXTINPageFromAddress, because they all read from the shared currentPage and currentPageNumber
 * cache. Qualified names are decoded from 64-bit references and kept in the stream's qnameCache.
 */
package oracle.xml.shade.xti;

import java.util.Stack;

import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.ext.LexicalHandler;

public class XTIDecoder implements XTIConstants {
    // Error Buffer for XTI File System exception handling/messaging.
    XMLError err = null;
    XTIStream xtiStream = null;

    /**
     * The last XTIN page loaded and its number, shared by every accessor; they are valid only for
     * the address most recently passed to getXTINPageFromAddress.
     */
    byte[] currentPage = null;
    int currentPageNumber = 0;

    /**
     * One list reused for every element: decodeAttributes fills it, and it is reset after each
     * startElement.
     */
    SAXAttrList attrlist = new SAXAttrList(100);
    
    /**
     * Elements that have been started but not yet ended; the document node is never pushed, so
     * every pop is guarded by an empty check.
     */
    private Stack<DecodeElem> elements = new Stack<>();

    LexicalHandler lexHdlr = null;

    XTIDecoder(XTIStream xtiStream) {
        this.xtiStream = xtiStream;
    }

    void setXMLError(XMLError err) {
        this.err = err;
        xtiStream.setXMLError(err);
    }

    XMLError getXMLError() {
        if (err == null)
            err = new XMLError();
        return err;
    }

    public void setLexicalHandler(LexicalHandler lexHdlr) {
        this.lexHdlr = lexHdlr;
    }

    /**
     * Visits a node, then moves to its first child. If there is no child, it tries the next
     * sibling and keeps climbing through parents, ending one open element per climb, until it
     * finds a sibling or the parent address is 0. Any exception, including ones thrown by the
     * handler, is wrapped in an XTIException.
     */
    public void decode(ContentHandler handler,
                       ErrorHandler errorHandler) throws XTIException {
        try {
            int rootAddress = readHeader();
            do {
                byte nodeType = decodeNodes(rootAddress, handler, errorHandler);
                int previousAddress = rootAddress;
                rootAddress = getChildAddress(rootAddress);
                // An element with no child is closed at once, because the climb below only ends
                // elements whose children are used up.
                if (nodeType == 1) {
                    if (rootAddress == 0) {
                       if (!elements.empty()) {
							DecodeElem elem = elements.pop();
							handler.endElement(elem.getURI(), elem.getLocalname(), elem.getQname());
					   }	
                    }
                }

                // For example, when a text node is the last child of element E, its next link
                // reads 0, so the walk moves up to E, pops E, and then tries E's next sibling.
                while (rootAddress == 0 && previousAddress != 0) {
                    rootAddress = getNextAddress(previousAddress);
                    if (rootAddress == 0) {
                        previousAddress = getParentAddress(previousAddress);
                        if (!elements.empty()) {
							DecodeElem elem = elements.pop();
							handler.endElement(elem.getURI(), elem.getLocalname(), elem.getQname());
                        }
                    }
                }
            }
            while (rootAddress != 0);
            
            // Elements still open when the walk ends are closed before endDocument.
            while (!elements.empty()) {
				DecodeElem elem = elements.pop();
                handler.endElement(elem.getURI(), elem.getLocalname(), elem.getQname());
            }  
            		
            handler.endDocument();
        }
        catch (Exception e) {
            throw new XTIException(e);
        }
    }

    boolean isLastChild(int address) {
        getXTINPageFromAddress(address);
        // The last-child flag is in the first byte of the node record; for address 0x305 that is
        // page 3, byte 5*32 = 160.
        if ((currentPage[(XTIN_NODE_SIZE * (address & 0xFF))] & IS_LAST_CHILD) >
            0)
            return true;
        return false;
    }

    /**
     * Page 0 holds the low 4 flag bits in byte 0, the total XTIN page count at offset 4 and the
     * root address at offset 8. If flag bit 0x01 or 0x08 is set, interleaving is turned on in the
     * stream before other pages are read.
     */
    int readHeader() {
        byte[] page = xtiStream.readXTINPage(0, false);
        byte pageFlags = (byte)(page[0] & 0xF);
        byte interleaveFlags = (byte)(pageFlags & 0x09);
        if ((pageFlags & 0x09) > 0)
            xtiStream.setInterleaving(true);
        int rootAddress = XTIUtil.byteArrayToInt(page, 8);
        int totalPages = XTIUtil.byteArrayToInt(page, 4);
        xtiStream.setTotalXTINPages(totalPages);
        //Load first page of XTIC.
        xtiStream.readXTICPage(0, false);
        return rootAddress;
    }

    /**
     * Each link is a 4-byte address inside the record; for address 0x305 the child link is read at
     * 160 + CHILD_OFFSET = 172.
     */
    int getChildAddress(int address) {
        getXTINPageFromAddress(address);
        return XTIUtil.byteArrayToInt(currentPage,
                                      (address & 0xFF) * XTIN_NODE_SIZE +
                                      CHILD_OFFSET);
    }

    int getNextAddress(int address) {
        getXTINPageFromAddress(address);
        // A node flagged as the last child has no next sibling, so its next-sibling field is not
        // read.
        if (isLastChild(address))
            return 0;
        int nextAddress =
            XTIUtil.byteArrayToInt(currentPage,
                                   (address & 0xFF) * XTIN_NODE_SIZE +
                                   NEXT_SIBLING_OFFSET);
        return nextAddress;
    }

    int getPreviousAddress(int address) {
        getXTINPageFromAddress(address);
        int previousAddress =
            XTIUtil.byteArrayToInt(currentPage,
                                   (address & 0xFF) * XTIN_NODE_SIZE +
                                   PREVIOUS_SIBLING_OFFSET);
        // A previous link that points to a node flagged as last child counts as no previous
        // sibling, so the first child yields 0.
        if (isLastChild(previousAddress))
            return 0; //Means there is no previous.
        return previousAddress;
    }

    int getParentAddress(int address) {
        getXTINPageFromAddress(address);
        return XTIUtil.byteArrayToInt(currentPage,
                                      (address & 0xFF) * XTIN_NODE_SIZE +
                                      PARENT_OFFSET);
    }

    int getAttributeAddress(int address) {
        getXTINPageFromAddress(address);
        return XTIUtil.byteArrayToInt(currentPage,
                                      (address & 0xFF) * XTIN_NODE_SIZE +
                                      ATTRIBUTE_OFFSET);
    }

    /**
     * Prefix, local name and namespace URI all come from the 8-byte qname reference at record
     * offset 4, decoded by getQxName.
     */
    String getPrefix(int address) {
        getXTINPageFromAddress(address);
        return getQxName(XTIUtil.byteArrayToLong(currentPage,
                                                 (XTIN_NODE_SIZE * (address &
                                                  0xFF)) +
                                                  4)).getPrefix();
    }

    String getLocalName(int address) {
        getXTINPageFromAddress(address);
        return getQxName(XTIUtil.byteArrayToLong(currentPage,
                                                 (XTIN_NODE_SIZE * (address &
                                                  0xFF)) +
                                                  4)).getLocalPart();
    }

    /**
     * Elements and attributes give their qualified name, a processing instruction gives its target
     * string from offset 8, and any other node type gives null.
     */
    String getQName(int address) {
        getXTINPageFromAddress(address);
        int nodeOffset = (XTIN_NODE_SIZE * (address & 0xFF));
        byte nodeType = (byte)(currentPage[nodeOffset] & 0xF);
        String s = null;
        switch (nodeType) {
        case 1: case 2: { // element, attribute
            s = getQxName(XTIUtil.byteArrayToLong(currentPage, nodeOffset + 4)).
                getQName();
            break;
        }
        case 7: { // processing instruction
            int byteArrayToInt = XTIUtil.byteArrayToInt(currentPage, nodeOffset + 8);
            s = XTIUtil.getStringFromArray(getXTICPageFromAddress(byteArrayToInt),
                                           byteArrayToInt & 0xFFF);
            break;
        }
        }
        return s;
    }

    /**
     * Byte 17 of header page 0 holds the extension flags: if bit 0x02 is clear the result is
     * "UTF-8", otherwise the encoding string is found through the address at offset 13.
     */
    String getXMLEncoding() {
        byte[] xtinPage = xtiStream.getXTINPageNumber(0, false);
        if ((xtinPage[17] & 0x02) == 0)
            return "UTF-8";
        int byteArrayToInt = XTIUtil.byteArrayToInt(xtinPage, 13);
        return XTIUtil.getStringFromArray(getXTICPageFromAddress(byteArrayToInt),
                                          byteArrayToInt & 0xFFF);
    }

    String getXmlVersion() {
        return "1.0";
    }

    /**
     * True only when bit 0x08 of header byte 17 is set.
     */
    boolean getStandalone() {
        byte[] xtinPage = xtiStream.getXTINPageNumber(0, false);
        if ((xtinPage[17] & 0x08) == 0x08)
            return true;
        return false;

    }

    String getNamespaceURI(int address) {
        getXTINPageFromAddress(address);
        return getQxName(XTIUtil.byteArrayToLong(currentPage,
                                                 (XTIN_NODE_SIZE * (address &
                                                  0xFF)) +
                                                  4)).
            getNamespaceURI();
    }

    /**
     * String fields are XTIC addresses: an attribute value is at offset 16, text, CDATA and
     * comment content at offset 8, and processing-instruction data at offset 4. For address 0x2123
     * the string is read from XTIC page 2 at offset 0x123.
     */
    String getNodeValue(int address) {
        getXTINPageFromAddress(address);
        int nodeOffset = (XTIN_NODE_SIZE * (address & 0xFF));
        byte nodeType = (byte)(currentPage[nodeOffset] & 0xF);
        int byteArrayToInt;
        switch (nodeType) {
        case 2: { // attribute
            byteArrayToInt = XTIUtil.byteArrayToInt(currentPage, nodeOffset + 4 + 12);
            return XTIUtil.getStringFromArray(getXTICPageFromAddress(
                byteArrayToInt), byteArrayToInt & 0xFFF);
        }
        case 3: case 4: case 8: { // text, CDATA section, comment
            byteArrayToInt = XTIUtil.byteArrayToInt(currentPage, nodeOffset + 8);
            return XTIUtil.getStringFromArray(getXTICPageFromAddress(
                byteArrayToInt), byteArrayToInt & 0xFFF);
        }
        case 7: { // processing instruction
            byteArrayToInt = XTIUtil.byteArrayToInt(currentPage, nodeOffset + 4);
            return XTIUtil.getStringFromArray(getXTICPageFromAddress(
                byteArrayToInt), byteArrayToInt & 0xFFF);
        }
        default:
            return null;
        }
    }

    byte getNodeType(int address) {
        getXTINPageFromAddress(address);
        return (byte)(currentPage[(XTIN_NODE_SIZE * (address & 0xFF))] & 0xF);
    }

    public boolean isNamespaceNode(int address) {
        if (getNodeType(address) == 2) {
            getXTINPageFromAddress(address);
            // Byte 29 of an attribute record must equal one of the two namespace flags exactly; a
            // byte with both flags or any other bit set returns false.
            byte b = currentPage[(XTIN_NODE_SIZE * (address & 0xFF)) + 29];
            if (b == NAMESPACE_NODE || b == DEFAULT_NAMESPACE_NODE)
                return true;
        }
        return false;
    }

    /**
     * Returns the node type so decode can tell when an element had no children; an unknown type
     * raises error 36005.
     */
    private byte decodeNodes(int address, ContentHandler handler,
                             ErrorHandler errorHandler) throws Exception {
        getXTINPageFromAddress(address);
        int nodeOffset = (XTIN_NODE_SIZE * (address & 0xFF));
        byte nodeType = (byte)(currentPage[nodeOffset] & 0xF);
        String nodeValue = null;
        switch (nodeType) {
        case 1: { // element
			 QxName qxName = getQxName(XTIUtil.byteArrayToLong(currentPage,
                                                                nodeOffset + 4));
            String prefix = qxName.getPrefix();
            String localPart = qxName.getLocalPart();
            String namespaceURI = qxName.getNamespaceURI();

            // The attributes have to be in attrlist before startElement is called, and the element
            // is pushed first so its end event can be sent later.
            decodeAttributes(XTIUtil.byteArrayToInt(currentPage,
                                                    nodeOffset + ATTRIBUTE_OFFSET));
            
            elements.push(new DecodeElem(namespaceURI, prefix, localPart));
            handler.startElement(namespaceURI, localPart, qxName.getQName(),
                                 attrlist);
            attrlist.reset();
            break;
        }

        case 3: case 4: case 8: // text, CDATA section, comment
            nodeValue = getNodeValue(address);
            if (nodeType == 3) {
                handler.characters(nodeValue.toCharArray(), 0, nodeValue.length());
            }
            else if (nodeType == 8) {
                // Comments need the lexical handler; without one they are skipped, and CDATA
                // content is still passed as characters.
                if (lexHdlr != null)
                    lexHdlr.comment(nodeValue.toCharArray(), 0, nodeValue.length());
            }
            else if (nodeType == 4) {
                // With a lexical handler, CDATA text is wrapped in start and end markers; without
                // one it comes through as plain characters.
                if (lexHdlr != null)
                    lexHdlr.startCDATA();
                handler.characters(nodeValue.toCharArray(), 0, nodeValue.length());
                if (lexHdlr != null)
                    lexHdlr.endCDATA();
            }
            break;
        case 7: // processing instruction
            nodeValue = getNodeValue(address);
            //name
            int byteArrayToInt = XTIUtil.byteArrayToInt(currentPage,
                                                        nodeOffset + 8);
            String name = XTIUtil.getStringFromArray(getXTICPageFromAddress(
                byteArrayToInt), byteArrayToInt & 0xFFF);
            handler.processingInstruction(name, nodeValue);
            break;
        case 9: // document
            handler.startDocument();
            break;
        default:
            if (err == null)
                err = getXMLError();
            err.error0(36005, 1);
            throw new XTIException(err.getMessage0(36005));
        }
        return nodeType;
    }

    /**
     * Follows the chain of attribute records through the next-attribute link at offset 24 until it
     * reads 0; each attribute is added with its namespace URI.
     */
    private void decodeAttributes(int attributeAddress) {
        if (attributeAddress == 0) {
            return;
        }
        int nodeOffset = 0;
        String nodeValue = null;
        do {
            int byteArrayToInt;
            getXTINPageFromAddress(attributeAddress);
            nodeOffset = (XTIN_NODE_SIZE * (attributeAddress & 0xFF));
            QxName qxName = getQxName(XTIUtil.byteArrayToLong(currentPage,
                                                              nodeOffset + 4));
            String prefix = qxName.getPrefix();
            String localPart = qxName.getLocalPart();
            nodeValue = getNodeValue(attributeAddress);
            byteArrayToInt = XTIUtil.byteArrayToInt(currentPage,
                                                                  nodeOffset +
                                                                  NEXT_ATTRIBUTE_OFFSET);
			 attrlist.addAttr(prefix,localPart,qxName.getQName(),nodeValue,true,0,qxName.getNamespaceURI());

            attributeAddress = byteArrayToInt;
        }
        while (attributeAddress != 0);
    }

    /**
     * A reference of 0 is rejected with error 36005. On a cache miss, the high 32 bits give the
     * URI entry and the low 32 bits the prefix and local-name entry, and the decoded name is
     * stored under the same reference.
     */
    public QxName getQxName(long qnameRef) throws XTIException {
        byte[] xticPageFromAddress = null;
        String prefix = null;
        String namespaceURI = null;
        String localPart = null;
        QxName name = null;
        int uriAddress = 0;
        int prefixAddress = 0;
        int prefixLength = 0;
        int localPartOffset = 0;
        if (qnameRef == 0) {
            if (err == null)
                err = getXMLError();
            err.error0(36005, 1);
            throw new XTIException(err.getMessage0(36005));
        }
        name = xtiStream.qnameCache.get(qnameRef);
        if (name == null) {
            // High 32 bits address the namespace URI, low 32 bits the prefix/local name entry.
            uriAddress = (int)(qnameRef >> 32);
            prefixAddress = (int)(qnameRef);
            //prefix
            xticPageFromAddress = getXTICPageFromAddress(prefixAddress);
            int prefixOffset = prefixAddress & 0xFFF;
            // The prefix length byte sits just before the address offset. For offset 101 with
            // length 4, the prefix is bytes 101..103 and the local part is read from 105; with
            // length 0, the local part starts at 101.
            prefixOffset -= 1;
            prefixLength = xticPageFromAddress[prefixOffset];
            prefix = "";
            if (prefixLength != 0) {
                //If there is a prefix then pick that.
                prefix = new String(xticPageFromAddress, prefixOffset + 1, prefixLength - 1);
                localPartOffset = prefixOffset + prefixLength + 1;
            }
            else {
                localPartOffset = prefixOffset + 1;
            }
            localPart = XTIUtil.getQNameFromArray(xticPageFromAddress, localPartOffset);
            //get the namespaceURI
            xticPageFromAddress = getXTICPageFromAddress(uriAddress);
            int uriOffset = uriAddress & 0xFFF;
            namespaceURI = XTIUtil.getQNameFromArray(xticPageFromAddress, uriOffset);
            name = QxNameHash.create(namespaceURI, localPart, prefix);
            xtiStream.qnameCache.put(qnameRef, name);
        }
        return name;
    }

    private void getXTINPageFromAddress(int address) {
        // The top bit is cleared before the page number is taken. The extra page-0 test makes the
        // first call load a page, because currentPageNumber starts at 0 while no page is loaded
        // yet.
        address = address & 0x7FFFFFFF;
        int pageNumber = address >> 8;
        if (pageNumber != currentPageNumber ||
            (currentPageNumber == 0 && currentPage == null)) {
            currentPageNumber = pageNumber;
            currentPage = xtiStream.readXTINPage(address >> 8, false);
        }
    }

    /**
     * Nothing is cached here; every call asks the stream for the XTIC page at address >> 12.
     */
    private byte[] getXTICPageFromAddress(int address) {
        int ticPageNumber = address >> 12;
        return xtiStream.readXTICPage(ticPageNumber, false);
    }
    
        /**
         * Saves what endElement needs for an open element, since the tree is not read again when
         * the element is closed.
         */
        class DecodeElem implements XTIConstants 
	{
		String uri = null;
		String prefix = null;
		String localname = null;

		DecodeElem(String uri, String prefix, String localname) 
		{
			this.uri = uri; this.prefix = prefix; this.localname = localname;
		}

		String getURI() 
		{
			return this.uri;
		} 

		String getPrefix() 
		{
			return this.prefix;
		} 

		String getLocalname() 
		{
			return this.localname;
		} 

		/**
		 * A non-empty prefix gives "prefix:local", for example "x" and "a" give "x:a"; a null or
		 * empty prefix gives just the local name.
		 */
		String getQname() {
			if ((prefix != null) && !prefix.equals("")) {
				return prefix+":"+localname;
			} 
			else 
			{
				return localname;
			} 
		} 
	}
}
