package oracle.xml.shade.binxml;

/**
 * BinXMLVocabId class contains binary XML vocab id
 *
 *
 */

public class BinXMLVocabId {

   /**
    * Raw identifier bytes. BinXMLVocabId does not override equals, so Hashtable keys compare by
    * instance, not by content.
    */
   byte[] vocabID;
   
   /**
    *    
    * Returns byte array 
    *
    * @return byte[]
    */

   byte[] getVocabID(){
       return vocabID;
   }

   /**
    * Sets the vocabulary ID of the BinXML schema sent as byte array.
    * @param id raw bytes containing the vocid
    */
   public void setVocabID(byte[] id){
       vocabID = id;
   }

}
