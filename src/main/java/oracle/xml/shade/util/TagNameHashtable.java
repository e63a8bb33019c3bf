/*
 * Gives each distinct tag text a single TagName record, using the same fixed, chained table and
 * hash as StringHashtable. Repeated lookups of equal text return the same object. The TagName
 * splits the tag at a colon position into interned prefix and local name. The String overload
 * finds the first ':' itself, while the char overload takes the column from the caller.
 */
package oracle.xml.shade.util;

/*
 * This is a TagName Hash Table class.
 */

public class TagNameHashtable
{
   /**
    * Fixed at construction. The capacity must be positive, or the % in create throws
    * ArithmeticException.
    */
   private final TagName[] entries;

   public TagNameHashtable()
   {
      this(100);
   }

   public TagNameHashtable(int capacity)
   {
      entries = new TagName[capacity];
   }

   public TagName create(String tag)
   {
      int count = tag.length();
      TagName entry;

      char [] buffer = new char[count];
      tag.getChars(0, count, buffer, 0);

         // calculate hash code

         int hash = 0;

         for (int n = 0, offset = 0; n < count; n++)
         {
            hash = (hash * 31) + buffer[offset++];
         }

         int index = (hash & 0x7FFFFFFF) % entries.length;

         for (entry = entries[index]; entry != null; entry = entry.next)
         {
            if ((entry.hash == hash) && (entry.keyChars.length == count))
            {
               // Compare two char[]

               char[] chars = entry.keyChars;

               int n;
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

                  return entry;
               }
            }
         }

         String key = tag.intern();
         // column is the position just after the ':' (0 when there is none)
         int column = key.indexOf(':') + 1;

         // The buffer built above becomes the entry's keyChars and is used for all later
         // comparisons.
         entry = new TagName(key, buffer, column, hash);

         // put entry into hashtable

         entry.next = entries[index];
         entries[index] = entry;

         return entry;
   }

   /**
    * column is used as given and is not checked against the buffer. On a hit, the stored entry is
    * returned with its original split, whatever column is passed now.
    */
   public TagName create(char [] buffer, int off, int column, int count)
   {
         // calculate hash code

         int hash = 0;

         for (int n = 0, offset = off; n < count; n++)
         {
            hash = (hash * 31) + buffer[offset++];
         }

         int index = (hash & 0x7FFFFFFF) % entries.length;

         TagName entry;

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

                  return entry;
               }
            }
         }

         char [] keyChars = new char[count];
         System.arraycopy(buffer, off, keyChars, 0, count);

         String key = new String(keyChars, 0, count).intern();
         entry  = new TagName(key, keyChars,
                                   column, hash);

         // put entry into hashtable

         entry.next = entries[index];
         entries[index] = entry;

         return entry;
   }

  public static class TagName {
    final int hash;
    final int column;
    final String tag;
    final char[] keyChars;
    final String prefix;
    final String localName;
    TagName next;

    TagName(String tag, char[] buffer, int column, int hash) {
      this.tag = tag;
      this.column = column;
      this.keyChars = buffer;
      this.hash = hash;
      // For "xsl:template", column is 4: prefix takes chars 0 to 2 ("xsl") and localName takes
      // chars 4 to the end ("template"). With column 0, prefix is "" and localName is the whole
      // tag.
      if (column > 0) {
        this.prefix = new String(buffer, 0, column - 1).intern();
        this.localName = new String(buffer, column, buffer.length - column).intern();
      }
      else {
        this.prefix = "";
        this.localName = tag;
      }
    }
    public String getTag() {
      return tag;
    }
    public String getPrefix() {
      return prefix;
    }
    public String getLocalName() {
      return localName;
    }
    /**
     * Returns the stored array itself. Writing into it changes the characters that later lookups
     * compare against.
     */
    public char[] getTagChars () {
      return keyChars;
    }
  }
}
