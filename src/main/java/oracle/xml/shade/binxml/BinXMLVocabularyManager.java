package oracle.xml.shade.binxml;

import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.util.XMLError;

import org.xml.shade.sax.EntityResolver;

/**
 * BinXMLVocabularyManager class processes vocabulary and produces
 * Vocab ID for given schema or DTD and does all related book
 * keeping.
 *
 *
 */

public class BinXMLVocabularyManager {
  /**
   * Maps a schema URL or system id string to its BinXMLVocabId. It is created lazily by
   * getBinXMLVocabIdfromURL.
   */
  Hashtable URLVocabId;
  Hashtable vocabIdBinXMLSchema;
  Hashtable vocabIdBinDTD;
  BinXMLMetadataProvider metaProvider;
  EntityResolver entresolver;
  boolean isSchemaAware;
  BinXMLSchema curbxschema;
  boolean debug = false;
  XMLError err;

  /**
   * Sets boolean value for parameter determining if the document is
   * to be processed as a schema
   * aware or schema specific document
   *
   *@param isIt boolean value indicating if the document is to be
   *processed as a schema-aware document.
   */
  void setIsSchemaAware(boolean isIt) {
    this.isSchemaAware = isIt;
  }

  /**
   * Sets the metadata provider for storing obtained schema and
   * other properties related to the storage file
   *
   * @param provider instance of the provider to be used for the
   * purpose of managing related metadata.
   */
  void setMetadataProvider(BinXMLMetadataProvider provider) {
    this.metaProvider = provider;
  }

  /**
   * Sets the instance of the XML Error and Exception manager
   *
   * @param error manager instance to be used by the encoder/decoder
   * to report errors or exceptions
   */
  void setXMLError(XMLError error) {
    this.err = error;
  }

  /**
   * Returns the metadata provider instance used by the
   * vocabulary manager
   */
  BinXMLMetadataProvider getMetadataProvider() {
    return this.metaProvider;
  }

  /**
   * Sets the debug mode for the vocab manager.
   *
   * @param debug debug mode boolean flag.
   */
   public void setDebugMode(boolean debug) {
    this.debug = debug;
  }

  private void setCurrentBinXMLSchema(BinXMLSchema bxschema) {
    this.curbxschema = bxschema;
    // The resolver is passed on only for database-backed providers.
    if ((this.entresolver != null) && (this.metaProvider != null) &&
        ((this.metaProvider
          instanceof DBBinXMLMetadataProviderImpl)) && (curbxschema != null)) {
      BinXMLSchemaAnnotator annotator = curbxschema.getSchemaAnnotator();
      if (annotator != null) {
        annotator.setEntityResolver(this.entresolver);
      }
    }

  }

  BinXMLSchema getCurrentBinXMLSchema() {
    return curbxschema;
  }

  BinXMLVocabId saveSchema(URL schemaurl) throws BinXMLException {
    return this.saveSchema(schemaurl.toExternalForm());
  }


  BinXMLVocabId saveSchema(String schemaurl) throws BinXMLException {
    return this.metaProvider.saveSchema(schemaurl);
  }

  /**
   * Registers schema represented by url. returns vacabID which
   * is unique identifier of the schema in the  Vocabulary
   * file
   *
   * @param schemaurl document URL for the XMLSchema document
   * either local or from WAN.
   *
   * @return BinXMLVocabId indicating the vocabulary-id for the specified
   * schema
   *
   */
  public BinXMLVocabId registerSchema(URL schemaurl) throws BinXMLException {

    //Check if schema is already registered for the URL
    BinXMLVocabId id = getBinXMLVocabIdfromURL(schemaurl);
    // Registration is idempotent per external URL form. A repeat call returns the first id without
    // annotating again.
    if (id != null)
      return id;

    // AnnotateSchema from URL
    BinXMLSchema bxschema = annotateSchema(schemaurl);
    setCurrentBinXMLSchema(bxschema);
    // Create vocabID for schema
    id = createVocabID(bxschema);
    // Register URL to VocabID mapping
    URLVocabId.put(schemaurl.toExternalForm(), id);
    // Register VocId to SchemaObject mapping
    if(vocabIdBinXMLSchema == null)
       vocabIdBinXMLSchema = new Hashtable(20,(float)0.5);
    vocabIdBinXMLSchema.put(id, bxschema);
    bxschema.setSchemaId(id);
    return id;
  }

