/*
 * Shared constant table for binary XML encoding and decoding; a class takes it in by implementing
 * the interface, as BinXMLDecoderImpl does, so the names read unqualified. It holds opcode values
 * from 0x00 through 0xF2, plus an extension opcode at 0xFE and a separate five-value DTD opcode
 * set. It also holds encoding type names, numeric type codes, header and start-element flag bits,
 * length limits with their masks, the whitespace flag layout, integer limits, initial capacities,
 * numbered error codes and attribute name strings. Every field is implicitly public, static and
 * final. The primitive and String fields are compile-time constants that are copied into callers'
 * class files, so a changed value reaches a caller only when that caller is recompiled.
 */
package oracle.xml.shade.binxml;

public interface BinXMLConstants
{
  /**
   * Sixty-four consecutive codes from 0x00 to 0x3F, so DATSTRn equals n-1: 0x0A is DATSTR11.
   * Holding the codes as short keeps values above 0x7F positive, which a byte would not.
   */
  static short DATSTR1 = (short)0x0000;
  static short DATSTR2 = (short)0x0001;
  static short DATSTR3 = (short)0x0002;
  static short DATSTR4 = (short)0x0003;
  static short DATSTR5 = (short)0x0004;
  static short DATSTR6 = (short)0x0005;
  static short DATSTR7 = (short)0x0006;
  static short DATSTR8 = (short)0x0007;
  static short DATSTR9 = (short)0x0008;
  static short DATSTR10 = (short)0x0009;
  static short DATSTR11 = (short)0x000A;
  static short DATSTR12 = (short)0x000B;
  static short DATSTR13 = (short)0x000C;
  static short DATSTR14 = (short)0x000D;
  static short DATSTR15 = (short)0x000E;
  static short DATSTR16 = (short)0x000F;
  static short DATSTR17 = (short)0x0010;
  static short DATSTR18 = (short)0x0011;
  static short DATSTR19 = (short)0x0012;
  static short DATSTR20 = (short)0x0013;
  static short DATSTR21 = (short)0x0014;
  static short DATSTR22 = (short)0x0015;
  static short DATSTR23 = (short)0x0016;
  static short DATSTR24 = (short)0x0017;
  static short DATSTR25 = (short)0x0018;
  static short DATSTR26 = (short)0x0019;
  static short DATSTR27 = (short)0x001A;
  static short DATSTR28 = (short)0x001B;
  static short DATSTR29 = (short)0x001C;
  static short DATSTR30 = (short)0x001D;
  static short DATSTR31 = (short)0x001E;
  static short DATSTR32 = (short)0x001F;
  static short DATSTR33 = (short)0x0020;
  static short DATSTR34 = (short)0x0021;
  static short DATSTR35 = (short)0x0022;
  static short DATSTR36 = (short)0x0023;
  static short DATSTR37 = (short)0x0024;
  static short DATSTR38 = (short)0x0025;
  static short DATSTR39 = (short)0x0026;
  static short DATSTR40 = (short)0x0027;
  static short DATSTR41 = (short)0x0028;
  static short DATSTR42 = (short)0x0029;
  static short DATSTR43 = (short)0x002A;
  static short DATSTR44 = (short)0x002B;
  static short DATSTR45 = (short)0x002C;
  static short DATSTR46 = (short)0x002D;
  static short DATSTR47 = (short)0x002E;
  static short DATSTR48 = (short)0x002F;
  static short DATSTR49 = (short)0x0030;
  static short DATSTR50 = (short)0x0031;
  static short DATSTR51 = (short)0x0032;
  static short DATSTR52 = (short)0x0033;
  static short DATSTR53 = (short)0x0034;
  static short DATSTR54 = (short)0x0035;
  static short DATSTR55 = (short)0x0036;
  static short DATSTR56 = (short)0x0037;
  static short DATSTR57 = (short)0x0038;
  static short DATSTR58 = (short)0x0039;
  static short DATSTR59 = (short)0x003A;
  static short DATSTR60 = (short)0x003B;
  static short DATSTR61 = (short)0x003C;
  static short DATSTR62 = (short)0x003D;
  static short DATSTR63 = (short)0x003E;
  static short DATSTR64 = (short)0x003F;
  /**
   * Thirty-two codes from 0x40 to 0x5F follow with no gap, so DATBINn equals 0x3F+n: 0x45 is
   * DATBIN6.
   */
  static short DATBIN1 = (short)0x0040;
  static short DATBIN2 = (short)0x0041;
  static short DATBIN3 = (short)0x0042;
  static short DATBIN4 = (short)0x0043;
  static short DATBIN5 = (short)0x0044;
  static short DATBIN6 = (short)0x0045;
  static short DATBIN7 = (short)0x0046;
  static short DATBIN8 = (short)0x0047;
  static short DATBIN9 = (short)0x0048;
  static short DATBIN10 = (short)0x0049;
  static short DATBIN11 = (short)0x004A;
  static short DATBIN12 = (short)0x004B;
  static short DATBIN13 = (short)0x004C;
  static short DATBIN14 = (short)0x004D;
  static short DATBIN15 = (short)0x004E;
  static short DATBIN16 = (short)0x004F;
  static short DATBIN17 = (short)0x0050;
  static short DATBIN18 = (short)0x0051;
  static short DATBIN19 = (short)0x0052;
  static short DATBIN20 = (short)0x0053;
  static short DATBIN21 = (short)0x0054;
  static short DATBIN22 = (short)0x0055;
  static short DATBIN23 = (short)0x0056;
  static short DATBIN24 = (short)0x0057;
  static short DATBIN25 = (short)0x0058;
  static short DATBIN26 = (short)0x0059;
  static short DATBIN27 = (short)0x005A;
  static short DATBIN28 = (short)0x005B;  
  static short DATBIN29 = (short)0x005C;
  static short DATBIN30 = (short)0x005D;
  static short DATBIN31 = (short)0x005E;
  static short DATBIN32 = (short)0x005F;
  /**
   * Twenty-one codes from 0x60 to 0x74, so DATNMn equals 0x5F+n: 0x64 is DATNM5.
   */
  static short DATNM1 = (short)0x0060;
  static short DATNM2 = (short)0x0061;
  static short DATNM3 = (short)0x0062;
  static short DATNM4 = (short)0x0063;
  static short DATNM5 = (short)0x0064;
  static short DATNM6 = (short)0x0065;
  static short DATNM7 = (short)0x0066;
  static short DATNM8 = (short)0x0067;
  static short DATNM9 = (short)0x0068;
  static short DATNM10 = (short)0x0069;
  static short DATNM11 = (short)0x006A;
  static short DATNM12 = (short)0x006B;
  static short DATNM13 = (short)0x006C;
  static short DATNM14 = (short)0x006D;
  static short DATNM15 = (short)0x006E;
  static short DATNM16 = (short)0x006F;
  static short DATNM17 = (short)0x0070;
  static short DATNM18 = (short)0x0071;
  static short DATNM19 = (short)0x0072;
  static short DATNM20 = (short)0x0073;
  static short DATNM21 = (short)0x0074;
  /**
   * The suffixes run 1, 2, 4, 8 while the values 0x75 to 0x78 are consecutive, so a suffix cannot
   * be computed from its value.
   */
  static short DATINT1 = (short)0x0075;
  static short DATINT2 = (short)0x0076;
  static short DATINT4 = (short)0x0077;
  static short DATINT8 = (short)0x0078;
  /**
   * The same pattern as DATINT: suffixes 1, 2, 4, 8 on consecutive values 0x79 to 0x7C.
   */
  static short DATUINT1 = (short)0x0079;
  static short DATUINT2 = (short)0x007A;
  static short DATUINT4 = (short)0x007B;   
  static short DATUINT8 = (short)0x007C;           
  static short DATFLT4 = (short)0x007D; 
  static short DATFLT8 = (short)0x007E; 
  static short DATEPH4 = (short)0x007F;  
  static short DATEPH8 = (short)0x0080;
  static short DATEPZ6 = (short)0x0081;
  static short DATEPZ10 = (short)0x0082;
  static short DATODT = (short)0x0083;   
  static short DATOTS = (short)0x0084;     
  static short DATOTSZ = (short)0x0085;    
  static short DATBOL = (short)0x0086; 
  static short DATQNM = (short)0x0087; 
  static short DATENM1 = (short)0x0088; 
  static short DATENM2 = (short)0x0089;   
  static short DATAL2 = (short)0x008A;   
  static short DATAL8 = (short)0x008B;   
  static short DATATL1 = (short)0x008C; 
  static short DATATL2 = (short)0x008D; 
  static short DATATL8 = (short)0x008E; 
  static short DATEMPT = (short)0x008F; 
  static short DATNULL = (short)0x0090;
  /**
   * From here the codes keep rising by one up to DTDDECL at 0xF2; the blank lines below do not
   * mark gaps in the numbering.
   */
  static short SCHSST1 = (short)0x0091; 

