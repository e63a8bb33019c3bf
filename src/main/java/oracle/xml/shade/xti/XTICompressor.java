/*
 * Rewrites one page of fixed-size node records into a new 4096-byte page for a given level. Level
 * 0 is copied as is. Other levels are walked record by record, and each record goes to a packer
 * chosen by its type nibble. Each packer copies the header byte, reserves its code bytes, and
 * writes each field through writeXTINAddress, writeXTICAddress or writeXTICTextAddress. Those
 * writers return a code, which the packer stores in the code bytes and turns back into a length
 * with getCount or getTextCount. The output offset passes from packer to packer, so packed records
 * sit back to back without gaps.
 */
package oracle.xml.shade.xti;

/**
 * Packs 8192-byte node pages into 4096 bytes: each 32-byte node record becomes a header byte,
 * one or two bytes of size codes, then addresses of variable length.
 */
public class XTICompressor implements XTIConstants {

  /**
   * Returns a newly allocated page, so bytes after the last packed record stay zero. A record
   * whose first byte has low nibble 0 ends the scan, and so does any other unhandled type.
   */
  static byte[] compressXTINPage(byte[] inputPage, int lev) throws XTIException {
    byte[] outputPage = new byte[4096];
    int index = 0;
    int nodeType = 0;
    int compressedOffset = 0;
    int nodeRefType = 0;
    boolean cond = true;

    if (lev == 0) {
      compressRootPage(inputPage, outputPage);
      return outputPage;
    }

    index = 0;
    // Records are 32 bytes, so a page holds at most 256; the low 4 bits of the first byte give the
    // node type, and any other type ends the scan.
    while (index < XTIN_PAGE_SIZE && cond) {
      nodeType = inputPage[index] & 0x0F;

      // Types 9 and 11 share one layout, as do 3, 4 and 8. Each packer returns the offset just
      // past what it wrote, and the next record starts there.
      switch (nodeType) {
      case 9:
      case 11:
        compressedOffset = compressDocumentFragment(inputPage, outputPage, index, compressedOffset, lev);
        break;

      case 1:
        compressedOffset = compressElementNode(inputPage, outputPage, index, compressedOffset, lev);
        break;

      case 2:
        compressedOffset = compressAttributeNode(inputPage, outputPage, index, compressedOffset, lev);
        break;

      case 3:
      case 4:
      case 8:
        nodeRefType = (nodeType == 4) ? 0 : nodeRefType;
        compressedOffset = compressTextNode(inputPage, outputPage, index, compressedOffset, lev);
        break;

      case 7:
        compressedOffset = compressPINode(inputPage, outputPage, index, compressedOffset, lev);
        break;

      default:
        cond = false;
      }
      // The input step stays 32 bytes whatever the packed size, so input records remain aligned
      // while output records vary in length.
      index += 32;
    }
    return outputPage;
  }

  /**
   * Only the first 4096 bytes are copied, so a root page's content must lie in the first 4096
   * bytes of the input.
   */
  static void compressRootPage(byte[] inBuffer, byte[] outBuffer) {
    System.arraycopy(inBuffer, 0, outBuffer, 0, 4096);
  }

  /**
   * The packed record is a header byte, a code byte, then the link read from input offset 12. The
   * link is written at outptr + 2 before its code is known, and the code byte is filled in
   * afterwards. Example: a same-level link gives code 1 and a 4-byte record; a zero link gives 2
   * bytes.
   */
  static int compressDocumentFragment(byte[] inBuffer, byte[] outBuffer, int inptr, int outptr, int lev) {
    byte nodeRefType = 0;
    outBuffer[outptr] = inBuffer[inptr];
    nodeRefType = writeXTINAddress(inBuffer, outBuffer, inptr + 12, outptr + 2, lev);
    outptr++;
    outBuffer[outptr] = nodeRefType;
    outptr += getCount(nodeRefType) + 1;
    return outptr;
  }

