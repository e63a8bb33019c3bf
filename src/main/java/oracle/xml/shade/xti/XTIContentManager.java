/*
 * Reads and edits a paged binary XML node store behind the ContentManager interface, using page
 * buffers and name caches supplied by a shared XTIStream. XTIN pages hold 32-byte node records. An
 * XTIN address packs a page number above an 8-bit slot, and an XTIC address packs a page number
 * above a 12-bit byte offset into a page of strings. Readers call seek to set a cursor and then
 * read fields of the record at that address. The create methods allocate a slot and string space
 * and write a fresh record, which appendChild, insertBefore, replaceChild and removeNode then link
 * into a circular sibling ring under a parent. In that ring the first child's previous link and
 * the last child's next link close the loop, and bit 0x10 of byte 0 marks the last child. Most
 * mutating methods first call initUpdate to load allocation counters from the two root pages, and
 * init either reads an existing root address or builds a new document through createDocument.
 */
package oracle.xml.shade.xti;

import java.io.UnsupportedEncodingException;

import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;
import oracle.xml.shade.util.XMLUtil;

public class XTIContentManager implements ContentManager, XTIConstants
{
  /**
   * Error reporter shared with the stream; setXMLError and getXMLError keep both objects pointing
   * at the same instance.
   */
  XMLError err = null;

  /**
   * Source of all page buffers and of the qname caches; the no-argument constructor leaves it
   * null, so only instances built with a stream can read or write.
   */
  XTIStream xtiStream = null;

  /**
   * Cursor set by seek: the navigation and value accessors read the record at this address, and
   * the setters write to it.
   */
  int xtinAddress = 0;

  /**
   * One-page read cache for getXTINPageFromAddress; -1 guarantees the first lookup reads a page.
   */
  private int     currentPageNumber = -1;
  /**
   * Buffer of the XTIN page numbered currentPageNumber; setIdAttr4AttrNode edits this array in
   * place.
   */
  private byte[]  currentPage = null;

  // xtinPagesBeforeUpdate is set to number of pages in the xtin physical 
  // before update
  private int     xtinPagesBeforeUpdate = 0;
 
  //xticpages update
  private int xticPagesBeforeUpdate = 0;

  // parsing
  boolean           cdata = false;

  // update variables
  byte[]            xtinRootPageHeader    = null;
  /**
   * Buffer of XTIC page 0, whose counters createDocument writes and initUpdate reads back.
   */
  byte[]            xticRootPageHeader    = null;
  /**
   * Page of the most recently allocated XTIN slot. createDocument increments it once more when
   * writing the page count, and initUpdate later reloads it as that count minus one.
   */
  int currentXTINpageNumber   = 1; // Pages start with 1
  /**
   * Slot of the last allocated record, 0..255; -1 before any allocation, so the first
   * getXTINAddress call yields slot 0 and records it as the root.
   */
  int currentXTINArraySlot      = -1;   //array slots start with zero
  /**
   * Address of the record most recently made by a create method; setNodeValue and setQName buffer
   * its page through loadPage.
   */
  int currentXTINAddress        = 0;
  /**
   * Unused bytes left on the current page for name and processing-instruction strings;
   * getXTICAddress rewrites it after every type 1 or 2 allocation.
   */
  int freeBytesQname          = 4091;
  /**
   * Unused bytes left on the current text page; getXTICAddress rewrites it after every type 3
   * allocation.
   */
  int freeBytesText           = 4091;
  /**
   * Count of XTIC pages allocated so far; each new page takes the next number after it.
   */
  int totalXTICPages            = 0;
  /**
   * Page that text allocations continue on while freeBytesText still has room.
   */
  int lastTextPage            = 1;
  /**
   * Page that name allocations continue on while freeBytesQname still has room.
   */
  int lastQnamePage           = 1;
  char[] charBuffer            = new char[4096];
  int charLength                = 0;

  int    curParentAddress = 0;

  // XTIC mode, -1 until it is set
  int xticmode = -1;

  //XML Encoding
  String xmlencoding = null;
  /**
   * Copied into root header byte 17 by createDocument; bit 2 is then read by getXMLEncoding and
   * bit 8 by getStandalone.
   */
  byte   xtinSchemaHeaderFlag = 0;
  /**
   * Bits ORed into root header byte 0 by createDocument, which sets 9 when the stream interleaves.
   */
  byte   compression = 0;

  /**
   * Makes initUpdate load the root-page counters only once per manager.
   */
  private boolean updateInit = false;
  
  /**
   * Reused lookup key for the stream's qname hash, so a lookup needs no allocation;
   * getQNameAddress stores new entries under their own key.
   */
  private QNameKey qkey = new QNameKey();

  /**
   * Leaves the stream and the error object null.
   */
  XTIContentManager()
  {
  }

  XTIContentManager(XTIStream xtiStream)
  {
    // Every page access goes through this stream.
    this.xtiStream = xtiStream;
    this.err = new XMLError();
  }

  void setXMLError( XMLError err )
  {
    this.err = err;
    // Pushes the same instance to the stream so both report into one object.
    xtiStream.setXMLError( err );
  }

  XMLError getXMLError()
  {
    // Creates the error object on first use and hands it to the stream in the same step.
    if( err == null )
      xtiStream.setXMLError( this.err = new XMLError() );
    return err;
  }

  public XTIStream getXTIStream()
  {
    return xtiStream;
  }

  /**
   * Only moves the cursor; the address must be an Integer, and no page is read until an accessor
   * runs.
   */
  public void seek(Object address) throws XTIException
  {
    this.xtinAddress = ((Integer)address).intValue();
  }

  private void getXTINPageFromAddress( int address )
  {
    // Clears the sign bit and drops the 8-bit slot: address 0x0305 is page 3, slot 5.
    int pNumber = (address & 2147483647) >> 8;

    // Reads from the stream only when the page changes, so repeated accesses within one page reuse
    // currentPage.
    if (pNumber!=currentPageNumber)
    {
      currentPageNumber=pNumber;
      currentPage = xtiStream.readXTINPage(pNumber, true);
    }
  }

  private byte[] getXTICPageFromAddress( int address )
  {
    // Drops the 12-bit offset: 0x3024 is XTIC page 3, offset 0x24. Nothing is cached here, so each
    // call asks the stream again.
    int pNumber = address >> 12;
    return xtiStream.readXTICPage( pNumber, true );
  }

