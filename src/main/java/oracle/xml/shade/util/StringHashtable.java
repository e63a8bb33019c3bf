/*
 * Maps a String or a char range to one canonical interned String per distinct content, using a
 * fixed array of chained entries that never grows or removes entries. Each create computes the
 * same 31-based hash as String.hashCode. It picks a bucket by clearing the sign bit and taking the
 * remainder by capacity, and matches on stored hash, length and every character. On a miss it
 * interns the text and pushes a new entry at the bucket head.
 */
package oracle.xml.shade.util;

public class StringHashtable
{
   private final Entry[] entries;

   public StringHashtable()
   {
      this(100);
   }

   /**
    * capacity must be positive: with 0, the % in create throws ArithmeticException. Chains grow
    * without limit, since the array never resizes.
    */
   public StringHashtable(int capacity)
   {
      entries = new Entry[capacity];
   }

   public String create(String str)
   {
      int count = str.length();
      Entry entry;

      char [] buffer = new char[count];
      str.getChars(0, count, buffer, 0);

      // calculate hash code

      int hash = 0;

      for (int n = 0, offset = 0; n < count; n++)
      {
         hash = (hash * 31) + buffer[offset++];
      }

      // Clearing the sign bit keeps the index non-negative: a hash of -1 becomes 2147483647, which
      // falls in bucket 47 of 100.
      int index = (hash & 0x7FFFFFFF) % entries.length;

      for (entry = entries[index]; entry != null; entry = entry.next)
      {
         if ((entry.hash == hash) && (entry.keyChars.length == count))
         {
            // Compare two char[]

            char[] chars = entry.keyChars;

            int n;
            // Compares from the last character down. n ends at -1 only if every character matched,
            // and at once for an empty string.
            for (n = count; --n >= 0;)
            {
               if (buffer[n] != chars[n])
               {
                  break;
               }
            }

            if (n < 0)
            {
               // Equal

               return entry.key;
            }
         }
      }

      String key = str.intern();

      entry = new Entry(key, buffer, hash);

      // put entry into hashtable

      entry.next = entries[index];
      entries[index] = entry;

      return key;
   }

   public String create(char [] buffer, int off, int count)
   {
      // calculate hash code

      int hash = 0;

      for (int n = 0, offset = off; n < count; n++)
      {
         hash = (hash * 31) + buffer[offset++];
      }

      int index = (hash & 0x7FFFFFFF) % entries.length;

      Entry entry;

      for (entry = entries[index]; entry != null; entry = entry.next)
      {
         if ((entry.hash == hash) && (entry.keyChars.length == count))
         {
            // Compare two char[]

            char[] chars = entry.keyChars;

            int n;
            for (n = count; --n >= 0;)
            {
               if (buffer[off + n] != chars[n])
               {
                  break;
               }
            }

            if (n < 0)
            {
               // Equal

               return entry.key;
            }
         }
      }

      char [] keyChars = new char[count];
      // The entry keeps its own copy, so later writes to the caller's buffer do not change the
      // stored characters.
      System.arraycopy(buffer, off, keyChars, 0, count);

      String key = new String(keyChars, 0, count).intern();

      entry  = new Entry(key, keyChars, hash);

      // put entry into hashtable

      entry.next = entries[index];
      entries[index] = entry;

      return key;
   }

   class Entry
   {
     final int hash;
     final String key;
     final char[] keyChars;
     Entry next;

     Entry(String key, char[] keyChars, int hash)
     {
       this.key = key;
       this.keyChars = keyChars;
       this.hash = hash;
     }
   }
}
