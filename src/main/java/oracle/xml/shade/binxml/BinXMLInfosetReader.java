/*
 * Turns a binary-XML decoder into a pull-style infoset reader that walks events one at a time and
 * can save and restore positions. next, hasNext and the accessors read the event, element and text
 * state kept by the decoder base class. getOffset captures the current position as a Locator whose
 * subclass and flag bits record array, sequence or kid mode, schema and stream. seekFromObject
 * resets the decoder and replays that Locator so the next event read is the saved one. DTD events
 * are gathered into a DTD by buildDTD, which next and getDoctype call when the current event is
 * 100.
 */
package oracle.xml.shade.binxml;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.DTDBuilder;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.util.QxNameHash;

import org.xml.shade.sax.SAXException;

/**
 *  InfosetReader for BinXML.
 */
public class BinXMLInfosetReader extends BinXMLDecodeReader implements InfosetReader2, BinXMLConstants
{
  /**
   * Created on first use by buildDTD and reused afterwards, so getDoctype can return the same DTD
   * again once it has been built.
   */
  DTDBuilder builder;
  /**
   * Set when event 108 is reached; after that buildDTD sends no more declarations to the builder,
   * though comments inside the DTD are still passed on.
   */
  boolean dtd = false;
	
  BinXMLInfosetReader(BinXMLStreamImpl binStr, BinXMLDecoderImpl dec) throws BinXMLException
  {
	super(binStr, dec);
  }

  BinXMLInfosetReader(BinXMLStreamImpl binStr, BinXMLDecoderImpl dec, 
					  boolean useMark) throws BinXMLException
  {
	super(binStr, dec, useMark);
  }

  /** Creates a reader for the given stream without passing a decoder.
	*/
  BinXMLInfosetReader(BinXMLStreamImpl binStr) throws BinXMLException
  {
	// Passes a null decoder to the base class; the other constructors forward the caller's
	// decoder.
	super(binStr, null);
  }


  /** Implement InfosetReader2 API **/

  /** Return the URI of this stream.
	*/
  String getStreamURI()
  {
	return binStream.getStreamURI();
  }

  /** Override Object.hashCode to return the BinXMLStreamImpl object's
	* hashcode.
	*/
  public int hashCode()
  {
	// Hashes only the underlying stream, matching equals, so two readers over the same stream land
	// in the same hash bucket.
	return binStream.hashCode();
  }

  /** Override Object.equals to compare the BinXMLStreamImpl objects.
	*/
  public boolean equals(Object obj)
  {
	// Equality is identity of the stream object, not of the reader position: two readers over one
	// stream are equal even at different offsets.
	if (obj instanceof BinXMLInfosetReader)
	  return (binStream == ((BinXMLInfosetReader)obj).binStream);
	else
	  return false;
  }

  private Locator getLocator(short flags, DecodeElem elem)
  {
	Locator locator;
	// Bits 1 and 0x20 pick an array Locator, and bits 2 and 0x10 add schema data; seek tests the
	// same bits to choose how to rebuild the element stack. For example, flags 0x12 with no array
	// bit gives a LocatorSchema, and 0x21 gives a LocatorArray.
	if ((flags & 1) > 0 || 
		(flags & 0x20) > 0)
	{	
	  boolean s = ((flags & 2) > 0 || 
				   (flags & 0x10) > 0);
	  if (s)
	  {
		long id;
		// A nonzero type id is stored in place of the element id, and bit 0x100 records this so
		// the seek side resolves the element with getDecodeElemByTypeId instead of getDecodeElem.
		if (elem.typeid != 0)
		{
		  id = elem.typeid;
		  flags |= 0x100;
		}
		else
		  id = elem.id;
		locator = new LocatorArraySchema(flags, eventMark, 
										 curElem.id, curElem.pfxid,
										 id, oldKidnum,
										 (byte)getSchemaId(schema));
	  }
	  else
	  {
		locator = new LocatorArray(flags, eventMark,
								   curElem.id, curElem.pfxid);
	  }
	}
	else if ((flags & 2) > 0 || 
			 (flags & 0x10) > 0)	
	{
	  long id;
	  if (elem.typeid != 0)
	  {
		id = elem.typeid;
		flags |= 0x100;
	  }
	  else
		id = elem.id;
	  locator = new LocatorSchema(flags, eventMark, id,
								  oldKidnum, (byte)getSchemaId(schema));
	}
	else
	  locator = new Locator(flags, eventMark);
	return locator;
  }
  
