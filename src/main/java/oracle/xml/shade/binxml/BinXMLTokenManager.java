package oracle.xml.shade.binxml;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.util.XMLError;

/**
 * Keeps the tokens of a binary XML processor: an id for every namespace URI and for every element
 * and attribute name (local name within a namespace id). Encoders take ids from here, decoders
 * turn ids back into names. With a metadata provider, the vocabulary of a namespace is first
 * asked from the provider, so that ids agree with the repository; names it does not know get
 * ids assigned here.
 */
class BinXMLTokenManager implements BinXMLConstants
{
  /** First id given to a namespace that is not reserved. */
  static final long FIRST_NAMESPACE_ID = 8;
  /** First id given to a qualified name that is not reserved. */
  static final long FIRST_QNAME_ID = 256;
  /** Reserved id of the xsi:type attribute, whose values the encoder writes as qnames. */
  static final long XSI_TYPE_ID = 18;

  static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
  static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
  static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
  static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  BinXMLProcessorImpl proc;
  BinXMLMetadataProvider metaProvider;
  XMLError err;

  /** namespace URI to its id (Long) */
  Hashtable namespaceURITokens = new Hashtable(CSX_TOKENTABLE_INITIAL_CAPACITY);
  /** namespace id (Long) to its BinXMLNamespaceToken */
  Hashtable namespaceIdTokens = new Hashtable(CSX_TOKENTABLE_INITIAL_CAPACITY);
  /** "nsid local" to the element's BinXMLQNameToken */
  Hashtable elementTokens = new Hashtable(CSX_TOKENTABLE_INITIAL_CAPACITY);
  /** "nsid local" to the attribute's BinXMLQNameToken */
  Hashtable attrTokens = new Hashtable(CSX_TOKENTABLE_INITIAL_CAPACITY);
  /** qname id (Long) to its BinXMLQNameToken */
  Hashtable idTokens = new Hashtable(CSX_TOKENTABLE_INITIAL_CAPACITY);
  /** namespaces whose vocabulary was already asked from the provider */
  Hashtable fetched = new Hashtable();

  long nextNamespaceId = FIRST_NAMESPACE_ID;
  long nextQNameId = FIRST_QNAME_ID;

  BinXMLTokenManager(BinXMLProcessorImpl proc)
  {
    this.proc = proc;
    // Reserved namespace ids are entered before any id is handed out. New ids start at 8, and the
    // loop in getNamespaceTokenId skips any id already taken.
    putNamespace(NAMESPACEID_XML, XML_NS);
    putNamespace(NAMESPACEID_XMLNS, XMLNS_NS);
    putNamespace(3, XSI_NS);
    putNamespace(4, XSD_NS);
    putNamespace(5, CSX_NS_DEFINITION);
    putNamespace(NAMESPACEID_NONAMESPACE, "");
    // xsi:type keeps its reserved id 18 under namespace id 3. Because 18 is below 256, putToken
    // leaves nextQNameId unchanged.
    putToken(BinXMLToken.createQNameToken(XSI_TYPE_ID, 3, "type", false));
  }

  void setMetadataProvider(BinXMLMetadataProvider provider)
  {
    this.metaProvider = provider;
    // A new provider is asked again for every namespace, including those the previous provider
    // already answered.
    fetched.clear();
  }

  void setXMLError(XMLError err)
  {
    this.err = err;
  }

  /**
   * Returns the id of a namespace URI, assigning one when the URI is new.
   */
  synchronized long getNamespaceTokenId(String uri)
  {
    // A null URI means no namespace and gets the same id as "".
    if (uri == null)
      uri = "";
    Long id = (Long)namespaceURITokens.get(uri);
    // The provider is asked only on a miss, since its vocabulary may already define an id for this
    // URI.
    if (id == null && fetchVocabulary(uri))
      id = (Long)namespaceURITokens.get(uri);
    if (id != null)
      return id.longValue();
    // Ids already in use, such as reserved ones or ones read from a vocabulary, are skipped, so a
    // new URI never shares an id.
    while (namespaceIdTokens.containsKey(Long.valueOf(nextNamespaceId)))
      nextNamespaceId++;
    long nsid = nextNamespaceId++;
    putNamespace(nsid, uri);
    return nsid;
  }

  /**
   * The URI of a namespace id, or null if the id is unknown.
   */
  synchronized String getNamespaceURI(long nsid)
  {
    BinXMLNamespaceToken tok = (BinXMLNamespaceToken)namespaceIdTokens.get(Long.valueOf(nsid));
    return (tok == null) ? null : tok.getNamespaceURI();
  }

  synchronized BinXMLQNameToken getElementToken(String localName, long nsid, String uri)
  {
    return getToken(elementTokens, localName, nsid, uri);
  }

  synchronized BinXMLQNameToken getAttrToken(String localName, long nsid, String uri)
  {
    return getToken(attrTokens, localName, nsid, uri);
  }

  synchronized BinXMLQNameToken putElement(String localName, long nsid)
  {
    BinXMLQNameToken tok = BinXMLToken.createQNameToken(newQNameId(), nsid, localName, true);
    putToken(tok);
    return tok;
  }

