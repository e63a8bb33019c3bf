package oracle.xml.shade.comp;

import java.util.Hashtable;

/**
 * This class creates two mappings and it is used by the compressed XML
 * stream  and also in the compressed XML reader. The first one is a <String,
 * Integer> bi-directional mapping. The second one is <Integer, byte[]>
 * bi-directional mapping. It contains functions to insert and get tokens
 * from the mapping.
 */

public class CXMLCodeSpace {

    Hashtable   tokenTable;     // Used to find if a token encoding exists
    String[]    tokenArray;     // The token index to token mapping
    byte[][]    byteArray;

    public static final int DEFAULT_SMALL = 32;
    int stackSize = DEFAULT_SMALL;
    int curToken = 0;

    public CXMLCodeSpace() {
        tokenTable = new Hashtable(DEFAULT_SMALL);
        tokenArray = new String[DEFAULT_SMALL];
        byteArray  = new byte[DEFAULT_SMALL][];
    }


    /**
     * Adds a new token (QName) to the internal code storage. If the stack
     * is full it resizes the code space
     * @param token The token to be added
     * @return returns the encoded bytes of an already known token, or null
     * if the token was newly added
     */
    public byte[] addToken(String token) {
        // The lookup runs outside the lock, so a concurrent caller can see the token missing and
        // add it a second time.
        Integer tokenIndex = (Integer) tokenTable.get(token);
        if (tokenIndex != null)
            return byteArray[tokenIndex.intValue()];
        else {
            synchronized (this) {
                // Double the arrays when they are nearly full
                if (curToken >= stackSize-1) {
                    String[] old = tokenArray;
                    byte[][] oldByteArray = byteArray;
                    tokenArray = new String[stackSize*2];
                    byteArray  = new byte[stackSize*2][];
                    System.arraycopy(old, 0, tokenArray, 0, stackSize);
                    System.arraycopy(oldByteArray, 0, byteArray, 0, stackSize);
                    stackSize= stackSize*2;
                }
                tokenArray[curToken] = token;
                // Each slot is 4 bytes: a length byte followed by up to three code bytes, e.g.
                // index 300 gives {2, 0x84, 0x2C, 0}.
                byteArray[curToken]  = tokenBytes(curToken);
                //Now put in the hashtable.
                tokenTable.put(token, new Integer(curToken++));
            }
            // A null result tells the caller the token is new and its name must be written out in
            // full.
            return null;
        }
    }

    public byte getTokenLength(String qname) {
        return getTokenLength(qname, false, false);
    }


    /**
     * Encodes a token index. The first byte holds the number of encoded
     * bytes, the following bytes hold the encoded token.
     * @param curToken the token index
     * @return returns the encoded token.
     */
    private byte[] tokenBytes(int curToken) {
        byte[] ret =  new byte[4];
        int ret1 = getTokenLength(curToken);
        ret[0] = (byte)ret1;

        // Fills from the last code byte down to the first, so ret[1] holds byte 0 (the one with
        // the length bits) and ret[ret1] the lowest byte.
        for (; ret1 > 0; ret1--) {
            ret[ret1] =  getToken(curToken, ret1-1);
        }
        
        return ret;
    }

    /**
     * Returns the number of bytes needed to encode a token index: one
     * below 128, two below 4096 and three below 524288.
     * @param curToken the token index
     * @return returns the encoded length of the token.
     */
    private int getTokenLength(int curToken) {
        int ret = 0;
        if (curToken < 128)
            return 1;
        else if (curToken < 4096)
            return 2;
        else if (curToken < 524288)
            return 3;
        else {
            // Indexes of 524288 or more cannot be encoded.
            throw new IllegalStateException("Error: Too many tokens! Not supported!");
        }
    }

    /**
     * Returns the number of bytes needed to encode the token of the qname.
     * A token below 128 takes one byte, or two when a namespace or prefix
     * flag has to be written; a token below 4096 takes two bytes and a
     * token below 524288 takes three.
     * @param qname QName to look up the token for
     * @return returns the encoded length of the token.
     */
    public byte getTokenLength(String qname, boolean hasNamespace, boolean hasPrefix) {
        
        int curToken = getTokenArrayIndexOf(qname);
        int ret = 0;

        // A namespace or prefix flag needs the first byte for itself, so a small token then moves
        // to a second byte.
        if ((!hasNamespace && !hasPrefix) && (curToken < 128))
            ret = 1;
        else if (((hasNamespace) || (hasPrefix)) && (curToken < 128))
            ret = 2;
        else if (curToken >= 128 && curToken < 4096)
            ret = 2;
        else if (curToken >= 4096 && curToken < 524288)
            ret = 3;
        else if (curToken > 524288) {
                throw new IllegalStateException("Error: Too many tokens! Not supported!");
        }
        return (byte)ret;
    }


    /**
     * This will fetch the code for the qname and the format in which
     * the code is fetched is as follows. If the token is less than 128,
     * then the token with 0 at the most signficant byte is sent. If the
     * token is less than 4096 then the token with 10 at the most significant
     * byte is sent and if it is less than 524288 then the token with 11
     * at the most signficant byte is sent.
     * @param qname The tokenizer name to get the code for
     * @return returns the code for the qname
     */
    public byte getToken(String qname, int byteCount) {
        return getToken(qname, byteCount, false, false);
    }