  /** Returns the source of this stream.
	*/
  public BinaryStream getStream()
  {
	return binStream;
  }

  /** Returns an opaque handle corresponding to the current
	  position in the stream.
	*/
  public Object getOffsetObject()
  {
	return getOffset();
  }

  /** Returns an opaque handle corresponding to the current
	  position in the stream.
	*/
  public InfosetReader.Offset getOffset()
  {
	Locator locator;
	
	short flags = 0; 
	DecodeElem elem = null;
	// Normally the element below the top of the stack supplies the flags, since that element's
	// mode governs how its children are decoded.
	if (event != 4 && elemStack.size() >= 2)
	{
	  elem = elemStack.get(elemStack.size()-2);
	  flags = elem.flags;
	}
	else
	{
	  /* At the end of doc or current event is SD */
	  elem = elemStack.peek();
	  // In state 3 the parent's flags are used with bit 8 added, which makes seek call getNext
	  // once more after repositioning. This branch reads elemStack.get(size-2), so it needs at
	  // least two elements on the stack.
	  if (state == 3)
	  {
		elem = elemStack.get(elemStack.size()-2);
		flags = elem.flags;
		flags |= 8;
	  }
	  else if (prevSibling != null)
	  {
		/* Mark the next element in seq/kid */
		flags = elem.flags;
		// Bit 0x20 marks that a previous sibling exists, so seek will restore prevSibling through
		// seekArrNxtMode or seekArrNxtSeqKidMode.
		flags |= 0x20;
	  }
	  else
		flags = elem.flags;
	}

	locator = getLocator(flags, elem);

	// The current schema overrides the schema id getLocator stored, so seekFromObject restores the
	// schema active at the moment of the call.
	if (schema != null)
	{
	  /* Use current schema */
	  locator.schid = (byte)getSchemaId(schema);
	}
	// Bit 4 together with streamId tells seek to enter through seekSelfStrmMode, which pushes the
	// parent stream's mark first. With the default streamId of -1 no stream switch is made.
	if (elem.streamId != curStream.id && state != 3)
	{
	  /* The current element is from a different stream.
	  */
	  locator.streamId = elem.streamId;
	  locator.flags |= 4;
	}
			
	if (printLocator)
	{
	  System.out.print("getOffset - ");
	  locator.print();
	}

	return locator;
  }
  
  private void seekCommon(Locator locator, boolean strm) throws BinXMLException
  {
	// Within one stream only the mark is pushed; across streams the parent stream id must be
	// pushed with it.
	if (!strm)
	{
	  pushStreamMark(locator.mark);
	}
	else
	{
	  pushStreamParentMark(locator.streamId, locator.mark);
	}
  }

  private void seekSelfModeBase(Locator base, DecodeElem arg2, boolean arrmode, boolean ignprefix) throws BinXMLException
  {
	seekCommon(base, false);
	DecodeElem elem;
	// Array mode reuses a slot from elemStack.getNew(); otherwise a fresh DecodeElem is allocated.
	if (arrmode)
	  elem = elemStack.getNew();
	else
	  elem = new DecodeElem();

	/* Ignore the prefix info if caller
	   wants to.
	*/
	if (!ignprefix)
	  elem.pfxid = 0;
	pushElem(elem);
  }
  
  private void seekSelfMode(Locator base) throws BinXMLException
  {
	seekSelfModeBase(base, curElem, true, false);
  }
  
  private void seekDefaultMode(Locator base, DecodeElem arg2) throws BinXMLException
  {
	seekSelfModeBase(base, arg2, false, true);
  }
  
  private void seekOptMode(Locator base, DecodeElem arg2) throws BinXMLException
  {	
	seekSelfModeBase(base, arg2, false, false);
	// The extra getNext steps past the event at the mark before the caller reads the next event.
	getNext(false);
  }

