/*
 * Expands a compressed page of node records into an 8192-byte buffer of fixed 32-byte slots, one
 * slot per record. Page 0 is copied unchanged. Every other page is walked record by record: the
 * low nibble of each header byte picks a per-kind method, which fills one slot and returns the
 * next read position. Each per-kind method copies the header byte to slot offset 0 and reads one
 * or two flag bytes. It then passes bit fields from those flags to three address writers, which
 * copy or rebuild address bytes and report how many input bytes they consumed. The writers must be
 * called in the order the fields appear in the compressed record, since each read starts where the
 * previous one ended.
 */
package oracle.xml.shade.xti;

public class XTIDecompressor implements XTIConstants {

  static byte[] uncompressXTINPage(byte[] arr, int pageNumber)
    throws XTIException {
    // The output holds 256 slots of 32 bytes. Being freshly allocated, it is all zero, so any slot
    // or slot byte the decoders do not write stays zero.
    byte[] xtinArr = new byte[8192];
    int posInArr = 0;
    int posInXTINArr = 0;
    boolean boolVar = true;
    
    // Page 0 is stored uncompressed and fills only the first 4096 bytes of the result.
    if(pageNumber == 0) {
      decompressRootPage(arr, xtinArr);
      return xtinArr;
    }
    // the low nibble of each node's first byte holds the node type
    while ((posInArr < 4096) && boolVar) {
      if ((arr[posInArr] & 0x0F) == 9) {
        posInArr =
            decompressDocumentFragment(arr, xtinArr, posInArr, posInXTINArr,
                                       pageNumber);
      } else if ((arr[posInArr] & 0x0F) == 2) {
        posInArr =
            decompressAttributeNode(arr, xtinArr, posInArr, posInXTINArr,
                                    pageNumber);
      } else if ((arr[posInArr] & 0x0F) == 1) {
        posInArr =
            decompressElementNode(arr, xtinArr, posInArr, posInXTINArr,
                                  pageNumber);
      } else if ((arr[posInArr] & 0x0F) == 7) {
        posInArr =
            decompressPINode(arr, xtinArr, posInArr, posInXTINArr, pageNumber);
      } else if ((arr[posInArr] & 0x0F) == 11) {
        // Type 11 shares the document fragment layout with type 9.
        posInArr =
            decompressDocumentFragment(arr, xtinArr, posInArr, posInXTINArr,
                                       pageNumber);
      } else if (((arr[posInArr] & 0x0F) == 8) ||
                 ((arr[posInArr] & 0x0F) == 3) ||
                 ((arr[posInArr] & 0x0F) == 4)) {
        // Types 8, 3 and 4 all use the text layout.
        posInArr =
            decompressTextNode(arr, xtinArr, posInArr, posInXTINArr, pageNumber);
      } else
        boolVar = false;
      // The slot index advances once per record, so record n always lands at byte 32 * n. Once an
      // unknown nibble stops the loop, the remaining slots stay zero.
      posInXTINArr++;
    }
    return xtinArr;
  }

  static void decompressRootPage(byte[] uncompressBuffer, byte[] buf) {    
    // Exactly 4096 bytes are copied, so the source must hold at least that many, and the second
    // half of buf is left untouched.
    System.arraycopy(uncompressBuffer, 0, buf, 0, 4096);
  }

  /**
   * Reads a header byte and one flag byte whose low two bits select the encoding of a single link
   * written at slot offset 12; the other six flag bits are dropped. For example, flags 0x01 gives
   * a record of 1 + 1 + 2 = 4 bytes.
   */
  static int decompressDocumentFragment(byte[] uncompressBuffer,
                                        byte[] buf, int posInArr,
                                        int posInXTINArr, int pageNumber) {
    // A zero header byte consumes one byte and writes nothing to the slot.
    if (uncompressBuffer[posInArr] == 0) {
      posInArr++;
      return posInArr;
    }            
    buf[(32 * posInXTINArr) + 0] =
        uncompressBuffer[posInArr++];
    
    byte flags = (byte)(uncompressBuffer[posInArr++] & 0x03);                 
    
    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr,
                                    12, flags,
                                    pageNumber);
           