  static short SCHSST4 = (short)0x0092; 
  static short SCHSST4V = (short)0x0093;
  static short SCHSEND = (short)0x0094; 
  static short DTDSTR = (short)0x0095; 
  static short DTDELEM = (short)0x0096; 
  static short DTDALIST = (short)0x0097; 
  static short DTDENT = (short)0x0098; 
  static short DTDPENT = (short)0x0099; 
  static short DTDNOT = (short)0x009A; 
  static short DTDEND = (short)0x009B; 
  static short ENTREF = (short)0x009C; 
  static short CHARREF = (short)0x009D; 
  static short DOC = (short)0x009E; 
  static short STRTSEC = (short)0x009F; 
  static short ENDSEC = (short)0x00A0; 
  static short CHUNK = (short)0x00A1; 
  static short REF = (short)0x00A2; 
  static short TEXT1 = (short)0x00A3; 
  static short TEXT2 = (short)0x00A4; 
  static short TEXT8 = (short)0x00A5; 
  static short CDATA1 = (short)0x00A6; 
  static short CDATA2 = (short)0x00A7; 
  static short CDATA8 = (short)0x00A8; 
  static short PI1L1 = (short)0x00A9; 
  static short PI2L4 = (short)0x00AA; 
  static short CMT1 = (short)0x00AB; 
  static short CMT2 = (short)0x00AC; 
  static short CMT8 = (short)0x00AD; 
  static short DEFNM4L1 = (short)0x00AE; 
  static short DEFNM4L2 = (short)0x00AF; 
  static short DEFNM8L1 = (short)0x00B0; 
  static short DEFNM8L2 = (short)0x00B1; 
  static short DEFPFX4 = (short)0x00B2; 
  static short DEFPFX8 = (short)0x00B3; 
  static short DEFQ4N4L1 = (short)0x00B4; 
  static short DEFQ4N4L2 = (short)0x00B5; 
  static short DEFQ4N8L1 = (short)0x00B6; 
  static short DEFQ4N8L2 = (short)0x00B7; 
  static short DEFQ8N4L1 = (short)0x00B8; 
  static short DEFQ8N4L2 = (short)0x00B9; 
  static short DEFQ8N8L1 = (short)0x00BA; 
  static short DEFQ8N8L2 = (short)0x00BB; 
  static short PRPK1L1 = (short)0x00BC; 
  static short PRPK1L2 = (short)0x00BD; 
  static short PRPK2L1 = (short)0x00BE; 
  static short PRPK2L2 = (short)0x00BF; 
  static short PRPT2L1 = (short)0x00C0; 
  static short PRPT2L2 = (short)0x00C1; 
  static short PRPT4L1 = (short)0x00C2; 
  static short PRPT4L2 = (short)0x00C3; 
  static short PRPT8L1 = (short)0x00C4; 
  static short PRPT8L2 = (short)0x00C5; 
  static short PRPSTK1 = (short)0x00C6; 
  static short PRPSTK2 = (short)0x00C7; 
  static short PRPSTT2 = (short)0x00C8; 
  static short PRPSTT4 = (short)0x00C9; 
  static short PRPSTT8 = (short)0x00CA; 
  static short PRPSTK1F = (short)0x00CB; 
  static short PRPSTK2F = (short)0x00CC; 
  static short PRPSTT2F = (short)0x00CD; 
  static short PRPSTT4F = (short)0x00CE; 
  static short PRPSTT8F = (short)0x00CF; 

