package oracle.xml.shade.binxml;

/**
 * The opcode table of the binary XML format: one BinXMLOpcode for each opcode 0x00 to 0xF2, the
 * index being the opcode, plus the extended opcodes that follow FORMATEXTENSION (0xFE). Field
 * lengths are the byte counts the encoder writes after the opcode; for opcodes with variable
 * data the first field is the length of that data.
 */
final class BinXMLFormat implements BinXMLConstants {

  /**
   * Indexed directly by the opcode byte. Slots no entry assigns stay null, and getOpcode hands
   * that null back for bytes that are no opcode.
   */
  static final BinXMLOpcode[] opcodes = new BinXMLOpcode[OPCODE_NUMBER];

  /**
   * A separate index space: indexed by the byte after FORMATEXTENSION, so a number here never
   * means the main opcode of the same value.
   */
  static final BinXMLOpcode[] extendedOpcodes = new BinXMLOpcode[EXTENDED_OPCODE_NUMBER];

  static {
    // One counter serves all three loops; each loop starts it again at 0.
    int i;
    // inline data: strings of 1..64 bytes, binary of 1..32 bytes, numbers of 1..21 bytes
    for (i = 0; i < 64; i++)
      opcodes[DATSTR1 + i] = BinXMLOpcode.CrOpFixedData("DATSTR" + (i + 1), i + 1);
    // The data length is the offset plus one: DATBIN1 + 31 carries 32 bytes. The three runs must
    // not overlap their neighbours, since a later assignment silently replaces an earlier one.
    for (i = 0; i < 32; i++)
      opcodes[DATBIN1 + i] = BinXMLOpcode.CrOpFixedData("DATBIN" + (i + 1), i + 1);
    for (i = 0; i < 21; i++)
      opcodes[DATNM1 + i] = BinXMLOpcode.CrOpFixedData("DATNM" + (i + 1), i + 1);
    // Fixed widths by type: 1, 2, 4 or 8 bytes for signed and unsigned integers, 4 or 8 for
    // floats.
    opcodes[DATINT1]  = BinXMLOpcode.CrOpFixedData("DATINT1", 1);
    opcodes[DATINT2]  = BinXMLOpcode.CrOpFixedData("DATINT2", 2);
    opcodes[DATINT4]  = BinXMLOpcode.CrOpFixedData("DATINT4", 4);
    opcodes[DATINT8]  = BinXMLOpcode.CrOpFixedData("DATINT8", 8);
    opcodes[DATUINT1] = BinXMLOpcode.CrOpFixedData("DATUINT1", 1);
    opcodes[DATUINT2] = BinXMLOpcode.CrOpFixedData("DATUINT2", 2);
    opcodes[DATUINT4] = BinXMLOpcode.CrOpFixedData("DATUINT4", 4);
    opcodes[DATUINT8] = BinXMLOpcode.CrOpFixedData("DATUINT8", 8);
    opcodes[DATFLT4]  = BinXMLOpcode.CrOpFixedData("DATFLT4", 4);
    opcodes[DATFLT8]  = BinXMLOpcode.CrOpFixedData("DATFLT8", 8);
    opcodes[DATEPH4]  = BinXMLOpcode.CrOpFixedData("DATEPH4", 4);
    opcodes[DATEPH8]  = BinXMLOpcode.CrOpFixedData("DATEPH8", 8);
    opcodes[DATEPZ6]  = BinXMLOpcode.CrOpFixedData("DATEPZ6", 6);
    opcodes[DATEPZ10] = BinXMLOpcode.CrOpFixedData("DATEPZ10", 10);
    // date (7 bytes) and timestamps with time zone (13 bytes, the TIMESTAMPTZ byte form)
    opcodes[DATODT]   = BinXMLOpcode.CrOpFixedData("DATODT", 7);
    // DATOTS and DATOTSZ both take the 13-byte form, so their data length is the same.
    opcodes[DATOTS]   = BinXMLOpcode.CrOpFixedData("DATOTS", 13);
    opcodes[DATOTSZ]  = BinXMLOpcode.CrOpFixedData("DATOTSZ", 13);
    opcodes[DATBOL]   = BinXMLOpcode.CrOpFixedData("DATBOL", 1);
    // a qname value: kind byte, 4-byte token id, prefix kind byte, 2-byte prefix id
    opcodes[DATQNM]   = BinXMLOpcode.CrOpFixedData("DATQNM", 8);
    // The enumeration value takes 1 or 2 bytes.
    opcodes[DATENM1]  = BinXMLOpcode.CrOpFixedData("DATENM1", 1);
    opcodes[DATENM2]  = BinXMLOpcode.CrOpFixedData("DATENM2", 2);
    // data with a 2 or 8 byte length, bit 14 (bit 62) marking non string data
    opcodes[DATAL2]   = BinXMLOpcode.CrOpEntry("DATAL2", true, 1, 2, 0, 0);
    opcodes[DATAL8]   = BinXMLOpcode.CrOpEntry("DATAL8", true, 1, 8, 0, 0);
    // typed data: length then a type byte
    opcodes[DATATL1]  = BinXMLOpcode.CrOpEntry("DATATL1", true, 2, 1, 1, 0);
    opcodes[DATATL2]  = BinXMLOpcode.CrOpEntry("DATATL2", true, 2, 2, 1, 0);
    opcodes[DATATL8]  = BinXMLOpcode.CrOpEntry("DATATL8", true, 2, 8, 1, 0);
    opcodes[DATEMPT]  = BinXMLOpcode.CrOpFixedData("DATEMPT", 0);
    opcodes[DATNULL]  = BinXMLOpcode.CrOpFixedData("DATNULL", 0);
    // schema scope: id length, version, vocabulary id
    opcodes[SCHSST1]  = BinXMLOpcode.CrOpEntry("SCHSST1", true, 2, 1, 1, 0);
    opcodes[SCHSST4]  = BinXMLOpcode.CrOpEntry("SCHSST4", true, 2, 1, 4, 0);
    opcodes[SCHSST4V] = BinXMLOpcode.CrOpEntry("SCHSST4V", true, 2, 1, 4, 0);
    // Has no fields and no data, only the opcode byte.
    opcodes[SCHSEND]  = BinXMLOpcode.CrOpEntry("SCHSEND", false, 0, 0, 0, 0);
    // DTD declarations: a 2-byte total length, then 2-byte length prefixed strings
    opcodes[DTDSTR]   = BinXMLOpcode.CrOpEntry("DTDSTR", true, 1, 2, 0, 0);
    opcodes[DTDELEM]  = BinXMLOpcode.CrOpEntry("DTDELEM", true, 1, 2, 0, 0);
    opcodes[DTDALIST] = BinXMLOpcode.CrOpEntry("DTDALIST", true, 1, 2, 0, 0);
    opcodes[DTDENT]   = BinXMLOpcode.CrOpEntry("DTDENT", true, 1, 2, 0, 0);
    opcodes[DTDPENT]  = BinXMLOpcode.CrOpEntry("DTDPENT", true, 1, 2, 0, 0);
    opcodes[DTDNOT]   = BinXMLOpcode.CrOpEntry("DTDNOT", true, 1, 2, 0, 0);
    opcodes[DTDEND]   = BinXMLOpcode.CrOpEntry("DTDEND", false, 0, 0, 0, 0);
    opcodes[ENTREF]   = BinXMLOpcode.CrOpEntry("ENTREF", true, 1, 2, 0, 0);
    // Marked without variable data: the 4-byte field is the whole payload, not a length.
    opcodes[CHARREF]  = BinXMLOpcode.CrOpEntry("CHARREF", false, 1, 4, 0, 0);
    // document: encoding name length, 2 flag bytes, encoding name
    opcodes[DOC]      = BinXMLOpcode.CrOpEntrySF("DOC", 0, true, 2, 1, 2, 0);
    // section start: version and flag bytes
    opcodes[STRTSEC]  = BinXMLOpcode.CrOpEntry("STRTSEC", false, 2, 1, 1, 0);
    opcodes[ENDSEC]   = BinXMLOpcode.CrOpEntryEF("ENDSEC", false, 0, 0, 0, 0);
    // chunk header: reference flag, 4-byte chunk length
    opcodes[CHUNK]    = BinXMLOpcode.CrOpEntry("CHUNK", false, 2, 1, 4, 0);
    // An 8-byte field and no data after it.
    opcodes[REF]      = BinXMLOpcode.CrOpEntry("REF", false, 1, 8, 0, 0);
    // The digit in TEXT, CDATA and CMT names gives the byte width of the length field: 1, 2 or 8.
    opcodes[TEXT1]    = BinXMLOpcode.CrOpEntry("TEXT1", true, 1, 1, 0, 0);
    opcodes[TEXT2]    = BinXMLOpcode.CrOpEntry("TEXT2", true, 1, 2, 0, 0);
    opcodes[TEXT8]    = BinXMLOpcode.CrOpEntry("TEXT8", true, 1, 8, 0, 0);
    opcodes[CDATA1]   = BinXMLOpcode.CrOpEntry("CDATA1", true, 1, 1, 0, 0);
    opcodes[CDATA2]   = BinXMLOpcode.CrOpEntry("CDATA2", true, 1, 2, 0, 0);
    opcodes[CDATA8]   = BinXMLOpcode.CrOpEntry("CDATA8", true, 1, 8, 0, 0);
    // processing instruction: total length, target length (in chars), target and data
    opcodes[PI1L1]    = BinXMLOpcode.CrOpEntry("PI1L1", true, 2, 1, 1, 0);
    // A 4-byte total length and a 2-byte target length.
    opcodes[PI2L4]    = BinXMLOpcode.CrOpEntry("PI2L4", true, 2, 4, 2, 0);
    opcodes[CMT1]     = BinXMLOpcode.CrOpEntry("CMT1", true, 1, 1, 0, 0);
    opcodes[CMT2]     = BinXMLOpcode.CrOpEntry("CMT2", true, 1, 2, 0, 0);
    opcodes[CMT8]     = BinXMLOpcode.CrOpEntry("CMT8", true, 1, 8, 0, 0);
    // namespace definition: URI length, namespace id, URI
    opcodes[DEFNM4L1] = BinXMLOpcode.CrOpEntry("DEFNM4L1", true, 2, 1, 4, 0);
    opcodes[DEFNM4L2] = BinXMLOpcode.CrOpEntry("DEFNM4L2", true, 2, 2, 4, 0);
    opcodes[DEFNM8L1] = BinXMLOpcode.CrOpEntry("DEFNM8L1", true, 2, 1, 8, 0);
    opcodes[DEFNM8L2] = BinXMLOpcode.CrOpEntry("DEFNM8L2", true, 2, 2, 8, 0);
    // prefix definition: prefix length, namespace id, 2-byte prefix id, prefix
    opcodes[DEFPFX4]  = BinXMLOpcode.CrOpEntry4("DEFPFX4", true, 1, 4, 2, 0);
    opcodes[DEFPFX8]  = BinXMLOpcode.CrOpEntry4("DEFPFX8", true, 1, 8, 2, 0);
    // qname definition: name length, attribute flag, token id, namespace id, local name
    opcodes[DEFQ4N4L1] = BinXMLOpcode.CrOpEntry4("DEFQ4N4L1", true, 1, 1, 4, 4);
    opcodes[DEFQ4N4L2] = BinXMLOpcode.CrOpEntry4("DEFQ4N4L2", true, 2, 1, 4, 4);
    opcodes[DEFQ4N8L1] = BinXMLOpcode.CrOpEntry4("DEFQ4N8L1", true, 1, 1, 4, 8);
    opcodes[DEFQ4N8L2] = BinXMLOpcode.CrOpEntry4("DEFQ4N8L2", true, 2, 1, 4, 8);
    opcodes[DEFQ8N4L1] = BinXMLOpcode.CrOpEntry4("DEFQ8N4L1", true, 1, 1, 8, 4);
    opcodes[DEFQ8N4L2] = BinXMLOpcode.CrOpEntry4("DEFQ8N4L2", true, 2, 1, 8, 4);
    opcodes[DEFQ8N8L1] = BinXMLOpcode.CrOpEntry4("DEFQ8N8L1", true, 1, 1, 8, 8);
    opcodes[DEFQ8N8L2] = BinXMLOpcode.CrOpEntry4("DEFQ8N8L2", true, 2, 1, 8, 8);
    // simple nodes by kid number: length (inline code or 2 bytes), kid number, data
    opcodes[PRPK1L1]  = BinXMLOpcode.CrOpEntry("PRPK1L1", true, 2, 1, 1, 0);
    opcodes[PRPK1L2]  = BinXMLOpcode.CrOpEntry("PRPK1L2", true, 2, 2, 1, 0);
    opcodes[PRPK2L1]  = BinXMLOpcode.CrOpEntry("PRPK2L1", true, 2, 1, 2, 0);
    opcodes[PRPK2L2]  = BinXMLOpcode.CrOpEntry("PRPK2L2", true, 2, 2, 2, 0);
    // simple nodes by qname id: length (inline code or 2 bytes), qname id, data
    opcodes[PRPT2L1]  = BinXMLOpcode.CrOpEntry("PRPT2L1", true, 2, 1, 2, 0);
    opcodes[PRPT2L2]  = BinXMLOpcode.CrOpEntry("PRPT2L2", true, 2, 2, 2, 0);
    opcodes[PRPT4L1]  = BinXMLOpcode.CrOpEntry("PRPT4L1", true, 2, 1, 4, 0);
    opcodes[PRPT4L2]  = BinXMLOpcode.CrOpEntry("PRPT4L2", true, 2, 2, 4, 0);
    opcodes[PRPT8L1]  = BinXMLOpcode.CrOpEntry("PRPT8L1", true, 2, 1, 8, 0);
    opcodes[PRPT8L2]  = BinXMLOpcode.CrOpEntry("PRPT8L2", true, 2, 2, 8, 0);
    // element or attribute starts: kid number or qname id
    opcodes[PRPSTK1]  = BinXMLOpcode.CrOpEntrySF("PRPSTK1", 0, false, 1, 1, 0, 0);
    opcodes[PRPSTK2]  = BinXMLOpcode.CrOpEntrySF("PRPSTK2", 0, false, 1, 2, 0, 0);
    opcodes[PRPSTT2]  = BinXMLOpcode.CrOpEntrySF("PRPSTT2", 0, false, 1, 2, 0, 0);
    opcodes[PRPSTT4]  = BinXMLOpcode.CrOpEntrySF("PRPSTT4", 0, false, 1, 4, 0, 0);
    opcodes[PRPSTT8]  = BinXMLOpcode.CrOpEntrySF("PRPSTT8", 0, false, 1, 8, 0, 0);
    // the same followed by a flag byte
    opcodes[PRPSTK1F] = BinXMLOpcode.CrOpEntrySF("PRPSTK1F", 0, false, 2, 1, 1, 0);
    opcodes[PRPSTK2F] = BinXMLOpcode.CrOpEntrySF("PRPSTK2F", 0, false, 2, 2, 1, 0);
    opcodes[PRPSTT2F] = BinXMLOpcode.CrOpEntrySF("PRPSTT2F", 0, false, 2, 2, 1, 0);
    opcodes[PRPSTT4F] = BinXMLOpcode.CrOpEntrySF("PRPSTT4F", 0, false, 2, 4, 1, 0);
    opcodes[PRPSTT8F] = BinXMLOpcode.CrOpEntrySF("PRPSTT8F", 0, false, 2, 8, 1, 0);
    // the same led by a byte telling which of type id (4) and prefix id (2) follow the flag
    opcodes[PRPSTK1V] = BinXMLOpcode.CrOpEntry4("PRPSTK1V", false, 1, 1, 1, 0);
    opcodes[PRPSTK2V] = BinXMLOpcode.CrOpEntry4("PRPSTK2V", false, 1, 2, 1, 0);
    opcodes[PRPSTT2V] = BinXMLOpcode.CrOpEntry4("PRPSTT2V", false, 1, 2, 1, 0);
    opcodes[PRPSTT4V] = BinXMLOpcode.CrOpEntry4("PRPSTT4V", false, 1, 4, 1, 0);
    opcodes[PRPSTT8V] = BinXMLOpcode.CrOpEntry4("PRPSTT8V", false, 1, 8, 1, 0);
    // Only the opcode byte; nothing follows.
    opcodes[ELMSTART] = BinXMLOpcode.CrOpEntrySF("ELMSTART", 0, false, 0, 0, 0, 0);
    opcodes[ELMSTSSEQ] = BinXMLOpcode.CrOpEntrySF("ELMSTSSEQ", 0, false, 0, 0, 0, 0);
    opcodes[ARRBEG]   = BinXMLOpcode.CrOpEntry("ARRBEG", false, 0, 0, 0, 0);
    opcodes[ARREND]   = BinXMLOpcode.CrOpEntry("ARREND", false, 0, 0, 0, 0);
    opcodes[ENDPRP]   = BinXMLOpcode.CrOpEntryEF("ENDPRP", false, 0, 0, 0, 0);
    opcodes[NOSEQ]    = BinXMLOpcode.CrOpEntry("NOSEQ", false, 0, 0, 0, 0);
    opcodes[NOP]      = BinXMLOpcode.CrOpEntry("NOP", false, 0, 0, 0, 0);
    opcodes[NOPARR]   = BinXMLOpcode.CrOpEntry("NOPARR", false, 0, 0, 0, 0);
    // namespace declaration on an element: 2-byte prefix id
    opcodes[NMSPC]    = BinXMLOpcode.CrOpEntry("NMSPC", false, 1, 2, 0, 0);
    // A 4 or 8 byte namespace id, then a 2-byte prefix id.
    opcodes[NSP4]     = BinXMLOpcode.CrOpEntry("NSP4", false, 2, 4, 2, 0);
    opcodes[NSP8]     = BinXMLOpcode.CrOpEntry("NSP8", false, 2, 8, 2, 0);
    opcodes[ARRSTK1V] = BinXMLOpcode.CrOpEntry4("ARRSTK1V", false, 1, 1, 1, 0);
    opcodes[ARRSTK2V] = BinXMLOpcode.CrOpEntry4("ARRSTK2V", false, 1, 2, 1, 0);
    opcodes[ARRSTT4V] = BinXMLOpcode.CrOpEntry4("ARRSTT4V", false, 1, 4, 1, 0);
    opcodes[ARRSTT8V] = BinXMLOpcode.CrOpEntry4("ARRSTT8V", false, 1, 8, 1, 0);
    // partial data, continued by the next opcode of the same kind
    opcodes[PRTDATA]  = BinXMLOpcode.CrOpEntry("PRTDATA", true, 1, 8, 0, 0);
    // Adds the 1-byte type after the length, as the DATATL entries do.
    opcodes[PRTDATAT] = BinXMLOpcode.CrOpEntry("PRTDATAT", true, 2, 8, 1, 0);
    opcodes[PRTTEXT]  = BinXMLOpcode.CrOpEntry("PRTTEXT", true, 1, 8, 0, 0);
    opcodes[PRTCDATA] = BinXMLOpcode.CrOpEntry("PRTCDATA", true, 1, 8, 0, 0);
    opcodes[PRTPI]    = BinXMLOpcode.CrOpEntry("PRTPI", true, 1, 8, 0, 0);
    opcodes[PRTCMT]   = BinXMLOpcode.CrOpEntry("PRTCMT", true, 1, 8, 0, 0);
    // whitespace runs: kind in the top 3 bits, count in the rest
    opcodes[SPACE1]   = BinXMLOpcode.CrOpEntry("SPACE1", false, 1, 1, 0, 0);
    opcodes[SPACE2]   = BinXMLOpcode.CrOpEntry("SPACE2", false, 1, 2, 0, 0);
    opcodes[SPACE8]   = BinXMLOpcode.CrOpEntry("SPACE8", false, 1, 8, 0, 0);
    opcodes[XMLDECL]  = BinXMLOpcode.CrOpEntry("XMLDECL", true, 2, 1, 2, 0);
    // A 1-byte field, then a 4-byte qname id (8 bytes for SPACEQN8).
    opcodes[SPACEQN]  = BinXMLOpcode.CrOpEntry("SPACEQN", false, 2, 1, 4, 0);
    opcodes[SPACEQN8] = BinXMLOpcode.CrOpEntry("SPACEQN8", false, 2, 1, 8, 0);
    opcodes[ENDPRPSP] = BinXMLOpcode.CrOpEntryEF("ENDPRPSP", false, 1, 1, 0, 0);
    opcodes[ENDPRPSP8] = BinXMLOpcode.CrOpEntryEF("ENDPRPSP8", false, 1, 8, 0, 0);
    opcodes[DTDDECL]  = BinXMLOpcode.CrOpEntry("DTDDECL", true, 1, 2, 0, 0);

    // extended opcodes (after FORMATEXTENSION): declarations with an empty string flag byte
    extendedOpcodes[DTDSTRE]   = BinXMLOpcode.CrOpEntry("DTDSTRE", true, 1, 2, 0, 0);
    extendedOpcodes[DTDNOTE]   = BinXMLOpcode.CrOpEntry("DTDNOTE", true, 1, 2, 0, 0);
    extendedOpcodes[DTDENTE]   = BinXMLOpcode.CrOpEntry("DTDENTE", true, 1, 2, 0, 0);
    extendedOpcodes[DTDPENTE]  = BinXMLOpcode.CrOpEntry("DTDPENTE", true, 1, 2, 0, 0);
    extendedOpcodes[DTDALISTE] = BinXMLOpcode.CrOpEntry("DTDALISTE", true, 1, 2, 0, 0);
  }

  /**
   * The class only holds the static tables.
   */
  private BinXMLFormat() {}

  /**
   * The entry of an opcode, or null for bytes that are no opcode.
   */
  static BinXMLOpcode getOpcode(int opcode, boolean extended) {
    // Out-of-range and unassigned bytes both give null, so callers must test for null before using
    // the entry.
    if (extended)
      return (opcode >= 0 && opcode < EXTENDED_OPCODE_NUMBER) ? extendedOpcodes[opcode] : null;
    return (opcode >= 0 && opcode < OPCODE_NUMBER) ? opcodes[opcode] : null;
  }
}