    return posInArr;
  }

  /**
   * Attribute record layout: the high nibble of flags picks the XTIC address in slot bytes 4-11,
   * flags bits 3-2 pick the text address at 12-19, and flags bits 1-0 and flags1 bits 4-3 pick the
   * links at 20 and 24.
   */
  static int decompressAttributeNode(byte[] uncompressBuffer, byte[] buf,
                                     int posInArr, int posInXTINArr,
                                     int pageNumber) {
    if (uncompressBuffer[posInArr] == 0) {
      posInArr++;
      return posInArr;
    }            
    
    buf[(32 * posInXTINArr) + 0] =
        uncompressBuffer[posInArr++];
    
    byte flags = uncompressBuffer[posInArr++];
    
    byte flags1 = uncompressBuffer[posInArr++];
    
    // The XTIC writer takes an absolute byte offset (slot index times 32), whereas
    // writeXTINAddress takes the slot index and multiplies internally.
    posInArr =
        posInArr + writeXTICAddress(uncompressBuffer, buf, posInArr,
                                    32 * posInXTINArr,
                                    (byte)((flags & 0xF0) >> 4));


    posInArr =
        posInArr + writeXTICTextAddress(uncompressBuffer, buf, posInArr,
                                        (32 * posInXTINArr) + 12,
                                        (byte)((flags & 0x0C) >> 2));


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr,
                                    20, (byte)(flags & 0x03),
                                    pageNumber);


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr,
                                    24, (byte)((flags1 & 0x18) >> 3),
                                    pageNumber);

    // The low three bits of flags1 are the namespace flag byte, stored at slot offset 29.
    buf[(32 * posInXTINArr) + 29] =
        (byte)(flags1 & 0x07);
    return posInArr;
  }

  /**
   * Element record layout: flags bits 5-3 pick the XTIC encoding, flags bits 1-0 the link at 12,
   * and the four bit pairs of flags2, high to low, the links at 16, 20, 24 and 28. For example,
   * flags 0x2B gives XTIC type 5 (six bytes) and a four-byte link at 12. flags2 0xE4 gives types
   * 3, 2, 1 and 0, so those links read 4, 4, 2 and 0 bytes.
   */
  static int decompressElementNode(byte[] uncompressBuffer, byte[] buf,
                                   int posInArr, int posInXTINArr,
                                   int pageNumber) {        
    if (uncompressBuffer[posInArr] == 0) {
      posInArr++;
      return posInArr;
    }            
    buf[(32 * posInXTINArr) + 0] =
        uncompressBuffer[posInArr++];
    
    byte flags = uncompressBuffer[posInArr++];          
    
    
    byte flags2 = uncompressBuffer[posInArr++];    
                
    posInArr =
        posInArr + writeXTICAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr * 32,
                                    (byte)((flags & 0x38) >> 3));


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 12,
                                    (byte)(flags & 0x03),
                                    pageNumber);


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 16,
                                    (byte)((flags2 & 0xC0) >> 6),
                                    pageNumber);    

    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 20,
                                    (byte)((flags2 & 0x30) >> 4),
                                    pageNumber);    

    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 24,
                                    (byte)((flags2 & 0x0C) >> 2),
                                    pageNumber);
    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr,
                                    28,
                                    (byte)(flags2 & 0x03),
                                    pageNumber);        

    return posInArr;
  }

  /**
   * The whole first flag byte, not a bit field, selects the XTIC encoding. flags1 bits 5-4, 3-2
   * and 1-0 drive the links at 16, 20 and 24. Slot bytes 12-15 are never written, so they stay
   * zero.
   */
  static int decompressPINode(byte[] uncompressBuffer, byte[] buf,
                              int posInArr, int posInXTINArr, int pageNumber) {
    if (uncompressBuffer[posInArr] == 0) {
      posInArr++;
      return posInArr;
    }            
    
    buf[(32 * posInXTINArr) + 0] =
        uncompressBuffer[posInArr++];
    
    byte flags = uncompressBuffer[posInArr++];        
    
    byte flags1 = uncompressBuffer[posInArr++];
    
    posInArr =
        posInArr + writeXTICAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr * 32,
                                    flags);


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 16,
                                    (byte)((flags1 & 0x30) >> 4),
                                    pageNumber);


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 20,
                                    (byte)((flags1 & 0x0C) >> 2),
                                    pageNumber);


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 24,
                                    (byte)(flags1 & 0x03),
                                    pageNumber);

    return posInArr;
  }

  /**
   * A text record has a single flag byte. Its top two bits set the length of the text address
   * copied into slot bytes 4-11, and the three lower bit pairs drive the links at 16, 20 and 24.
   */
  static int decompressTextNode(byte[] uncompressBuffer, byte[] buf,
                                int posInArr, int posInXTINArr, int pageNumber) {
    if (uncompressBuffer[posInArr] == 0) {
      posInArr++;
      return posInArr;
    }            
    
    buf[(32 * posInXTINArr) + 0] =
        uncompressBuffer[posInArr++];
    
    byte flags = uncompressBuffer[posInArr++];           

    posInArr =
        posInArr + writeXTICTextAddress(uncompressBuffer, buf, posInArr,
                                        (32 * posInXTINArr) + 4,
                                        (byte)((flags & 0xC0) >> 6));


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 16,
                                    (byte)((flags & 0x30) >> 4),
                                    pageNumber);


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 20,
                                    (byte)((flags & 0x0C) >> 2),
                                    pageNumber);


    posInArr =
        posInArr + writeXTINAddress(uncompressBuffer, buf, posInArr,
                                    posInXTINArr, 24,
                                    (byte)(flags & 0x03),
                                    pageNumber);

    return posInArr;
  }

  // addrType: 0 no link, 1 offset within this page, 2 page difference plus offset, 3 full address
  static int writeXTINAddress(byte[] uncompressBuffer, byte[] buf,
                              int posInArr, int posInXTINArr, int addr,
                              byte addrType, int pageNumber) {
      
      int o;
      // o is the slot's byte offset; addr is added to it to reach the four-byte field.
      o = posInXTINArr * 32;
      // Type 0 consumes no input, so the field keeps its earlier contents, which are zero in a
      // fresh buffer.
      if (addrType == 0) {
        return 0;
      } else if (addrType == 1) {
        int value = XTIUtil.byteArrayToShort(uncompressBuffer, posInArr);
        posInArr += 2;

        // A same-page link puts the current page above the low byte. For example, page 5 with a
        // stored 0x0012 gives (5 << 8) | 0x12 = 0x512.
        value = pageNumber << 8 | value;
        // The four bytes XTIUtil.intToByteArray returns are written to slot offsets addr to addr +
        // 3.
        byte[] value_arr = XTIUtil.intToByteArray(value);
        for (int i = 0; i < 4; i++) {
          buf[o + addr + i] = value_arr[i];
        }
        return 2;
      } else if (addrType == 2) {
        byte diff_hi = uncompressBuffer[posInArr++];
        byte diff_low = uncompressBuffer[posInArr++];

        int new_page_num = 0;
        // The first byte counts pages back, minus one, and the second is the slot; the last two
        // bytes repeat the distance and are skipped, but count as read. For example, page 10 with
        // diff_hi 2 gives page 7.
        new_page_num = pageNumber - (diff_hi + 1);
        int value = 0;
        // diff_low is masked with 0xFF so that a byte of 128 or more adds its unsigned value
        // instead of sign-extending over the page bits. With page 7 and diff_low 0x40, the stored
        // value is (7 << 8) | 0x40 = 1856.
        value = new_page_num << 8 | (diff_low & 0xFF);
        byte[] value_arr = XTIUtil.intToByteArray(value);
        for (int i = 0; i < 4; i++) {
          buf[o+ addr + i] = value_arr[i];
        }
        return 4;
      } else if (addrType == 3) {

        // A full address is copied verbatim into the four field bytes, in stream order.
        buf[o + addr++] =uncompressBuffer[posInArr++];

        buf[o + addr++] =uncompressBuffer[posInArr++];

        buf[o + addr++] =uncompressBuffer[posInArr++];

        buf[o + addr] =uncompressBuffer[posInArr];
        return 4;
      }
      return 0;
    }

  /**
   * Copies an XTIC address of 2 to 8 bytes into fixed positions within slot bytes 4-11; the type
   * decides which positions receive bytes. Positions a type does not name keep their earlier
   * contents; for example, type 3 fills 6, 7, 10 and 11 and leaves 8-9 alone. Here posInXTINArr is
   * the slot's byte offset, not its index. The return value is the number of input bytes consumed.
   */
  static int writeXTICAddress(byte[] uncompressBuffer, byte[] buf,
                              int posInArr, int posInXTINArr, byte addrType) {
    if (addrType == 6) {
      buf[posInXTINArr + 4] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 5] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 6] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 7] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 8] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 9] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 10] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 11] = uncompressBuffer[posInArr];
      return 8;
    } else if (addrType == 5) {
      buf[posInXTINArr + 4] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 5] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 6] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 7] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 10] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 11] = uncompressBuffer[posInArr];
      return 6;
    } else if (addrType == 4) {
      buf[posInXTINArr + 6] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 7] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 8] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 9] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 10] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 11] = uncompressBuffer[posInArr];
      return 6;
    }  else if (addrType == 3) {
      buf[posInXTINArr + 6] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 7] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 10] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 11] = uncompressBuffer[posInArr];
      return 4;
    }  else if (addrType == 2) {
      buf[posInXTINArr + 8] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 9] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 10] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 11] = uncompressBuffer[posInArr];
      return 4;
    } else if (addrType == 1) {
      buf[posInXTINArr + 10] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 11] = uncompressBuffer[posInArr];
      return 2;
    }
    return -1;
  }

  /**
   * Copies a text address of 2, 4, 6 or 8 bytes (types 0 to 3) starting at the given absolute
   * offset. Unlike writeXTINAddress, type 0 still reads two bytes. Callers pass a value masked to
   * two bits, so every call takes one of the four branches.
   */
  static int writeXTICTextAddress(byte[] uncompressBuffer, byte[] buf,
                                  int posInArr, int posInXTINArr,
                                  byte addrType) {
    if (addrType == 3) {
      buf[posInXTINArr] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 1] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 2] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 3] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 4] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 5] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 6] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 7] = uncompressBuffer[posInArr];
      return 8;
    } else if (addrType == 2) {
      buf[posInXTINArr] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 1] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 2] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 3] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 4] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 5] = uncompressBuffer[posInArr];
      return 6;
    }  else if (addrType == 1) {
      buf[posInXTINArr] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 1] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 2] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 3] = uncompressBuffer[posInArr];
      return 4;
    } else if (addrType == 0) {
      buf[posInXTINArr] = uncompressBuffer[posInArr++];
      buf[posInXTINArr + 1] = uncompressBuffer[posInArr];
      return 2;
    }
    return 0;
  }

}