  /**
   * Package access method to put mapping between schema URL and
   * corresponding vocabulary identifier.
   * 
   * @param url reference to the schema document with the source type being
   * java.net.URL url
   * @param schemaReader Java Reader constructed from schema data to be
   * processed.
   *
   * @return BinXMLVocabId The vocabulary-id for the specified schema
   */
  BinXMLVocabId registerSchema(URL url,
                               Reader schemaReader) throws BinXMLException {
    return registerSchema(url,schemaReader,null);
  }

  /**
   * Package access method to put mapping between schema URI and
   * corresponding vocabulary identifier.
   * 
   * @param schemaURI The schema to be annotated with String being its URI
   * @param schemaReader Java Reader constructed from schema data to be
   * processed.
   * @param schemaDocs Any imported or included schemas as URI-> URI mapping
   *
   */  
  BinXMLVocabId registerSchema(String schemaURI,Reader schemaReader,
                               String schemaDocs[]) throws BinXMLException {
    return registerSchema((Object)schemaURI,schemaReader,schemaDocs);
  }
  
  private BinXMLVocabId registerSchema(Object schemaSource,Reader schemaReader,
                                       String schemaDocs[]) throws BinXMLException {
    // return the existing mapping if any
    BinXMLVocabId id = getBinXMLVocabIdfromURL(schemaSource);
    if (id != null)
      return id;
    // AnnotateSchema from Reader
    BinXMLSchema bxschema;
    String systemId;
    if(schemaSource instanceof URL){
      bxschema = annotateSchema((URL)schemaSource, schemaReader,null);
      systemId = ((URL)schemaSource).toExternalForm();
    }
    else{
      bxschema = annotateSchema(null,schemaReader,schemaDocs);
      systemId = (String)schemaSource;
    }
    setCurrentBinXMLSchema(bxschema);
    // Create vocabID for schema; a database provider may already hold one
    if(this.metaProvider instanceof DBBinXMLMetadataProviderImpl){
      // Reuses an id already stored in the database for this system id, so ids stay stable across
      // runs.
      id = ((DBBinXMLMetadataProviderImpl)metaProvider).getSchemaID(systemId);
      if(id == null){  // no such record exists
      id = createVocabID(bxschema);
      }
    }
    else
      id = createVocabID(bxschema);
    // Register URL to VocabID mapping
    URLVocabId.put(systemId, id);
    // Register VocId to SchemaObject mapping
    if(vocabIdBinXMLSchema == null)
       vocabIdBinXMLSchema = new Hashtable(20,(float)0.5);
    vocabIdBinXMLSchema.put(id, bxschema);
    bxschema.setSchemaId(id);
    return id;
  }

  private BinXMLSchema registerSchema(String systemIdarr[], Reader schemaReader[],
                                 String schemaDocs[])  throws BinXMLException {
    BinXMLSchema bxschema = annotateSchema(schemaReader,schemaDocs);
    setCurrentBinXMLSchema(bxschema);
    return bxschema;
  }

  private void registerSchema(Reader schemaReader,BinXMLVocabId id)
                 throws BinXMLException {
    // AnnotateSchema from Reader
    BinXMLSchema bxschema = annotateSchema(null,schemaReader,null);
    setCurrentBinXMLSchema(bxschema);
    // Register VocId to SchemaObject mapping
    if(vocabIdBinXMLSchema == null)
       vocabIdBinXMLSchema = new Hashtable(20,(float)0.5);
    vocabIdBinXMLSchema.put(id, bxschema);
    bxschema.setSchemaId(id);
  }

  private boolean setVocabIdBinXMLSchemaMapping(BinXMLVocabId id)
          throws BinXMLException{

    if (!(this.metaProvider instanceof DBBinXMLMetadataProviderImpl))
    return false;

    // vocId already exists yet schema object is not in memory.
    registerSchema(((DBBinXMLMetadataProviderImpl)this.metaProvider).getCompiledSchema(id),id);
    return true;
  }

  BinXMLVocabId registerDTD(URL schemaurl) throws BinXMLException {
    BinXMLVocabId id = null;
    return id;
  }