  public Object getParent() throws XTIException
  {
    getXTINPageFromAddress( xtinAddress );
    // The record starts at the slot index times the record size.
    int arrayStartIndex = (xtinAddress & 0xFF )*XTIN_NODE_SIZE;
    int addr = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + PARENT_OFFSET);
    // A zero link means no parent and is returned as null.
    return (addr == 0) ? null : Integer.valueOf(addr);
  }

  /**
   * Reads the raw parent address of any record without moving the cursor, returning 0 for none; it
   * does replace the one-page cache. checkNodePermissions uses it to walk ancestors.
   */
  int getParentAddress( int address )
  {
    getXTINPageFromAddress( address );
    int arrayStartIndex = (address & 0xFF )*XTIN_NODE_SIZE;
    return XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + PARENT_OFFSET);
  }

  public Object getFirstChild() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = (xtinAddress & 0xFF )*XTIN_NODE_SIZE;
    int addr = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + CHILD_OFFSET);
    return (addr == 0) ? null : Integer.valueOf(addr);
  }
  
  /**
   * Walks the sibling ring from the first child, and leaves the cursor on the last child, or on
   * the given node when it has no children.
   */
  public Object getLastChild(Object pointer) throws XTIException
  {
    seek(pointer); // seek to the desired address
    Object child = getFirstChild();
    Object lastChild = null;

    // The ring is circular, so the loop ends when getNextSibling returns null at the flagged last
    // child, not at a zero link.
    while(child != null) {
      seek(child);
      Object sibling = getNextSibling();
      if (sibling != null)
      {
        child = sibling;
      }
      else 
      {
        return child;
      }
    }
    // Reached only when the node has no first child.
    return null;
  }

  public Object getNextSibling() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    // The last child's next link points back to the first child, so the flag, not the stored link,
    // ends forward iteration.
    if (isLastChild(xtinAddress))
    {
      return null;
    }
    int arrayStartIndex = (xtinAddress & 0xFF )*XTIN_NODE_SIZE;
    int addr = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + NEXT_SIBLING_OFFSET);
    return (addr == 0) ? null : Integer.valueOf(addr);
  }

  public boolean isNamespaceNode() throws XTIException
  {
    // Only attribute records can be namespace declarations.
    if (getNodeType() != 2)
     return false;
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    // createAttribute and setQName set byte 29 to 2 for an xmlns: prefix and to 4 for a bare xmlns
    // name.
    byte flag = currentPage[arrayStartIndex + 29];
    if (flag == 2 ||
        flag == 4)
      return true;
    return false;
  }

  public Object getPreviousSibling() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = (xtinAddress & 0xFF )*XTIN_NODE_SIZE;
    int addr = XTIUtil.byteArrayToInt(currentPage,
                                      arrayStartIndex + PREVIOUS_SIBLING_OFFSET);
    // if last child (flag set)
    return isLastChild(addr) ? null : (addr == 0) ? null : Integer.valueOf(addr);
  }

  public Object getFirstAttribute() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = (xtinAddress & 0xFF )*XTIN_NODE_SIZE;
    int addr = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + ATTRIBUTE_OFFSET);
    return (addr == 0) ? null : Integer.valueOf(addr);
  }

  public String getQName() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    // The low nibble of byte 0 is the node type; the high bits carry flags such as 0x10.
    byte nodeType = (byte) 0x0F;
    nodeType &= currentPage[arrayStartIndex];
    String ret = null;
    int qnameAddress;

    switch(nodeType)
    {
      case 1: // element
      case 2: // attribute
        // Bytes 4..11 hold the packed name address built by getQNameAddress, which getQxName(long)
        // decodes.
        ret = getQxName( XTIUtil.byteArrayToLong(currentPage, arrayStartIndex + 4) ).getQName(); // qname string
        break;
      case 7: // processing instruction
        // createProcessingInstruction stores the target's XTIC address at bytes 8..11.
        qnameAddress = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + 8);
        ret = XTIUtil.getStringFromArray
            (getXTICPageFromAddress(qnameAddress),qnameAddress & 0xFFF);
        break;
    }
    // Node types other than element, attribute and processing instruction yield null.
    return ret;
  }

  public QxName getQxName() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    byte nodeType = (byte) 0x0F;
    nodeType &= currentPage[arrayStartIndex];
    QxName qxname = null;
    int qnameAddress;

    switch(nodeType)
    {
      case 1: // element
      case 2: // attribute
        qxname = getQxName( XTIUtil.byteArrayToLong(currentPage, arrayStartIndex + 4) ); // qxname object
        break;
      case 7: // processing instruction
        qnameAddress = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + 8);
        String target = XTIUtil.getStringFromArray(getXTICPageFromAddress(qnameAddress),qnameAddress & 0xFFF);
        // A processing-instruction target is returned as a local name with an empty namespace.
        qxname = new QxName("",target);
        break;
    }
    return qxname;
  }

  public String getNamespaceURI() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    // Decodes bytes 4..11 as a packed name address whatever the node type, so the result is
    // meaningful only for elements and attributes.
    return getQxName(XTIUtil.byteArrayToLong(currentPage, 
                                             arrayStartIndex + 4)).getNamespaceURI();
  }

  public String getXMLEncoding() throws XTIException
  {
    // retrieve the root page
    byte[] xtinRootPage = xtiStream.getXTINPageNumber( 0, false );
    // Bit 2 of header byte 17 shows that createDocument recorded an encoding; without it the
    // default is returned.
    if ( ( xtinRootPage[ 17 ] & 2 ) == 0 )
      return "UTF-8";
    // createDocument stored the encoding string's XTIC address at header bytes 13..16.
    int encodingAddress = XTIUtil.byteArrayToInt( xtinRootPage, 13 );
    return XTIUtil.getStringFromArray( getXTICPageFromAddress(encodingAddress), 
                                       encodingAddress & 0xFFF );
  }
  
  public String getXmlVersion() throws XTIException
  {
    return "1.0";
  }
  
  public boolean getStandalone() throws XTIException
  {
    // retrieve the root page
    byte[] xtinRootPage = xtiStream.getXTINPageNumber( 0, false );
    // Bit 8 of header byte 17 carries the standalone declaration.
    if ( ( xtinRootPage[ 17 ] & 8 ) 
         == 8 )
      return true;
    else
      return false;
  }
  
  public String getPrefix() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    return getQxName(XTIUtil.byteArrayToLong(currentPage, 
                                             arrayStartIndex + 4)).getPrefix();
  }

  public String getLocalName() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    return getQxName(XTIUtil.byteArrayToLong(currentPage, 
                                             arrayStartIndex + 4)).getLocalPart();
  }

  private QxName getQxName( long address ) throws XTIException
  {
    // Decoding is skipped when this packed address was already read or created, since
    // getQNameAddress fills the same cache.
    QxName qxname = xtiStream.qnameCache.get(address);
    if (qxname!=null)
      return qxname;
    
    // The low half locates the prefix and local name, and the high half locates the namespace.
    int lowAddress  = (int) address;
    int highAddress = (int) (address >> 32);
    int qnameAddress = 0;
    byte[] page = getXTICPageFromAddress( lowAddress );

    qnameAddress = lowAddress & 0xFFF; // offset value

    // prefix first (length byte followed by the bytes), then the local part
    String qname = null;
    String prefix = "";

    // The stored address points one byte past a length byte. Example: a length byte of 4 at offset
    // 32 gives a 3-byte prefix at 33..35, and the qualified name is then read from offset 37. A
    // zero length means no prefix, and the name is read from offset 33.
    int length = page[--qnameAddress]; // content length

    if( length != 0 )
    {
      prefix = new String( page, qnameAddress+1, length-1 );
      qnameAddress += length; //increment
    }

    qname = XTIUtil.getQNameFromArray(page, qnameAddress+1);

    page = getXTICPageFromAddress( highAddress );

    qnameAddress = highAddress & 0xFFF; // offset value

    // The namespace is read directly at its own offset, without a length byte in front.
    String uri = XTIUtil.getQNameFromArray(page, qnameAddress);

    qxname = QxNameHash.create( uri, qname, prefix );

    // Later reads of the same packed address return this object.
    xtiStream.qnameCache.put( address,qxname );

    return qxname;
  }

  //returns the next free xtin array address. called while 
  //creating objects
  int getXTINAddress()
  {
    // Always zero here; in Java an int shifted by 32 is not shifted at all, so this term adds
    // nothing to the address.
    int highPagenumber = 0;
    boolean updateXTINRootFlag = false;
    // Page 1 with slot -1 means nothing has been allocated yet, so this address is the root.
    if( currentXTINpageNumber == 1 && currentXTINArraySlot == -1 )
    {
      //first node allocated: its address is recorded as the root address
      updateXTINRootFlag = true;
    }

    // Slots run 0..255 per page: after page 1 slot 255 the next address is page 2 slot 0, which is
    // 0x200.
    if( ( currentXTINArraySlot+1 ) >= 256 )
    {
      currentXTINArraySlot=0;
      currentXTINpageNumber++;
    }
    else
    {
      ++currentXTINArraySlot;
    }

    // Example: page 2 slot 7 gives 0x207.
    int address = (highPagenumber << 32) | (currentXTINpageNumber << 8) | currentXTINArraySlot;

    if( updateXTINRootFlag )
      updateXTINRootAddress(address);

    return address;

  }

  private void updateXTINRootAddress(int address)
  {
    byte[] addressBytes = XTIUtil.intToByteArray(address);
    for(int i=0;i<addressBytes.length;i++)
    {
      // Header bytes 8..11 hold the root address.
      xtinRootPageHeader[8+i] = addressBytes[i];
    }
  }

  byte[]  getQNameAddress( String namespace, String prefix, String localName,
                       String qname ) throws XTIException
  {
    // get it from the cache
    qkey.set(namespace, qname);
    // Names are cached by namespace and qualified name, so the string data for a repeated name is
    // written only once.
    byte[] qnameAddressBytes = xtiStream.qnameHash.get( qkey );

    if( qnameAddressBytes == null )
    {
      // ok this qname is not yet created
      int[] addresses = getXTICQnameAddress( getUTF8BytesSize( namespace ),
                                             getUTF8BytesSize( prefix ),
                                             getUTF8BytesSize( localName ) );

      // Loads the existing pages into the buffers before writeQnameTOAddress changes them.
      loadPage( 1, addresses[0] >> 12 ); // for qname (address0 : namespace string address)
      loadPage( 1, addresses[1] >> 12 ); // for prefix, localname (address1: prefix string address)

      // write stuff to file
      xtiStream.writeQnameTOAddress( addresses, namespace, prefix, localName );

      // The namespace address goes in the high half and the prefix/local-name address in the low
      // half, just past the prefix-length byte where the readers expect it; these are the 8 bytes
      // callers copy to record bytes 4..11. Example: 0x1005 and 0x1020 give 0x0000100500001021.
      long address = (((long)(addresses[0]))<<32) | (addresses[1] + 1);

      // The 8-byte form is what callers copy into record bytes 4..11.
      qnameAddressBytes = XTIUtil.longToByteArray( address ); 

      // create a QxName value object
      QxName qname1 = QxNameHash.create(namespace, localName, prefix, qname );

      //add it to the cache
      xtiStream.qnameHash.put( new QNameKey( namespace, qname ), qnameAddressBytes );
      xtiStream.qnameCache.put( address, qname1 );
    }
    return qnameAddressBytes;
  }

  // First one is for the namespace, second one is for the prefix and local name
  private int[] getXTICQnameAddress( int nsLength, int prefixLength, 
                                     int lnameLength)
  {
    // the lengths are UTF-8 byte counts, as the strings are stored
    int[] addresses = new int[2];
    // Mode 1 selects the per-page capacity that getXTICAddress uses for name strings.
    xticmode = 1;
    
    // The namespace area gets one byte beyond its UTF-8 length.
    nsLength++;

    // The second call reads freeBytesQname and lastQnamePage after the first call has rewritten
    // them, so both areas are packed onto the running name page in sequence.
    addresses[0] = getXTICAddress( nsLength, freeBytesQname, lastQnamePage, (byte)0x02 );

    // The prefix and local name share one area, with 3 bytes added to their combined length.
    addresses[1] = getXTICAddress( prefixLength + 3 + lnameLength , freeBytesQname, lastQnamePage, (byte)0x01 );

    return addresses;
  }

  // returns page and array number
  private int[] getXTICPIAddress( int dataLength, int targetLength )
  {

    int[] addresses = new int[2];
    xticmode = 1;
    
    // The data area comes first and gets one byte beyond its length; the target area follows on
    // the same running name page.
    dataLength++;

    addresses[0] = getXTICAddress( dataLength, freeBytesQname, lastQnamePage, (byte)0x01 );

    targetLength++;

    addresses[1] = getXTICAddress( targetLength, freeBytesQname, lastQnamePage, (byte)0x01 );

    return addresses;
  }

  // returns the length of the string in UTF-8 bytes
  int getUTF8BytesSize( String str )
  {
    byte[] pageArray = null;
    try
    {
      // Sizes are counted in UTF-8 bytes, the form the strings are stored in: "café" counts 5
      // bytes.
      pageArray = str.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException ex)
    {
      // On failure the platform charset is used and xticmode is set to 0, which changes the page
      // capacity that getXTICAddress uses.
      pageArray = str.getBytes();
      xticmode = 0;
    }
    return pageArray.length;
  }

  int getXTICAddress( int totLengthBytes, int freeBytes, int lastPage, byte type )
  {
    int newPageNumber;

    // The usable bytes per page depend on the mode that the caller set just before.
    int xticSizePerPage = XTIUtil.getXTICSizePerPage(xticmode);
    // Data on an XTIC page starts after a 5-byte page header.
    int arrayStartAddress = 5; // offset of the data in the page

    // A free count equal to a full page means no page is open yet for this kind of string, so a
    // new page number is claimed first.
    if ( freeBytes == xticSizePerPage )
      lastPage = ++totalXTICPages;

    // The comparison is strict, so a string that would exactly use up the remaining bytes goes to
    // a fresh page instead.
    if ( totLengthBytes < freeBytes )
    {
      // we can put it in the same page
      newPageNumber = lastPage;
      // Offset = 5 + bytes already used. Example: with a capacity of 4000 and 3000 bytes free, a
      // 100-byte string lands at offset 1005 and 2900 bytes remain.
      arrayStartAddress = arrayStartAddress + xticSizePerPage - freeBytes;
      freeBytes = freeBytes - totLengthBytes;
    }
    // if it fits in a page but not in the current one
    else if ( totLengthBytes <= xticSizePerPage )
    {
      // create a new xtic page
      lastPage = ++totalXTICPages;
      newPageNumber = lastPage;
      freeBytes = xticSizePerPage - totLengthBytes;
    }
    else
    {
      // this takes more than one page
      int noOfPages = (int)Math.round( 
                        (totLengthBytes/xticSizePerPage) + 0.5 );
      // The span begins right after the pages already allocated.
      newPageNumber = totalXTICPages + 1;
      totalXTICPages += noOfPages;
      lastPage = totalXTICPages;

      // The free count is what the tail of the string leaves on its last page.
      freeBytes = xticSizePerPage - (totLengthBytes%xticSizePerPage);
      
      // Every page of the span except the last is marked as having no free bytes.
      xtiStream.setZeroAvailByteStartPageNum(newPageNumber);
      
      xtiStream.setZeroAvailByteEndPageNum(lastPage - 1);
    }

    // Packs the page above the 12-bit offset: page 7 offset 5 gives 0x7005.
    int address = ( newPageNumber << 12) | arrayStartAddress;
    // freeBytes and lastPage are local copies, so the results are written back here by kind: types
    // 1 and 2 share the name counters, and type 3 uses the text counters.
    switch( type )
    {
    case 1: // for prefix and local name, PI strings
    case 2: // for namespaces
    {
      lastQnamePage = lastPage;
      freeBytesQname = freeBytes;
      //updating the free bytes in the main memory to start again
      xtiStream.setFreeBytesQname( freeBytesQname );
      break;
    }
    case 3: // for text nodes
    {
      lastTextPage = lastPage;
      freeBytesText = freeBytes;
      //updating the free bytes in the main memory to start again
      xtiStream.setFreeBytesText( freeBytesText );
      break;
    }
    }
    return address;
  }

  // return page & array numbers
  int[] getXTICTextAddress( int totLen )
  {
    int[] addresses = new int[2];
    // The second address is always 0; callers still store it in the record.
    addresses[1]= 0;
    // One byte is added to the UTF-8 length of the text.
    totLen++;

    addresses[0] = getXTICAddress( totLen, freeBytesText, 
                                   lastTextPage, (byte)0x03 );

    return addresses;
  }

  public String getNodeValue() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    byte nodeType = (byte) 0x0F;
    nodeType &= currentPage[arrayStartIndex];
    String value = null;
    int valueAddress;

    // Which record field holds the string address depends on the node type, matching where the
    // create methods and setNodeValue write it.
    switch(nodeType)
    {
      case 2: // attribute
        // An attribute value's address sits at bytes 16..19, where setNodeValue puts it.
        valueAddress = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + 16);
        value = XTIUtil.getStringFromArray(getXTICPageFromAddress(valueAddress), valueAddress & 0xFFF);
        break;
      case 3: // text
      case 4: // cdata section
      case 8: // comment
        // Text, CDATA and comment records keep their string address at bytes 8..11.
        valueAddress = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + 8);
        value = XTIUtil.getStringFromArray(getXTICPageFromAddress(valueAddress), valueAddress & 0xFFF);
        break;
      case 7: // processing instruction
        // A processing instruction's data address is at bytes 4..7.
        valueAddress = XTIUtil.byteArrayToInt(currentPage, arrayStartIndex + 4);
        value = XTIUtil.getStringFromArray(getXTICPageFromAddress(valueAddress), valueAddress & 0xFFF);
        break;
      default:
        // Elements, documents and fragments have no stored value.
        return null;
    }
    return value; // node value
  }

  // First argument namespace, second prefix - local name
  public Object createAttribute( String namespace, String qname )
	                               throws XTIException
  {
    try {
      initUpdate();
      // The slot is allocated before the name is looked up, which is the reverse of createElement;
      // both then buffer the page and write the record.
      int address = getXTINAddress();
      byte[] eachData = new byte[ 32 ]; //array size specific
      eachData[0] = 2; // attribute

      // A null namespace becomes "" so it forms the same cache key as an empty one.
      if( namespace == null ) namespace = "";

      byte[]  qnameAddressBytes = getQNameAddress( namespace, XMLUtil.getPrefix( qname ),      
          XMLUtil.getLocalName( qname ), qname);

      // The 8-byte packed name fills record bytes 4..11.
      for(int i=0;i<qnameAddressBytes.length;i++)
        eachData[4+i] = qnameAddressBytes[i];

      if( XMLUtil.getPrefix( qname ).equals("xmlns") )
        eachData[29] = 2;

      else if ( XMLUtil.getPrefix( qname ).length() == 0 
                && XMLUtil.getLocalName( qname ).equals( "xmlns" ) )
        eachData[29] = 4;


      // Buffers the record's page first, because it may already exist on storage.
      loadPage( 0, address >> 8 );

      xtiStream.writeToXTINAddress( address, eachData, false );

      // The int address is returned boxed as an Integer, the form seek and the setters expect.
      return address;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  public void setNodeValue(String nodeValue) throws XTIException
  {
    try {
      // A null value changes nothing and allocates nothing.
      if( nodeValue == null ) return;

      initUpdate();
      //Load XTIN pages in the buffer for update.
      byte[]  arrayPage = xtiStream.readXTINPage(xtinAddress >> 8, true);

      int arrayStartIndex = 32*(xtinAddress & 0xFF );

      // Mode 2 selects the text page capacity for getXTICAddress.
      xticmode = 2;

      int[] addresses = getXTICTextAddress( getUTF8BytesSize( nodeValue ) );

      loadPage( 1, addresses[0] >> 12 ); // array 0 : text address
      loadPage( 1, addresses[1] >> 12 ); // array 1

      // write stuff to xtic file
      xtiStream.writeTextToAddress( addresses, nodeValue );

      byte[]  addr = XTIUtil.intToByteArray( addresses[0] );

      // Attributes keep the value address at bytes 16..19 and the second address at 12..15.
      if( ( arrayPage[arrayStartIndex] & 0x0F ) == 2 )
      {
        for(int i=0;i<addr.length;i++)
          arrayPage[arrayStartIndex + 16+i] = addr[i];
        addr = XTIUtil.intToByteArray( addresses[1] );
        for(int i=0;i<addr.length;i++)
          arrayPage[arrayStartIndex + 12+i] = addr[i];
      }
      else if (  (arrayPage[arrayStartIndex] & 0x0F) == 4
                 || (arrayPage[arrayStartIndex] & 0x0F) == 3
                 || (arrayPage[arrayStartIndex] & 0x0F) == 8 )
      {
        for(int i=0;i<addr.length;i++)
          arrayPage[arrayStartIndex + 8+i] = addr[i];
        addr = XTIUtil.intToByteArray( addresses[1] );
        for(int i=0;i<addr.length;i++)
          arrayPage[arrayStartIndex + 4+i] = addr[i];
      }

      // For a processing instruction, addr still holds the text address from before the branches,
      // and it is stored at bytes 4..7, the data field that getNodeValue reads.
      if ( ( arrayPage[arrayStartIndex] & 0x0F ) == 7 )
      {
        for(int i=0;i<addr.length;i++)
          arrayPage[arrayStartIndex + 4+i] = addr[i];
      }

      //To check for the insertion of nodes in update mode
      loadPage(0, currentXTINAddress >> 8);

      // Hands the edited page back to the stream.
      xtiStream.setXTINPageNumber(xtinAddress >> 8, arrayPage);
      return;
    } catch (Exception e) {
      throw new XTIException(e);
    }

  }

  public Object init()  throws XTIException
  {
    //Read the first XTIN page. Have it in the buffers. 
    byte[] arrayPage = xtiStream.readXTINPage( 0, true );

    // The first byte gives the compression value
    if ( ( arrayPage[0]&0x0F & 9) > 0 )
    {
      xtiStream.setInterleaving( true );
    }
    // The root address is at bytes 8..11 and the total XTIN page count is at bytes 4..7.
    int  rootAddress = XTIUtil.byteArrayToInt(arrayPage,8);
    int  totalXTINPages = XTIUtil.byteArrayToInt(arrayPage,4);
    xtiStream.setTotalXTINPages(totalXTINPages);

    //Read the first XTIC page. Have it in the buffers.
    xtiStream.readXTICPage(0, true);
    
    // This document is being created newly.
    if(rootAddress == 0)
    {
      // rootAddress means the address of the document node.
      xtiStream.initScratchMode();
      rootAddress = createDocument(); 
    }
    return rootAddress;
  }
  
  public boolean getIdAttr4AttrNode() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    // Bit 8 of byte 1 marks an attribute as an ID.
    if ((byte)( currentPage[arrayStartIndex+1] & 8) == 0)
      return false;
    else
      return true;
  }

  public void setIdAttr4AttrNode(boolean isIdAttr) throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    // Edits the cached page array in place and does not call setXTINPageNumber.
    if (isIdAttr)
      currentPage[arrayStartIndex+1]|=8;
    else
      currentPage[arrayStartIndex+1]&=(~8);
  }           

  public byte getNodeType() throws XTIException
  {
    getXTINPageFromAddress(xtinAddress);
    int arrayStartIndex = 32*(xtinAddress & 0xFF );
    // Masks off the flag bits, leaving only the type code.
    return (byte) (currentPage[arrayStartIndex] & 0x0F);
  }

  // The second argument is qname
  public Object createElement( String namespaceURI, 
                               String qname ) throws XTIException
  {
    try {
      initUpdate();

      byte[] eachData = new byte[ 32 ]; //array size specific
      eachData[0] = 1; // element

      if( namespaceURI == null ) namespaceURI = "";

      // The name is resolved before the slot is allocated; a failure here leaves no slot used.
      byte[]  qnameAddressBytes = getQNameAddress( namespaceURI, 
                                                   XMLUtil.getPrefix( qname ), 
                                                   XMLUtil.getLocalName( qname ), 
                                                   qname );

      for(int i=0;i<qnameAddressBytes.length;i++)
      {
        eachData[4 +i] = qnameAddressBytes[i];
      }

      // Recorded so setNodeValue and setQName can buffer this record's page later.
      currentXTINAddress = getXTINAddress();

      loadPage( 0, currentXTINAddress >> 8 );

      xtiStream.writeToXTINAddress( currentXTINAddress, eachData, false );
      return currentXTINAddress;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  int createDocument() throws XTIException 
  { 
    try
    {
      //set the root page into the buffer. 
      xtinRootPageHeader = xtiStream.getXTINPageNumber( 0, true );

      byte[] eachData = new byte[ 32 ]; //array size specific
      eachData[0] = 9; // document

      // As the first allocation this is page 1 slot 0, address 0x100, and it becomes the root
      // address.
      currentXTINAddress = getXTINAddress();

      loadPage( 0, currentXTINAddress >> 8 );

      xtiStream.writeToXTINAddress( currentXTINAddress, eachData, false );

      if( xtiStream.isInterleaving() )
        compression |= (byte)9; // compression flag also

      // MSB, LSB and compression
      xtinRootPageHeader[0] = (byte)(0x10|compression); // first byte

      // Byte 1 keeps the last used slot, which initUpdate restores.
      if( currentXTINArraySlot >= 256 )
        xtinRootPageHeader[1] = 0;
      else
        xtinRootPageHeader[1] = (byte) currentXTINArraySlot;

      // total pages here should be one more as the root page counts also
      byte[] bytes = XTIUtil.intToByteArray( ++currentXTINpageNumber );
      for(int i=0;i<bytes.length;i++)
        xtinRootPageHeader[4+i] = bytes[i];

      if ( xtinSchemaHeaderFlag != 0 ) // if it has schema header
      {
        // Bits of byte 17 are tested later by getXMLEncoding (2) and getStandalone (8).
        xtinRootPageHeader[ 17 ] = xtinSchemaHeaderFlag;

        if ( xmlencoding != null ) // if an encoding was recorded
        {
          // Space is sized from the character count plus one, and getXTICTextAddress adds one
          // more; the address goes to bytes 13..16 for getXMLEncoding.
          int[] encAddresses = getXTICTextAddress( xmlencoding.length()+1 );
          byte[] t = XTIUtil.intToByteArray( encAddresses[0] );
          for (int i = 0; i < 4; i++)
            xtinRootPageHeader[13 + i] = t[i];
          //encoding
          xtiStream.writeTextToAddress( encAddresses, xmlencoding );
        }
      }

      xtiStream.setXTINPageNumber(0, xtinRootPageHeader);

      //XTIC header page
      xticRootPageHeader = xtiStream.getXTICPageNumber( 0, true );
      // The XTIC header layout written here is read back by initUpdate and rewritten by
      // updateXTICRoot.
      xticRootPageHeader[0] = 0x01; // version number

      // 4096 is stored as a two-byte value at bytes 2..3.
      int freeBytes = 4096;
      byte[] bytes1 = XTIUtil.shortToByteArray(freeBytes);
      xticRootPageHeader[2] = bytes1[0];
      xticRootPageHeader[3] = bytes1[1];

      //bytes for total xtic pages 0
      bytes1 = XTIUtil.intToByteArray(0);
      // Bytes 4..7 start the XTIC page count at 0.
      for(int i=0;i<bytes1.length;i++)
        xticRootPageHeader[4+i] = bytes1[i];

      //bytes for free bytes for text xtic pages
      bytes1 = XTIUtil.intToByteArray( freeBytes - 4); 
      // Bytes 8..11 hold the free text bytes, 4096 - 4 = 4092.
      for(int i=0;i<bytes1.length;i++)
        xticRootPageHeader[8+i] = bytes1[i];

      //bytes for last text page number 1
      bytes1 = XTIUtil.intToByteArray( 1 );
      // Bytes 12..15 hold the last text page and bytes 16..19 the last name page, both starting at
      // 1.
      for(int i=0;i<bytes1.length;i++)
        xticRootPageHeader[12+i] = bytes1[i];

      //bytes for last qname page 1
      bytes1 = XTIUtil.intToByteArray( 1 );
      for(int i=0;i<bytes1.length;i++)
        xticRootPageHeader[16+i] = bytes1[i];

      xtiStream.setXTICPageNumber(0, xticRootPageHeader);

      // Both root pages are flushed, so a store reopened later finds the document header.
      xtiStream.flushToStream(); // flush root pages
    }
    catch(Exception e)
    {
      throw new XTIException( e );
    }

    // The document's own address, which init returns as the root.
    return currentXTINAddress;
  }

  public Object createDocumentFragment()
  {
    try {
      initUpdate();
      currentXTINAddress = getXTINAddress();
      byte[] eachData = new byte[ 32 ];
      int[] emptyAddresses = new int[2];

      // 11 is the document fragment type code.
      eachData[0] = 11; // document fragment

      loadPage( 0, currentXTINAddress >> 8 );

      xtiStream.writeToXTINAddress( currentXTINAddress, eachData, true );

      return currentXTINAddress;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  int createTextNode( String nodeValue, int type ) throws XTIException
  {
    initUpdate();
    try {
      currentXTINAddress = getXTINAddress();
      byte[] eachData = new byte[ 32 ]; //array size specific
      // 0 gives a text node, 1 a CDATA section, and any other value a comment.
      if( type == 0 )
        eachData[0] = 3; // text
      else if( type == 1 )
        eachData[0] = 4; // cdata section
      else // it is a comment
        eachData[0] = 8;

      if( nodeValue == null )
      {
        // A null value is stored as an empty string, so the record always points at a text area.
        nodeValue = "";
      }

      xticmode = 2;

      // The size is in UTF-8 bytes; the area is one byte longer and comes from the text pages.
      int[] addresses = getXTICTextAddress( getUTF8BytesSize( nodeValue ) );

      loadPage( 1, addresses[0] >> 12 ); // for text address array number 0

      loadPage(1, addresses[1]>>12); // array number 1

      // write stuff to file
      xtiStream.writeTextToAddress( addresses, nodeValue );

      // The text address goes to bytes 8..11 and the second address, always 0, to bytes 4..7.
      byte[] arInt = XTIUtil.intToByteArray(addresses[0]);
      for(int i=0;i<arInt.length;i++)
      {
        eachData[8+i] = arInt[i];
      }

      arInt = XTIUtil.intToByteArray(addresses[1]);
      for(int i=0;i<arInt.length;i++)
      {
        eachData[4+i] = arInt[i];
      }

      //To check for the insertion of nodes in update mode.
      loadPage( 0, currentXTINAddress >> 8 );

      xtiStream.writeToXTINAddress( currentXTINAddress, eachData, false );
      return currentXTINAddress;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  public Object createTextNode(String nodeValue) throws XTIException{
    // Type 0 makes a text node.
    return (Object)createTextNode( nodeValue, 0 );
  }

  public Object createCDATASection(String nodeValue) throws XTIException{
    // Type 1 makes a CDATA section.
    return createTextNode( nodeValue, 1 );
  }

  public Object createProcessingInstruction(String target,String data) throws XTIException{
    initUpdate(); 
    try {
      currentXTINAddress = getXTINAddress();
      byte[] eachData = new byte[ 32 ]; //array size specific

      eachData[0] = 7; // processing instruction

      xticmode = 2;

      // Both strings are placed on the name pages, with the data area first and the target area
      // second.
      int[] addresses = getXTICPIAddress( getUTF8BytesSize( data ),
                                          getUTF8BytesSize( target ) );
      
      loadPage(1, addresses[0]>>12); // for data, array number 0

      loadPage(1, addresses[1]>>12); // for target, array number 1
      
      // write stuff to file
      xtiStream.writePIToAddress( addresses, data, target );

      // Data goes to bytes 4..7 and the target to bytes 8..11, matching getNodeValue and getQName.
      byte[] addr = XTIUtil.intToByteArray( addresses[ 0 ] );

      for(int i=0;i<addr.length;i++)
        eachData[4+i] = addr[i];

      addr = XTIUtil.intToByteArray( addresses[ 1 ] ); 
      for(int i=0;i<addr.length;i++)
        eachData[8+i] = addr[i];

      //To check for the insertion of nodes in update mode.
      loadPage( 0, currentXTINAddress >> 8 );

      xtiStream.writeToXTINAddress( currentXTINAddress, eachData, false );
      return currentXTINAddress;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  public Object createComment(String comment) throws XTIException{
    // Type 2 makes a comment.
    return createTextNode( comment, 2 );
  }

  public Object createEntityReference(String name) throws XTIException
  {
    // Entity references are not stored: error 36999 is reported and then thrown.
    err.error0(36999, 1);
    throw new XTIException(err.getMessage0(36999));
  }

  //The setters
  public void setParent(Object pointer) throws XTIException
  {
    // Code 0 selects the parent field, bytes 20..23; null stores 0.
    if( pointer != null )
      setNavigationNode( xtinAddress, ((Integer)pointer).intValue(), 0 );
    else
      setNavigationNode( xtinAddress, 0, 0 );
  }
  
  public void setFirstChild(Object child) throws XTIException 
  {
    // Code 3 selects the first-child field, bytes 12..15.
    if( child != null )
      setNavigationNode( xtinAddress, ((Integer)child).intValue(), 3 );
    else
      setNavigationNode( xtinAddress, 0, 3 );
  }

  public void setFirstChild(Object child, boolean isLastChild) throws XTIException 
  {
    // Null becomes 0 before it is written.
    int optChild = (child == null) ? 0 : ((Integer)child).intValue();
    setNavigationNode( xtinAddress, optChild, 3 );
    if( isLastChild )     
    {
      // The last-child bit is set on the child, not on the current node.
      setIsLastChildFlag( optChild );
    }
  }

  private boolean isLastChild( int addr )
  {
    // Same page arithmetic as getXTINPageFromAddress, but it fetches through getXTINPageNumber
    // without requesting a writable copy.
    int curXtinPageNum = (addr & 0x7FFFFF00) >>> 8;
    int curXtinPageOffset = addr & 0xFF;
    byte[] curPage = xtiStream.getXTINPageNumber( curXtinPageNum, false);
    int curNodeIdx = curXtinPageOffset*32;
    return (curPage[curNodeIdx] & 0x10) > 0;
  }

  void setIsLastChildFlag( int addr )
  {
    int curXtinPageNum = (addr & 0x7FFFFF00) >>> 8;
    int curXtinPageOffset = addr & 0xFF;
    // The page is fetched for writing and handed back after the bit is set.
    byte[] curPage = xtiStream.getXTINPageNumber( curXtinPageNum, true);
    int curNodeIdx = curXtinPageOffset*32;
    curPage[curNodeIdx] |= 0x10;
    xtiStream.setXTINPageNumber( curXtinPageNum, curPage );
  }

  void unsetIsLastChildFlag( int addr )
  {
    int curXtinPageNum = (addr & 0x7FFFFF00) >>> 8;
    int curXtinPageOffset = addr & 0xFF;
    byte[] curPage = xtiStream.getXTINPageNumber( curXtinPageNum, true);
    int curNodeIdx = curXtinPageOffset*32;
    // Clears only bit 0x10 and keeps the type nibble.
    curPage[curNodeIdx] &= (~0x10);
    xtiStream.setXTINPageNumber( curXtinPageNum, curPage );
  }

  public void setNextSibling(Object sibling) throws XTIException
  {
    // Code 1 selects the next-sibling field, bytes 24..27.
    if( sibling != null )
      setNavigationNode( xtinAddress, ((Integer)sibling).intValue(), 1 );
    else
      setNavigationNode( xtinAddress, 0, 1 );
  }

  public void setNextSibling(Object sibling, boolean isLastChild) throws XTIException
  {
    int optNextSibling = (sibling == null) ? 0 : ((Integer)sibling).intValue();
    setNavigationNode( xtinAddress, optNextSibling, 1 );
    if( isLastChild )
    {
      // The given sibling is marked as the end of the ring.
      setIsLastChildFlag( optNextSibling );
    }
  }

  public void setPreviousSibling(Object sibling) throws XTIException
  {
    // Code 2 selects the previous-sibling field, bytes 16..19.
    if( sibling != null )
      setNavigationNode( xtinAddress, ((Integer)sibling).intValue(), 2 );
    else
      setNavigationNode( xtinAddress, 0, 2 );
  }

  public void setPreviousSibling(Object sibling, boolean isLastChild) throws XTIException
  {
    int optPrevSibling = (sibling == null) ? 0 : ((Integer)sibling).intValue();
    setNavigationNode( xtinAddress, optPrevSibling, 2 );
    if( isLastChild )     
    {
      // When isLastChild is true, the bit is cleared on the given previous sibling, which then no
      // longer ends the ring.
      unsetIsLastChildFlag( optPrevSibling );
    }
  }

  public void setFirstAttribute(Object attr) throws XTIException
  {
    int optFirstAttr = (attr == null) ? 0 : ((Integer)attr).intValue();
    // Code 4 selects the first-attribute field, bytes 28..31.
    setNavigationNode( xtinAddress, optFirstAttr, 4);
  }

  public void setQName(String namespaceURI, String qname) throws XTIException
  {
    initUpdate();
    try {
      byte[] arrayPage = xtiStream.readXTINPage(xtinAddress >> 8, true );
      int startIndex = 32*(xtinAddress & 0xFF );

      if( namespaceURI==null ) namespaceURI = "";

      byte[]  qnameAddressBytes = getQNameAddress( namespaceURI, 
          XMLUtil.getPrefix( qname ), 
          XMLUtil.getLocalName( qname ), 
          qname );

      // Overwrites the packed name at bytes 4..11.
      for(int i=0;i<qnameAddressBytes.length;i++)
        arrayPage[startIndex + 4 +i] = qnameAddressBytes[i];

      // Only attribute records get the byte 29 namespace mark that isNamespaceNode reads.
      if( ( arrayPage[startIndex] & 0x0F ) == 2
          && XMLUtil.getPrefix( qname ).equals("xmlns") )
        arrayPage[ startIndex + 29 ] = 2;

      else if( ( arrayPage[startIndex] & 0x0F ) == 2 
          && XMLUtil.getPrefix( qname ).length() == 0 
          && XMLUtil.getLocalName( qname ).equals( "xmlns" ) )
        arrayPage[ startIndex + 29 ] = 4;


      loadPage(0, currentXTINAddress >> 8);
      xtiStream.setXTINPageNumber(xtinAddress >> 8, arrayPage);
      return;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  // removes the node, does not remove from the xtin pages. only reorders
  // the nodes
  public void removeNode( Object pointer ) throws XTIException
  {
    // Detaches the node and repairs the ring it leaves; the record keeps its slot and contents.
    int addr = ((Integer)pointer).intValue();
    initUpdate();
    try {
      byte[] arrayPage = xtiStream.readXTINPage( addr >> 8, true );
      int startIndex = 32*(addr & 0xFF );
      // A zero parent means the node is already detached, so repeated removal is harmless.
      int  parentAddress = XTIUtil.byteArrayToInt(arrayPage, startIndex + 20);

      // if already removed
      if( parentAddress == 0 ) return;

      int prevSiblingAddr = 
        XTIUtil.byteArrayToInt(arrayPage, startIndex + 16);
      int nextSiblingAddr = 
        XTIUtil.byteArrayToInt(arrayPage, startIndex + 24);

      // The last-child bit is captured before it is cleared, since the later branches depend on
      // it.
      boolean sflag = (arrayPage[startIndex] & 0x10) > 0;

      //set it to 0
      XTIUtil.intToByteArray( 0, arrayPage, startIndex + 20 );
      XTIUtil.intToByteArray( 0, arrayPage, startIndex + 16 );
      XTIUtil.intToByteArray( 0, arrayPage, startIndex + 24 );

      // unset the flag
      arrayPage[startIndex] &= (~0x10);

      // going to parent
      byte[] parPage = xtiStream.readXTINPage( parentAddress >> 8, true );
      int parStIdx = 32*(parentAddress & 0xFF );
      int firstChildAddress = XTIUtil.byteArrayToInt(parPage, parStIdx + 12);

      if( firstChildAddress == addr )
      {
        // When the removed node was first and other siblings remain, the next one becomes first.
        // Example ring A,B,C with A removed: the first child becomes B, C's next link becomes B,
        // and B's previous link becomes C.
        if( !sflag && nextSiblingAddr != addr && nextSiblingAddr != 0 )
        {
          // the next sibling becomes the first child
          XTIUtil.intToByteArray( nextSiblingAddr, parPage, parStIdx + 12 );
          XTIUtil.intToByteArray( nextSiblingAddr, xtiStream.readXTINPage( prevSiblingAddr >> 8, true ),
              32*(prevSiblingAddr & 0xFF ) + 24 );
          XTIUtil.intToByteArray( prevSiblingAddr, xtiStream.readXTINPage( nextSiblingAddr >> 8, true ),
              32*(nextSiblingAddr & 0xFF ) + 16 );
        }
        else
        {
          //only one node was present
          XTIUtil.intToByteArray( 0, parPage, parStIdx + 12 );
        }
      }
      else if( !sflag && nextSiblingAddr != 0 )
      {
        // link the previous and the next sibling
        XTIUtil.intToByteArray( nextSiblingAddr, xtiStream.readXTINPage( prevSiblingAddr >> 8, true ),
            32*(prevSiblingAddr & 0xFF ) + 24 );
        XTIUtil.intToByteArray( prevSiblingAddr, xtiStream.readXTINPage( nextSiblingAddr >> 8, true ),
            32*(nextSiblingAddr & 0xFF ) + 16 );
      }
      else
      {
        // the previous sibling takes the place of the removed last child
        byte[] prevPage = xtiStream.readXTINPage( prevSiblingAddr >> 8, true );
        int prevStIdx = 32*(prevSiblingAddr & 0xFF );
        // A removed last child's next link was the first child, so the previous sibling now points
        // there and takes the flag. Example: removing C from A,B,C sets B's next link to A, flags
        // B, and sets A's previous link to B.
        XTIUtil.intToByteArray( nextSiblingAddr, prevPage, prevStIdx + 24 );
        if( sflag )
        {
          prevPage[prevStIdx] |= 0x10;
        }
        XTIUtil.intToByteArray( prevSiblingAddr, xtiStream.readXTINPage( firstChildAddress >> 8, true ),
            32*(firstChildAddress & 0xFF ) + 16 );
      }
      return;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  // does not remove the node from page, simply rearranges
  public void appendChild( Object parent, Object child ) throws XTIException
  {
    // Appends to the end of the parent's ring; the child is expected to be detached already,
    // because its old neighbours are not updated here.
    int  parentAddress = ((Integer)parent).intValue();
    int  childAddress  = ((Integer)child).intValue();

    try {
      initUpdate();
      byte[] arrayPage = xtiStream.readXTINPage( parentAddress >> 8, true );
      int startIndex = (parentAddress & 0xFF )*32;
      int  lastChild = 0;

      // parent's first child
      int  firstChildAddress = XTIUtil.byteArrayToInt(arrayPage,startIndex + 12);

      // With existing children, the first child's previous link gives the current last child.
      if( firstChildAddress > 0 )
      {
        int pageNumber = firstChildAddress;
        byte[] writePage = xtiStream.readXTINPage( pageNumber >> 8, true );

        int writeStartIndex = (firstChildAddress & 0xFF )*32;
        lastChild = XTIUtil.byteArrayToInt(writePage, writeStartIndex + 16 );
        // The first child's previous link now points at the new last child.
        XTIUtil.intToByteArray( childAddress, writePage, writeStartIndex + 16 );
        // If the last child is a separate record, its page is used instead; otherwise the first
        // child is also the last.
        if( lastChild != firstChildAddress )
        {
          pageNumber = lastChild;
          writePage = xtiStream.readXTINPage( pageNumber >> 8, true );
          writeStartIndex = (lastChild & 0xFF )*32;
        }

        // The old last child points forward to the new child and loses its last-child bit.
        XTIUtil.intToByteArray( childAddress, writePage, writeStartIndex + 24 );
        byte[] childPage = writePage;

        //make it none last child
        childPage[writeStartIndex] &= (~0x10);
      }
      else
      {
        //this is the first child; it is its own previous and next sibling
        lastChild = childAddress;
        firstChildAddress = childAddress;
        XTIUtil.intToByteArray( childAddress, arrayPage, startIndex + 12 );
      }

      // The child gets the parent, the old last child as previous, and the first child as next,
      // which closes the ring. Example: appending B to [A] sets A's previous and next links to B
      // and B's previous and next links to A, and flags B.
      updateAppendedChildNodePage ( childAddress, parentAddress, lastChild, firstChildAddress );
      return;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  private void updateAppendedChildNodePage ( int childAddress, int parentAddress, int prevSiblingAddr, int nextSiblingAddr )
  {
    // Any links the child already held are overwritten.
    byte[] childPage = xtiStream.readXTINPage( childAddress >> 8, true );
    int childIndex = (childAddress & 0xFF )*32;
    XTIUtil.intToByteArray( parentAddress, childPage, childIndex + 20 );

    XTIUtil.intToByteArray( prevSiblingAddr, childPage, childIndex + 16 );
    XTIUtil.intToByteArray( nextSiblingAddr, childPage, childIndex + 24 );

    // making it last child
    childPage[childIndex] |= 0x10;
  }

  public void replaceChild( Object child, Object replacedNode ) throws XTIException
  {
    int  childAddress      = ((Integer)child).intValue();
    int  replacedNodeAddr  = ((Integer)replacedNode).intValue();

    initUpdate();
    try {

      // first remove the child
      removeNode( childAddress );

      // ok now insert child in this place
      byte[] arrayPage = xtiStream.readXTINPage( replacedNodeAddr >> 8, true );

      int startIndex    = (replacedNodeAddr & 0xFF )*32;
      int parentAddress = XTIUtil.byteArrayToInt(arrayPage, startIndex + 20);
      int prevSiblingAddr = XTIUtil.byteArrayToInt(arrayPage,startIndex + 16);
      int nextSiblingAddr = XTIUtil.byteArrayToInt(arrayPage,startIndex + 24);
      // The replaced node's last-child bit is later copied onto the child.
      int iflag = (arrayPage[startIndex] & 0x10);

      // going to parent first 
      byte[] pageArray = xtiStream.readXTINPage( parentAddress >> 8, true );
      int pageStIndex = (parentAddress & 0xFF )*32;
      int firstChildAddr = XTIUtil.byteArrayToInt(pageArray,pageStIndex + 12);

      // is it firstchild ?
      if( firstChildAddr == replacedNodeAddr )
      {
        // A replaced first child makes the new child the parent's first child.
        XTIUtil.intToByteArray( childAddress, pageArray, pageStIndex + 12 );
      }

      if( prevSiblingAddr != 0 )
      {
        // A previous link equal to the replaced node means it was the only child; the new child
        // then links to itself instead.
        if( prevSiblingAddr != replacedNodeAddr )
          XTIUtil.intToByteArray( childAddress, xtiStream.readXTINPage( prevSiblingAddr >> 8, true ), 
              32*(prevSiblingAddr & 0xFF )+24 );
        else
          prevSiblingAddr = childAddress;
      }
      if( nextSiblingAddr != 0 )
      {
        // The same single-child case for the next link.
        if( nextSiblingAddr != replacedNodeAddr )
          XTIUtil.intToByteArray( childAddress, xtiStream.readXTINPage( nextSiblingAddr >> 8,true ),
              32*(nextSiblingAddr & 0xFF )+16 );
        else
          nextSiblingAddr = childAddress;
      }

      // The replaced node is detached with its links zeroed and its flag cleared, so a later
      // removeNode on it returns early.
      pageArray = xtiStream.readXTINPage( replacedNodeAddr >> 8, true );
      pageStIndex = (replacedNodeAddr & 0xFF )*32;
      // Clearing the replaced node's links
      XTIUtil.intToByteArray( 0, pageArray, pageStIndex + 16 );
      XTIUtil.intToByteArray( 0, pageArray, pageStIndex + 24 );
      XTIUtil.intToByteArray( 0, pageArray, pageStIndex + 20 );

      //For unsetting the last child flag
      pageArray[pageStIndex] &= (~0x10);

      // Writing child's attribs
      pageArray = xtiStream.readXTINPage( childAddress >> 8, true );
      pageStIndex = (childAddress & 0xFF )*32;
      XTIUtil.intToByteArray( parentAddress, pageArray, pageStIndex + 20 );
      XTIUtil.intToByteArray( prevSiblingAddr, pageArray, pageStIndex + 16 );
      XTIUtil.intToByteArray( nextSiblingAddr, pageArray, pageStIndex + 24 );

      if( iflag != 0 ) //last child
      {
        pageArray[pageStIndex] |= 0x10;
      }
      return;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  public void insertBefore(Object nnode, Object refChild) throws XTIException
  {
    int nnodeAddress    = ((Integer)nnode).intValue();
    int refChildAddress = ((Integer)refChild).intValue();
    initUpdate();
    try {
      // first remove the child
      removeNode(nnodeAddress);

      // ok now insert child in this place
      byte[] arrayPage = xtiStream.readXTINPage( refChildAddress >> 8, true );
      int startIndex       = (refChildAddress & 0xFF )*32;
      int parentAddress    = XTIUtil.byteArrayToInt(arrayPage, startIndex + 20);
      int prevSiblingAddr  = XTIUtil.byteArrayToInt(arrayPage, startIndex + 16);
      int nextSiblingAddr  = XTIUtil.byteArrayToInt(arrayPage, startIndex + 24);

      // Writing ref child's attribs
      XTIUtil.intToByteArray(nnodeAddress, arrayPage, startIndex + 16 );

      // Writing nnode's attribs
      byte[] pageArray  = xtiStream.readXTINPage( nnodeAddress >> 8, true );
      int pageStIndex = (nnodeAddress & 0xFF )*32;
      XTIUtil.intToByteArray( prevSiblingAddr, pageArray, pageStIndex + 16 );
      XTIUtil.intToByteArray( refChildAddress, pageArray, pageStIndex + 24 );
      XTIUtil.intToByteArray( parentAddress, pageArray, pageStIndex + 20 );

      // If the reference node is the first child, its previous link is the last child, which now
      // points forward to nnode as the new first. Example: for a lone child R, inserting N gives
      // N's next link R, R's next link N, and R stays flagged as last.
      if ( prevSiblingAddr != 0 )
      {
        // Writing nnode's prevSibling's attribs
        XTIUtil.intToByteArray( nnodeAddress,xtiStream.readXTINPage(prevSiblingAddr >> 8, true),
            32*(prevSiblingAddr & 0xFF )+24 );
      }

      pageArray = xtiStream.readXTINPage( parentAddress >> 8, true );
      pageStIndex = (parentAddress & 0xFF )*32;
      // If the reference node was the parent's first child, the new node takes that place.
      if( refChildAddress == XTIUtil.byteArrayToInt(pageArray,pageStIndex + 12) )
        XTIUtil.intToByteArray( nnodeAddress, pageArray, pageStIndex + 12 );
      return;
    } catch (Exception e) {
      throw new XTIException(e);
    }
  }

  public int checkNodePermissions( Object addr1, Object addr2, Object addr3 )
    throws XTIException
  {
    int nodeToInsert    = ((Integer) addr1).intValue();
    int currentParent   = ((Integer) addr2).intValue();
    int parentCompareTo = ((Integer) addr3).intValue();

    // Returns 1 when currentParent is nodeToInsert or one of its ancestors. It returns 2 when a
    // non-zero parentCompareTo differs from currentParent and its parent is not nodeToInsert;
    // otherwise it returns 0.
    int parent = nodeToInsert;
    // From the nnode get the parent hierarchy.
    while( parent != 0 )
    {
      if( parent == currentParent ) return 1;
      parent = getParentAddress( parent );
    }

    // If the parentCompareTo is zero, then there is nothing to check
    if( parentCompareTo != 0 )
    {
      if( currentParent == parentCompareTo ) return 1;

      if( nodeToInsert != getParentAddress(parentCompareTo) )
        return 2;
    }

    return 0;
  }

  void setNavigationNode( int xtinAdr, int nodeAdr,
      int nodeType ) throws XTIException
  {
    initUpdate(); 
    try {
      byte[] arrayPage = xtiStream.readXTINPage( xtinAdr >> 8, true );

      int arrayNumber = xtinAdr & 0xFF;
      // Codes 0 to 4 select parent (20), next sibling (24), previous sibling (16), first child
      // (12) and first attribute (28). Example: address 0x0305 with code 1 writes at 5*32 + 24 =
      // 184.
      if( nodeType == 0 ) // parent
        arrayNumber = 32*arrayNumber + 20;
      else if( nodeType == 1 ) // next sibling
        arrayNumber = 32*arrayNumber + 24;
      else if( nodeType == 2 ) // previous sibling
        arrayNumber = 32*arrayNumber + 16;
      else if( nodeType == 3 ) // first child
        arrayNumber = 32*arrayNumber + 12;
      else if( nodeType == 4 ) // first attribute
        arrayNumber = 32*arrayNumber + 28;


      // The address is written as four bytes into the chosen field.
      byte[] intVal = XTIUtil.intToByteArray(nodeAdr);

      for(int i=0;i<intVal.length;i++)
        arrayPage[arrayNumber+i] = intVal[i];

      //write back the page to XTIN.
      xtiStream.setXTINPageNumber( xtinAdr >> 8, arrayPage );
    }
    catch(Exception e) {
      throw new XTIException( e );
    }
  }

  // function to read the root pages of xtin and xtic and update the current 
  // persistent objects. Needed only for updates
  private void initUpdate()
  {
    if( !updateInit )
    {
      // Loads both root pages once, so that allocations continue from the stored counters.
      xtinRootPageHeader = xtiStream.readXTINPage( 0, true );
      xticRootPageHeader = xtiStream.readXTICPage(0, true);
      if( ( xtinRootPageHeader[0] & 0x0F & 1 & 8 ) > 0 )
      {
        xtiStream.setInterleaving( true );
      }
      // Byte 1 gives the last used slot.
      currentXTINArraySlot = xtinRootPageHeader[1] & 0xFF;

      // The stored count includes the root page, so the last used page is one less: a count of 2
      // resumes on page 1.
      currentXTINpageNumber   = XTIUtil.byteArrayToInt( xtinRootPageHeader, 
                                                        4 )-1;

      // Pages up to this number already exist, and loadPage buffers only those.
      xtinPagesBeforeUpdate = currentXTINpageNumber;
      xtiStream.setTotalXTINPages( currentXTINpageNumber );

      // XTIC counters: the page count at 4..7, the last text page at 12..15 and the last name page
      // at 16..19, as createDocument lays them out.
      totalXTICPages = XTIUtil.byteArrayToInt(xticRootPageHeader, 
                                              4);
      lastTextPage = XTIUtil.byteArrayToInt(xticRootPageHeader, 
                                            12);
      xticPagesBeforeUpdate = totalXTICPages;

      lastQnamePage = XTIUtil.byteArrayToInt(xticRootPageHeader, 
                                             16);
      updateInit = true;
    }
  }

  // updating the root page of the xtin
  private void updateXTINRoot()
  {
    // Writes the slot to byte 1 and the page count to bytes 4..7; it also increments
    // currentXTINpageNumber.
    xtinRootPageHeader[1] = (byte) currentXTINArraySlot;
    // +1 for the last page so that the next object gets a new page
    byte[] bytes = XTIUtil.intToByteArray( ++currentXTINpageNumber );
    for(int i=0;i<bytes.length;i++)
      xtinRootPageHeader[4+i] = bytes[i];
  }

  //function for updating xtic
  //free bytes for qname/text/ dependent on the type of the node.
  private void updateXTICRoot() 
  { 
    // Writes the XTIC counters to bytes 2..19 at the offsets createDocument and initUpdate use.
    byte[] bytes1 = XTIUtil.shortToByteArray(freeBytesQname);
    xticRootPageHeader[2] = bytes1[0];
    xticRootPageHeader[3] = bytes1[1];

    bytes1 = XTIUtil.intToByteArray(totalXTICPages);
    for(int i=0;i<bytes1.length;i++)
      xticRootPageHeader[4+i] = bytes1[i];

    bytes1 = XTIUtil.intToByteArray(freeBytesText);
    for(int i=0;i<bytes1.length;i++)
      xticRootPageHeader[8+i] = bytes1[i];

    bytes1 = XTIUtil.intToByteArray(lastTextPage);
    for(int i=0;i<bytes1.length;i++)
      xticRootPageHeader[12+i] = bytes1[i];

    bytes1 = XTIUtil.intToByteArray(lastQnamePage);
    for(int i=0;i<bytes1.length;i++)
      xticRootPageHeader[16+i] = bytes1[i];
  } 

  private void loadPage( int xticOrXtin , int pageNumber )
  {
    // In scratch mode nothing exists on storage, so there is nothing to read.
    if( xtiStream.scratchMode )
    {
      return;
    }
    if( xticOrXtin == 0 ) // 0 == xtin
    {
      // Only pages that existed before the update are read. Example: with 5 pages before the
      // update, an allocation on page 6 skips the read.
      if ( pageNumber <= xtinPagesBeforeUpdate )
        xtiStream.readXTINPage( pageNumber, true );

    }
    else if ( xticOrXtin == 1) // 1 == xtic
    {
      if( pageNumber <= xticPagesBeforeUpdate )
        xtiStream.readXTICPage( pageNumber, true );
    }
  }

}
