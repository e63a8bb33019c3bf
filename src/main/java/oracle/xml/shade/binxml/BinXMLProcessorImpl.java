/*
 * Holds one shared XMLError, one vocabulary manager and one token manager, and passes itself to
 * each BinXMLStreamImpl it creates. Schema registration goes to the vocabulary manager, and token
 * lookups go to the token manager. When the metadata provider is a DBBinXMLMetadataProviderImpl,
 * an XDB schema entity resolver is bound to it, and the provider gets the shared error object. The
 * stream factories attach their source to a new stream and turn any IOException into a
 * BinXMLException carrying the same message.
 */
package oracle.xml.shade.binxml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Blob;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.scalable.PageManagerPool;
import oracle.xml.shade.util.XMLError;

import org.xml.shade.sax.EntityResolver;

public class BinXMLProcessorImpl implements BinXMLProcessor
{
	BinXMLMetadataProvider xdb;
	/**
	 * One error object shared by both managers and, when database-backed, by the provider too.
	 */
	XMLError		err = new XMLError();
	BinXMLVocabularyManager vocabManager;
  BinXMLTokenManager tokenManager;
	boolean	debug	= false;

   /**
    * The managers are created before the provider is handed to them. The token manager also keeps
    * a reference back to this processor.
    */
   BinXMLProcessorImpl(BinXMLMetadataProvider xdb) 
   {
	   vocabManager = new BinXMLVocabularyManager();
		 tokenManager = new BinXMLTokenManager(this);
	   vocabManager.setMetadataProvider(xdb);
	   tokenManager.setMetadataProvider(xdb);
	   this.xdb = xdb;
	   vocabManager.setXMLError (err);
	   tokenManager.setXMLError (err);
	   if (this.xdb instanceof DBBinXMLMetadataProviderImpl) 
		{
		   BinXMLXDBSchemaEntityResolver er = new BinXMLXDBSchemaEntityResolver();
		   try 
			{
			   er.setMetaRepos((DBBinXMLMetadataProviderImpl)this.xdb);
			}
		   catch (BinXMLException e) 
			{
			   // The constructor declares no checked exceptions, so a failure here is wrapped as
			   // an unchecked IllegalStateException.
			   throw new IllegalStateException(e);
			}
		   vocabManager.setEntityResolver(er);

		   //plug the err into xdb. there is no set err method in
		   //the metadatas.
		   ((DBBinXMLMetadataProviderImpl)this.xdb).setXMLError (err);
       }
	}
	
   /**
    * No provider is set here, so xdb stays null and no entity resolver is installed until
    * setEntityResolver is called.
    */
   BinXMLProcessorImpl()
   {
	   vocabManager = new BinXMLVocabularyManager();
	   vocabManager.setXMLError (err);
	   tokenManager = new BinXMLTokenManager(this);
       tokenManager.setXMLError(err);
   }

        /**
         * Get Error Reporting object
         * 
         * @return XMLError
         */
        XMLError getXMLError()
        {
          return err;
        }

	public void setDebugMode(boolean flag)
	{
		debug	= flag;
		// Only the vocabulary manager receives the debug flag. The token manager does not.
		vocabManager.setDebugMode(flag);
	}

	boolean getDebugMode()
	{
		return debug;
	}
	
	public BinXMLStream createBinXMLStream (Blob blob) 
		throws BinXMLException
	{
		BinXMLStreamImpl impl = new BinXMLStreamImpl(this);
		try
		{
			impl.setBlob(blob);
		}
		catch (IOException io)
		{
			throw new BinXMLException (io.getMessage());
		}
		return impl;
	}

        
	public BinXMLStream createBinXMLStream (InputStream is) 
		throws BinXMLException
	{
		BinXMLStreamImpl impl = new BinXMLStreamImpl(this);
		impl.setInputStream(is);
		return impl;
	}

	public BinXMLStream createBinXMLStream (OutputStream os) 
		throws BinXMLException
	{
		BinXMLStreamImpl impl = new BinXMLStreamImpl(this);
		impl.setOutputStream(os);
		return impl;
	}