  /**
   *
   * Create vocabID for a schema.
   *
   * @param bs
   */
  BinXMLVocabId createVocabID(BinXMLSchema bs) {

    // Only the first 4 of the 16 bytes are set, and the shifts step by 4 bits, so the slices
    // overlap. Ids come from the identity hash and are not guaranteed unique.
    byte[] vocabid = new byte[16];
    int hsc = bs.hashCode();
    vocabid[0] = (byte)(hsc >> 0);
    vocabid[1] = (byte)(hsc >> 4);
    vocabid[2] = (byte)(hsc >> 8);
    vocabid[3] = (byte)(hsc >> 12);

    BinXMLVocabId id = new BinXMLVocabId();
    id.setVocabID(vocabid);
    return id;
  }

  /**
   *
   * Get binary compiled schema for specified id.
   *
   * @param id
   * @return BinXMLSchema
   */

  public BinXMLSchema getBinXMLSchema(BinXMLVocabId id){
    // Looks up by identity of the id object, so a new id with equal bytes will not match. Use the
    // byte[] overload for that.
    return (BinXMLSchema)vocabIdBinXMLSchema.get(id);
  }

  /**
   * Returns xml schema corresponding to the vocabid represented by byte[]
   * @param vocid 
   */
  public BinXMLSchema getBinXMLSchema(byte[] vocid) throws BinXMLException {

    if(vocabIdBinXMLSchema == null) {// vocabIdBinXMLSchema table not yet filled
    // create new BinXMLVocabId from vocid
    BinXMLVocabId id = new BinXMLVocabId();
    id.setVocabID(vocid);
    if(!setVocabIdBinXMLSchemaMapping(id)){
      return null;
    }
    }
    // With exactly one schema loaded it is returned whatever vocid holds.
    if(vocabIdBinXMLSchema.size() == 1)
       return (BinXMLSchema)vocabIdBinXMLSchema.elements().nextElement();

    Enumeration ekeys = vocabIdBinXMLSchema.keys();
    while(ekeys.hasMoreElements()){
       BinXMLVocabId binxmlvocid = (BinXMLVocabId)ekeys.nextElement();
       byte[] bytes = binxmlvocid.getVocabID();
       // Matching by content is needed because the keys compare by identity.
       if(compareByteArray(bytes, vocid)){
         BinXMLSchema  b= (BinXMLSchema) vocabIdBinXMLSchema.get(binxmlvocid);
         return b;
       }
    }
    return null;
  }

  private boolean compareByteArray(byte[] a, byte[] b) {
    if(a.length != b.length) return false;
    int i=0;
    while(i<a.length) {
      if (a[i] == b[i])
      i++;
      else break;
    }
    if (i==a.length)
     return true;
    else return false;
  }


  /**
   *
   * Get binary compiled schema for specified schemaurl.
   *
   * @param schemaurl
   * @return BinXMLSchema
   */
  public BinXMLSchema getBinXMLSchema(URL schemaurl){
    Object id = (URLVocabId == null) ? null : URLVocabId.get(schemaurl.toExternalForm());
    if ( id != null )
      return getBinXMLSchema((BinXMLVocabId)id);
    else
      return null;
  }
  /**
   *
   * Get binary compiled schema for specified set of schema loactions
   * and other parameters.
   *
   * @param schemaurls a string array of schema urls
   * @param props combination of parameters like absolutePath of schema
   *              resource, name of the annotation target etc.
   *
   * @return BinXMLSchema
   */
  public BinXMLSchema getBinXMLSchema(String[] schemaurls,String[] props) throws BinXMLException{
    if(this.metaProvider == null)
      return null;

    String schemaURI = null;
    Reader obj;
    Reader[] schemaReaders = new Reader[schemaurls.length];
    for(int i=0;i<schemaReaders.length;i++){
      schemaURI = schemaurls[i];
      obj = this.metaProvider.getCompiledSchema(schemaURI);
      if(obj == null){   // Metadata needed to be obtained
        return null;
      }
      schemaReaders[i] = obj;
    }
    return registerSchema(schemaurls,schemaReaders,props);
  }
  /**
   * Retrieves BinXMLSchema registered for the given schema location.
   * If none is registered and a database metadata provider is set,
   * the compiled schema is registered and null is returned.
   */