  static short PRPSTK1V = (short)0x00D0; 
  static short PRPSTK2V = (short)0x00D1;
  static short PRPSTT2V = (short)0x00D2; 

  static short PRPSTT4V = (short)0x00D3; 
  static short PRPSTT8V = (short)0x00D4; 
  static short ELMSTART = (short)0x00D5; 
  static short ELMSTSSEQ = (short)0x00D6; 
  static short ARRBEG = (short)0x00D7; 
  static short ARREND = (short)0x00D8; 
  static short ENDPRP = (short)0x00D9; 
  static short NOSEQ = (short)0x00DA; 
  static short NOP = (short)0x00DB; 
  static short NOPARR = (short)0x00DC; 
  static short NMSPC = (short)0x00DD; 
  static short NSP4 = (short)0x00DE; 
  static short NSP8 = (short)0x00DF; 

  static short ARRSTK1V = (short)0x00E0; 
  static short ARRSTK2V = (short)0x00E1;      
  static short ARRSTT4V = (short)0x00E2;   
  static short ARRSTT8V = (short)0x00E3; 
  static short PRTDATA = (short)0x00E4; 
  static short PRTDATAT = (short)0x00E5; 
  static short PRTTEXT = (short)0x00E6; 
  static short PRTCDATA = (short)0x00E7; 
  static short PRTPI = (short)0x00E8; 
  static short PRTCMT = (short)0x00E9; 

