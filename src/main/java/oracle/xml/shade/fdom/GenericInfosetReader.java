package oracle.xml.shade.fdom;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.TypedAttributes;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;

/**
 * Adapts a plain InfosetReader to InfosetReader2 by delegating every call. Offset objects here are
 * the wrapped reader's own Offset values.
 */
public class GenericInfosetReader implements InfosetReader2
{

	InfosetReader reader = null;

	public GenericInfosetReader(InfosetReader rdr)
	{
			reader = rdr;
	}

	public Object getOffsetObject()
	{
		// The Offset itself serves as the offset object, so it can be handed straight back to
		// seekFromObject.
		return (Object)reader.getOffset();
	}

	public void seekFromObject(Object object)
	{
		// Objects that are not an Offset are ignored, and the position stays unchanged.
		if(object instanceof InfosetReader.Offset)
			reader.seek((InfosetReader.Offset) object);
	}

	public void close()
	{
		reader.close();
	}

	public Object clone()
	{
		return new GenericInfosetReader((InfosetReader)reader.clone());
	}


/**
     * Get Attribute Value associated with a QName for specified element.
     */

public String getAttribute(QName qName)
{
	return reader.getAttribute(qName);
}


/**
     * Get an instance of the TypedAttributes.
     */

public TypedAttributes getAttributes()
{ 
	return reader.getAttributes();   
}


/**
       *  Characters, CDATA etc...
       */
public char[] getData()
{
	return reader.getData();
}


/**
       *   Get the length of the data.
       */
public int getDataLength()
{
	return reader.getDataLength();
}


/**
       *   Get the starting posistion of the data.
       */
public int getDataStart()
{
	return reader.getDataStart();
}
/**
       *  Get the DTD object.
       */
public DTD getDoctype()
{
	return reader.getDoctype();
}


/**
       *  Get the encoding for the document
       */

public String getEncoding()
{
	return reader.getEncoding();
}

/**
     * Get the Event Flags.
     */

public int getEventFlags()
{
	return reader.getEventFlags();
}

/**
     * Get the Event Type.
     */

public int getEventType()
{
	return reader.getEventType();
}


/**
     * Get the namespace for a given prefix.
     */

public String getNamespaceURI(String prefix)
{
	 return reader.getNamespaceURI(prefix);
}

/**
      * Returns the implementation specific Offset.
      */

public Offset getOffset()
{
	return reader.getOffset();
}


/**
      * Get the Prefix for a specified Namespace URI
     */

public String getPrefix(String namespaceURI)
{
	return reader.getPrefix(namespaceURI);
}


/**
     * Get a typeId representing the type of data returned by this reader.
     */

public int getPrimitiveTypeId()
{
	return reader.getPrimitiveTypeId();
}


/**
     * Get the QName for the current structure.
     */

public QName getQName()
{
	return reader.getQName();
}


/**
     * Get standalone flag.
     */

public String getStandalone()
{
	return reader.getStandalone();
}


/**
     * Get the associated Binary Stream.
     */

public BinaryStream getStream()
{
	return reader.getStream();
}


/**
     * Get the type name.
     */

public QName getTypeName()
{
	return reader.getTypeName();
}


/**
     * Get the current character value (Schema).
     */

public String getValue()
{
	return reader.getValue();
}


/**
     * Get version.
     */

public String getVersion()
{
	return reader.getVersion();
}


/**
     * Does the reader have more events to parse.
     */

public boolean hasNext()
{
	return reader.hasNext();
}

/**
     * Return if the the element is global.
     */


public boolean isGlobal()
{
	return reader.isGlobal();
}


/**
     * Return if NameSpace Resolution is supported.
     */


public boolean isNSResolutionSupported()
{
	return reader.isNSResolutionSupported();
}


/**
     * Is the element nilled.
     */


public boolean isNilled()
{
	return reader.isNilled();
}


/**
     * Is Seek Supported.
     */

public boolean isSeekSupported()
{
	return reader.isSeekSupported();
}


/**
       * Move to next event.
     */

public void next()
{
	reader.next();
}


/**
       *Create Offset from bytes.
     */

public Offset offsetFromBytes(byte[] data, int offset)
{
	 return reader.offsetFromBytes(data,offset);
}


/**
     *Convert Offset into bytes.
     */

public byte offsetToBytes(Offset os, byte[] data, int offset )
{
	return reader.offsetToBytes(os,data,offset);

}

/**
     *Create Offset Object from bytes.
     */

public Object offsetObjectFromBytes(byte[] data, int offset)
{
	// Returns an Offset, the same form that getOffsetObject hands out, so the result can be passed
	// to seekFromObject.
	return (Object) reader.offsetFromBytes(data,offset);
}


/**
     *Convert Offset Object into bytes.
     */

public byte offsetObjectToBytes(Object os, byte[] data, int offset )
{
	// Objects that are not an Offset write nothing and return 0.
	if(os instanceof InfosetReader.Offset)
  		return reader.offsetToBytes((InfosetReader.Offset)os,data,offset);
	return 0;
}


/**
     *  Seek Method.
     */

public void seek(Offset os)
{
	reader.seek(os);
}


/**
       * Skip the node.
     */

public void skip()
{
	reader.skip();
}


}