  public BinXMLSchema getBinXMLSchema(String schemaLocation,String[] props) throws BinXMLException{

    // On a first call with a DB provider, the schema is registered before the table lookup. This
    // also creates URLVocabId through the registration path.
    if(URLVocabId == null && this.metaProvider != null){
      if(this.metaProvider instanceof DBBinXMLMetadataProviderImpl){
        Reader schemaReader = this.metaProvider.getCompiledSchema(schemaLocation);
        if(schemaReader == null)
          return null;
        registerSchema(schemaLocation,schemaReader,props);
      }
    }
    Object obj = (URLVocabId == null) ? null : URLVocabId.get(schemaLocation);
    if ( obj != null )
      return getBinXMLSchema((BinXMLVocabId)obj);
    else if(obj == null && this.metaProvider != null){
      if(this.metaProvider instanceof DBBinXMLMetadataProviderImpl && props != null){
        Reader schemaReader = this.metaProvider.getCompiledSchema(schemaLocation);
        if(schemaReader == null)
          return null;
        // After a fresh registration the method still returns null. The caller has to look up
        // again to get the schema.
        registerSchema(schemaLocation,schemaReader,props);
      }
      else
        return null;
    }
    return null;
  }

  public BinXMLSchema getBinXMLSchema(QName qname){

    // Returns the first schema whose root element QName matches by namespace and local part. Order
    // follows the Hashtable and is not fixed.
    Enumeration elems = vocabIdBinXMLSchema.elements();
    while(elems.hasMoreElements()){
      BinXMLSchema bs = (BinXMLSchema)elems.nextElement();
      BinXMLProperty bp = bs.getRootElemProperty();
      if ((bp.getQName().getNamespaceURI().equals(qname.
          getNamespaceURI())) &&
            (bp.getQName().getLocalPart().equals(qname.getLocalPart()))
          )
        return bs;
    }
    return null;
  }

  BinXMLStream getBinaryDTD(BinXMLVocabId id){
    return null;
  }


  void setEntityResolver(EntityResolver resolver){
    this.entresolver = resolver;
    if((this.entresolver != null) && (this.metaProvider != null) &&
          ((this.metaProvider instanceof DBBinXMLMetadataProviderImpl)) &&
          (curbxschema != null)){
      // Set resolver to curbxschema
      BinXMLSchemaAnnotator annotator = curbxschema.getSchemaAnnotator();

      if(annotator != null){
        annotator.setEntityResolver(entresolver);
      }

    }
  }
  /**
   * Annotate schema from given schemaurl.
   *
   * @param schemaurl
   */

  private BinXMLSchema annotateSchema (URL schemaurl) {
    // AnnotateSchema from URL
    BinXMLSchema bs = new BinXMLSchema(schemaurl);
     //Set XMLError/XMLException manager and Metadata Provider
    bs.setXMLError(this.err);
    bs.setDebugMode(this.debug);
    bs.setMetadataProvider(this.metaProvider);
    // annotate schema and set properties.
    bs.annotate(null);
    return bs;
  }

  /**
   * Annotate schema from url and reader passed from the end-user.
   *
   * @param schemaurl
   * @param reader
   */

  private BinXMLSchema annotateSchema (URL schemaurl,Reader reader,String schemadocs[]) {
    // AnnotateSchema from URL
    BinXMLSchema bs = new BinXMLSchema(schemaurl,reader);
    //Set XMLError/XMLException manager and Metadata Provider
    bs.setXMLError(this.err);
    bs.setDebugMode(this.debug);
    bs.setMetadataProvider(this.metaProvider);
    bs.getSchemaAnnotator().setEntityResolver(this.entresolver);
    // annotate schema and set properties.
    bs.annotate(schemadocs);
    return bs;
  }
  /**
   * Annotate schema from readers passed from the end-user.
   */
  private BinXMLSchema annotateSchema (Reader[] readers,String[] schemadocs) {
    // AnnotateSchema from readers
    BinXMLSchema bs = new BinXMLSchema(readers);
    //Set XMLError/XMLException manager and Metadata Provider
    bs.setXMLError(this.err);
    bs.setDebugMode(this.debug);
    bs.setMetadataProvider(this.metaProvider);
    // annotate schema and set properties.
    bs.annotate(schemadocs);
    return bs;
  }
  /**
   * Return BinXMLVocabId mapped to specified source.
   */

  private BinXMLVocabId getBinXMLVocabIdfromURL(Object source){
    if (URLVocabId == null){
      // The first call only creates the table and reports no mapping.
      URLVocabId = new Hashtable(20,(float)0.5);
      return null;
    }
    else{
      if(source instanceof URL)
        return (BinXMLVocabId)URLVocabId.get(((URL)source).toExternalForm());
      else
        return (BinXMLVocabId)URLVocabId.get((String)source);
    }
  }
}