  static short SPACE1 = (short)0x00EA; 
  static short SPACE2 = (short)0x00EB; 
  static short SPACE8 = (short)0x00EC; 

  static short XMLDECL = (short)0x00ED; 


  static short SPACEQN = (short)0x00EE; 
  static short SPACEQN8 = (short)0x00EF; 

  static short ENDPRPSP = (short)0x00F0; 
  static short ENDPRPSP8 = (short)0x00F1; 

  static short DTDDECL = (short)0x00F2; 

  /**
   * Opcode to handle extended opcodes
   */ 
  static short FORMATEXTENSION = (short)(0x00FE) ; 

  /**
   * Counts the contiguous opcodes from 0x00 to DTDDECL, where 0xF2 is 242, which makes 243 values.
   * An array of this size has indices 0 to 242 only, so FORMATEXTENSION at 0xFE (254) has no slot
   * in it, and an opcode added at 0xF3 would fall outside the count unless the count became 244.
   */
  static short OPCODE_NUMBER = 243;

  /**
   * DTD OPCODES
   */ 
  static short DTDSTRE = 0x0;
  /**
   * These DTD codes restart at zero and reuse the values 0 to 4 of DATSTR1 to DATSTR5, so a value
   * alone cannot tell the two sets apart.
   */
  static short DTDNOTE = 0x1;
  static short DTDENTE = 0x2;
  static short DTDPENTE = 0x3;
  static short DTDALISTE = 0x4;

  /**
   * Matches the five DTD codes 0 to 4 above, so an array of this size can be indexed by each of
   * them.
   */
  static short EXTENDED_OPCODE_NUMBER = 5;


  /**
   * Twenty-three names at positions 0 to 22, with repeats: "orats" at 7 to 10, and "int" at 3 and
   * at 14 to 16. An index outside 0 to 22 throws ArrayIndexOutOfBoundsException. Unlike most
   * fields here, this is an array rather than a compile-time constant, so it is read at run time.
   */
  String ENCODING_TYPES[] = {
       "string",                   // 0
       "binary",                   // 1
       "boolean",                  // 2
       "int",                      // 3
       "unsigned-int",             // 4
       "float",                    // 5
       "oranum",                   // 6
       "orats",                    // 7 
       "orats",                    // 8
       "orats",                    // 9
       "orats",                    // 10
       "int(for enum)",           // 11
       "string(for qname)",     // 12
       "float",                    // 13 
       "int",                       // 14
       "int",              // 15
       "int",                      // 16
       "unsigned-int",             // 17
       "unsigned-int",             // 18  
       "unsigned-int",                // 19
       "unsigned-int",              // 20
       "binary",                   // 21
       "binary",                 // 22
  };

  /**
   * Type codes run from 1 to 23 with no zero value, a numbering separate from the positions 0 to
   * 22 of ENCODING_TYPES; each fits a signed byte.
   */
  byte  TYPE_STRING = 1; 
  byte  TYPE_BIN = 2; 
  byte  TYPE_BOOLEAN = 3;
  byte  TYPE_INT = 4;   
  byte  TYPE_UINT = 5;
  byte  TYPE_FLOAT = 6;
  byte  TYPE_ORANUM = 7;
  byte  TYPE_ORADATE = 8;
  byte  TYPE_ORATS = 9;
  byte  TYPE_EPOCH = 10;
  byte  TYPE_EPOCHTZ = 11;
  byte  TYPE_ENUM = 12;   
  byte  TYPE_QNAME = 13;
  byte  TYPE_DOUBLE = 14;
  byte  TYPE_BYTE  = 15;
  byte  TYPE_SHORT = 16;
  byte  TYPE_LONG = 17;
  byte  TYPE_UNSIGNEDBYTE = 18;
  byte  TYPE_UNSIGNEDSHORT = 19;
  byte  TYPE_UNSIGNEDINT = 20;   
  byte  TYPE_UNSIGNEDLONG = 21;
  byte  TYPE_HEXBINARY = 22;
  byte  TYPE_BASE64BINARY = 23;
  

