package oracle.xml.shade.binxml;

/**
 * Creates binary XML processors and metadata providers. A processor without a provider keeps its
 * vocabularies in memory; one with the database provider gets them from the repository that the
 * provider connects to.
 */
public class BinXMLProcessorFactory
{
  /**
   * Every method is static; an instance adds nothing.
   */
  public BinXMLProcessorFactory()
  {
  }

  /**
   * Creates a processor that keeps its vocabularies in memory.
   */
  public static BinXMLProcessor createProcessor()
  {
    // Nothing backs this processor's vocabularies but memory.
    return new BinXMLProcessorImpl();
  }

  /**
   * Creates a processor that takes its vocabularies from a metadata provider.
   * @param xdb the provider, or null for a processor as createProcessor() gives
   */
  public static BinXMLProcessor createProcessor(BinXMLMetadataProvider xdb)
  {
    // A null provider gives the same in-memory processor as the no-argument form.
    if (xdb == null)
      return new BinXMLProcessorImpl();
    return new BinXMLProcessorImpl(xdb);
  }

  /**
   * Creates a metadata provider over a database; it is connected through one of its setters
   * (setConnection, setConnectionPool, setURL, setConnStr) before use.
   */
  public static DBBinXMLMetadataProvider createDBMetadataProvider()
    throws BinXMLException
  {
    // The provider comes back unconnected; one of its connection setters must be called first.
    return new DBBinXMLMetadataProviderImpl();
  }
}
