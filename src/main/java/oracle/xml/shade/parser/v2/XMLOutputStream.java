package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import oracle.i18n.util.LocaleMapper;
import oracle.xml.shade.util.ArrayPool;
import oracle.xml.shade.util.XMLUtil;

public class XMLOutputStream  {
   private final int outputType;
   private static final int OUTPUT_TYPE_BYTE_STREAM = 1;
   private static final int OUTPUT_TYPE_CHAR_STREAM = 2;

   private static final String nlStr;
   static {
      String s = "\n";
      try {
    	  s = XMLUtil.getProperty("line.separator");
      } catch (Exception e) {
         // keep the default "\n"
      }
      nlStr = s;
   }

   public static final int DEFAULT    = 0;
   public static final int PRETTY     = 1;
   public static final int COMPACT    = 2;

   public static final int REUSE      = 0;
   public static final int NO_REUSE   = 1;

   private static final int OUTPUT_STATE_UNSET	= -1;

   static final int UTF8		= 1;
   static final int ASCII		= 2;
   static final int UCS2_LE		= 3;
   static final int UCS2_BE		= 4;
   static final int UCS4_LE		= 5;
   static final int UCS4_BE		= 6;
   static final int OUTPUTSW		= 7;

   private char highSurrogate = 0;
   private static final char UNICODE_REPLACEMENT_CHARACTER = 0xfffd;

   private OutputStream outStream;
   private Writer outWriter;
   char[] charBuffer;
   int charIndex;
   int charDebugIndex = -1;
   byte[] byteBuffer;
   int byteIndex;
   int byteDebugIndex = -1;
   private boolean localErr;
   XMLError err;
   private String encStr;
   private boolean lendian;
   private int wrtstate;
   private boolean encUsesBOM = false;
   private int indent = 0;
   private int outstyle = PRETTY;
   boolean mixed = false;
   private char[] nlChars;

   private final static byte BOM_HI = (byte)0xFE;
   private final static byte BOM_LO = (byte)0xFF;

   public XMLOutputStream(OutputStream out) {
      outputType = OUTPUT_TYPE_BYTE_STREAM;
      init(out, null);
   }

   public XMLOutputStream(Writer out) {
      outputType = OUTPUT_TYPE_CHAR_STREAM;
      init(null, out);
   }

   public void setEOLChars(String eolStr) {
      nlChars = eolStr.toCharArray();
   }
   
   private final void init(OutputStream os, Writer w) {
      outStream = os;
      outWriter = w;
      setEOLChars(nlStr); //default option 
      if (os != null && w == null) {
         this.wrtstate = UTF8;
         this.byteBuffer = ArrayPool.allocByteArrDefault();
      } else if (os == null && w != null) {
         this.wrtstate = OUTPUTSW;
         this.charBuffer = ArrayPool.allocCharArrDefault();
      }
   }


   public void setEncoding(String enc, boolean le, boolean BOM)
      throws IOException {
      // remove a BOM written by an earlier call

      if (outWriter != null)
         return;
      boolean hasBom = false;

      if (encUsesBOM && (wrtstate == UCS2_LE || wrtstate == UCS2_BE)) {
	 if (byteIndex >= 2) {
	    byte b1 = byteBuffer[byteIndex - 2];
	    byte b2 = byteBuffer[byteIndex - 1];
	    if ((lendian && b1 == BOM_HI && b2 == BOM_LO)
	       || (! lendian && b1 == BOM_LO && b2 == BOM_HI))
	       hasBom = true;

         }
	 if (hasBom)
	    byteIndex -= 2;
      }

      encStr = enc;
      lendian = le;
      encUsesBOM = false;
      if (enc.equalsIgnoreCase("ISO-10646-UCS-2") ||
	  enc.equalsIgnoreCase("UCS-2") ||
	  enc.equalsIgnoreCase("UTF-16")) {
	 if (lendian)
	    wrtstate = UCS2_LE;
	 else
	    wrtstate = UCS2_BE;
	 if (BOM) {
	    encUsesBOM = true;
	    if (lendian) {
	       byteBuffer[byteIndex] = BOM_HI;
	       byteBuffer[byteIndex + 1] = BOM_LO;
	    } else {
	       byteBuffer[byteIndex] = BOM_LO;
	       byteBuffer[byteIndex + 1] = BOM_HI;
	    }
	    byteIndex += 2;
	 }
	 return;
      }
      if (enc.equalsIgnoreCase("ISO-10646-UCS-4") ||
	  enc.equalsIgnoreCase("UCS-4")) {
	 if (lendian)
	    wrtstate = UCS4_LE;
	 else
	    wrtstate = UCS4_BE;
	 return;
      }
      if (enc.toUpperCase().equals("ASCII")) {
	 wrtstate = ASCII;
         return;
      }

      if (enc.toUpperCase().equals("UTF-8")) {
	 wrtstate = UTF8;
	 return;
      }

      boolean outerr = false;

      String oEnc = LocaleMapper.getJavaCharacterSet(2, enc.toUpperCase());
      if (oEnc != null) {
         try {
	       outWriter = new OutputStreamWriter(outStream, oEnc);
         }
         catch (Exception e) {
            outerr = true; 
         }
      }

      if (outerr || oEnc == null ) {
         oEnc = LocaleMapper.getJavaCharacterSet(1, enc.toUpperCase());
         try {
	    outWriter = new OutputStreamWriter(outStream, oEnc);
         }
         catch (Exception e) {
            outerr = true;
         }
      }

      if (outerr || oEnc == null ) {
         oEnc = enc; 
	 try {
	    outWriter = new OutputStreamWriter(outStream, oEnc);
	 } catch (Exception e) {
	    if (err == null) {
	       localErr = true;
	       err = new XMLError();
	    }
	    throw new IOException(err.getMessage1(231, enc));
	 }
      }

      wrtstate = OUTPUTSW;
      charBuffer = ArrayPool.allocCharArrDefault();
      ArrayPool.freeByteArrDefault(byteBuffer);
      byteBuffer = null;
   }

