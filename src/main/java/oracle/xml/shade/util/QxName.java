package oracle.xml.shade.util;

import javax.xml.shade.namespace.QName;

public class QxName extends QName 
{ 
    private String prefix;
    private String qname;
    
    // The local part cannot be null.
    public QxName(String nsUri, String localPart)
    {
     // Both parts are interned, so a null namespace URI or local part throws NullPointerException
     // here.
     super(nsUri.intern(), localPart.intern());
     prefix = null; 
    }
    
    public QxName(String nsUri, String localPart, 
                  String qualifier, String qname) {
       super(nsUri.intern(), localPart.intern());
       // The qname must not be null, since it is interned; a null qualifier leaves no prefix.
       this.prefix = qualifier == null ? null : qualifier.intern();
       this.qname = qname.intern();
    }

    /**
     * qname can be more frequently used then prefix, and may be different
     * from prefix + local name combo ? so calculate prefix here instead
     * of in constructor.
     * @return prefix as String
     */
    @Override
    public String getPrefix() 
    {
      // The prefix is derived from the qname lazily, only when the first constructor left it unset
      // and a qname exists.
      if (prefix == null && qname != null) {
        prefix = XMLUtil.getPrefix(qname);
      }
      return prefix;
    }
   
   /**
     * Only reference returned  points to the same QxName is the original prefix
     * is the give prefix, avoiding possible excessive internalization, if QxName
     * has been widely used.
     * otherwise returns new QxName , maybe pointing to a string which doesn't point
     * to any QxName instance if e.g. invalidate prefix is used which has never
     * been correctly set as prefix or prefix connected to namespace
     * @param  s new prefix string
     * @return QxName
     */
    public QxName setPrefix(String s)
    {
       // A null s throws here before the later null check is reached. Any empty string counts
       // as no prefix.
       if (s.equals(getPrefix()))
           return this;
       String qualified;
       if (s == null || s.isEmpty())
           qualified = getLocalPart();
       else 
           qualified = s + ":" + getLocalPart();
       // Goes through the shared table, so the result may be an existing instance rather than a
       // new one.
       return QxNameHash.create(getNamespaceURI(), 
                                getLocalPart(), s, qualified);
    }
    
    public String getQName()
    {
       if (qname == null)
       {
          // The "" test is a reference comparison, so a non-interned empty prefix still gives ":"
          // plus the local part.
          if (prefix == null || prefix == "")
            qname =  getLocalPart();
          else
            qname = prefix + ":" + getLocalPart();
       }
       return qname;
    }
    
    // equals is a problem here, since super class's equals
    // is to compare with QName only, i.e. equals(Object obj)
    
    public boolean equals(String nsUri, String localPart)
    {
       // Compares only the URI and local part and ignores the prefix. A null nsUri gives false.
       return getNamespaceURI().equals(nsUri) && getLocalPart().equals(localPart);
    }

}
