/*
 * Supplies SAX parsers with schema text by passing the requested system id to the metadata
 * provider as a schema URL and wrapping the returned reader in an InputSource. setMetaRepos must
 * run before any resolution.
 */
package oracle.xml.shade.binxml;

import java.io.IOException;
import java.io.Reader;

import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

/**
 * Resolves schema entities to the compiled schema held in the XDB repository.
 */
class  BinXMLXDBSchemaEntityResolver
	implements
		EntityResolver 
{

	DBBinXMLMetadataProviderImpl				xdb;

	public InputSource resolveEntity(String publicID,String schemaURL) throws SAXException,IOException
	{
		java.io.Reader		reader = null;

		try
		{
			reader = xdb.getCompiledSchema(schemaURL);
		}
		catch ( BinXMLException e )
		{
			e.printStackTrace ( System.out );
			// Provider failures are printed to System.out and rethrown unchecked; the public id is
			// never used.
			throw new IllegalStateException ( e );
		}
		
		return  new org.xml.shade.sax.InputSource(reader);
	}

	public void setMetaRepos (DBBinXMLMetadataProvider mrepos) throws BinXMLException
	{
		xdb = (DBBinXMLMetadataProviderImpl) mrepos;
	}

}