   public void flush() throws IOException {
      if (wrtstate == OUTPUTSW) {
	 outWriter.write(charBuffer, 0, charIndex);
	 charIndex = 0;
      } else {
	 outStream.write(byteBuffer, 0, byteIndex);
	 byteIndex = 0;
      }
   }

      public void flushDebugStream() throws IOException {
         flush();
      }
   
      public void close() throws IOException {
         close(REUSE);
      }

   public void close(int reuse) throws IOException {
      if (highSurrogate != 0) {
         highSurrogate = '\u0000';
         write(UNICODE_REPLACEMENT_CHARACTER);
      }

      finalFlush();

      if (reuse == NO_REUSE) {
         if (outWriter != null)
	    outWriter.close();
         if (outStream != null)
	    outStream.close();
      }
      if (charBuffer != null) {
         ArrayPool.freeCharArrDefault( charBuffer );
      }
      if (byteBuffer != null) {
         ArrayPool.freeByteArrDefault( byteBuffer );
      }
      try {
	 if (localErr) {
            err.flushErrors();
         }
      } catch (XMLParseException e) {
         throw new IOException(e.getMessage());
      }
   }

   public void pop(int n) throws IOException {
      if (wrtstate == OUTPUTSW) {
	 if (charIndex < n)
	    throw new IOException("Internal error while writing file");
	 charIndex -= n;
      } else {
	 if (byteIndex < n)
	    throw new IOException("Internal error while writing file");
	 byteIndex -= n;
      }
   }

   public void write(int i) throws IOException {
      try {
	 if (wrtstate == UTF8 || wrtstate == UCS4_BE || wrtstate == UCS4_LE) {
	    // combine surrogate pairs into a single code point
	    if ((i >= 0xd800) && (i <= 0xdbff)) { // high surrogate
		  if (highSurrogate != 0) {
		     highSurrogate = '\u0000';
		     write(UNICODE_REPLACEMENT_CHARACTER);
		  }
		  highSurrogate = (char)i;
		  return;
			
		 } else if ((i >= 0xdc00) && (i <= 0xdfff)) { // low surrogate
		  if (highSurrogate == 0) {
		     write(UNICODE_REPLACEMENT_CHARACTER);
	         return;
	      }
		  i = Character.toCodePoint(highSurrogate, (char)i);
		  highSurrogate = '\u0000';
		  write(i);
		  return;
	    }
	    if (highSurrogate != 0) {
	       highSurrogate = '\u0000';
	       write(UNICODE_REPLACEMENT_CHARACTER);
	    }
	 }

	 switch(wrtstate) {
	 case UTF8:
	    if (i < 0x80) {
	       byteBuffer[byteIndex] = (byte)i;
	       ++byteIndex;
	    } else {
	       writeUTF8Bytes(i);
	    }
	    break;
	 case ASCII:
	    byteBuffer[byteIndex] = (byte)i;
	    ++byteIndex;
	    break;
	 case UCS2_LE:
	    int b1 = i >> 8;
	    int b2 = (i & 0xff);
	    byteBuffer[byteIndex] = (byte)b1;
	    byteBuffer[byteIndex + 1] = (byte)b2;
	    byteIndex += 2;
	    break;
	 case UCS2_BE:
	    int lo = i >> 8;
	    byteBuffer[byteIndex] = (byte)(i & 0xff);
	    byteBuffer[byteIndex + 1] = (byte)lo;
	    byteIndex += 2;
	    break;
	 case UCS4_LE:
	       {
		  int msb = i >> 24;
		  int lsb = (i & 0xff);
		  int mid1 = (i >> 16) & 0xff;
		  int mid2 = (i >> 8) & 0xff;
		  byteBuffer[byteIndex] = (byte)lsb;
		  byteBuffer[byteIndex + 1] = (byte)mid2;
		  byteBuffer[byteIndex + 2] = (byte)mid1;
		  byteBuffer[byteIndex + 3] = (byte)msb;
		  byteIndex += 4;
	       }
	    break;
	 case UCS4_BE:
	    {
	       int msb = i >> 24;
	       int lsb = (i & 0xff);
	       int mid1 = (i >> 16) & 0xff;
	       int mid2 = (i >> 8) & 0xff;
	       byteBuffer[byteIndex] = (byte)msb;
	       byteBuffer[byteIndex + 1] = (byte)mid1;
	       byteBuffer[byteIndex + 2] = (byte)mid2;
	       byteBuffer[byteIndex + 3] = (byte)lsb;
	       byteIndex += 4;
	    }
	    break;
	 case OUTPUTSW:
	    charBuffer[charIndex] = (char)i;
	    ++charIndex;
	    break;
	 }
      } catch (ArrayIndexOutOfBoundsException ie) {
         flush();
	 write(i);
      }
   }