  private void seekArrModeBase(Locator base, DecodeElem arg2, boolean arrmode) throws BinXMLException
  {
	seekCommon(base, false);
	LocatorArray loc = (LocatorArray)base;
	DecodeElem elem = elemStack.getNew();
	elem.setArrMode(arrmode);
	pushElem(elem);
	// After the placeholder is pushed, curElem is rebuilt from the stored qname id; a pfxid of 0
	// means the element has no prefix.
	curElem = getDecodeElem(loc.qnameid);
	curElem.pfxid = loc.pfxid;
	if (loc.pfxid != 0)
	  curElem.setPrefix(getPrefix(loc.pfxid));
	else
	  curElem.setPrefix(null);
  }

  private void seekArrMode(Locator base, DecodeElem arg2) throws BinXMLException
  {
	seekArrModeBase(base, arg2, true);
  }

  private void seekArrNxtMode(Locator base, DecodeElem arg2) throws BinXMLException
  {
	seekArrModeBase(base, arg2, false);
	// Recording the sibling lets the next getOffset set bit 0x20 again for the following array
	// item.
	prevSibling = curElem;
  }
  
  private void seekOptArrMode(Locator base, DecodeElem arg2) throws BinXMLException
  {
	seekArrMode(base, arg2);
	getNext(false);
  }

  /** Seek to start of seq/kid of an element. 
	  Mode: G O S K
	*/
  private void seekSeqKidModeCommon(Locator base, DecodeElem arg2, short mask) throws BinXMLException
  {
	seekCommon(base, false);
	LocatorSchema loc = (LocatorSchema) base;
	
	// Bit 0x100 means propid holds a type id rather than an element id; see getLocator.
	if ((base.flags & 0x100) > 0)
	  curElem = getDecodeElemByTypeId((int)loc.propid);
	else
	  curElem = getDecodeElem(loc.propid);
	curElem.setPrefix(null);
	curElem.kidnum = loc.kidnum;
	// Both masks used here, 2 and 10, contain bit 2, so the choice rests on flag bit 2 alone:
	// flags 0x12 selects sequence mode and 0x10 selects kid mode.
	if ((base.flags & mask & 2) > 0)
	  curElem.setSeqMode(true);
	else
	  curElem.setKidMode(true);
	curElem.pfxid = 0;
	pushElem(curElem);
	DecodeElem pushed = curElem;
  }

  private void seekSeqKidMode(Locator base, DecodeElem arg2) throws BinXMLException
  {
	seekSeqKidModeCommon(base, arg2, (short)2);
  }

  private void seekOptSeqKidMode(Locator base, DecodeElem arg2) throws BinXMLException
  {
	seekSeqKidModeCommon(base, arg2, (short)10);
	getNext(false);
  }
  
  private void seekArrSeqKidModeBase(Locator base, DecodeElem arg2, boolean arrmode, short mask) throws BinXMLException
  {
	seekCommon(base, false);
	DecodeElem elem;
	LocatorArraySchema loc = (LocatorArraySchema) base;
	if ((base.flags & 0x100) > 0)
	  elem = getDecodeElemByTypeId((int)loc.propid);
	else
	  elem = getDecodeElem(loc.propid);//Get by id

	elem.setPrefix(null);
	elem.kidnum = loc.kidnum;
	elem.setArrMode(arrmode);
	// Masks 3 and 34 both contain bit 2, so flag bit 2 again chooses sequence mode over kid mode.
	if ((base.flags & mask & 2) > 0)
	{
	  elem.setSeqMode(true);
	  pushElem(elem);
	}
	else
	{        
	  elem.setKidMode(true);
	  // Only push non-sequential properties
	  if (elem.prop == null || elem.prop.isSequential())
	  {
	  }
	  else
		pushElem(elem);
	}

	// The stack entry describes the container, while curElem becomes the array item named by
	// qnameid, with its prefix rebuilt from pfxid.
	curElem = getDecodeElem(loc.qnameid);
	
	curElem.pfxid = loc.pfxid;
	if (loc.pfxid != 0)
	  curElem.setPrefix(getPrefix(loc.pfxid));
	else
	  curElem.setPrefix(null);
  }
  