	public BinXMLStream createBinXMLStream (File file)
		throws BinXMLException
	{
		BinXMLStreamImpl impl = new BinXMLStreamImpl(this);
		try
		{
			impl.setFile(file);
		}
		catch (IOException io)
		{
			throw new BinXMLException (io.getMessage());
		}
		return impl;
	}
	
	public BinXMLStream createBinXMLStream (byte[] bytes) 
		throws BinXMLException
	{
		BinXMLStreamImpl impl = new BinXMLStreamImpl(this);
		impl.setByteArray(bytes);
		return impl;
	}

	public BinXMLStream createBinXMLStream (URL url)
		throws BinXMLException
	{
		BinXMLStreamImpl impl = new BinXMLStreamImpl(this);
		try
		{
			impl.setURL(url);
		}
		catch (IOException io)
		{
			throw new BinXMLException (io.getMessage());
		}
		return impl;
	}
	
	public BinXMLStream createBinXMLStream ()
		throws BinXMLException
	{
		BinXMLStreamImpl impl = new BinXMLStreamImpl(this);
		return impl;
	}

	public void setPageManagerPool (PageManagerPool p)
		throws BinXMLException
	{
	}


    public void setEntityResolver (EntityResolver er)
		
    		throws BinXMLException
	{
    	// The resolver is given the repository only when both it and xdb are the database-backed
    	// types. Any other resolver is passed on unchanged.
    	if (er instanceof BinXMLXDBSchemaEntityResolver && xdb instanceof DBBinXMLMetadataProviderImpl )
    	{
    		((BinXMLXDBSchemaEntityResolver) er).setMetaRepos ((DBBinXMLMetadataProviderImpl) xdb);
    	}
    	vocabManager.setEntityResolver(er);
	}

  /**
   * This method is not part of BinXMLProcessor, so calling it needs a reference of this class's
   * type.
   */
  public void saveSchema (URL schemaUrl) throws BinXMLException 
	{
		vocabManager.saveSchema (schemaUrl);
  	}

	public void registerSchema (URL systemId)
		throws BinXMLException
	{
		vocabManager.registerSchema(systemId);
	}
	
    
	public void registerSchema ( String namespace ,Reader reader) throws BinXMLException
	{
		vocabManager.registerSchema(namespace, reader, null);
	}
	
    
	public void registerSchema (URL url, Reader reader)
		throws BinXMLException
	{
		vocabManager.registerSchema (url, reader);
	}
	
    
	public void registerSchema (InputStream is)
			throws BinXMLException
	{
	}

	public void registerDTD (URL url, String namespace)
		throws BinXMLException
	{
	}
	
	public void registerDTD (DTD doctype)
		throws BinXMLException
	{
	}


  public long getTokenId (String namespace, String localName, boolean isCaseSensitive)
			throws BinXMLException
	{
    return tokenManager.getTokenId(namespace, localName, isCaseSensitive);
	}
	
  public QName getTokenName (long tokenId)
			throws BinXMLException
	{
    return tokenManager.getTokenName(tokenId);
	}
	
	BinXMLVocabularyManager getVocabularyManager()
	{
		return vocabManager;
	}

  BinXMLTokenManager getTokenManager()
  {
    return tokenManager;
  }

	byte[] getGUID ()
	{
		return null;
	}

	/**
	 * Updates the managers and the xdb field, which setEntityResolver checks.
	 */
	public void setMetadataRepository (BinXMLMetadataProvider xdb)
		throws BinXMLException
	{
		// Unlike the constructor, this installs no entity resolver. To bind an XDB resolver to the
		// new provider, call setEntityResolver after this.
		vocabManager.setMetadataProvider(xdb);
		tokenManager.setMetadataProvider(xdb);
		this.xdb = xdb;
		if (xdb instanceof DBBinXMLMetadataProviderImpl)
			((DBBinXMLMetadataProviderImpl)xdb).setXMLError (err);
	}
}