  /**
   * Fields follow the header and two code bytes: name (8-byte field at input offset 4), value
   * (8-byte text field at 12), next link (20) and previous link (24). Code byte one holds the name
   * code in bits 4-6, the value code in bits 2-3 and the next code in bits 0-1. Code byte two
   * holds the previous code from bit 3, with input byte 29 OR'd in below it.
   */
  static int compressAttributeNode(byte[] inBuffer, byte[] outBuffer, int inptr, int outptr, int lev) {
    byte nameType = 0;
    byte valueType = 0;
    byte nextNodeType = 0;
    byte prevNodeType = 0;
    byte flags = 0;
    int tmp = outptr;

    outBuffer[outptr] = inBuffer[inptr];
    outptr += 3;

    nameType = writeXTICAddress(inBuffer, outBuffer, inptr + 4, outptr, lev);
    outptr += getCount(nameType);

    valueType = writeXTICTextAddress(inBuffer, outBuffer, inptr + 12, outptr, lev);
    outptr += getTextCount(valueType);

    nextNodeType = writeXTINAddress(inBuffer, outBuffer, inptr + 20, outptr, lev);
    outptr += getCount(nextNodeType);

    prevNodeType = writeXTINAddress(inBuffer, outBuffer, inptr + 24, outptr, lev);
    outptr += getCount(prevNodeType);

    flags = inBuffer[inptr + 29];

    outBuffer[tmp + 1] =
      (byte) (nameType << 4 |
	      valueType << 2 |
	      nextNodeType);

    outBuffer[tmp + 2] =
      (byte) (prevNodeType << 3 |
	      flags);

    return outptr;
  }

  /**
   * Fields are content (8-byte field at input offset 4), then links from offsets 12, 16, 20, 24
   * and 28. Code byte one holds the content code (up to 6) from bit 3 and the first-child code in
   * bits 0-2. Code byte two packs the remaining four 2-bit link codes, with the last-child code
   * highest.
   */
  static int compressElementNode(byte[] inBuffer, byte[] outBuffer, int inptr, int outptr, int lev) {
    byte cdataType = 0;
    byte firstChildType = 0;
    byte lastChildType = 0;
    byte nextNodeType = 0;
    byte prevNodeType = 0;
    byte nselectType = 0;
    int tmp = outptr;

    outBuffer[outptr] = inBuffer[inptr];
    outptr += 2;

    // Together with the step above, this skips three bytes: the header plus the two code bytes
    // that are filled in at the end.
    outptr++;
    cdataType = writeXTICAddress(inBuffer, outBuffer, inptr + 4, outptr, lev);
    outptr += getCount(cdataType);

    firstChildType = writeXTINAddress(inBuffer, outBuffer, inptr + 12, outptr, lev);
    outptr += getCount(firstChildType);

    lastChildType = writeXTINAddress(inBuffer, outBuffer, inptr + 16, outptr, lev);
    outptr += getCount(lastChildType);

    nextNodeType = writeXTINAddress(inBuffer, outBuffer, inptr + 20, outptr, lev);
    outptr += getCount(nextNodeType);

    prevNodeType = writeXTINAddress(inBuffer, outBuffer, inptr + 24, outptr, lev);
    outptr += getCount(prevNodeType);

    nselectType = writeXTINAddress(inBuffer, outBuffer, inptr + 28, outptr, lev);
    outptr += getCount(nselectType);

    outBuffer[tmp + 1] =
      (byte) (cdataType << 3 |
	      firstChildType);

    outBuffer[tmp + 2] =
      (byte) (lastChildType << 6 |
	      nextNodeType << 4 |
	      prevNodeType << 2 |
	      nselectType);

    return outptr;
  }