  private void seekArrSeqKidMode(Locator base, DecodeElem arg2) throws BinXMLException
  {
	seekArrSeqKidModeBase(base, arg2, true, (short)3);
  }

  private void seekArrNxtSeqKidMode(Locator base, DecodeElem arg2) throws BinXMLException
  {
	// Flag bit 1 decides whether the rebuilt element keeps array mode; the rest follows
	// seekArrSeqKidModeBase.
	if ((base.flags & 1) > 0)
	  seekArrSeqKidModeBase(base, arg2, true, (short)34);
	else
	  seekArrSeqKidModeBase(base, arg2, false, (short)34);
	prevSibling = curElem;
  }
 
  /** same as seekSelfModeBase, but takes care of Start Document!
	*/
  private void seekSelfStrmMode(Locator base) throws BinXMLException
  {
	// The parent stream and its mark are pushed first, then a fresh element, then the mark again
	// on the newly entered stream.
	seekCommon(base, true);
	
	/* first, push new elem */
	DecodeElem elem = new DecodeElem();
	curElem = elem;
	pushElem(curElem);

	/* push new stream */
	pushStreamMark(base.mark);

	/* Get curStream's info!
	*/
	if (curStream.locator != null)
	{
	  // The stream's locator is a comma-separated string whose first character selects the setup.
	  // 'S' and 'K' need at least four fields, with the third parsed as a long and the fourth used
	  // as vocabulary id bytes. Any other first character leaves schema and locId unchanged.
	  String[] values = curStream.locator.split(","); 
	  switch(values[0].charAt(0))
	  {
	  case 'S':	  
		vocabId.setVocabID(values[3].getBytes());
		schema = vocabMngr.getBinXMLSchema(vocabId);
		addSchema(schema);
		pushSchema(schema);
		locId = Long.parseLong(values[2]);
		break;
	  case 'K':
		vocabId.setVocabID(values[3].getBytes());
		schema = vocabMngr.getBinXMLSchema(vocabId);
		addSchema(schema);
		pushSchema(schema);
		locId = Long.parseLong(values[2]);
		break;
	  case 'T':
		locId = 1;
		break;
	  case 'A':
		locId = Long.parseLong(values[2]);
		curElem.setArrMode(true);
		break;
	  case 'E':
		locId = 0;
		break;
	  }
	}
  }
  
  private void seek(Locator base, DecodeElem arg2) throws BinXMLException
  {
	// Order matters: bit 1 is tested first, then 0x20, then 2 or 0x10, then 4, so flags 0x21 take
	// the array path even though bit 0x20 is set.
	if ((base.flags & 1) > 0)
	{
	  if ((base.flags & 2) > 0  ||
		  (base.flags & 0x10) > 0)
		seekArrSeqKidMode(base, arg2);
	  else
		seekArrMode(base, arg2);
	}
	else if ((base.flags & 0x20) > 0)
	{
	  if ((base.flags & 2) > 0  ||
		  (base.flags & 0x10) > 0)
		seekArrNxtSeqKidMode(base, arg2);
	  else
		seekArrNxtMode(base, arg2);
	}
	else if ((base.flags & 2) > 0  ||
			 (base.flags & 0x10) > 0 )
	  seekSeqKidMode(base, arg2);
	else if ((base.flags & 4) > 0)
	  seekSelfStrmMode(base);
	else
	{
	  // Only an exact match counts here: flags 8 keeps prefix clearing without array mode, 0 uses
	  // array mode, and any other value such as 0x40 uses default mode.
	  if (base.flags == 8)
		seekSelfModeBase(base, arg2, false, false);
	  else if (base.flags == 0)
		seekSelfMode(base);
	  else 
		seekDefaultMode(base, arg2);
	}
	//map base.flags to the mode of seek
	if ((base.flags & 8) > 0)
	  getNext(false);	  
  }

