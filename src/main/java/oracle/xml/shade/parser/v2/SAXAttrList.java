/*
 * Growable parallel-array store of attributes for the SAX AttributeList and typed-attribute
 * interfaces; attribute i's names, namespace, value, declared type index, specified flag and type
 * info sit at index i of each array. addAttr appends and doubles every array when full. reset only
 * zeroes count, so the arrays are reused. copy fills the list from another list. Getters by index
 * return "" (or null or false) outside 0..count-1, while lookups by name scan linearly and yield
 * -1 when the name is missing.
 */
package oracle.xml.shade.parser.v2;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.util.QxName;

import org.xml.shade.sax.AttributeList;

public class SAXAttrList implements AttributeList,TypedAttributes {
  String prefix[];
  String name[];
  String qname[];
  String namespace[];
  String values[];
  int attrType[];
  int typeid[];
  // whether attribute uses the default or is specified in the
  // infoset
  boolean specified[];
  QxName typename[];           
  /**
   * size is the capacity of every array and count is the number of attributes in use; slots past
   * count keep stale entries after reset.
   */
  int size;
  int count;

  public SAXAttrList(int i) {
    attrType = new int[i];
    specified = new boolean[i];
    values = new String[i];
    prefix = new String[i];
    name = new String[i];
    qname = new String[i];
    namespace = new String[i];
    typename = new QxName[i];
    typeid = new int[i];
    size = i;
    count = 0;
  }
  
  public void reset() {
    count = 0;
  }

  public void addAttr(String prefix, String name, String tqname, String value, 
		      boolean specified, int attrType) {
    // The namespace defaults to the empty string, which getExpandedName treats as no namespace.
    addAttr(prefix, name, tqname, value, specified, attrType, "");
  }
		      
  public void addAttr(String prefix, String name, String tqname, String value, 
		      boolean specified, int attrType, String namespace) {
    String oldPrefix[], oldName[], oldQname[], oldNamespace[], oldValues[];
    int oldAttrType[], oldTypeid[];
    boolean oldSpecified[];

    QxName oldTypename[];

    // When full, all nine arrays are doubled and their first count entries copied. For example, a
    // fifth attribute in a list of size 4 grows every array to 8.
    if(count >= size) {
      oldPrefix = this.prefix;
      oldName = this.name;
      oldQname = this.qname;
      oldNamespace = this.namespace;
      oldValues = this.values;
      oldAttrType = this.attrType;
      oldSpecified = this.specified;
      oldTypename = this.typename;
      oldTypeid = this.typeid;

      size *= 2;

      this.prefix = new String[size];
      this.name = new String[size];
      this.qname = new String[size];
      this.namespace = new String[size];
      this.values = new String[size];
      this.attrType = new int[size];
      this.specified = new boolean[size];
      this.typename = new QxName[size];
      this.typeid = new int[size];

      System.arraycopy(oldPrefix, 0, this.prefix, 0, count);
      System.arraycopy(oldName, 0, this.name, 0, count);
      System.arraycopy(oldQname, 0, this.qname, 0, count);
      System.arraycopy(oldNamespace, 0, this.namespace, 0, count);
      System.arraycopy(oldValues, 0, this.values, 0, count);
      System.arraycopy(oldAttrType, 0, this.attrType, 0, count);
      System.arraycopy(oldSpecified, 0, this.specified, 0, count);
      System.arraycopy(oldTypename,0, this.typename,0,count);
      System.arraycopy(oldTypeid,0, this.typeid,0,count);
    }

    // values are stored by reference, not copied
    this.prefix[count] = prefix;
    this.name[count] = name;
    this.qname[count] = tqname;
    this.values[count] = value;
    this.attrType[count] = attrType;
    this.specified[count] = specified;
    this.namespace[count] = namespace;

    // typename and typeid at this index are not set here; setTypeInfo fills them.
    count++;
  }  

  /**
   * Unlike the getters, this does not check the index; a value stored at count or above stays
   * invisible.
   */
  public void setValue(int i, String value) {
    values[i] = value;
  }

  /**
   * Linear scan by qualified name that returns the first match or -1.
   */
  int indexOf(String tqname) {
    for(int i = 0;i < this.count;i++)
      if(tqname.equals(qname[i]))
        return i;
    return -1;
  }
  
