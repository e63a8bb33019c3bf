/*
 * Keeps one shared QxName per (qualified name, namespace) pair in a static chained hash table
 * keyed by the qualified name's String hashCode. Each name is held through a WeakReference, so
 * unused names can be collected. create first searches the bucket without locking and optionally
 * validates the name. Under the refQueue lock it rechecks the bucket head and pushes a new entry
 * onto the chain. When the entry count reaches the table length, rehash unlinks collected entries
 * and doubles the table if it is still full. The length stays a power of two, so hash & (length-1)
 * selects a bucket.
 */
package oracle.xml.shade.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import org.w3c.shade.dom.DOMException;

/**
 * A factory pattern class which restricts the number of QxName instances
 */
public class QxNameHash 
{
  private QxNameHash() {}

  public static enum Validation {
      NOT_VALIDATE,
      VALIDATE,
      VALIDATENS
  };
  
  
  /**
   * @param nsUri - must not be null
   * @param localRef - qualified name
   * @return shared QxName instance
   */

  public static QxName create(String nsUri, String localRef) {
      String nullStr = null;
      // A null localRef makes the main create derive the local part and prefix from localRef
      // itself, which is passed as the qname.
      return create(nsUri,null, nullStr, localRef, Validation.NOT_VALIDATE);
  }

  public static QxName create(String nsUri, 
                              String localRef, 
                              String qualifier, 
                              String qname, 
                              Validation validation) throws DOMException
  {
    // qname and nsUri must be non-null. The hash selects the bucket and is stored in the entry for
    // a cheap first comparison.
    int domHashkey = qname.hashCode();   
    // get the entry slot
    int idx = (domHashkey & (length - 1));
    // search the slot for the entry    
    WeakValue entry = (WeakValue)hashMap[idx];
    // Entries whose QxName was collected return null from get() and are skipped here. Only rehash
    // unlinks them.
    while (entry != null)
    {
        // check hashkey first because it is faster
        if (domHashkey == entry.hashcode) {
            QxName eqx = (QxName)entry.get();
            if (eqx != null) {
                String s =  eqx.getQName();
                // comparing ref first, then contents
                if (qname == s || qname.equals(s)) {
                    s = eqx.getNamespaceURI();
                    // comparing ref here
                    // although namespace for name in its scope is always
                    // interned, return value for xsd may not be 
                    // interned.
                    if (nsUri == s || nsUri.equals(s)) {
                        return eqx;
                    }
                }
            }
        }
        entry = entry.next;
    }
          
    if (validation == Validation.VALIDATENS)
      XMLUtil.validateQualifiedName(nsUri, qname);
    else if (validation == Validation.VALIDATE)
      XMLUtil.validateQualifiedName(qname);
    
    // refQueue serves only as the lock object here. The recheck looks at the bucket head only,
    // which is where a concurrent insert puts its entry.
    synchronized(refQueue)
    {
      // check one more time for multithread safety
      entry = (WeakValue)hashMap[idx];
      if (entry != null){
       QxName eqx = (QxName)entry.get();
       
       if (domHashkey == entry.hashcode && eqx != null 
                && qname.equals(eqx.getQName()) && nsUri.equals(eqx.getNamespaceURI())) {
                   return eqx;
           }
       }
       
       if (localRef == null) {
           localRef = XMLUtil.getRawLocalName(qname);
           qualifier = XMLUtil.getRawPrefix(qname);
       }
       QxName qx = new QxName(nsUri, localRef, 
                              qualifier, qname);
       
       entry = new WeakValue(domHashkey, qx);
       
       entry.next = (WeakValue)hashMap[idx];
       hashMap[idx] =  entry;
       size++;
       // The load factor is 1: with length 1024, the insert that brings size to 1024 triggers
       // rehash.
       if (size >= length)
         rehash();
       
       return qx;
    }
  }
  
  public static QxName create(String ns, String name, 
                              String prefix, String qualified)
  {
    return create(ns, name, prefix, qualified, Validation.NOT_VALIDATE); 
  }
 
  
  public static QxName create(String nsUri, String localName, String prefix)
  {
    String qname;
    if (prefix == null || prefix.equals(""))
      qname = localName;
    else
      qname = prefix + ":" + localName;
    return create(nsUri, localName, prefix, qname, Validation.NOT_VALIDATE); 
  }
  
  /**
   * Drops cleared entries and doubles the table if it is still full.
   * Called while holding the refQueue lock.
   */
  private static void rehash()
  {
    // First pass: unlink entries whose referent is gone and decrement size. prev stays on the last
    // entry that was kept.
    for (int i=0; i < length; i++)
    { 
      WeakValue entry = (WeakValue)hashMap[i];
      WeakValue prev = null; 

      while (entry != null)
      {
        if (entry.get() == null)
        {
          if (prev != null)
            prev.next = entry.next;
          else 
            hashMap[i] = entry.next;
          size--;
        } else {
          prev = entry;
        }     
        entry = entry.next; 
      }
    }
    if (QxNameHash.size >= length)
    {
    // Doubling moves an entry either nowhere or from bucket i to i+length. For example, hashcode
    // 1030 goes from bucket 6 to bucket 1030. Moved entries land at indexes of length or more,
    // which this loop over i < length never revisits.
    int nlength = length * 2;
    
    WeakValue[] nmap = new WeakValue[nlength];
    System.arraycopy(hashMap, 0, nmap, 0, length);
    
    for (int i=0; i < length; i++)
    { 
      WeakValue entry = nmap[i];
      WeakValue prev = null;
      while (entry != null)
      {  
        int ni = entry.hashcode & (nlength - 1);
        if (ni != i) {
          if (prev == null)
            nmap[i] = entry.next;
          else
            prev.next = entry.next;

          entry.next = (WeakValue)nmap[ni];
          nmap[ni] = entry;

          // After unlinking, the walk resumes at the unlinked entry's successor: prev.next, or the
          // new bucket head.
          if (prev != null)
            entry = prev.next;
          else
            entry = nmap[i];
        }
        else {
          prev = entry;          
          entry = entry.next;
        }
      }
    }   
    
    hashMap = nmap;    
    length = nlength;
    
    }
  }
  
  static class WeakValue extends WeakReference
  {
    WeakValue next; 
    int hashcode;
    WeakValue(Object entry) { 
       super(entry);
    }
    WeakValue(int hashcode, Object entry) {
      super(entry);
      this.hashcode = hashcode;
    }
  }
  
  private static int length = 1024;
  /**
   * Counts inserted entries, including ones collected since, until a rehash pass subtracts them.
   */
  private static float size = 0;
  private static WeakValue[] hashMap = new WeakValue[length];
  private static ReferenceQueue refQueue = new ReferenceQueue();
}