  /** Resets the stream to the event represented by the offset
	  the next event returned is this event.
	*/
  public void seekFromObject(Object offset)
  {
	Locator loc = (Locator) offset;
	// A null offset is ignored and leaves the reader where it is.
	if (loc == null)
	  return;
    DecodeElem arg2 = null;
	PrefixInfo pinfo = null;

	if (printLocator)
	{
	  System.out.print("seek - ");
	  loc.print();
	}
	try
	{
	  // The decoder is reset before the stack is rebuilt; a schid of -1, the Locator default,
	  // means no schema is pushed.
	  resetSimple();
	  if (loc.schid >= 0)
	  {
		schema = getSchema((short)loc.schid);
		pushSchema(schema);
	  }
	  seek(loc, arg2);

	  mark = loc.mark;	  
	  if (pinfo != null)
		pushNamespace(pinfo);
	  // Reading the event here makes the saved event the current one, so getEventType and the
	  // accessors report it right after the seek.
	  event = getNextEvent(false);
	}
	catch (BinXMLException bxe)
	{
	  System.out.println(bxe.getMessage());
	  throw new IllegalStateException(bxe);
	}
  }

  /** Resets the stream to the event represented by the offset
	  the next event returned is this event.
	*/
  public void seek(InfosetReader.Offset offset)
  {
	seekFromObject(offset);
  }

  public boolean hasNext()
  {
	boolean result = true;
    // At event 8 or in state 3 the answer is false, but the next byte is still read and checked
    // below.
    if (event == 8 || state == 3)
      result = false;

	try
	{
	  short val = nextByte();
	  // Code 216 is followed by a two-byte code, read by nextByte2; 217 or 160 in either form
	  // means there is no next event.
	  if (val == 216)
		val = nextByte2();
	  switch(val)
	  {
	  case 217:
	  case 160: result = false; break;
	  default: break;
	  }
	}
	catch (BinXMLException bxe)
	{
	  System.out.println(bxe.getMessage());
	  throw new IllegalStateException(bxe);
	}
	return result;
  }

  public void next()
  {
	try
	{
	  // When the current event is 100, the whole DTD is consumed first, so next leaves the reader
	  // past the DTD even if getDoctype was never called.
	  if (event == 100)
		buildDTD();
	  event = getNextEvent(false);
	}
	catch (BinXMLException bxe)
	{
	  System.out.println(bxe.getMessage());
	  throw new IllegalStateException(bxe);
	}
  }

  DTD buildDTD()
  {
	if (event == 100)
	{
	  try
	  {
		int i;
		if (builder == null)
		  builder = new DTDBuilder();
		// Each DTD event is handed to the builder and the next event read until event 108 ends the
		// loop. Any event without a case throws a RuntimeException, so only declarations and
		// comments may appear inside the DTD.
		L0: while(true)
		{
		  switch(event)
		  {
		  case 100: if (!dtd) builder.startDTD(dtdName, publicId, systemId); break;
		  case 108: if (!dtd) builder.endDTD(); dtd = true;
			break L0;
		  case 101: if (!dtd) builder.elementDecl(elemName, contentSpec); break;
		  case 102: 
			if (!dtd)
			{
			  // A nonzero attrCount means the decoder has batched several attribute declarations
			  // into arrays; the count is reset to 0 after sending them. Otherwise the
			  // single-attribute fields are used.
			  if (attrCount > 0)
			  {
				for (i=0; i < attrCount; i++)
				{
				  builder.attributeDecl(elemName, attrNames[i], attrTypes[i], attrModes[i], values[i]);
				}
				attrCount=0;
			  }
			  else
				builder.attributeDecl(elemName, attrName, attrType, attrMode, value); 
			}
			break;
		  case 106: break;
		  case 103: if (!dtd) builder.internalEntityDecl(entName, value); break;
		  case 104: if (!dtd) builder.unparsedEntityDecl(entName, publicId, systemId, notName); break;
		  case 105: if (!dtd) builder.externalEntityDecl(entName, publicId, systemId); break;
		  case 107: if (!dtd) builder.notationDecl(notName, publicId, systemId); break;
		  case 5: 
			builder.comment(value.toCharArray(), 0, value.length());
			break;
		  default:
			throw new RuntimeException(err.getMessage0(35008));
		  }
		  event = getNextEvent(false);
		}
		return builder.getDoctype();
	  }
	  catch (BinXMLException bxe)
	  {
		System.out.println(bxe.getMessage());
		throw new IllegalStateException(bxe);
	  }
	  catch (SAXException se)
	  {
		System.out.println(se.getMessage());
		throw new IllegalStateException(se);
	  }
	}
	return null;
  }
  
