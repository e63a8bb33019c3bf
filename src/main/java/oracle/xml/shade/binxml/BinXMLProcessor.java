package oracle.xml.shade.binxml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Blob;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.scalable.PageManagerPool;

import org.xml.shade.sax.EntityResolver;

/**
 * Provides processing APIs for processing binary XML data. 
 * This provides the APIs which accept the definition of the binary XML data,
 * which is termed as metadata. This metadata which includes vocabulary definition
 * apart from other information is needed to process the binary XML data. 
 * 
 */
public interface BinXMLProcessor
{
	/**
	 * Creates a binary XML Stream from an Object of type BLOB.
	 * The <code>BinXMLStream</code> created from an blob is not
	 * allowed to modify the BLOB data.
	 * 
	 * @param blob BLOB object
	 * @return BinXMLStream
	 */
	BinXMLStream createBinXMLStream (Blob blob)
		throws BinXMLException;
	
	/**
	 * Creates a binary XML Stream from an InputStream object.
	 * Creates a binary XML Stream from a <code>InputStream</code> object.
	 * The <code>BinXMLStream</code> created from an 
	 * <code>InputStream</code> is read-only.
	 * 
	 * @param is The InputStream to be used to create the BinXMLStream.
	 * @return  the created binXMLStream.
	 */
	BinXMLStream createBinXMLStream (InputStream is)
		throws BinXMLException;
	
	/**
	 * Creates a BinXMLStream from an OutputStream Object.
	 * Creates a binary XML Stream from a <code>OutputStream</code> object.
	 * Any write operations became available only after the created object
	 * being closed.
	 * 
	 * @param os The OutputStream to be used to create the BinXMLStream.
	 * @return  the created binXMLStream.
	 */
	BinXMLStream createBinXMLStream (OutputStream os)
		throws BinXMLException;


	/**
	 * Creates a binary XML Stream from a File object.
	 * 
	 * @param file the File object to be used to create the BinXMLStream, 
	 * cannot be null.
	 * @return  the created binXMLStream
	 */
	BinXMLStream createBinXMLStream (File file)
		throws BinXMLException;

	
	/**
	 * Creates a binary XML Stream from an byte array.
	 * 
	 * @param bytes The byte array containing binary XML events
	 * @return  the created binXMLStream
	 */
	BinXMLStream createBinXMLStream (byte[] bytes)
		throws BinXMLException;

	/**
	 * Creates a binary XML Stream from an URL.
	 * 
	 * @param url the URL for the file to be used to create the BinXMLStream.
	 * @return  the created binXMLStream
	 */
	BinXMLStream createBinXMLStream (URL url)
		throws BinXMLException;
	
	/**
	 * Creates a binary XML Stream with no underlying buffer.
	 * 
	 * @return  the created binXMLStream
	 */
	BinXMLStream createBinXMLStream ()
		throws BinXMLException;
	
	/**
	 * Set the pageManagerPool. This can be used to control the
	 * resource allocation by recreating it with different parameters
	 * @param pagemgr the Page Manager pool
	 */
	void setPageManagerPool (PageManagerPool pagemgr)
		throws BinXMLException;
		
	/**
	 * Set the EntityResolver.
	 * @param er the EntityResolver implementation
	 */
	void setEntityResolver (EntityResolver er)
		throws BinXMLException;
	
	/**
	 * Register the URL of the XML Schema document with the processor.
	 * The processor will compile the XML Schema Document. If the compiled
	 * Schema already exists in the metadata repository, it will be used instead
	 * of compiling the schema from the URL
	 * 
	 * @param url URL of the XML Schema document to be compiled
	 */
	void registerSchema (URL url)
		throws BinXMLException;
	
	/**
	 * Register the XML schema document in the <code>InputStream</code> with
	 * the processor. The processor will compile the XML Schema Document. If
	 * this document is already in the metadata repository, it will be ignored.
	 * 
	 * @param is The <code>InputStream</code> of the schema document.
	 */
	void registerSchema (InputStream is)
		throws BinXMLException;

	/**
	 * Register the URL of the XML Schema document, with its content. 
	 * The processor will compile the XML Schema Document. If the compiled
	 * Schema already exists in the metadata repository, it will be used instead
	 * of compiling the schema from the URL
	 * 
	 * @param url URL of the XML Schema document to be compiled
	 * @param reader Reader of the schema document
	 */
	void registerSchema (URL url, Reader reader)
		throws BinXMLException;
	
	/**
	 * Register the XML schema document in the <code>Reader</code> with
	 * the processor. The processor will compile the XML Schema Document. If
	 * this document is already in the metadata repository, it will be ignored.
	 * 
	 * @param namespace namespace of the XML Schema document
	 * @param reader Reader of the schema document
	 */
    void registerSchema (String namespace, Reader reader)
		throws BinXMLException;

	
	/**
	 * Register the DTD URL with the processor, with systemID as a reference.
	 * If the <code>systemID</code> exists in the metadata repository, then it will
	 * be ignored.
	 * 
	 * @param url URL of the DTD document to be compiled
	 * @param systemID systemID associated with the DTD
	 */
	void registerDTD (URL url, String systemID)
		throws BinXMLException;
	
	/**
	 * Register the DTD document in Doctype object. If the 
	 * <code>Doctype.name</code> exists in the metadata repository, then it will
	 * be ignored.
	 * 
	 * @param docType the DTD document
	 */
	void registerDTD (DTD docType)
		throws BinXMLException;

	/**
	 * Return the tokenid for the given namespace and localname
	 * 
	 * @param namespace namespace 
	 * @param localName localName
	 * @param  isCaseSensitive isCaseSensitive
	 * @return tokenid
	 */
	long getTokenId (String namespace, String localName, boolean isCaseSensitive)
		throws BinXMLException;

	/**
	 * Return the QName of the token given a tokenID
	 * 
	 * @param id tokenID
	 * @return QName of the tokenID
	 */
	QName getTokenName (long id)
			throws BinXMLException;
	

	/**
	 * Set the metadata repository to this Processor.
     * @param mp metadata repository
	 */
	void setMetadataRepository (BinXMLMetadataProvider mp)
		throws BinXMLException;

}
