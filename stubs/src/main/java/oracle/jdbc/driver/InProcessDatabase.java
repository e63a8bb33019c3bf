/*
 * Part of the stand-in for the database vendor's JDBC driver (see OracleDriver): the in-memory
 * database behind one connect string. It keeps what was registered and assigned through its
 * connections in this run (XML schemas with their ids and owners, namespace and qname ids of
 * the binary XML vocabularies) and answers the metadata provider's statements from it.
 */
package oracle.jdbc.driver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class InProcessDatabase
{
  private static final Map<String, InProcessDatabase> DATABASES = new HashMap<String, InProcessDatabase>();

  /** Namespace ids that the binary XML format reserves, and the first id given out. */
  private static final String[] RESERVED_NAMESPACES = {
    null,
    "http://www.w3.org/XML/1998/namespace",
    "http://www.w3.org/2000/xmlns/",
    "http://www.w3.org/2001/XMLSchema-instance",
    "http://www.w3.org/2001/XMLSchema",
    "http://xmlns.oracle.com/2004/CSX",
  };
  private static final long FIRST_NAMESPACE_ID = 8;
  /** qname ids given out here start above the ids a processor assigns on its own */
  private static final long FIRST_QNAME_ID = 0x8000;

  private static final Pattern TARGET_NS = Pattern.compile("targetNamespace\\s*=\\s*[\"']([^\"']*)[\"']");
  private static final Pattern DECL = Pattern.compile(
    "<(?:[\\w.-]+:)?(element|attribute)\\b[^>]*?\\bname\\s*=\\s*[\"']([^\"']+)[\"']");

  static class Schema
  {
    String url;
    String owner;
    byte[] id;
    String text;
  }

  static class QNameEntry
  {
    long id;
    String local;
    boolean attr;
  }

  final String name;
  /** by owner and URL, as owner + "\n" + url */
  private final Map<String, Schema> schemas = new LinkedHashMap<String, Schema>();
  private final Map<String, Long> nsIds = new HashMap<String, Long>();
  private final Map<Long, String> nsUris = new HashMap<Long, String>();
  private final Map<Long, List<QNameEntry>> qnames = new HashMap<Long, List<QNameEntry>>();
  private long nextNamespaceId = FIRST_NAMESPACE_ID;
  private long nextQNameId = FIRST_QNAME_ID;
  private long schemaSeq;

  private InProcessDatabase(String name)
  {
    this.name = name;
    for (int i = 1; i < RESERVED_NAMESPACES.length; i++)
    {
      nsIds.put(RESERVED_NAMESPACES[i], (long)i);
      nsUris.put((long)i, RESERVED_NAMESPACES[i]);
    }
  }

  /**
   * The database of a connect string; connections with the same string share it.
   */
  static synchronized InProcessDatabase get(String connstr)
  {
    InProcessDatabase db = DATABASES.get(connstr);
    if (db == null)
    {
      db = new InProcessDatabase(connstr);
      DATABASES.put(connstr, db);
    }
    return db;
  }

  /**
   * dbms_xmlschema.registerSchema: keeps the schema for its owner, gives it an id and ids for
   * the element and attribute names it declares.
   */
  synchronized void registerSchema(String url, String owner, String text) throws SQLException
  {
    if (url == null || text == null)
      throw new SQLException("registerSchema needs a schema URL and a schema document");
    Schema s = schemas.get(owner + "\n" + url);
    if (s != null)
      throw new SQLException("XML schema \"" + url + "\" is already registered");
    s = new Schema();
    s.url = url;
    s.owner = owner;
    s.text = text;
    UUID uuid = UUID.nameUUIDFromBytes((name + "\n" + url + "\n" + (++schemaSeq)).getBytes(StandardCharsets.UTF_8));
    s.id = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                                   .putLong(uuid.getLeastSignificantBits()).array();
    schemas.put(owner + "\n" + url, s);

    Matcher m = TARGET_NS.matcher(text);
    String tns = m.find() ? m.group(1) : "";
    if (tns.length() == 0)
      return;
    long nsid = namespaceId(tns);
    Matcher d = DECL.matcher(text);
    while (d.find())
      qnameId(nsid, d.group(2), d.group(1).equals("attribute"));
  }

  /**
   * Schemas as SCHEMA_URL and SCHEMA_ID rows: user's own first, then (when all) other users'.
   */
  synchronized List<Object[]> schemaRows(String user, boolean all)
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    int own = 0;
    for (Schema s : schemas.values())
      if (s.owner.equals(user))
        rows.add(own++, new Object[] { s.url, s.id.clone() });
      else if (all)
        rows.add(new Object[] { s.url, s.id.clone() });
    return rows;
  }

  /**
   * The schema of a URL: user's own where user has one, else another user's.
   */
  synchronized String compiledSchema(String url, String user)
  {
    Schema s = schemas.get(user + "\n" + url);
    for (Schema o : schemas.values())
      if (s == null && o.url.equals(url))
        s = o;
    return (s == null) ? null : s.text;
  }

  synchronized String compiledSchema(byte[] id) throws SQLException
  {
    for (Schema s : schemas.values())
      if (java.util.Arrays.equals(s.id, id))
        return s.text;
    return null;
  }

  /**
   * dbms_csx_int.getVocabularyFromToken: the vocabulary of a namespace, which gets an id the
   * first time it is asked for.
   */
  synchronized byte[] vocabularyFromToken(String uri) throws SQLException
  {
    if (uri == null)
      throw new SQLException("no token given");
    return vocabulary(namespaceId(uri));
  }

  /**
   * dbms_csx_int.getVocabulary: the vocabulary of a namespace id, or null (NULL) for an unknown id.
   */
  synchronized byte[] vocabulary(long nsid) throws SQLException
  {
    String uri = nsUris.get(nsid);
    if (uri == null)
      return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // section start (version 1, no schema, names inlined), document without declaration
    out.write(0x9f);
    out.write(0x01);
    out.write(0x42);
    out.write(0x9e);
    out.write(0x00);
    out.write(0x00);
    out.write(0x00);
    writeDefinition(out, uri, nsid, -1, false);
    List<QNameEntry> names = qnames.get(nsid);
    if (names != null)
      for (QNameEntry q : names)
        writeDefinition(out, q.local, nsid, q.id, q.attr);
    out.write(0xa0);
    return out.toByteArray();
  }

  /**
   * A namespace definition (qid -1) or a qname definition, 4-byte ids, 1 or 2 byte lengths.
   */
  private static void writeDefinition(ByteArrayOutputStream out, String s, long nsid, long qid, boolean attr)
  {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    boolean l1 = b.length <= 0xFF;
    if (qid < 0)
      out.write(l1 ? 0xae : 0xaf);
    else
      out.write(l1 ? 0xb4 : 0xb5);
    if (!l1)
      out.write(b.length >>> 8);
    out.write(b.length & 0xFF);
    if (qid >= 0)
    {
      out.write(attr ? 1 : 0);
      write4(out, qid);
    }
    write4(out, nsid);
    out.write(b, 0, b.length);
  }

  private static void write4(ByteArrayOutputStream out, long v)
  {
    out.write((int)(v >>> 24) & 0xFF);
    out.write((int)(v >>> 16) & 0xFF);
    out.write((int)(v >>> 8) & 0xFF);
    out.write((int)v & 0xFF);
  }

  private long namespaceId(String uri)
  {
    Long id = nsIds.get(uri);
    if (id == null)
    {
      id = nextNamespaceId++;
      nsIds.put(uri, id);
      nsUris.put(id, uri);
    }
    return id;
  }

  private long qnameId(long nsid, String local, boolean attr)
  {
    List<QNameEntry> names = qnames.get(nsid);
    if (names == null)
    {
      names = new ArrayList<QNameEntry>();
      qnames.put(nsid, names);
    }
    for (QNameEntry q : names)
      if (q.local.equals(local) && q.attr == attr)
        return q.id;
    QNameEntry q = new QNameEntry();
    q.id = nextQNameId++;
    q.local = local;
    q.attr = attr;
    names.add(q);
    return q.id;
  }
}
