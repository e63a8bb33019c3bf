package oracle.xml.shade.binxml;

import java.io.Reader;

/**
 * Interface to specify a Metadata repository. All the metadata
 * used in creating, extracting binary XML data needs to be provided
 * by an instance of this interface.
 * 
 */
public interface BinXMLMetadataProvider
{
	/**
	 * Reports whether schema annotation data can be provided by this repository.
	 */
	public boolean isSchemaAnnotationAvailable()
		throws BinXMLException;
	
	/**
	 * Get the compiled schema specified by the vocabId in the metadata respository
	 * 
	 * @param vocabId Vocabulary Id of the compiled schema
	 * @return Reader for the compiled schema
	 */
	public Reader getCompiledSchema (BinXMLVocabId vocabId)
		throws BinXMLException;
	
	/**
	 * Get the compiled schema specified by the namespace in the metadata respository
	 * 
	 * @param namespace namespace of the compiled schema
	 * @return Reader for the compiled schema
	 */
	public Reader getCompiledSchema (String namespace)
		throws BinXMLException;
	
	
	/**
	 * Save the schema and return the vocabId from the metadata respository
	 * 
	 * @param namespace namespace of the schema
	 * @return vocab id 
	 */
	public BinXMLVocabId saveSchema (String namespace)
		throws BinXMLException;
		
	/**
	 * Save the compiled schema and return the vocabId from the metadata respository
	 * 
	 * @param namespace namespace of the schema
	 * @return vocab id 
	 */
	public BinXMLVocabId saveCompiledSchema(String namespace)
		throws BinXMLException;

	/**
	 * Get the DTD stream specified by the vocabId from the metadata respository
	 * 
	 * @param vocabId Vocabulary Id of the DTD
     * @return BinXMLStream for the DTD
	 */
	public BinXMLStream getDTD (BinXMLVocabId vocabId)
		throws BinXMLException;
	
	/**
	 * Get the DTD stream specified by the SystemID in the metadata respository
	 * 
	 * @param systemID SystemID of the DTD
	 */
	public BinXMLStream getDTD (String systemID)
		throws BinXMLException;
	
	/**
	 * Save the DTD specified by the SystemID and return its vocab id
	 * 
	 * @param systemID SystemID of the DTD
	 */
	public BinXMLVocabId saveDTD (String systemID)
		throws BinXMLException;
	
	/**
	 * Get the Tokenset specified by namespace and case sensitive boolean flag
	 */
	public BinXMLStream getTokenSet (String namespace, boolean caseSensitive)
		throws BinXMLException;
	
	/**
	 * Get the Tokenset specified by the tokenID and case sensitive boolean flag
	 */
	public BinXMLStream getTokenSet (long tokenID, boolean caseSensitive)
		throws BinXMLException;
	
	/**
	 * Get the Tokenset specified by the tokenID
	 */
	public BinXMLStream getTokenSet (long tokenID)
		throws BinXMLException;

	/**
	 * Save a tokenset specified by namespace
	 */
	public BinXMLVocabId saveTokenSet (String namespace)
		throws BinXMLException;
}