  /**
   * The pair set here is returned by getTypeName and getPrimitiveTypeId, which also leave the
   * index unchecked.
   */
  public void setTypeInfo(int idx, int tid, QxName type )
  { 
    typename[idx] = type; 
    typeid[idx] = tid;
  }

  public QName getTypeName(int i) { return typename[i];  }
 
  public int getPrimitiveTypeId(int i) { return typeid[i]; }
 
  //implement the attr list interface
  public int getLength() {
    return count;
  }
    
  public java.lang.String getName(int i) {
    if((i < 0) || (i >= count)) return "";
    return qname[i];
  }

  public java.lang.String getPrefix(int i) {
    if((i < 0) || (i >= count)) return "";
    return prefix[i];
  }

  public java.lang.String getQualifiedName(int i) {
    if((i < 0) || (i >= count)) return "";
    return qname[i];
  }

  public java.lang.String getNamespace(int i) {
    if((i < 0) || (i >= count)) return "";
    return namespace[i];
  }

  // returns namespace:localname, or just the local name when there is
  // no namespace
  public java.lang.String getExpandedName(int i) {
    if((i < 0) || (i >= count)) return "";
    String resName;
    // For namespace urn:a and local name x this gives urn:a:x; a null or empty namespace gives
    // just x.
    if(namespace[i]!=null && !namespace[i].equals(""))
      resName = namespace[i]+":"+name[i];
    else
      resName = name[i];

    return resName;
  }

  public java.lang.String getURI(int i) {
    if((i < 0) || (i >= count)) return "";
    return namespace[i];
  }

  public java.lang.String getLocalName(int i) {
    if((i < 0) || (i >= count)) return "";
    return name[i];
  }

  public java.lang.String getQName(int i) {
    if((i < 0) || (i >= count)) return "";
    return qname[i];
  }

  public java.lang.String getType(int i) {
    if((i < 0) || (i >= count)) return "";
    // attrType is an index into AttrDecl's table of declared type names.
    return AttrDecl.attrDeclTypes[attrType[i]];
  }

  public boolean isSpecified(int i) {
    if((i < 0) || (i >= count)) return false;
    return specified[i];
  }

  public java.lang.String getValue(int i) {
    if((i < 0) || (i >= count)) return null;
    return values[i];
  }

  /**
   * Local name and URI must both match exactly; attributes added without a namespace store "", so
   * they match the uri "".
   */
  public int getIndex (String uri,  String localName) { 
    for(int i = 0;i < count;i++)
      if( name[i].equals(localName) && namespace[i].equals(uri))
        return i;
    return -1;
  }

  public int getIndex (String qName) {
    for(int i = 0;i < count;i++)
      if( qname[i].equals(qName))
        return i;
    return -1;
  }

  /**
   * A missing name gives index -1, so the type lookups return "" and the value lookups return
   * null.
   */
  public java.lang.String getType (String uri,  String localName) {
    return getType(getIndex(uri, localName));
  }
  public java.lang.String getType (String qName) {
    return getType(getIndex(qName));
  }
  public java.lang.String getValue (String uri,  String localName) {
    return getValue(getIndex(uri, localName));
  }
  public java.lang.String getValue (String qName) {
    return getValue(getIndex(qName));
  }

  public void copy(SAXAttrList src) {
    // Arrays are reallocated only when their capacity is below the source's; otherwise they are
    // reused and only the first count slots are overwritten. The entries are copied as references,
    // so both lists share the same strings and type objects.
    if(size < src.size) {
      size = src.size;
      prefix = new String[size];
      name = new String[size];
      qname = new String[size];
      namespace = new String[size];
      values = new String[size];
      attrType = new int[size];
      specified = new boolean[size];
      typename = new QxName[size];
      typeid = new int[size];
    }
    count = src.count;
    System.arraycopy(src.prefix, 0, prefix, 0, count);
    System.arraycopy(src.name, 0, name, 0, count);
    System.arraycopy(src.qname, 0, qname, 0, count);
    System.arraycopy(src.namespace, 0, namespace, 0, count);
    System.arraycopy(src.values, 0, values, 0, count);
    System.arraycopy(src.attrType, 0, attrType, 0, count);
    System.arraycopy(src.specified, 0, specified, 0, count);
    System.arraycopy(src.typename, 0, typename, 0, count);
    System.arraycopy(src.typeid, 0, typeid, 0, count);
  }
}