  public void skip()
  {
	try
	{
	  skipNode();
	}
	catch (BinXMLException bxe)
	{
	  throw new IllegalStateException(bxe);
	}
  }

  public int getEventType()
  {
	// The start and end events of the DTD, 100 and 108, are both reported as event type 11.
	if (event == 100 || event == 108)
	  return 11;
	else
	  return event;
  }

  public QName getQName()
  {
	QName result = null;
	switch(event)
	{
	case 1:
	  result = QxNameHash.create(curElem.getURI(), curElem.getLocal(), curElem.getPrefix());
	  break;
	case 2:
	  result = QxNameHash.create(curElem.getURI(), curElem.getLocal(), curElem.getPrefix());
	  break;
	case 3:
	  // Event 3 yields a name made only of piTarget, with empty namespace and prefix; unknown
	  // events yield an all-empty QName rather than null.
	  result = QxNameHash.create("", piTarget, "");
	  break;
	default:
	  result = QxNameHash.create("", "", "");
	  break;
	}
	return result;
  }

  public String getNamespaceURI(String prefix)
  {
	return curElem.getURI();
  }

  public String getPrefix(String prefix)
  {
	return curElem.getPrefix();
  }

  public TypedAttributes getAttributes()
  {
	return attrlist;
  }
  
  public String getAttribute(QName name)
  {
	return null;
  }

  public String getValue()
  {
	try
	{
	  switch(event)
	  {
	  // Event 4 text is decoded from the stream on demand; events 12, 5 and 3 return the value
	  // already read.
	  case 4: return getEventText(null);
	  case 12:
	  case 5: return value;
	  case 3: return value;
	  default: return null;
	  }
	}  
	catch (BinXMLException bxe)
	{
	  throw new IllegalStateException(bxe);
	}
  }

  public char[] getData()
  {
	try
	{
	  switch(event)
	  {
	  case 4: return getEventChars();
	  case 12:
	  case 5: return value.toCharArray();
	  case 3: return value.toCharArray();
	  default: return null;
	  }
	}  
	catch (BinXMLException bxe)
	{
	  throw new IllegalStateException(bxe);
	}
  }
  
  public int getDataStart()
  {
	// Always 0, because getData returns an array that starts at the data itself.
	return 0;
  }

  public int getDataLength()
  {
	switch(event)
	{
	case 12:
	case 5: return value.length();
	case 3: return value.length();
	// For events outside 12, 5 and 3 the length comes from datalen as read by the decoder,
	// narrowed to int.
	default: return (int)datalen;
	}
  }
  
  public boolean isNSResolutionSupported()
  {
	return false;
  }
  
  public boolean isSeekSupported()
  {
	return binStream.isSeekSupported();
  }

  /** Returns the number of bytes written to out.
	*/
  public byte offsetToBytes(InfosetReader.Offset offset, byte[] out, int start)
  {
	return 0;
  }

  /** Returns the number of bytes written to out.
	*/
  public byte offsetObjectToBytes(Object offset, byte[] out, int start)
  {
	return 0;
  }

  /** Returns an offset object created by deserializing data from in.
	*/ 
  public InfosetReader.Offset offsetFromBytes(byte[] in, int start)
  {
	return null;
  }

  /** Returns an offset object created by deserializing data from in.
	*/
  public Object offsetObjectFromBytes(byte[] in, int start)
  {
	return null;
  }

  public String getEncoding()
  {
	return encoding;
  }

  public String getVersion()
  {
	return version;
  }
  
  public String getStandalone()
  {
	return standalone;
  }

  public DTD getDoctype()
  {
	// If the reader sits on a DTD start, the DTD is built now; otherwise a DTD is returned only
	// once one has been read through to its end.
	if (event == 100)
	  buildDTD();
	if (dtd)
	  return builder.getDoctype();
	else
	  return null;
  }
  
  public QName getTypeName()
  {
	return null;
  }
  
  public int getPrimitiveTypeId()
  {
	return 0;
  }
  
  public boolean isGlobal()
  {
	return false;
  }
  