  /**
   * Same three-byte prefix as an element, but links are read from input offsets 16, 20 and 24.
   * Input bytes 12-15 are not carried over. Code byte one holds only the content code.
   */
  static int compressPINode(byte[] inBuffer, byte[] outBuffer, int inptr, int outptr, int lev) {
    byte cdataType = 0;
    byte firstChildType = 0;
    byte lastChildType = 0;
    byte nextNodeType = 0;
    int tmp = outptr;

    outBuffer[outptr] = inBuffer[inptr];
    outptr += 2;

    outptr++;
    cdataType = writeXTICAddress(inBuffer, outBuffer, inptr + 4, outptr, lev);
    outptr += getCount(cdataType);

    firstChildType = writeXTINAddress(inBuffer, outBuffer, inptr + 16, outptr, lev);
    outptr += getCount(firstChildType);

    lastChildType = writeXTINAddress(inBuffer, outBuffer, inptr + 20, outptr, lev);
    outptr += getCount(lastChildType);

    nextNodeType = writeXTINAddress(inBuffer, outBuffer, inptr + 24, outptr, lev);
    outptr += getCount(nextNodeType);

    outBuffer[tmp + 1] = cdataType;

    outBuffer[tmp + 2] =
      (byte) (firstChildType << 4 |
	      lastChildType << 2 |
	      nextNodeType);

    return outptr;
  }

  /**
   * The content uses the text form, whose codes 0-3 fit in two bits, so all four codes share one
   * code byte. Fields therefore start two bytes after the record start, not three.
   */
  static int compressTextNode(byte[] inBuffer, byte[] outBuffer, int inptr, int outptr, int lev) {
    byte cdataType = 0;
    byte firstChildType = 0;
    byte lastChildType = 0;
    byte nextNodeType = 0;
    int tmp = outptr;

    outBuffer[outptr] = inBuffer[inptr];
    outptr += 2;

    cdataType = writeXTICTextAddress(inBuffer, outBuffer, inptr + 4, outptr, lev);
    outptr += getTextCount(cdataType);

    firstChildType = writeXTINAddress(inBuffer, outBuffer, inptr + 16, outptr, lev);
    outptr += getCount(firstChildType);

    lastChildType = writeXTINAddress(inBuffer, outBuffer, inptr + 20, outptr, lev);
    outptr += getCount(lastChildType);

    nextNodeType = writeXTINAddress(inBuffer, outBuffer, inptr + 24, outptr, lev);
    outptr += getCount(nextNodeType);

    outBuffer[tmp + 1] =
      (byte) (cdataType << 6 |
	      firstChildType << 4 |
	      lastChildType << 2 |
	      nextNodeType);

    return outptr;
  }

  /**
   * Gives the byte length for a code from writeXTINAddress (0-3) or from writeXTICAddress (1-6).
   * The two code sets agree on 1-3, at 2, 4 and 4 bytes. Unknown codes count as 0.
   */
  private static int getCount(byte typ) {
    switch (typ) {
    case 1:
      return 2;

    case 2:
      return 4;

    case 3:
      return 4;

    case 4:
      return 6;

    case 5:
      return 6;

    case 6:
      return 8;

    case 0:
      return 0;
    }
    return 0;
  }

