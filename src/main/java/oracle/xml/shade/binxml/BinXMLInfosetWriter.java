/*
 * Turns a sequence of infoset events into calls on a binary XML encoder. A caller first calls
 * createEvent to choose the event kind, then sets its parts with setQName, setValue, setData,
 * setAttribute or setAttributes, and then calls save, which sends the staged state to the matching
 * encoder call. Element names are pushed on a stack when an element starts and popped when it
 * ends, so an end event needs no name of its own. If saveReference is given a BinXMLInfosetReader,
 * it writes an xinclude element that points into the reader's stream instead of copying the
 * content. SAXExceptions from the encoder are rethrown as RuntimeExceptions that keep the original
 * as their cause.
 */
package oracle.xml.shade.binxml;

import java.util.Stack;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.scalable.StreamWriter;
import oracle.xml.shade.util.QxName;

import org.xml.shade.sax.SAXException;

/** 
 ** This class implements the InfosetWriter interface. It forwards 
 ** the written events to the binary XML encoder and is passed 
 ** to the DTD's writeNodeInfo(...) to write the DTD subset.
 ** 
 */

class BinXMLInfosetWriter extends StreamWriter implements InfosetWriter
{
	BinXMLEncoderImpl	encoder;
	DTD							dtd;
	QxName						qname;
	QxName						typename;
	boolean						global;
	boolean						nilled;
	byte							event;
	int								typeid;
	int								flags;
	String						curValue;
	/**
	 * attrList is the writer's own reusable list. attrlist is the list currently being filled or
	 * sent, and setAttributes can swap it for the caller's list until the next start-element
	 * createEvent.
	 */
	SAXAttrList				attrlist, attrList;
	/**
	 * Holds the QxName of each open element, so a later end event can recover the name it must
	 * close.
	 */
	Stack							tags;
	/**
	 * A reusable two-slot list with href at index 0 and xpoint at index 1. Each saveReference call
	 * overwrites both values.
	 */
	SAXAttrList				xiAttrs;

	static final String	XINCLUDE_NS = "http://www.w3.org/2001/XInclude";

	BinXMLInfosetWriter (BinXMLEncoderImpl enc) throws BinXMLException
	{
		encoder = enc;
		// 100 is only the starting capacity of the list.
		attrList = attrlist = new SAXAttrList(100);
		xiAttrs = new SAXAttrList(2);
		xiAttrs.addAttr("", "href", "href", "", false, 0);
		xiAttrs.addAttr("", "xpoint", "xpoint", "", false, 0);
		tags = new Stack();
	}

	public BinaryStream getStream()
	{
		return encoder.getStream();
	}

	public void close()
	{
	}

	public void setVersion (String value)
	{
		encoder.setXMLVersion (value);
	}

	public void setEncoding (String value)
	{
		encoder.setEncoding (value);
	}

	public void setStandalone (String value)
	{
		encoder.setStandalone(value);
	}

	public void setDoctype (DTD dtd)
	{
		this.dtd = dtd;
	}

	public void setQName (QName qName)
	{
		this.qname = (QxName)qName;
	}

	public void setTypeName (QName qName)
	{
		this.typename = (QxName)qName;
	}

	public void setPrimitiveTypeId (int typeid)
	{
		int	i = typeid;
	}

	public void setGlobal (boolean global)
	{
		this.global = global;
	}

	public void setNilled (boolean nilled)
	{
		this.nilled = nilled;
	}

	public void setAttributes (TypedAttributes attrs)
	{
		this.attrlist = (SAXAttrList)attrs;
	}

	public void setAttribute (QName qName, String value)
	{
		// This appends to the current attrlist, which may be a list installed by setAttributes
		// rather than the writer's own. The cast throws ClassCastException for any QName that is
		// not a QxName.
		attrlist.addAttr (	qName.getPrefix(), qName.getLocalPart(),
												((QxName)qName).getQName(), value, false, 0,
												qName.getNamespaceURI());
	}

	public void setValue (String value)
	{
		// A null value is stored as an empty string, so the toCharArray calls in save cannot fail
		// on it.
		if (value == null)
			curValue = "";
		else
			curValue = value;
	}

	public void setData (char[] ca, int s, int length)
	{
		curValue = new String(ca, s, length);
	}

	public boolean saveReference (InfosetReader ir, InfosetReader.Offset off)
	{
		if (ir instanceof BinXMLInfosetReader)
		{
			BinXMLInfosetReader bir = (BinXMLInfosetReader)ir;
			xiAttrs.setValue(0, bir.getStreamURI());
			// The xpoint value is the literal prefix followed by the offset's string form. The
			// stream URI goes into href.
			xiAttrs.setValue (1, "ora:csxloc"+off.toString());
			try
			{
				encoder.startElement (XINCLUDE_NS, "xinclude", "xi:xinclude", xiAttrs);
				encoder.endElement (XINCLUDE_NS, "xinclude", "xi:xinclude");
				return true;
			}
			catch (SAXException e)
			{
				RuntimeException	re = new RuntimeException(e.getMessage());
				re.initCause (e);
				throw re;
			}
		}
		// Any other reader type gets no output and a false result.
		return false;
	}

	public void setEventFlags (int flags)
	{
		int	i = flags;
	}

	public void createEvent(int type)
	{
		event = (byte)type;
		// a new start element begins with the writer's own, emptied attribute list
		if (type == 1)
		{
			attrlist = attrList;
			attrlist.reset();
		}
	}

	public void save()
	{
		try
		{
			char[] ca;
			switch (event)
			{
			case 7:
				encoder.startDocument();
				break;

			case 8:
				encoder.endDocument();
				break;

			case 1:
				tags.push(qname);
				encoder.startElement (qname.getNamespaceURI(), qname.getLocalPart(),
															qname.getQName(), attrlist);
				break;

			case 2:
				// Pops the name pushed by the matching start element and also overwrites the qname
				// field with it. A stray end event with an empty stack throws EmptyStackException.
				qname = (QxName)tags.pop();
				encoder.endElement (qname.getNamespaceURI(), qname.getLocalPart(),
														qname.getQName());
				break;

			case 3:
				// The processing-instruction target comes from the staged qname, and its data
				// comes from curValue.
				encoder.processingInstruction (qname.getQName(), curValue);
				break;

			case 11:
				// If setDoctype was never called, nothing is written.
				if (dtd != null)
					dtd.writeNodeInfo (this, true, false);
				break;

			case 5:
				// curValue starts as null, so one of setValue or setData must come before a save
				// that uses it.
				ca = curValue.toCharArray();
				encoder.comment (ca, 0, ca.length);
				break;

			case 12:
				encoder.startCDATA();
				ca = curValue.toCharArray();
				encoder.characters (ca, 0, ca.length);
				encoder.endCDATA();
				break;

			case 4:
			case 6:
				ca = curValue.toCharArray();
				encoder.characters (ca, 0, ca.length);
				break;

			case 9:
			case 14:
				encoder.startEntity (qname.getQName());
				break;

			case 15:
				encoder.endEntity (qname.getQName());
				break;

			case 10:
				break;

			default: 
				// Any event code that no case handles fails here with no message.
				throw new RuntimeException();
			}
		}
		catch (SAXException e)
		{
			// save declares no checked exceptions, so the SAXException is wrapped while keeping
			// its message and its cause.
			RuntimeException	re = new RuntimeException(e.getMessage());
			re.initCause (e);
			throw re;
		}
	}
}