  public boolean isNilled()
  {
	return false;
  }
  
  public int getEventFlags()
  {
	return 0;
  }

  public void close()
  {
  }

  public Object clone()
  {
	return getReader();
  }

  protected class Locator implements InfosetReader.Offset
  {
	/**
	 * A value of -1 means the position is in the current stream; getOffset sets the real id
	 * together with flag bit 4.
	 */
	byte streamId = -1;
	int mark;
	short flags;
	/**
	 * -1 means no schema to restore; seekFromObject only restores a schema when this is 0 or more.
	 */
	byte schid;		//Cache the schema id!
	
	Locator(short flags, int mark)
	{
	  this.flags = flags;
	  this.mark = mark;
	  this.schid = -1;
	}

	public int compareTo(Object o)
	{
	  Locator ref = (Locator) o;
	  // Positions order by mark first. At an equal mark with different flags, a Locator whose low
	  // four bits equal 8 sorts after the other; for example flags 8 against 0 at mark 40 gives 1,
	  // and 0 against 8 gives -1.
	  if (mark == ref.mark)
	  {
		if (flags == ref.flags)
		  return 0;
		// At the same mark, flag value 8 sorts after the others
		else if ((flags & 0xf) == 8)
		  return 1;
		else
		  return -1;
	  }
	  else if (mark < ref.mark)
		return -1;
	  else
		return 1;
	}
	
	public String toString()
	{
	  // The prefix depends only on whether the low four bits equal 8, so flags 0x28 and 8 print
	  // alike.
	  if ((flags & 0xf) == 8)
		return "IRTc"+String.valueOf(mark);
	  else
		return "IREc"+String.valueOf(mark);
	}
	
	/* For DEBUG */
	public void print()
	{
	  System.out.println("Locator("+flags+") at "+mark);
	}
  }

  protected class LocatorArray extends Locator
  {
	long qnameid;
	short pfxid;

	LocatorArray(short flags, int mark, long qnameid, short pfxid)
	{
	  super(flags, mark);
	  this.qnameid = qnameid;
	  this.pfxid = pfxid;
	}

	public String toString()
	{
	  return "IRAc"+Long.toString(mark)+"c"+Long.toString(qnameid);
	}

	/* For DEBUG */
	public void print()
	{
	  System.out.println("LocatorArray("+flags+", "+pfxid+":"+qnameid+") at "+mark);
	}
  }

  protected class LocatorSchema extends Locator
  {
	long propid;
	short kidnum;
	
	LocatorSchema(short flags, int mark, long propid, short kidnum, byte schid)
	{
	  super(flags, mark);
	  this.propid = propid;
	  this.kidnum = kidnum;
	  this.schid = schid;
	}

	public String toString()
	{
		  // The printed property number is 1 minus propid, so propid 5 prints as -4. The
		  // vocabulary id is cut to its first 16 bytes, so the schema's id must be at least that
		  // long.
		  long propid2 = 1L - propid;
		  BinXMLVocabId vid = BinXMLInfosetReader.this.getSchema((short)schid).getSchemaId();
		  String str = new String(vid.getVocabID(),0,16);
		  return "IRAc"+Long.toString(mark)+"c"+Long.toString(propid2)+
			"c"+str;
	}
	
	/* For DEBUG */
	public void print()
	{
	  System.out.println("LocatorSchema("+flags+", "+propid+") at "+mark);
	}
  }
  
  protected class LocatorArraySchema extends Locator
  {
	long qnameid;
	short pfxid;
	long propid;
	short kidnum;
	/**
	 * Declares its own schid field, which the constructor sets and which is separate from the
	 * schid inherited from Locator.
	 */
	byte schid;
	
	LocatorArraySchema(short flags, int mark, long qnameid, short  pfxid, long propid, short kidnum, byte schid)
	{
	  super(flags, mark);
	  this.qnameid = qnameid;
	  this.pfxid = pfxid;
	  this.propid = propid;
	  this.kidnum = kidnum;
	  this.schid = schid;
	}

	/* For DEBUG */
	public void print()
	{
	  System.out.println("LocatorArraySchema("+flags+", "+pfxid+":"+qnameid+") at "+mark);
	}
  }
}
