/*
 * Builds an XTI binary image of an XML document from SAX events: each node becomes a 32-byte slot
 * in XTIN pages, and its names and text go to XTIC storage. The slots are linked to each other by
 * parent, child, previous and next addresses. startDocument and startElement push an entry on a
 * stack of open parents, and endElement pops it. Between them, packXTINBytes12To27 gives each
 * element, text, comment and PI node an address and joins it to its parent's ring of siblings.
 * endDocument fills both root page headers and flushes the stream, so it must come last; DTD,
 * declaration and entity events stop encoding with an error.
 */
package oracle.xml.shade.xti;

import java.io.IOException;
import java.util.Stack;

import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.parser.v2.XMLLocator;
import oracle.xml.shade.util.XMLUtil;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.DTDHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.Locator;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.SAXParseException;
import org.xml.shade.sax.ext.DeclHandler;
import org.xml.shade.sax.ext.LexicalHandler;
import org.xml.shade.sax.ext.Locator2;

/**
 * XTI binary writer.  Receives the document as events
 * in standard SAX handlers:
 *
 * <ul>
 *   <li><code>org.xml.shade.sax.ContentHandler</code></li>
 *   <li><code>org.xml.shade.sax.ErrorHandler</code></li>
 *   <li><code>org.xml.shade.sax.DTDHandler</code></li>
 * </ul>
 */