  /**
   * The top bit is masked off; bits 8 and up give a level, bits 0-7 a slot. Code 0 is a null link
   * (nothing written), 1 is a 2-byte slot on the same level, 2 is 4 bytes (distance minus 1, slot,
   * then distance minus 1 again as 2 bytes) for targets 1-128 levels above, 3 is the full 4 bytes.
   */
  static byte writeXTINAddress(byte[] inBuffer, byte[] outBuffer, int inptr, int outptr, int lev) {
    // With the top bit masked, a field holding only that bit counts as null. Code 3 copies the raw
    // bytes, so only that form keeps the top bit.
    int lnid = XTIUtil.byteArrayToInt(inBuffer, inptr) & 0x7FFFFFFF;
    int id = lnid >> 8;
    // Example with lev 3: a link at level 3 gives lv 0 and code 1. Level 1 gives lv 2, stored as 1
    // with code 2. Level 5 gives lv -2, which falls through to code 3.
    int lv = lev - id;
    byte[] tmp = null;
    short index = 0;

    if (lnid == 0)
      return 0;

    if (lv == 0) {
      index = (short) (lnid & 0xFF);
      tmp = XTIUtil.shortToByteArray(index);
      outBuffer[outptr] = tmp[0];
      outBuffer[outptr + 1] = tmp[1];
      return 1;
    }

    // lv is at most 128 here, so after subtracting 1 it is 0-127 and fits the signed byte cast.
    // The slot is the fourth input byte, copied unchanged.
    if (lv > 0 && lv <= 128) {
      if (lv >= 1)
	lv = lv - 1;
      outBuffer[outptr] = (byte) lv;
      outBuffer[outptr + 1] = inBuffer[inptr + 3];
      tmp = XTIUtil.shortToByteArray((short) lv);
      outBuffer[outptr + 2] = tmp[0];
      outBuffer[outptr + 3] = tmp[1];
      return 2;
    }

    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr] = inBuffer[inptr];
    return 3;
  }

  /**
   * Reads the 8-byte field as lo (its first four bytes) and hi (its last four) and returns the
   * first form that fits, trying the shortest first. The codes keep these input bytes: 1 keeps
   * 0-1, 2 keeps 0-3, 3 keeps 0-1 and 4-5, 4 keeps 0-5, 5 keeps 0-1 and 4-7, and 6 keeps all 8.
   */
  static byte writeXTICAddress(byte[] inBuffer, byte[] outBuffer, int inptr, int outptr, int lev) {
    int hi = XTIUtil.byteArrayToInt(inBuffer, inptr + 4);
    int lo = XTIUtil.byteArrayToInt(inBuffer, inptr);

    if (hi == 0 && lo <= 0x00FF) {
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr] = inBuffer[inptr];
      return 1;
    }

    // Example: hi 0 and lo 0x1234 fail the test above but pass this one, giving code 2 and four
    // bytes.
    if (hi == 0 && lo <= 0x000FFFF) {
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr] = inBuffer[inptr];
      return 2;
    }

    if (hi <= 0x00FF && lo <= 0x00FF) {
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      // inptr has already advanced by 2, so +2 and +3 reach the field's fifth and sixth bytes.
      outBuffer[outptr++] = inBuffer[inptr + 2];
      outBuffer[outptr] = inBuffer[inptr + 3];
      return 3;
    }

    if (hi <= 0x00FF) {
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr] = inBuffer[inptr];
      return 4;
    }

    if (lo <= 0x00FF) {
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr + 2];
      outBuffer[outptr++] = inBuffer[inptr + 3];
      outBuffer[outptr++] = inBuffer[inptr + 4];
      outBuffer[outptr] = inBuffer[inptr + 5];
      return 5;
    }

    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr] = inBuffer[inptr];
    return 6;
  }

  /**
   * Tighter bounds than writeXTICAddress keep the codes within 0-3. Code 0 keeps bytes 0-1 (hi 0,
   * lo up to 0x0F). Code 1 keeps 0-3 (hi 0, lo up to 0xFF). Code 2 keeps 0-5 (hi up to 0x0F, lo up
   * to 0xFF). Code 3 keeps all 8. Example: hi 0 with lo 0x20 gives code 1.
   */
  static byte writeXTICTextAddress(byte[] inBuffer, byte[] outBuffer, int inptr, int outptr, int lev) {
    int hi = XTIUtil.byteArrayToInt(inBuffer, inptr + 4);
    int lo = XTIUtil.byteArrayToInt(inBuffer, inptr);

    if (hi == 0 && lo <= 0x0F) {
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr] = inBuffer[inptr];
      return 0;
    }

    if (hi == 0 && lo <= 0x00FF) {
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr] = inBuffer[inptr];
      return 1;
    }

    if (hi <= 0x0F && lo <= 0x00FF) {
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr++] = inBuffer[inptr++];
      outBuffer[outptr] = inBuffer[inptr];
      return 2;
    }

    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr++] = inBuffer[inptr++];
    outBuffer[outptr] = inBuffer[inptr];
    return 3;
  }

  /**
   * Matches the copy lengths in writeXTICTextAddress. Unlike getCount, code 0 here still means 2
   * bytes.
   */
  private static int getTextCount(byte typ) {
    switch (typ) {
    case 0:
      return 2;

    case 1:
      return 4;

    case 2:
      return 6;

    case 3:
      return 8;

    }
    return 0;
  }
}