  synchronized BinXMLQNameToken putAttr(String localName, long nsid)
  {
    BinXMLQNameToken tok = BinXMLToken.createQNameToken(newQNameId(), nsid, localName, false);
    putToken(tok);
    return tok;
  }

  /**
   * The qname token of an id, or null if the id is unknown.
   */
  synchronized BinXMLQNameToken getToken(long tokenId)
  {
    return (BinXMLQNameToken)idTokens.get(Long.valueOf(tokenId));
  }

  /**
   * Records a qname token whose id was assigned elsewhere (a vocabulary document).
   */
  synchronized void putToken(BinXMLQNameToken tok)
  {
    String key = key(tok.getNamespaceId(), tok.getLocalName());
    if (tok.isAttribute())
      attrTokens.put(key, tok);
    else
      elementTokens.put(key, tok);
    idTokens.put(Long.valueOf(tok.getTokenId()), tok);
    // This keeps nextQNameId above every recorded id. For example, a vocabulary token 300 makes
    // the next new id 301.
    if (tok.getTokenId() >= nextQNameId)
      nextQNameId = tok.getTokenId() + 1;
  }

  /**
   * Records a namespace whose id was assigned elsewhere (a vocabulary document).
   */
  synchronized void putNamespace(long nsid, String uri)
  {
    Long id = Long.valueOf(nsid);
    // A URI entered again is mapped to its newest id, while the older id still resolves to the
    // same URI.
    namespaceURITokens.put(uri, id);
    namespaceIdTokens.put(id, BinXMLToken.createNamespaceToken(nsid, uri));
  }

  /**
   * The id of an element (or, failing that, attribute) name; a new element token is made for a
   * name not known. Without case sensitivity, local names match whatever their case.
   */
  synchronized long getTokenId(String namespace, String localName, boolean isCaseSensitive)
    throws BinXMLException
  {
    long nsid = getNamespaceTokenId(namespace);
    BinXMLQNameToken tok = getElementToken(localName, nsid, namespace);
    // An element name is preferred; an attribute of the same name is used only when no element
    // token exists.
    if (tok == null)
      tok = getAttrToken(localName, nsid, namespace);
    if (tok == null && !isCaseSensitive)
    {
      // This is a linear scan over every token, first match wins. Names that differ only in case
      // match in whatever order the Hashtable gives.
      for (Enumeration e = idTokens.elements(); e.hasMoreElements(); )
      {
        BinXMLQNameToken t = (BinXMLQNameToken)e.nextElement();
        if (t.getNamespaceId() == nsid && t.getLocalName().equalsIgnoreCase(localName))
        {
          tok = t;
          break;
        }
      }
    }
    // An unknown name always becomes an element token.
    if (tok == null)
      tok = putElement(localName, nsid);
    return tok.getTokenId();
  }

  /**
   * The name of a qname id.
   */
  synchronized QName getTokenName(long tokenId)
    throws BinXMLException
  {
    BinXMLQNameToken tok = getToken(tokenId);
    if (tok == null)
      throw new BinXMLException(err == null ? String.valueOf(tokenId)
                                : err.getMessage1(CSX_TOKEN_NOTFOUND_ERR, String.valueOf(tokenId)));
    String uri = getNamespaceURI(tok.getNamespaceId());
    return new QName(uri == null ? "" : uri, tok.getLocalName());
  }

  private BinXMLQNameToken getToken(Hashtable table, String localName, long nsid, String uri)
  {
    BinXMLQNameToken tok = (BinXMLQNameToken)table.get(key(nsid, localName));
    // A null URI never reaches the provider.
    if (tok == null && uri != null && fetchVocabulary(uri))
      tok = (BinXMLQNameToken)table.get(key(nsid, localName));
    return tok;
  }

  private long newQNameId()
  {
    while (idTokens.containsKey(Long.valueOf(nextQNameId)))
      nextQNameId++;
    return nextQNameId++;
  }

  private static String key(long nsid, String localName)
  {
    // Example: namespace id 9 and local name "item" give the key "9 item".
    return nsid + " " + localName;
  }

  /**
   * Asks the metadata provider, once per namespace, for the vocabulary of a namespace and takes
   * in the namespaces and names it defines.
   * @return true if a vocabulary was read
   */
  private boolean fetchVocabulary(String uri)
  {
    // The no-namespace URI "" is never fetched. Every other URI is asked once at most, because it
    // is marked before the request, so a failed or empty answer is not retried.
    if (metaProvider == null || uri.length() == 0 || fetched.containsKey(uri))
      return false;
    fetched.put(uri, uri);
    try
    {
      BinXMLStream vocab = metaProvider.getTokenSet(uri, false);
      if (vocab == null)
        return false;
      ((BinXMLDecoderImpl)vocab.getDecoder()).decodeVocabDoc(this);
      return true;
    }
    catch (BinXMLException e)
    {
      // A missing vocabulary is only reported at level 2. The names then get ids assigned here.
      if (err != null)
        err.error1(CSX_NOT_FOUND_ERR, 2, uri); // warning: the names get ids assigned here
      return false;
    }
  }
}