public class XTIEncoder extends XTIContentManager
             implements ContentHandler, ErrorHandler, DTDHandler,
                        DeclHandler, LexicalHandler, XTIConstants {

  /**
   * Pairs an open parent's node address with the address of its first child, where -1 means no
   * child has been written yet.
   */
  class ParentFChild {
  	int iparent;
  	int ifchild;
  	ParentFChild(int iparent, int ifchild) {
  		this.iparent=iparent;
  		this.ifchild=ifchild;
  	}
  	void setParent(int parent) {iparent=parent;}
  	void setFirstChild(int child) {ifchild=child;}
  	int getParent() {return iparent;}
  	int getFirstChild() {return ifchild;}
  }

  /**
   * Stack of open parents; the document entry sits at the bottom, and each started element is
   * pushed above it until its endElement pops it.
   */
  private Stack<ParentFChild> parentFChild = new Stack<ParentFChild>();
  /**
   * Address of the last sibling written under the current parent, or 0 right after a parent
   * starts, which marks the next node as that parent's first child.
   */
  private int previousXTINAddress = 0;
  /**
   * Set from the locator in startDocument; a non-empty version turns on flag bit 1 in the schema
   * header.
   */
  private String xmlversion = null;
  private String standalone = null;
  /**
   * Stored by setDocumentLocator and read only in startDocument, so it must be set before that
   * call to take effect.
   */
  private Locator locator = null;

/**
 * Creates an XTIEncoder writing to the given stream.
 */
  XTIEncoder(XTIStream xtiStream) {
    // The XTIN and XTIC pages are all read and written through this stream.
    this.xtiStream = xtiStream;
    this.err = new XMLError();
  }

  /**
   * Characters are only appended here, and calls may split one run of text. The text is turned
   * into a node when the next structural event arrives.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (charLength + length > charBuffer.length)
      charBuffer = java.util.Arrays.copyOf(charBuffer, Math.max(2 * charBuffer.length, charLength + length));
    System.arraycopy(ch, start, charBuffer, charLength, length);
    charLength = charLength + length;
  }

  /**
   * Clears bit 0x10 of byte 0 of the node at the given address. Called on a sibling as soon as
   * another sibling follows it, so only the last node in a ring keeps the bit.
   */
  void unsetIsLastChildFlag(int address) {
    int xtinSlotIdx;
    int xtinpageNumber;
    int addressOffset;
    byte xtinPageNumberHeader[];

    // The low 8 bits of an address pick the slot and bits 8 to 30 pick the page. For example,
    // 0x0305 is slot 5 of page 3, so its slot starts at byte offset 160.
    xtinSlotIdx = address & 0x000000FF ;
    xtinpageNumber = (address & 0x7FFFFF00) >>> 8 ;
    xtinPageNumberHeader          = xtiStream.getXTINPageNumber(xtinpageNumber, true);
    addressOffset = (32 * xtinSlotIdx);
    xtinPageNumberHeader[addressOffset] &= 239;
    xtiStream.setXTINPageNumber(xtinpageNumber, xtinPageNumberHeader);

  }

  /**
   * Scans from the top of the stack for the entry of curParentAddress and returns its first child.
   * It returns 0 when the stack is empty, as for the document node, and -1 when no entry matches.
   */
  private int getFirstChildInParentStack() {
    int cnt = parentFChild.size();
    if(cnt==0) {return 0;}
    for(int i=cnt-1; i >= 0; i--) {
      ParentFChild obj = parentFChild.get(i);
      if(obj.getParent()==curParentAddress) {
        return obj.getFirstChild();
      }
    }
    return -1;
  }

  /**
   * Records the first node written under curParentAddress, filling only an entry still at -1, so
   * later siblings leave the first child as it is; a 0 address is ignored.
   */
  private void updateParentFirstChild(int firstChild) {
    if(firstChild==0) {return;}
    ParentFChild obj;
    for(int i=parentFChild.size()-1; i >= 0; i--) {
      obj = parentFChild.get(i);
      if(obj.getParent()==curParentAddress && obj.getFirstChild()==-1) {
        obj.setFirstChild(firstChild);
        return;
      }
    }
  }

  /**
   * Gives the node being built a fresh XTIN address and links it in. Bytes 16 to 19 get the
   * previous sibling, 20 to 23 the parent, and the ring links are written straight into the pages.
   * It leaves the new address in currentXTINAddress for the caller to write the slot to.
   */
  private byte[] packXTINBytes12To27(byte[] xtinHeader) throws SAXException {
    byte[] updateNode;
    currentXTINAddress = getXTINAddress();
    // Must run before getFirstChildInParentStack so that, for a first child, the lookup returns
    // the node itself and the link below points it at itself.
    updateParentFirstChild(currentXTINAddress);
    // For children A then B: A links to itself; then B's next is set to A and A's previous to B. A
    // later updateNextForXTIN sets A's next to B, which closes the ring A, B, A.
    updateLastFirst4XTINLink(getFirstChildInParentStack(),
                          currentXTINAddress);

    // For the first node under a parent, the parent's child pointer is set; the empty-stack case
    // only arises for the document node, which never comes through here.
    if ((previousXTINAddress == 0) && (parentFChild.size() != 0))
      updateChildForXTIN(currentXTINAddress);
    // A first child records itself as its own previous sibling, which matches the self-link
    // written above.
    if (previousXTINAddress != 0)
      updateNode = XTIUtil.intToByteArray(previousXTINAddress);
    else
      updateNode = XTIUtil.intToByteArray(currentXTINAddress);

    for (int i = 0; i < updateNode.length; i++)
      xtinHeader[16 + i] = updateNode[i];

    if (parentFChild.size() != 0) {
      // The parent is the element or document on top of the stack, not curParentAddress, although
      // the two are kept equal by every push and pop.
      updateNode = XTIUtil.intToByteArray(parentFChild.peek().getParent());
      for (int i = 0; i < updateNode.length; i++)
        xtinHeader[20 + i] = updateNode[i];
    }

    // Points the old last sibling at the new node and clears its 0x10 bit; for a first child, the
    // node points to itself and no bit changes.
    if (previousXTINAddress != 0)
      updateNextForXTIN(previousXTINAddress, currentXTINAddress);
    else
      updateNextForXTIN(currentXTINAddress, currentXTINAddress);

    return xtinHeader;
  }

/**
 * Turns the buffered characters into one text node: type 4 inside CDATA, otherwise type 3. The two
 * XTIC text address words go to bytes 8 to 11 and 4 to 7, and charLength is reset so the same text
 * is not written twice.
 */
private void flushCharacters() throws SAXException {
    try {
      byte xtinHeader[] = new byte[32];
      // Check CDATA
      if (cdata == true)xtinHeader[0] = 4;
      else xtinHeader[0] = 3;
      xticmode = 2;
      // The text space is sized in UTF-8 bytes, so characters outside ASCII take more than one
      // byte each.
      String tempString = new String(charBuffer, 0, charLength);
      int xticTextAddress[] = getXTICTextAddress(getUTF8BytesSize(tempString));
      xtiStream.writeTextToAddress(xticTextAddress ,tempString);
      byte nodeArray[] = XTIUtil.intToByteArray(xticTextAddress[0]);
      for (int i = 0; i < nodeArray.length; i++)
        xtinHeader[8 + i] = nodeArray[i];
      nodeArray = XTIUtil.intToByteArray(xticTextAddress[1]);
      for (int i = 0; i < nodeArray.length; i++)
        xtinHeader[4 + i] = nodeArray[i];
      xtinHeader = packXTINBytes12To27(xtinHeader);
      xtiStream.writeToXTINAddress(this.currentXTINAddress, xtinHeader, true);
      // Makes this text node the sibling that the next node under the same parent will follow.
      previousXTINAddress = currentXTINAddress;
      charLength = 0;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  } 

  /**
   * Completes the XTIN root page and then the XTIC root page, and writes everything out. Any text
   * still in the buffer at this point is not turned into a node.
   */
  public void endDocument() throws SAXException {
	if (xtiStream.isInterleaving())
	    compression |= 9; 
    // Byte 0 combines bit 16 with the compression bits: 4 for a version, plus 9 when the stream
    // interleaves.
    xtinRootPageHeader[0] = (byte)(16 | compression);
    // Byte 1 holds the slot count of the last page modulo 256, so a full page of 256 slots is
    // stored as 0.
    if (currentXTINArraySlot >= 256)xtinRootPageHeader[1] = 0; 
    else
      xtinRootPageHeader[1] = (byte)currentXTINArraySlot;
    // The pre-increment also changes the field itself, so the stored value is one more than the
    // last page index, which is the page count.
    byte nodeArray[] = XTIUtil.intToByteArray(++currentXTINpageNumber);
    for (int i = 0; i < nodeArray.length; i++)
      xtinRootPageHeader[4 + i] = nodeArray[i];
    // The schema header byte carries these flags: 1 for version, 2 for encoding, 4 for standalone
    // "no" and 8 for standalone "yes". The encoding text is only stored when at least one flag is
    // set.
    if (xtinSchemaHeaderFlag != 0)
    {
      // Set the schema header flag for the interpreter.
      xtinRootPageHeader[17] = xtinSchemaHeaderFlag;

      if(xmlencoding != null)
      {
        // Set the DOCENCADD in the XTIN root header
        int xticTextAddressDocenc[] = getXTICTextAddress(xmlencoding.length()+1);
        nodeArray = XTIUtil.intToByteArray(xticTextAddressDocenc[0]);
        for (int i=0; i<4; i++)
          {
            xtinRootPageHeader[13 + i] = nodeArray[i];
          }
        xtiStream.writeTextToAddress(xticTextAddressDocenc ,xmlencoding);

      }
      
    }
    // Set the modified root page back to XTIN.
    xtiStream.setXTINPageNumber(0, xtinRootPageHeader);

    // Modify-Store the XTIC Root Header
    xticRootPageHeader = xtiStream.getXTICPageNumber(0, true);
    // The XTIC root header records the free space and last page of the qname and text areas, plus
    // the total page count, so the reader can find where each area ends.
    xticRootPageHeader[0] = 1;
    nodeArray = XTIUtil.shortToByteArray(freeBytesQname);
    xticRootPageHeader[2] = nodeArray[0];
    xticRootPageHeader[3] = nodeArray[1];
    nodeArray = XTIUtil.intToByteArray(totalXTICPages);
    for (int i = 0; i < nodeArray.length; i++)
      xticRootPageHeader[4 + i] = nodeArray[i];
    nodeArray = XTIUtil.intToByteArray(freeBytesText);
    for (int i = 0; i < nodeArray.length; i++)
      xticRootPageHeader[8 + i] = nodeArray[i];
    nodeArray = XTIUtil.intToByteArray(lastTextPage);
    for (int i = 0; i < nodeArray.length; i++)
      xticRootPageHeader[12 + i] = nodeArray[i];
    nodeArray = XTIUtil.intToByteArray(lastQnamePage);
    for (int i = 0; i < nodeArray.length; i++)
      xticRootPageHeader[16 + i] = nodeArray[i];
    
    // Set the entire XTIC Root Page
    xtiStream.setXTICPageNumber(0, xticRootPageHeader);

    try{
    	xtiStream.flushToStream();
    }catch(IOException e){
    	throw new SAXException(e) ;
    }
  } 

  /**
   * Any pending text becomes the element's last child before the element closes. Popping makes the
   * closed element the previous sibling for whatever follows it under the restored parent. The
   * document entry under it keeps peek from failing after the root element closes.
   */
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (charLength > 0) 
       flushCharacters();
    previousXTINAddress = (parentFChild.pop()).getParent();
    curParentAddress = (parentFChild.peek()).getParent();
  } 

  public void endPrefixMapping(String prefix) throws SAXException {
  } 

  /**
   * Ignorable whitespace is dropped and produces no node.
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  } 

  /**
   * Writes a processing instruction as a type 7 node, after first flushing any pending text so the
   * order among siblings is kept.
   */
  public void processingInstruction(String target, String data) throws SAXException {
    try {
    	
    	// First, check if some characters were buffered
        if (charLength > 0) flushCharacters();
        
        byte xtinHeader[] = new byte[32];
        byte nodeArray[];

        // Store the type and space-flag
        xtinHeader[0] = 7;

        xticmode = 2;

        int xticTextAddress[] = new int[2]; 

        // Two separate XTIC areas are taken, data first and then target, and only the first
        // address word of each is kept. Unlike text nodes, bytes 4 to 7 hold the data address and
        // bytes 8 to 11 the target address.
        xticTextAddress[0] = getXTICTextAddress(getUTF8BytesSize(data))[0];
        xticTextAddress[1] = getXTICTextAddress(getUTF8BytesSize(target))[0];
        xtiStream.writePIToAddress(xticTextAddress ,data, target);      
        nodeArray = XTIUtil.intToByteArray(xticTextAddress[0]);
        for (int i = 0; i < nodeArray.length; i++)
          xtinHeader[4 + i] = nodeArray[i];
        nodeArray = XTIUtil.intToByteArray(xticTextAddress[1]);
        for (int i = 0; i < nodeArray.length; i++)
          xtinHeader[8 + i] = nodeArray[i];
        xtinHeader = packXTINBytes12To27(xtinHeader);
        xtiStream.writeToXTINAddress(this.currentXTINAddress, xtinHeader, false);
        previousXTINAddress = currentXTINAddress;
      } catch (Exception e) {
        throw new SAXException(e);
      } 
  }
  
 public void setDocumentLocator(Locator documentLocator) {
	 locator = documentLocator;
 }

/**
 * Mode 0 reads an XTIN page and mode 1 reads an XTIC page; any other mode does nothing.
 */
private void loadPage(int mode,int pageNum){
    if (mode==0)
      {
	xtiStream.readXTINPage(pageNum,true);
      }
    else if (mode==1)
      {
	xtiStream.readXTICPage(pageNum,true);
      }
  }

  /**
   * Skipped entities and prefix mappings produce no nodes; namespace declarations are encoded from
   * the xmlns attributes in updateAttributeNode.
   */
  public void skippedEntity(String name) throws SAXException {
  } 

  /**
   * Reads the version, declared encoding and standalone value from the locator into the header
   * flags, then writes the type 9 document node. Because the stack is still empty, that node links
   * to itself, and its entry becomes the bottom parent for the root element.
   */
  public void startDocument() throws SAXException{
    try {
        if( locator!= null && locator instanceof Locator2 ) {
      	    xmlversion =((Locator2)locator).getXMLVersion();
	        if(xmlversion!= null && xmlversion.length() >0 ) {
	        //Writing the Meta Data in the XTI for XML VERSION
	        //Setting the XML_VERSION_META_DATA flag for the Interpretor
	        compression |= 4;
	        xtinSchemaHeaderFlag |= 1;//Set the XML Version Flag
	      }
	      
	      if( locator instanceof XMLLocator ) {
		    // An encoding that is already set, or a standalone value, is kept instead of being
		    // read again from the locator.
		    if(xmlencoding == null) {
		      //Declared Encoding
		      xmlencoding = ((XMLLocator) locator).getDeclEncoding();
		      if(xmlencoding!= null && xmlencoding.length() >0) {
		          xtinSchemaHeaderFlag |= 2;//Set the Encoding Flag
		      }
		    }
		    if(standalone == null) {
		      //Setting the Standalone Flag
		      standalone =((XMLLocator)locator).getStandalone();
		      if(standalone!= null && standalone.length() >0) {
		        if(standalone.equals("yes")) {
		          xtinSchemaHeaderFlag |= 8;
            	} else if(standalone.equals("no")) {
		          xtinSchemaHeaderFlag |= 4;
		        }
		      }
		    }
		  }
      }
    // The root page is fetched here and kept in xtinRootPageHeader until endDocument writes it
    // back.
    xtinRootPageHeader = xtiStream.getXTINPageNumber(0, true);
    byte xtinHeader[] = new byte[32];
    xtinHeader[0] = 9;
    currentXTINAddress = getXTINAddress();

    updateParentFirstChild(currentXTINAddress);
    updateLastFirst4XTINLink(getFirstChildInParentStack(),
                          currentXTINAddress);

    parentFChild.push(( new ParentFChild(currentXTINAddress,-1)));
    curParentAddress = (parentFChild.peek()).getParent();

    xtiStream.writeToXTINAddress(this.currentXTINAddress, xtinHeader, false);
    previousXTINAddress = 0;
    } catch (Exception e) {
      throw new SAXException(e);
    } 
  }

  /**
   * Writes a type 1 element node with its qname address at bytes 4 onward and its linked attribute
   * list. The element is then pushed so the nodes that follow become its children until
   * endElement.
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    try {
      // First, check if some characters were buffered
      if (charLength > 0) flushCharacters();
        
      byte xtinHeader[] = new byte[32];
      byte nodeArray[]; 

      /**
       * Store the type and space-flag
       */
      xtinHeader[0] = 1;

      /**
       * Store the elementQName address in the xtinHeader
       */
      nodeArray = getQNameAddress(uri, XMLUtil.getPrefix(qName), localName, qName);
      for (int i = 0; i < nodeArray.length; i++) {
        xtinHeader[4 + i] = nodeArray[i];
      }
      // This must come before updateAttributeNode, which takes currentXTINAddress as the owner it
      // stores in each attribute.
      xtinHeader = packXTINBytes12To27(xtinHeader);

      // Bytes 28 to 31 hold the first attribute's address, or 0 when the element has none.
      nodeArray = XTIUtil.intToByteArray(updateAttributeNode(attributes));

      for (int i = 0; i < nodeArray.length; i++)
        xtinHeader[28 + i] = nodeArray[i];

      parentFChild.push(( new ParentFChild(currentXTINAddress,-1)));
      curParentAddress = (parentFChild.peek()).getParent();
      xtiStream.writeToXTINAddress(this.currentXTINAddress, xtinHeader, true);
      // Resetting to 0 makes the next node under this element register as its first child.
      previousXTINAddress = 0;
    } catch (Exception e) {
      throw new SAXException(e);
    } 
  } 

  /**
   * Writes each attribute as a type 2 node and chains them through next pointers at bytes 24 to 27
   * in document order. It returns the first attribute's address, or 0 for an empty list. Attribute
   * nodes do not join the sibling ring and set no previous pointer.
   */
  private int updateAttributeNode(Attributes attributeList) throws XTIException{
    try {
      int firstAttrAddress = 0;
      int curAttrAddress = 0;
      int prevAttrAddress = 0;
      int i = 0;
      String prefix = null;

      for (i = 0; i < attributeList.getLength(); i++) {
        prevAttrAddress = curAttrAddress;
        /**
         * Get the attribute Address
         */
        curAttrAddress = getXTINAddress();
        if (i == 0)
          firstAttrAddress = curAttrAddress; 

        byte xtinHeader[] = new byte[32];
        byte nodeArray[];

        xtinHeader[0] = 2;

        /**
         * Store the attrQName address in the xtinHeader
         */
        nodeArray = getQNameAddress(attributeList.getURI(i),
          XMLUtil.getPrefix(attributeList.getQName(i)), 
          attributeList.getLocalName(i),attributeList.getQName(i)); 

        for (int k = 0; k < nodeArray.length; k++) {
          xtinHeader[4 + k] = nodeArray[k];
        }
        xticmode = 2;
        int xticTextAddress[] = 
          getXTICTextAddress(getUTF8BytesSize(attributeList.getValue(i)));
        xtiStream.writeTextToAddress(xticTextAddress ,attributeList.getValue(i));

        nodeArray = XTIUtil.intToByteArray(xticTextAddress[0]);
        for (int k = 0; k < nodeArray.length; k++) {
          xtinHeader[16 + k] = nodeArray[k];
        }
        nodeArray = XTIUtil.intToByteArray(xticTextAddress[1]);
        for (int k = 0; k < nodeArray.length; k++) {
          xtinHeader[12 + k] = nodeArray[k];
        }
        nodeArray = XTIUtil.intToByteArray(currentXTINAddress);
        for (int k = 0; k < nodeArray.length; k++) {
          // Bytes 20 to 23 store the owner, using currentXTINAddress as packXTINBytes12To27 left
          // it for the element.
          xtinHeader[20 + k] = nodeArray[k];
        }

        if (i != 0) {
          updateNextAttributeForXTIN(prevAttrAddress, curAttrAddress);
        }
        // Byte 29 marks namespace declarations: 2 for a prefixed xmlns:p attribute and 4 for a
        // default xmlns attribute.
        if (XMLUtil.getPrefix(attributeList.getQName(i)).equals("xmlns")) 
          xtinHeader[29] = 2;
        else if (XMLUtil.getPrefix(
          attributeList.getQName(i)).length() == 0 && (attributeList.getLocalName(
            i).equals("xmlns"))) 
          xtinHeader[29] = 4;
        xtiStream.writeToXTINAddress(curAttrAddress, xtinHeader, false);

      }    

      return firstAttrAddress;
    } catch (Exception e) {
      throw new XTIException(e);
    } 
  }


  /**
   * Writes address1 into the next field, bytes 24 to 27, of the slot at address; unlike
   * updateNextForXTIN, it clears no flag.
   */
  private void updateNextAttributeForXTIN(int address, int address1) {
    byte xtinHeader[];
    int slotIdx = address & 0x000000FF;
    int pageNum =  (address & 0x7FFFFF00) >>> 8 ;
    int startAddressSlot = slotIdx * 32 + 24;
    xtinHeader = xtiStream.getXTINPageNumber(pageNum, true);
    xtinHeader[startAddressSlot] = (byte)((address1 >>> 24 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 1] = (byte)((address1 >>> 16 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 2] = (byte)((address1 >>> 8 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 3] = (byte)((address1 >>> 0 ) & 0x000000FF);
    xtiStream.setXTINPageNumber(pageNum, xtinHeader);
  }

  /**
   * Writes a2 as the next pointer of the node at address, and address as the previous pointer of
   * a2. This makes the newest node point back to the first child and the first child point to the
   * newest node. When a2 is 0, the node links to itself.
   */
  private void updateLastFirst4XTINLink(int a2,int address) {
    int a1addressOffset;
    int a1PageNumber;
    int addressOffset;
    byte xtinPageNumberHeader[];
    if(a2==0) {a2=address;}
    int xtinSlotIdx = address & 0x000000FF ;
    int xtinpageNumber = (address & 0x7FFFFF00) >>> 8 ;
    xtinPageNumberHeader = xtiStream.getXTINPageNumber(xtinpageNumber, true);
    addressOffset = (32 * xtinSlotIdx) + 24 ;
    xtinPageNumberHeader[addressOffset] = (byte)((a2 >>> 24 ) & 0x000000FF);
    xtinPageNumberHeader[addressOffset + 1] = (byte)((a2 >>> 16 ) & 0x000000FF);
    xtinPageNumberHeader[addressOffset + 2] = (byte)((a2 >>> 8 ) & 0x000000FF);
    xtinPageNumberHeader[addressOffset + 3] = (byte)((a2 >>> 0 ) & 0x000000FF);
    //updating previous node of the first child with address
    a1addressOffset = (a2 & 0x000000FF);
    a1PageNumber = (a2 & 0x7FFFFF00) >>> 8;
    addressOffset = (a1addressOffset * 32) + 16;
    // When both slots sit on one page, a single page buffer is updated and stored once. Otherwise
    // the first page is stored before the second is fetched, so no write is lost.
    if(xtinpageNumber == a1PageNumber) {
      xtinPageNumberHeader[addressOffset] = (byte)((address >>> 24 ) 
          & 0x000000FF);
      xtinPageNumberHeader[addressOffset + 1] = (byte)((address >>> 16 ) 
          & 0x000000FF);
      xtinPageNumberHeader[addressOffset + 2] = (byte)((address >>> 8 ) 
          & 0x000000FF);
      xtinPageNumberHeader[addressOffset + 3] = (byte)((address >>> 0 ) 
          & 0x000000FF);
      xtiStream.setXTINPageNumber(xtinpageNumber, xtinPageNumberHeader);
    } else {
      xtiStream.setXTINPageNumber(xtinpageNumber, xtinPageNumberHeader);
      xtinPageNumberHeader = xtiStream.getXTINPageNumber(a1PageNumber, true);
      xtinPageNumberHeader[addressOffset] = (byte)((address >>> 24 ) 
          & 0x000000FF);
      xtinPageNumberHeader[addressOffset + 1] = (byte)((address >>> 16 ) 
          & 0x000000FF);
      xtinPageNumberHeader[addressOffset + 2] = (byte)((address >>> 8 ) 
          & 0x000000FF);
      xtinPageNumberHeader[addressOffset + 3] = (byte)((address >>> 0 ) 
          & 0x000000FF);
      xtiStream.setXTINPageNumber(a1PageNumber, xtinPageNumberHeader);
    }
  }

  /**
   * Writes address1 into the previous field, bytes 16 to 19, of the slot at address.
   */
  private void updatePreviousForXTIN(int address, int address1) {
    byte xtinHeader[];
    int slotIdx = address & 0x000000FF;
    int pageNum =  (address & 0x7FFFFF00) >>> 8 ;
    int startAddressSlot = slotIdx * 32 + 16;
    xtinHeader = xtiStream.getXTINPageNumber(pageNum, true);
    xtinHeader[startAddressSlot] = (byte)((address1 >>> 24 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 1] = (byte)((address1 >>> 16 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 2] = (byte)((address1 >>> 8 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 3] = (byte)((address1 >>> 0 ) & 0x000000FF);
    xtiStream.setXTINPageNumber(pageNum, xtinHeader);
  }

  private void updateNextForXTIN(int address, int address1) {
    byte xtinHeader[];
    int slotIdx = address & 0x000000FF;
    int pageNum =  (address & 0x7FFFFF00) >>> 8 ;
    int startAddressSlot = slotIdx * 32 + 24;
    xtinHeader = xtiStream.getXTINPageNumber(pageNum, true);
    xtinHeader[startAddressSlot] = (byte)((address1 >>> 24 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 1] = (byte)((address1 >>> 16 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 2] = (byte)((address1 >>> 8 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 3] = (byte)((address1 >>> 0 ) & 0x000000FF);
    xtiStream.setXTINPageNumber(pageNum, xtinHeader);
    // No flag is cleared for a self-link or a 0 address, since no real older sibling exists.
    if ((address == address1) || (address == 0)) {
    }
    else {
      unsetIsLastChildFlag(address);
    }
  }

  /**
   * Writes address into the child field, bytes 12 to 15, of the parent on top of the stack.
   */
  private void updateChildForXTIN(int address) { 
    byte xtinHeader[];
    int slotIdx = (parentFChild.peek()).getParent() & 0x000000FF;
    int pageNum =  ((parentFChild.peek()).getParent() & 0x7FFFFF00) >>> 8 ;
    int startAddressSlot = slotIdx * 32 + 12;
    xtinHeader = xtiStream.getXTINPageNumber(pageNum, true);
    xtinHeader[startAddressSlot] = (byte)((address >>> 24 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 1] = (byte)((address >>> 16 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 2] = (byte)((address >>> 8 ) & 0x000000FF);
    xtinHeader[startAddressSlot + 3] = (byte)((address >>> 0 ) & 0x000000FF);
    xtiStream.setXTINPageNumber(pageNum, xtinHeader);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  } 

  /**
   * Errors and fatal errors are rethrown and stop encoding; warnings are ignored.
   */
  public void error(SAXParseException exception) throws SAXException {
      throw exception;
  } 

  public void fatalError(SAXParseException exception) throws SAXException {
      throw exception;
  } 

  public void warning(SAXParseException exception) throws SAXException {
  } 

  /**
   * DTD, declaration and entity events are not supported. Each reports error 36999 through the
   * XMLError and throws an XTIException with its message, which ends encoding.
   */
  public void notationDecl(String name, String publicId, String systemId) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  public void attributeDecl(String eName, String aName, String type, String mode, String value) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  public void elementDecl(String name, String model) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  public void internalEntityDecl(String name, String value) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  /**
   * Writes a comment as a type 8 node with the same text layout as a text node, after flushing any
   * pending text.
   */
  public void comment(char[] ch, int start, int length) throws SAXException {
    try {
        // First, check if some characters were buffered
        if (charLength > 0) flushCharacters();
        
        byte xtinHeader[] = new byte[32];
        byte nodeArray[]; 

        // Store the type and space-flag
        xtinHeader[0] = 8;

        xticmode = 2;

        String tempString = new String(ch, start, length);
        int xticTextAddress[] = getXTICTextAddress(getUTF8BytesSize(tempString));
        xtiStream.writeTextToAddress(xticTextAddress,tempString); 

        nodeArray = XTIUtil.intToByteArray(xticTextAddress[0]);
        for (int i = 0; i < nodeArray.length; i++)
          xtinHeader[8 + i] = nodeArray[i];
        nodeArray = XTIUtil.intToByteArray(xticTextAddress[1]);
        for (int i = 0; i < nodeArray.length; i++)
          xtinHeader[4 + i] = nodeArray[i];
        xtinHeader = packXTINBytes12To27(xtinHeader);
        xtiStream.writeToXTINAddress(this.currentXTINAddress, xtinHeader, false);
        previousXTINAddress = currentXTINAddress;
    } catch (Exception e) {
      throw new SAXException(e);
    } 
  } 

  /**
   * Text collected inside the CDATA section is flushed while cdata is still true, so it is written
   * as type 4.
   */
  public void endCDATA() throws SAXException {
    // First, check if some characters were buffered
    if (charLength > 0)   flushCharacters();
    // Set CDATA to false
    cdata = false;
  } 

  public void endDTD() throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  public void endEntity(String name) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  /**
   * Text before the section is flushed while cdata is still false, so it stays an ordinary type 3
   * node.
   */
  public void startCDATA() throws SAXException {
    // First, check if some characters were buffered
    if (charLength > 0)   flushCharacters();
    // Set CDATA to true
    cdata = true;
  } 

  public void startDTD(String name, String publicId, String systemId) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 

  public void startEntity(String name) throws SAXException {
      err = getXMLError();
      err.error0(36999,1);
      throw new XTIException(err.getMessage0(36999));
  } 
}
