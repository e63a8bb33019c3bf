/*
 * Maps int keys to an Object or an int in a fixed array of buckets, each a singly linked chain of
 * Entry nodes; the bucket count never grows. Every accessor picks the bucket from the key's
 * absolute value modulo the array length, then walks the chain comparing keys. get and put use an
 * entry's object slot, getInt and putInt its int slot, over the same entries.
 */
package oracle.xml.shade.util;

/** HashInt is suitable for maintaining association between Objects or their index numbers
  * Restriction: key value has to be always an int.
*/
public class HashInt {

  private Entry[] entries;
  public HashInt() {
    this(513);
  }

  public HashInt(int size) {
    entries = new Entry[size];
  }

  public Object get(int key) {
    int hashKey;
    // Negative keys are negated before the modulo; with 513 buckets, keys 514 and -1027 both land
    // in bucket 1.
    if(key<0) {
      hashKey = -key%entries.length;
    } else {
      hashKey = key%entries.length;
    }
    Entry slot = entries[hashKey];
    if(slot != null) {
      do {
        if(slot.key == key) {
          return slot.objVal;
        }
	slot = slot.next;
      } while (slot != null);
    }
    // null means the key is absent or was stored only through putInt.
    return null;
  }

  public Object put(int key, Object val) {
    int hashKey;
    if(key<0) {
      hashKey = -key%entries.length;
    } else {
      hashKey = key%entries.length;
    }
    Entry slot = entries[hashKey];
    if(slot == null) {
      slot = new Entry(key, val);
      entries[hashKey] = slot;
      return null;
    }
    do {
      if(slot.key == key) {
        Object oldValue = slot.objVal;
	slot.objVal = val;
	return oldValue;
      }
      slot = slot.next;
    } while (slot != null);

    // Not found. So insert a new.
    slot = new Entry(key, val);
    // New entries go on the chain's head, so the newest key is found first.
    slot.next = entries[hashKey];
    entries[hashKey] = slot;
    return null;
  }

  public int getInt(int key) {
    int hashKey;
    if(key<0) {
      hashKey = -key%entries.length;
    } else {
      hashKey = key%entries.length;
    }
    Entry slot = entries[hashKey];
    if(slot != null) {
      do {
        if(slot.key == key) {
          return slot.intVal;
        }
	slot = slot.next;
      } while (slot != null);
    }
    // -1 marks an absent key, as putInt's return marks an insert.
    return -1;
  }

  public int putInt(int key, int val) {
    int hashKey;
    if(key<0) {
      hashKey = -key%entries.length;
    } else {
      hashKey = key%entries.length;
    }
    Entry slot = entries[hashKey];
    if(slot == null) {
      slot = new Entry(key, val);
      entries[hashKey] = slot;
      return -1;
    }
    do {
      if(slot.key == key) {
        int oldValue = slot.intVal;
	slot.intVal = val;
	return oldValue;
      }
      slot = slot.next;
    } while (slot != null);

    // Not found. So insert a new.
    slot = new Entry(key, val);
    slot.next = entries[hashKey];
    entries[hashKey] = slot;
    return -1;
  }

  class Entry {
    Object objVal;
    int intVal;
    int key;
    Entry next;
    Entry(int k, Object v) {
      objVal = v; key = k;
    }
    Entry(int k, int v) {
      intVal = v; key = k;
    }
  }
}