  byte  HDR_CSX_VERSION = 0x1;
  /**
   * Each header flag is a single bit from 1 to 64. OR-ing all seven gives 127, which is
   * HDR_FLAG_MASK, so masking with it keeps exactly these bits.
   */
  int   HDR_FLAG_NOINTOK = 1;
  int   HDR_FLAG_NOSCHREF = 2;
  int   HDR_FLAG_RGUID  = 4;
  int   HDR_FLAG_DOCID = 8;
  int   HDR_FLAG_PATHID = 16;
  int   HDR_FLAG_SEQID = 32;
  int   HDR_FLAG_BIGEFLT = 64;

  int HDR_FLAG_MASK = 127;

  /**
   * 128 and 256 lie outside HDR_FLAG_MASK, and 256 needs more than eight bits, so a value that
   * carries it cannot fit in a byte.
   */
  int HDR_FLAG_STANDALONE_SPECIFIED = 64;  //0x0040;
  int HDR_FLAG_STANDALONE_TRUE = 128; //  0x0080;
  int HDR_FLAG_ENCODING_SPECIFIED = 256; // 0x0100;



  //flags for just the start element.
  int   STARTELEM_FLAG_SSEQ = 1;
  /**
   * The four start-element bits 1, 2, 4 and 8 combine by OR, as in SSEQ | PFXID = 9; the value 15
   * has all four set.
   */
  int   STARTELEM_FLAG_NOTDECTYP = 2;
  int   STARTELEM_FLAG_IMPTYP = 4;
  int   STARTELEM_FLAG_PFXID = 8;

  /**
   * 16383 is 2^14 - 1, so any length up to it fits in bits 0 to 13 and never touches 0x4000, the
   * bit of DATL2BINMSK. For example, 10 | 0x4000 = 0x400A, and 0x400A & 0x3FFF gives 10 back.
   * DATL2STRMSK, being 0, leaves a length unchanged.
   */
  int   DATL2MAXLEN = (16384 - 1);
  /**
   * The same layout in a long: 2^62 - 1 fits below the 2^62 bit of DATL8BINMSK, and the sign bit
   * stays clear, so a masked length stays non-negative.
   */
  long  DATL8MAXLEN = (4611686018427387904L - 1);
  int   DATL2STRMSK = 0x0;
  int   DATL2BINMSK = 0x4000;
  long  DATL8STRMSK = 0x0000000000000000L;
  long  DATL8BINMSK = 0x4000000000000000L;

  /* encoder flags */
  public static final int ENCODER_IGN_WHITESPACE =        1;
  /**
   * Distinct bits from 1 to 16 that may be OR-ed and tested with &, as in ENCODER_IGN_WHITESPACE |
   * ENCODER_NO_SCHEMASEQ = 9.
   */
  public static final int ENCODER_NO_OPTPRPOPC   =        2;
  public static final int ENCODER_FORCE_NONSCHEMABASED = 4;
  public static final int ENCODER_NO_SCHEMASEQ         = 8;
  public static final int ENCODER_NO_ARRAYMODE         =16;
  /**
   * These run 1 to 4 in sequence rather than as bits, so they cannot be combined: 1 | 2 yields 3,
   * which is DTD_PUBLIC_SYSTEM_EMPTY.
   */
  static final int  DTD_SYSTEM_EMPTY = 1;
  static final int  DTD_PUBLIC_EMPTY = 2;
  static final int  DTD_PUBLIC_SYSTEM_EMPTY  = 3;
  static final int  DTD_VALUE_EMPTY  = 4;

  /* reserved namespace ids  */
  static final int  NAMESPACEID_XML  = 1;
  /**
   * The reserved ids are 1, 2 and 7, which leaves 3 to 6 unassigned in this table.
   */
  static final int  NAMESPACEID_XMLNS = 2;
  static final int  NAMESPACEID_NONAMESPACE = 7;   