    private byte getToken(int curToken, int byteCount) {
        int ret = 0;
        byte ret1 = 0;

        if (byteCount == 0) {
            if (curToken < 128)
                return (byte)curToken;
            else if (curToken < 4096) {
                // Two-byte form: 10 in the top bits, bits 8 to 11 of the index shifted left by 2,
                // leaving the two low bits free; 300 gives 0x84 then 0x2C.
                ret1 = (byte)(curToken >> 8);
                ret1 = (byte)(ret1 << 2);
                ret = ret | 128;
                return (byte)((ret | ret1));
            }
            else {
                // Three-byte form: 11 in the top bits and bits 16 to 18 of the index shifted left
                // by 2; the middle and low bytes follow.
                ret1 = (byte)(curToken >> 16);
                ret1 = (byte)(ret1 << 2);
                ret = ret | 192;
                return (byte)((ret | ret1));
            }
        }
        else if (byteCount == 1) {
            if (curToken < 128)
                return (byte)curToken;
            else if (curToken < 4096) {
                return (byte)(curToken & 0x000000FF);
            }
            else
                return (byte)((curToken & 0x0000FF00) >> 8);
        }
        else if (byteCount == 2) {
            return  (byte)(curToken & 0x000000FF);
        }
        else
            System.out.println("Token is too large: Not supported yet!");

        return 0;
    }

    public byte getToken(String qname, int byteCount, boolean hasNamespace, boolean hasPrefix) {

        int ret = 0;
        byte ret1 = 0;
        int curToken = getTokenArrayIndexOf(qname);

        // A byte-0 result for an unknown qname (index -1) is 0, like the encoding of index 0.
        if (byteCount == 0) {
            if ((hasNamespace == false) && (hasPrefix == false) && (curToken < 128))
                return (byte)curToken;
            // Bit 1 marks a namespace and bit 0 a prefix; both also set the high bit so the reader
            // sees a multi-byte form.
            if (hasNamespace == true) {
                ret1 = 2;
                ret |= 128;
                ret |= ret1;
            }
            if (hasPrefix == true) {
                ret1 = 1;
                ret |= 128;
                ret |= ret1;
            }

            // With a flag set, a small token's byte 0 carries only the flags and byte 1 carries
            // the index.
            if (curToken < 128)
                return (byte)(ret);
            else if ((curToken >= 128) && (curToken < 4096)) {
                ret1 = (byte)(curToken >> 8);
                ret1 = (byte)(ret1 << 2);
                ret |= 128;
                return (byte)((ret | ret1));
            }
            else if (curToken >= 4096) {
                ret1 = (byte)(curToken >> 16);
                ret1 = (byte)(ret1 << 2);
                ret |= 192;
                return (byte)((ret | ret1));
            }
        }
        else if (byteCount == 1) {
            if (curToken < 128)
                return (byte)curToken;
            else if ((curToken >= 128) && (curToken < 4096)) {
                return (byte)(curToken & 0x000000FF);
            }
            else if (curToken >= 4096) {
                return (byte)((curToken & 0x0000FF00) >> 8);
            }
        }
        else if (byteCount == 2) {
            return  (byte)(curToken & 0x000000FF);
        }
        else
            System.out.println("Token is too large: Not supported yet!");

        return 0;
    }


    /**
     * This function returns the token (QName) as a string for the
     * specified token code.
     * @param code The code to get the token for
     * @return returns the token or null
     */
    public String getElementFromToken(int code) {
        
        try {
            return tokenArray[code];
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any out-of-range code, including one too large, is reported with a "< 0" message.
            throw new ArrayIndexOutOfBoundsException(code + " < 0");
        }
    }

    /**
     * Tests bit 1 of the first code byte, the bit set for a namespace in getToken.
     */
    public static boolean isNamespacePresent(byte token) {
        if ((token & 2) == 2)
            return true;
        
        return false;
    }

    /**
     * Tests bit 0 of the first code byte, the bit set for a prefix in getToken.
     */
    public static boolean isPrefixPresent(byte token) {
        if ((token & 1) == 1)
            return true;
        
        return false;
    }

    /**
     * Reverses the two-byte form: bits 2 to 5 of token1 are the high four bits; 0x84, 0x2C gives
     * 300.
     */
    public static int extractTokenValue(byte token1, byte token2) {
        int mid = 0, end = 0;
        mid = token1;
        mid = mid >> 2;
        // Masking after the signed shift drops the sign-extended 1s from the 10 marker.
        mid = (byte)(mid & 0x0000000F);
        mid = mid << 8;
        end = 0x000000FF & token2;
        mid = mid | end;
        return mid;

    }
    
    /**
     * Reverses the three-byte form: bits 2 to 4 of token1 give index bits 16 to 18.
     */
    public static int extractTokenValue(byte token1, byte token2, byte token3) {
        int begin = 0, mid = 0, end = 0;

        begin = token1;
        begin = begin >> 2;
        begin = (byte)(begin & 0x00000007);
        begin = begin << 16;
        mid =  token2 << 8;
        mid = mid & 0x0000FF00;
        end = token3;
        end = end & 0x000000FF;
        end = begin | mid | end;
        return end;
    }


    /**
     * This function returns the token index of the qname. If the token
     * does not exist, it returns -1.
     * @param qname The token (QName) to lookup
     * @return returns the code of the token.
     */
    private int getTokenArrayIndexOf(String qname) {
        int idx = -1;
        synchronized(this) {
            Integer currIdx;
            // Check if the String exists in the tokenTable
            if ((currIdx = (Integer)tokenTable.get(qname)) != null)
                idx= currIdx.intValue();
        }
        return idx;
    }

}