   void writeUTF8Bytes(int i) throws IOException {
      if (i < 0x800) {
	 byteBuffer[byteIndex] = (byte)(0xC0 | (i >> 6));
	 byteBuffer[byteIndex + 1] = (byte)(0x80 | (i & 0x3f));
	 byteIndex += 2;
      } else if (i < 0x10000) {
	 byteBuffer[byteIndex] = (byte)(0xE0 | (i >> 12));
	 byteBuffer[byteIndex + 1] = (byte)(0x80 | ((i >> 6) & 0x3f));
	 byteBuffer[byteIndex + 2] = (byte)(0x80 | (i & 0x3f));
	 byteIndex += 3;
      } else {
	 byteBuffer[byteIndex] = (byte)(0xF0 | (i >> 18));
	 byteBuffer[byteIndex + 1] = (byte)(0x80 | ((i >> 12) & 0x3f));
	 byteBuffer[byteIndex + 2] = (byte)(0x80 | ((i >> 6) & 0x3f));
	 byteBuffer[byteIndex + 3] = (byte)(0x80 | (i & 0x3f));
	 byteIndex += 4;
      }
   }

   public void writeChars(String str) throws IOException {
      if (str == null)
	 return;
      int len = str.length();
      if (len == 0)
	 return;
      if (len == 1) {
	 char c;
	 if ((c = str.charAt(0)) == '\n') {
	    writeNewLineChars();
	 } else
	    write(c);
	 return;
      }
      int i = 0;
      char c = str.charAt(i);
      char d = str.charAt(i + 1);
      for (;;) {
	 if (d != '\n') {
	    write(c);
	    c = d;
	    i++;
	    if (i+1 >= len) {
	       write(c);
	       return;
	    }
	    d = str.charAt(i+1);
	    continue;
	 }
	 // "\r\n" and "\n" are written as the configured end-of-line chars
	 if (c != '\r')
	    write(c);
	 writeNewLineChars();
	 i+=2;
	 if (i>=len)
	    return;
	 if (i==len-1) {
	    c = str.charAt(i);
	    if (c=='\n')
	       writeNewLineChars();
	    else
	       write(c);
	    return;
	 }
	 c = str.charAt(i);
	 d = str.charAt(i+1);
      }
   }

   void writeNewLineChars() throws IOException {
      int eoln = nlChars.length;
      for (int i = 0; i < eoln; i++) {
         write(nlChars[i]);
      }
   }

   public void writeQuotedString(String str) throws IOException {
      char delim = '"';
      if (str.indexOf('"') >= 0 && str.indexOf('\'') < 0)
         delim = '\'';
      write(delim);
      int len = str.length();
      for (int i = 0; i < len; i++) {
	 char c = str.charAt(i);
	 if (c == delim) {
	    if (delim == '"')
	       writeChars("&quot;");
	    else
	       writeChars("&apos;");
	 } else
	    write(c);
      }
      write(delim);
   }

   public void writeNewLine() throws IOException {
      if (outstyle == PRETTY && !mixed)
	 writeNewLineChars();
   }

   public void addIndent(int v) {
      indent += v;
   }

   public void writeIndent() throws IOException {
      if (outstyle == PRETTY && !mixed) {
	 for (int i = 0; i < indent; i++) {
	    writeChars("   ");
	 }
      }
   }

   public void setOutputStyle(int style) {
      outstyle = style;
   }

   public int getOutputStyle() {
      return outstyle;
   }

   public void finalFlush() throws IOException {
      flush();
      if (outWriter != null)
         outWriter.flush();
      if (outStream != null)
	 outStream.flush();
   }

   public boolean isMixed() {
      return mixed;
   }

   public void setMixed(boolean b) {
      mixed = b;
   }
}