  // flags for whitespace
  static final short SPACE_FLAG  = (short)(0 << 5);
  /**
   * Codes 0 to 4 shifted left five places give 0, 32, 64, 96 and 128. All of these lie inside
   * SPACE_FLAGMASK (0xE0, bits 5 to 7), which has room for codes up to 7.
   */
  static final short TAB_FLAG    = (short)(1 << 5);
  static final short LNFEED_FLAG = (short)(2 << 5);
  static final short CR_FLAG     = (short)(3 << 5);
  static final short CR_SPACE_FLAG = (short)(4 << 5);

  /**
   * The id mask 0x1F and the flag mask 0xE0 share no bit, so one byte can carry both. For example,
   * TAB_FLAG | 3 = 0x23; then 0x23 & 0xE0 gives 0x20 (TAB_FLAG) and 0x23 & 0x1F gives 3. An id
   * above 31 does not fit this form.
   */
  static final short SPACE1_IDMASK = (short)(0x1F);
  /**
   * Thirteen bits, covering ids 0 to 8191.
   */
  static final short SPACE2_IDMASK = (short)(0x1FFF);
  static final short SPACE_FLAGMASK = (short)(0x07 << 5);

  static final int CSX_MAX_HASH_TRIES = 1000;
  static final int CSX_IDGEN_SKIP_LEN = 13;

  /**
   * UB4MAXVAL is 2^32 - 1, which needs a long; SB4MAXVAL equals Integer.MAX_VALUE.
   */
  static final long UB4MAXVAL  = 4294967295L;
  static final long SB4MAXVAL   = 2147483647;

  /**
   * 65535 exceeds Short.MAX_VALUE, so both limits are ints; 32767 equals Short.MAX_VALUE.
   */
  static final int UB2MAXVAL  = 65535;
  static final int SB2MAXVAL  = 32767;

  /**
   * 255 does not fit a signed byte, whose maximum is 127, so it is held as a short.
   */
  static final short UB1MAXVAL    = (short)255;

  // Token table initial capacity
  static final int CSX_TOKENTABLE_INITIAL_CAPACITY = 100;
  static final int CSX_NAMESPACE_LIST_INITIAL_CAPACITY = 5;

  static final String CSX_DEFAULT_ENCODING= "UTF-8";
  //Exception Error Codes
  static final int CSX_INTERNAL_ERR                     = 35000;
  /**
   * The error codes run from 35000 to 35016 without gaps, one per name.
   */
  static final int CSX_UNEXPECTED_EOF_ERR               = 35001;
  static final int CSX_NOT_FOUND_ERR                    = 35002;
  static final int CSX_MAX_PEFIX_LEN_ERR                = 35003;
  static final int CSX_INVALID_BINXML_ERR               = 35004;
  static final int CSX_INVALID_ENCTYPE_ERR              = 35005;
  static final int CSX_MAX_NSURL_ERR                    = 35006;
  static final int CSX_TYPECONV_ERR                     = 35007;
  static final int CSX_INVALID_DTDEVT_ERR               = 35008;
  static final int CSX_MISMATCH_TGTNS_ERR               = 35009;
  static final int CSX_INVALID_SCHEMALINF_ERR           = 35010;
  static final int CSX_CANNOT_CREATEURL_ERR             = 35011;
  static final int CSX_NSID_ERR                         = 35012;
  static final int CSX_TOKEN_NOTFOUND_ERR               = 35013;
  static final int CSX_VERSION_MISMATCH                 = 35014;
  static final int CSX_INVALID_OPCODE_ERR               = 35015;
  static final int CSX_NO_STRING_TERMINATOR_ERR         = 35016;

  
  static final String CSX_NS_DEFINITION = "http://xmlns.oracle.com/2004/CSX";
  /**
   * Prefixed attribute names; several unprefixed strings below repeat their local parts, as
   * "csx:encodingType" and "encodingType" do.
   */
  static final String CSX_ENCODING_TYPE = "csx:encodingType";
  static final String CSX_KIDLIST = "csx:kidList";
  static final String CSX_KID = "csx:kid";
  static final String CSX_PROPERTY_ID = "csx:propertyID";
  static final String CSX_TYPE_ID = "csx:typeID";

  static final String ENCODING_TYPE = "encodingType";
  static final String PROPERTY_ID = "propertyID";
  static final String TYPE_ID = "typeID";
  static final String SEQUENTIAL = "sequential";
  static final String KIDNUM = "kidNum";
  static final String KIDLIST = "kidList";

 
  static final String POSITIVE_SIGN = "+";

  // Maximum reserved type IDs
  static final int MAX_RESERVED_TYPE_IDS = 100;
}
