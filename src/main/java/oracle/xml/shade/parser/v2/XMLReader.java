package oracle.xml.shade.parser.v2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.util.TagNameHashtable;
import oracle.xml.shade.util.XMLUtil;

import org.xml.shade.sax.EntityResolver;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

/**
 * The scanner under the parsers. It keeps a stack of inputs (the document, the external
 * subset, entities being expanded), reads the XML and text declarations and offers the
 * token-level calls the parsers make: tryRead, skipWhiteSpace, the scan* calls, names,
 * literals, markup and group nesting. Every call works on the input on top of the stack and
 * stops at its end; the parsers pop entity inputs themselves. Errors go to the parser's
 * XMLError with the reader as locator.
 */
class XMLReader implements XMLLocator, XMLConstants
{
  XMLReader(DTD dtd, XMLError err, EntityResolver entResolver, int valMode)
  {
    this.dtd = dtd;
    this.err = err;
    this.entResolver = entResolver;
    this.valMode = valMode;
    // errors are reported at this reader's position from now on
    if (err != null)
      err.setLocator(this);
  }

  /**
   * A reader for a fragment held in a string (attribute value, content model): no XML
   * declaration is looked for.
   */
  XMLReader(DTD dtd, XMLError err, EntityResolver entResolver, boolean fragment)
  {
    this.dtd = dtd;
    this.err = err;
    this.entResolver = entResolver;
    // valMode stays 0 for fragment readers, so the nesting checks in checkNesting never fire for
    // them.
    this.fragment = fragment;
    if (err != null)
      err.setLocator(this);
  }

  XMLReader()
  {
  }

  /**
   * Copies the whole scanning state of another reader; the internal and external views of
   * one parse hand the state back and forth this way.
   */
  void copyState(XMLReader src)
  {
    dtd = src.dtd;
    err = src.err;
    entResolver = src.entResolver;
    valMode = src.valMode;
    attrReader = src.attrReader;
    fragment = src.fragment;
    externalDTD = src.externalDTD;
    attrValue = src.attrValue;
    encoding = src.encoding;
    xmlDecl = src.xmlDecl;
    xmlDeclVersion = src.xmlDeclVersion;
    xmlDeclEncoding = src.xmlDeclEncoding;
    xmlDeclStandalone = src.xmlDeclStandalone;
    // Scalars are copied by value, but the stack, input list, group stack, attribute buffer and
    // tag table are shared by reference. Once either reader grows its stack or list, the two stop
    // sharing it. text and textLen are not copied.
    input = src.input;
    inputArray = src.inputArray;
    inputCount = src.inputCount;
    stack = src.stack;
    depth = src.depth;
    markupDepth = src.markupDepth;
    groupStack = src.groupStack;
    lexHandler = src.lexHandler;
    replaceIllegalChars = src.replaceIllegalChars;
    allowIllegalUTF8Encoding = src.allowIllegalUTF8Encoding;
    entityExpansionCountLimit = src.entityExpansionCountLimit;
    entityDepth = src.entityDepth;
    entityCount = src.entityCount;
    inCDATA = src.inCDATA;
    tagNames = src.tagNames;
  }

  //------------------------------------------------------------------------
  // settings
  //------------------------------------------------------------------------

  void setReplaceIllegalChars(boolean b)
  {
    replaceIllegalChars = b;
  }

  void setAllowIllegalUTF8Encoding(boolean b)
  {
    allowIllegalUTF8Encoding = b;
  }

  void setEntityExpansionCountLimit(int limit)
  {
    entityExpansionCountLimit = limit;
  }

  void setEntityDepth(int d)
  {
    entityDepth = d;
  }

  void setLexicalHandler(LexicalHandler lh)
  {
    lexHandler = lh;
  }

  //------------------------------------------------------------------------
  // Locator
  //------------------------------------------------------------------------

  /**
   * The input whose position is reported: a string input stands for the place it was
   * referenced from.
   */
  final XMLByteReader locInput()
  {
    XMLByteReader in = input;
    // A string input with a referencing input reports that input's position. The walk ends at the
    // first non-string input or at a string with no prevReader.
    while (in != null && in.isString() && in.prevReader != null)
      in = in.prevReader;
    return in;
  }

  public String getPublicId()
  {
    // Unlike line and column, the ids come from the top input itself, string inputs included.
    XMLByteReader in = input;
    return in == null ? null : in.pubId;
  }

  public String getSystemId()
  {
    XMLByteReader in = input;
    return in == null ? null : in.sysId;
  }

  public int getLineNumber()
  {
    XMLByteReader in = locInput();
    return in == null ? -1 : in.getLineNumber();
  }

  public int getColumnNumber()
  {
    XMLByteReader in = locInput();
    return in == null ? -1 : in.getColumnNumber();
  }

  public String getXMLVersion()
  {
    return xmlDeclVersion != null ? xmlDeclVersion : "1.0";
  }

  public String getEncoding()
  {
    return encoding;
  }

  public String getDeclEncoding()
  {
    return xmlDeclEncoding;
  }

  public String getStandalone()
  {
    return xmlDeclStandalone;
  }

  /**
   * Brings the line and column of the current input up to its read position.
   */
  void syncCurrentPos()
  {
    XMLByteReader in = locInput();
    if (in != null)
      in.sync();
  }

  boolean isStandalone()
  {
    return "yes".equals(xmlDeclStandalone);
  }

  /**
   * Whether the current input is the document (or DTD) the parse started with.
   */
  boolean isTopLevelReader()
  {
    // Also true when nothing is pushed (depth 0).
    return depth <= 1;
  }

  //------------------------------------------------------------------------
  // input stack
  //------------------------------------------------------------------------

  /**
   * Pushes an input the parse opened (a string fragment keeps the referencing input it was
   * given).
   */
  final void pushInput(XMLByteReader in)
  {
    if (depth == stack.length)
    {
      XMLByteReader[] ns = new XMLByteReader[depth * 2];
      System.arraycopy(stack, 0, ns, 0, depth);
      stack = ns;
    }
    // Set only once: an input that already has a referencing input keeps it. The check against
    // input stops an input from pointing at itself, which would make locInput loop forever.
    if (in.prevReader == null && in != input)
      in.prevReader = input;
    // Each input takes the UTF-8 setting in force when it is pushed, so a later change affects
    // only inputs pushed afterwards.
    in.allowIllegalUTF8 = allowIllegalUTF8Encoding;
    stack[depth++] = in;
    input = in;

    if (!in.isString())
    {
      // Grown one slot early, so a null always follows the last entry. With length 4 and three
      // entries, the array becomes 8 before the fourth is stored.
      if (inputCount + 1 >= inputArray.length)
      {
        XMLByteReader[] na = new XMLByteReader[inputArray.length * 2];
        System.arraycopy(inputArray, 0, na, 0, inputCount);
        inputArray = na;
      }
      inputArray[inputCount++] = in;
    }
  }

  /**
   * Pushes an input whose text is held in memory; no declaration is read from it.
   */
  void pushXMLReader(XMLCharReader in)
    throws SAXException, IOException
  {
    pushInput(in);
  }

  void pushXMLReader(Reader r, String sysId, String pubId)
    throws SAXException, IOException
  {
    // A null reader pushes nothing; callers can see the failure only as an unchanged depth.
    if (r == null)
    {
      err.error1(113, 0, sysId);
      err.flushErrors1();
      return;
    }
    pushInput(new XMLCharReader(r, sysId, pubId));
    readDecl();
  }

  void pushXMLReader(InputStream is, String sysId, String pubId)
    throws SAXException, IOException
  {
    if (is == null)
    {
      err.error1(113, 0, sysId);
      err.flushErrors1();
      return;
    }
    pushInput(new XMLByteReader(is, sysId, pubId));
    readDecl();
  }

  void pushXMLReader(URL url, String sysId, String pubId)
    throws SAXException, IOException
  {
    InputStream is;
    try
    {
      is = openURL(url);
    }
    catch (IOException e)
    {
      err.setException(e);
      err.error1(113, 0, sysId != null ? sysId : url.toString());
      err.flushErrors1();
      return;
    }
    pushXMLReader(is, sysId != null ? sysId : url.toString(), pubId);
  }

  void pushXMLReader(InputSource src)
    throws SAXException, IOException
  {
    if (src == null)
    {
      err.error0(220, 0);
      err.flushErrors1();
      return;
    }

    String sysId = src.getSystemId();
    String pubId = src.getPublicId();
    // Sources are tried in order (character stream, byte stream, then system id); the first one
    // present is used and the rest are ignored.
    Reader r = src.getCharacterStream();
    if (r != null)
    {
      pushXMLReader(r, sysId, pubId);
      return;
    }

    InputStream is = src.getByteStream();
    if (is != null)
    {
      String enc = src.getEncoding();
      if (enc == null)
        pushXMLReader(is, sysId, pubId);
      else
      {
        // A name with no Java mapping goes to InputStreamReader as given; if it is unsupported, it
        // is reported and nothing is pushed.
        String javaEnc = XMLUtil.getJavaEncoding(enc.toUpperCase());
        Reader cr;
        try
        {
          cr = new InputStreamReader(is, javaEnc != null ? javaEnc : enc);
        }
        catch (UnsupportedEncodingException e)
        {
          err.setException(e);
          err.error1(231, 0, enc);
          err.flushErrors1();
          return;
        }
        pushXMLReader(cr, sysId, pubId);
        // Set after readDecl has run, so the source's encoding wins over the one the declaration
        // named and over the UTF-8 default.
        input.encoding = enc;
        encoding = enc;
      }
      return;
    }

    if (sysId == null)
    {
      err.error0(220, 0);
      err.flushErrors1();
      return;
    }

    URL url = resolveURL(sysId);
    if (url == null)
    {
      err.error1(113, 0, sysId);
      err.flushErrors1();
      return;
    }
    pushXMLReader(url, url.toString(), pubId);
  }

  /**
   * Makes a URL of a system id: relative to the current input when there is one, else as a
   * URL or a file name.
   */
  URL resolveURL(String sysId)
  {
    try
    {
      String base = getSystemId();
      // Resolved against the current input's system id. If the base or the result is not a valid
      // URL, sysId is taken as a file path against the working directory.
      if (base != null)
        return new URL(new URL(base), sysId);
      return new URL(sysId);
    }
    catch (MalformedURLException e)
    {
      try
      {
        return new File(sysId).getAbsoluteFile().toURI().toURL();
      }
      catch (MalformedURLException e2)
      {
        return null;
      }
    }
  }

  InputStream openURL(URL url) throws IOException
  {
    return url.openStream();
  }

  /**
   * Pops the current input. At the document itself there is nothing to pop: its end came
   * too early.
   */
  void popXMLReader() throws SAXException, IOException
  {
    // The document itself is never popped here; depth 0 also ends up here.
    if (depth <= 1)
    {
      err.error0(193, 0);
      err.flushErrors1();
      return;
    }
    popInput();
  }

  final void popInput() throws SAXException, IOException
  {
    XMLByteReader old = input;
    stack[--depth] = null;
    input = depth > 0 ? stack[depth - 1] : null;

    // Clearing inStack lets the entity be referenced again. endEntity goes only to an input that
    // sent startEntity.
    if (old.entity != null)
    {
      XMLEntity ent = old.entity;
      ent.inStack = false;
      old.entity = null;
      if (old.reportEntity && lexHandler != null)
      {
        old.reportEntity = false;
        lexHandler.endEntity(ent.getNodeName());
      }
    }
    if (!old.isString())
      old.close();

    if (input != null)
    {
      if (input.encoding != null)
        encoding = input.encoding;
      // Back at the document, its declaration values are restored; readDecl overwrote them for
      // every entity input.
      if (depth == 1)
      {
        xmlDecl = input.xmlDecl;
        xmlDeclVersion = input.xmlDeclVersion;
        xmlDeclEncoding = input.xmlDeclEncoding;
        xmlDeclStandalone = input.xmlDeclStandalone;
      }
    }
  }

  /**
   * Closes every input still open.
   */
  void close() throws IOException
  {
    while (depth > 0)
    {
      XMLByteReader in = stack[--depth];
      stack[depth] = null;
      if (in.entity != null)
      {
        in.entity.inStack = false;
        in.entity = null;
      }
      if (!in.isString())
        in.close();
    }
    input = null;
    inCDATA = false;
    markupDepth = null;
  }

  XMLReader getExternalReader()
  {
    return new XMLExternalReader(this);
  }

  XMLReader getInternalReader() throws SAXException, IOException
  {
    return this;
  }

  //------------------------------------------------------------------------
  // XML and text declarations
  //------------------------------------------------------------------------

  /**
   * Reads the XML declaration of the document, or the text declaration of an external
   * entity or subset, and puts the encoding it names in force.
   */
  final void readDecl() throws SAXException, IOException
  {
    XMLByteReader in = input;
    // A text declaration belongs to external entities and the external subset: version optional,
    // encoding required, standalone not read. An XML declaration requires version and takes
    // standalone.
    boolean textDecl = depth > 1 || externalDTD;

    // The sixth character must be white space, so "<?xml-stylesheet" is not taken for a
    // declaration. Fragments never have one.
    if (!fragment && ensure(in, 6) && in.buf[in.pos] == '<' && in.buf[in.pos + 1] == '?'
        && in.buf[in.pos + 2] == 'x' && in.buf[in.pos + 3] == 'm' && in.buf[in.pos + 4] == 'l'
        && isSpace(in.buf[in.pos + 5]))
    {
      // Only "<?xml" is skipped; the space is left for skipSpaces.
      in.pos += 5;
      String version = null, enc = null, sa = null;

      skipSpaces(in);
      if (tryReadInput(in, cVERSION))
      {
        version = declValue(in);
        skipSpaces(in);
      }
      else if (!textDecl)
        err.error1(100, 0, "version");

      if (tryReadInput(in, cENCODING))
      {
        enc = declValue(in);
        skipSpaces(in);
      }
      else if (textDecl)
        err.error1(100, 0, "encoding");

      if (!textDecl && tryReadInput(in, cSTANDALONE))
      {
        sa = declValue(in);
        if (!"yes".equals(sa) && !"no".equals(sa))
          err.error2(101, 0, "yes", "no");
        skipSpaces(in);
      }

      if (!tryReadInput(in, cPIEND))
      {
        err.error1(100, 0, "?>");
        err.flushErrors1();
      }

      in.xmlDecl = true;
      in.xmlDeclVersion = version;
      in.xmlDeclEncoding = enc;
      in.xmlDeclStandalone = sa;

      if (enc != null)
      {
        try
        {
          in.setEncoding(enc);
        }
        catch (UnsupportedEncodingException e)
        {
          err.setException(e);
          // An encoding Java supports but that cannot be switched to from the detected family gets
          // error 230 naming both; an encoding Java does not know gets 231.
          if (isKnownEncoding(enc))
            err.error2(230, 0, in.getFamilyEncoding(), enc);
          else
            err.error1(231, 0, enc);
          err.flushErrors1();
        }
      }
      else
        in.endProlog();

      // Set even for a text declaration; popInput puts the document's values back on return to
      // depth 1.
      xmlDeclVersion = version;
      xmlDeclEncoding = enc;
      if (!textDecl)
      {
        xmlDecl = true;
        xmlDeclStandalone = sa;
      }
    }
    else
    {
      in.endProlog();
      // an entity without a text declaration declares nothing
      if (textDecl && depth > 1)
      {
        xmlDeclVersion = null;
        xmlDeclEncoding = null;
      }
    }

    // With no encoding set on the input and none named by the declaration, UTF-8 is assumed.
    if (in.encoding == null)
      in.encoding = in.xmlDeclEncoding != null ? in.xmlDeclEncoding : "UTF-8";
    encoding = in.encoding;
  }

  private static boolean isKnownEncoding(String enc)
  {
    String javaEnc = XMLUtil.getJavaEncoding(enc.toUpperCase());
    try
    {
      // Charset.isSupported throws IllegalArgumentException for a malformed name, which counts
      // here as unknown.
      return java.nio.charset.Charset.isSupported(javaEnc != null ? javaEnc : enc);
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }

  /**
   * Null when the input ends before the opening quote or no quote is there; an unterminated value
   * returns what was read. Characters are taken as written, unchecked.
   */
  private String declValue(XMLByteReader in) throws SAXException, IOException
  {
    skipSpaces(in);
    if (!tryReadInput(in, cEQ))
      err.error1(100, 0, "=");
    skipSpaces(in);

    if (!ensure(in, 1))
    {
      err.error0(193, 0);
      err.flushErrors1();
      return null;
    }
    char q = in.buf[in.pos];
    if (q != '"' && q != '\'')
    {
      err.error2(101, 0, "\"", "'");
      err.flushErrors1();
      return null;
    }
    in.pos++;
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      if (!ensure(in, 1))
      {
        err.error0(193, 0);
        err.flushErrors1();
        break;
      }
      char c = in.buf[in.pos++];
      if (c == q)
        break;
      sb.append(c);
    }
    return sb.toString();
  }

  private void skipSpaces(XMLByteReader in) throws SAXException, IOException
  {
    while (ensure(in, 1) && isSpace(in.buf[in.pos]))
      in.pos++;
  }

  private boolean tryReadInput(XMLByteReader in, char[] s) throws SAXException, IOException
  {
    if (!ensure(in, s.length))
      return false;
    for (int i = 0; i < s.length; i++)
      if (in.buf[in.pos + i] != s[i])
        return false;
    in.pos += s.length;
    return true;
  }

  //------------------------------------------------------------------------
  // character access
  //------------------------------------------------------------------------

  /**
   * Reads more characters into the given input; false at its end. Bad encodings and
   * characters XML does not allow are fatal errors.
   */
  final boolean more(XMLByteReader in) throws SAXException, IOException
  {
    int n;
    try
    {
      // A fill that returns 0 is retried; only a positive count makes more return true.
      do
      {
        n = in.fill();
      }
      while (n == 0);
    }
    catch (CharacterCodingException e)
    {
      err.setException(e);
      err.error0(170, 0);
      err.flushErrors1();
      // After a decoding error the input is treated as ended.
      in.eof = true;
      return false;
    }

    if (in.illegalChar >= 0)
    {
      // replaced here when asked to; otherwise the scan that meets one reports it
      in.illegalChar = -1;
      // Only the characters from pos to end are scanned, and each illegal one becomes U+FFFD.
      if (replaceIllegalChars)
        for (int i = in.pos; i < in.end; i++)
          if (isIllegal(in.buf[i]))
            in.buf[i] = '\uFFFD';
    }
    return n > 0;
  }

  /**
   * Makes sure n characters are available in the given input.
   */
  final boolean ensure(XMLByteReader in, int n) throws SAXException, IOException
  {
    while (in.end - in.pos < n)
      if (!more(in))
        return in.end - in.pos >= n;
    return true;
  }

  /**
   * Next character of the current input, -1 at its end. Inputs the reader pushed itself
   * are popped when used up.
   */
  final int peekc() throws SAXException, IOException
  {
    XMLByteReader in = input;
    while (in != null)
    {
      if (in.pos < in.end)
        return in.buf[in.pos];
      if (!more(in))
      {
        // Only autoPop inputs are popped, never the document at depth 1; the loop then goes on in
        // the input underneath.
        if (in.autoPop && depth > 1)
        {
          popInput();
          in = input;
          continue;
        }
        return -1;
      }
    }
    return -1;
  }

  /**
   * Whether the current input continues with the given characters.
   */
  final boolean lookingAt(char[] s, int off, int len) throws SAXException, IOException
  {
    // peekc runs first, so a used-up autoPop input gives way to the one below. Matches never span
    // two inputs, and at the end only a zero-length match succeeds.
    if (peekc() < 0)
      return len == 0;
    XMLByteReader in = input;
    if (!ensure(in, len))
      return false;
    char[] b = in.buf;
    int p = in.pos;
    for (int i = 0; i < len; i++)
      if (b[p + i] != s[off + i])
        return false;
    return true;
  }

  int peek() throws SAXException, IOException
  {
    return peekc();
  }

  boolean peek(char[] s, int off, int len) throws SAXException, IOException
  {
    return lookingAt(s, off, len);
  }

  int read() throws SAXException, IOException
  {
    int c = peekc();
    if (c >= 0)
      input.pos++;
    return c;
  }

  /**
   * Puts a character just read back in front of the current input.
   */
  void push(char c)
  {
    if (input != null)
      input.unread(c);
  }

  boolean isEOF() throws SAXException, IOException
  {
    return peekc() < 0;
  }

  boolean tryRead(char c) throws SAXException, IOException
  {
    if (peekc() == c)
    {
      input.pos++;
      return true;
    }
    return false;
  }

  boolean tryRead(int c) throws SAXException, IOException
  {
    // A negative c, such as the -1 returned at the end, never matches.
    if (c >= 0 && peekc() == c)
    {
      input.pos++;
      return true;
    }
    return false;
  }

  boolean tryRead(char[] s, int off, int len) throws SAXException, IOException
  {
    if (lookingAt(s, off, len))
    {
      input.pos += len;
      return true;
    }
    return false;
  }

  /**
   * Reads the start of the next markup in content and tells its kind: 0 start tag ('<'),
   * 1 end tag ("</"), 2 reference ('&'), 3 processing instruction ("<?"), 4 comment
   * ("<!--"), 5 CDATA section ("<![CDATA["); -1 at the end of the current input.
   */
  int tryRead() throws SAXException, IOException
  {
    int c = peekc();
    if (c == '&')
    {
      input.pos++;
      return 2;
    }
    if (c != '<')
    {
      if (c >= 0)
      {
        // text the content scan did not take: only a stray "]]>" gets here
        err.error1(210, 0, String.valueOf((char) c));
        err.flushErrors1();
        input.pos++;
      }
      return -1;
    }

    XMLByteReader in = input;
    ensure(in, 2);
    // -1 when only '<' is left; that falls to the default case and is read as a start tag.
    int c1 = (in.end - in.pos > 1) ? in.buf[in.pos + 1] : -1;

    switch (c1)
    {
    case '/':
      in.pos += 2;
      return 1;
    case '?':
      in.pos += 2;
      return 3;
    case '!':
      if (lookingAt(cCOMMENTSTART, 0, cCOMMENTSTART.length))
      {
        in.pos += cCOMMENTSTART.length;
        return 4;
      }
      if (lookingAt(cCDATASTART, 0, cCDATASTART.length))
      {
        in.pos += cCDATASTART.length;
        // scanCDATA returns text only while this flag is set.
        inCDATA = true;
        return 5;
      }
      // An "<!" that starts neither a comment nor CDATA is skipped and reported, and the caller
      // gets -1.
      in.pos += 2;
      err.error1(210, 0, "<!");
      err.flushErrors1();
      return -1;
    default:
      in.pos++;
      return 0;
    }
  }

  //------------------------------------------------------------------------
  // white space
  //------------------------------------------------------------------------

  static final boolean isSpace(int c)
  {
    return c == ' ' || c == '\n' || c == '\t' || c == '\r';
  }

  /**
   * Skips white space; true when there was some.
   */
  boolean skipWhiteSpace() throws SAXException, IOException
  {
    boolean found = false;
    while (true)
    {
      XMLByteReader in = input;
      if (in == null)
        return found;
      char[] b = in.buf;
      int p = in.pos, e = in.end;
      while (p < e && isSpace(b[p]))
      {
        p++;
        found = true;
      }
      in.pos = p;
      if (p < e)
        return found;
      // peekc refills the input or pops a used-up autoPop input, so the loop rereads input, which
      // may have changed.
      if (peekc() < 0)
        return found;
    }
  }

  /**
   * Skips white space that the grammar requires.
   */
  boolean requireWhiteSpace() throws SAXException, IOException
  {
    if (skipWhiteSpace())
      return true;
    err.error0(190, 0);
    return false;
  }

  /**
   * Reads the white space at the current position into the text buffer.
   */
  char[] scanWhiteSpace(int[] limits) throws SAXException, IOException
  {
    textLen = 0;
    while (true)
    {
      XMLByteReader in = input;
      if (in == null)
        break;
      char[] b = in.buf;
      int p = in.pos, e = in.end;
      int start = p;
      while (p < e && isSpace(b[p]))
        p++;
      appendText(b, start, p - start);
      in.pos = p;
      if (p < e || peekc() < 0)
        break;
    }
    limits[0] = 0;
    limits[1] = textLen;
    return text;
  }

  //------------------------------------------------------------------------
  // names
  //------------------------------------------------------------------------

  static final boolean isNameStart(int c)
  {
    // High surrogates count as name starts and any surrogate as a name character, so supplementary
    // characters pass without their code point being checked.
    return c >= 0 && (XMLUtil.isFirstNameChar((char) c) || c == ':'
                      || (c >= 0xD800 && c <= 0xDBFF));
  }

  static final boolean isNameChar(int c)
  {
    return c >= 0 && (XMLUtil.isNameChar((char) c) || c == ':' || c == '.' || c == '-'
                      || (c >= '0' && c <= '9') || (c >= 0xD800 && c <= 0xDFFF)
                      || c == 0xB7);
  }

  /**
   * Reads a qualified name; null when none starts here.
   */
  TagNameHashtable.TagName readName() throws SAXException, IOException
  {
    int c = peekc();
    if (!isNameStart(c))
      return null;

    XMLByteReader in = input;
    // pos is stored before each fill and p taken back after, so the scan follows the buffer if the
    // fill moves its contents. mark holds the name's start meanwhile.
    in.mark = in.pos;
    int p = in.pos;
    int colon = 0;
    while (true)
    {
      if (p >= in.end)
      {
        in.pos = p;
        if (!more(in))
        {
          p = in.pos;
          break;
        }
        p = in.pos;
        continue;
      }
      char ch = in.buf[p];
      if (ch == ':')
      {
        // colon is the first colon's offset plus one, 0 for none, and a leading colon is not
        // counted: for "xs:el" it is 3.
        if (colon == 0 && p > in.mark)
          colon = p - in.mark + 1;
        p++;
      }
      else if (isNameChar(ch))
        p++;
      else
        break;
    }
    TagNameHashtable.TagName tn = tagNames.create(in.buf, in.mark, colon, p - in.mark);
    in.pos = p;
    in.mark = -1;
    return tn;
  }

  /**
   * Reads a qualified name; a missing name is a fatal error.
   */
  TagNameHashtable.TagName readQName() throws SAXException, IOException
  {
    TagNameHashtable.TagName tn = readName();
    if (tn == null)
    {
      badChar();
      // An empty name lets the caller go on after the error.
      tn = tagNames.create("");
    }
    return tn;
  }

  /**
   * Reads a name and returns it interned. A reader of attribute values returns "" when no
   * name starts here, leaving the report to its caller.
   */
  String scanQName() throws SAXException, IOException
  {
    TagNameHashtable.TagName tn = readName();
    if (tn == null)
    {
      if (attrReader)
        return "";
      badChar();
      return "";
    }
    return tn.getTag();
  }

  /**
   * Reads a name and tells whether it is the expected one (end tags).
   */
  boolean scanQName(String expected) throws SAXException, IOException
  {
    TagNameHashtable.TagName tn = readName();
    // Nothing is reported here; a mismatch is left to the caller.
    return tn != null && tn.getTag().equals(expected);
  }

  /**
   * Reads a name token.
   */
  String scanNmToken() throws SAXException, IOException
  {
    textLen = 0;
    while (true)
    {
      int c = peekc();
      if (c < 0 || !(XMLUtil.isNmtokenChar((char) c) || isNameChar(c)))
        break;
      appendText((char) c);
      input.pos++;
    }
    if (textLen == 0 && !attrReader)
    {
      err.error0(281, 0);
      err.flushErrors1();
    }
    return new String(text, 0, textLen);
  }

  private void badChar() throws SAXException, IOException
  {
    int c = peekc();
    String what = c < 0 ? "EOF" : (c < 0x20 ? "0x" + Integer.toHexString(c)
                                            : String.valueOf((char) c));
    err.error1(280, 0, what);
    err.flushErrors1();
    // The bad character is skipped so the scan moves on. Control characters are shown in hex, the
    // end as EOF.
    if (c >= 0)
      input.pos++;
  }

  //------------------------------------------------------------------------
  // literals
  //------------------------------------------------------------------------

  private int openQuote() throws SAXException, IOException
  {
    int q = peekc();
    if (q != '"' && q != '\'')
    {
      err.error2(101, 0, "\"", "'");
      err.flushErrors1();
      return -1;
    }
    input.pos++;
    return q;
  }

  /**
   * Reads a quoted literal (system literal).
   */
  String scanQuotedString() throws SAXException, IOException
  {
    int q = openQuote();
    if (q < 0)
      return "";
    textLen = 0;
    XMLByteReader in = input;
    while (true)
    {
      if (in.pos >= in.end && !more(in))
      {
        err.error0(193, 0);
        err.flushErrors1();
        break;
      }
      char c = in.buf[in.pos++];
      if (c == q)
        break;
      if (isIllegal(c))
        illegalChar(in, in.pos - 1);
      appendText(c);
    }
    return new String(text, 0, textLen);
  }

  /**
   * Reads a quoted public identifier, checks its characters and collapses its white space.
   */
  String scanPubIdLiteral() throws SAXException, IOException
  {
    String s = scanQuotedString();
    StringBuilder sb = new StringBuilder(s.length());
    boolean space = false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (isSpace(c))
      {
        // Runs of white space become one space, and leading and trailing space is dropped: "  a \n
        // b  " gives "a b".
        space = sb.length() > 0;
        continue;
      }
      if (!isPubIdChar(c))
        err.error1(282, 0, String.valueOf(c));
      if (space)
        sb.append(' ');
      space = false;
      sb.append(c);
    }
    return sb.toString();
  }

  private static boolean isPubIdChar(char c)
  {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
      || "-'()+,./:=?;!*#@$_%".indexOf(c) >= 0;
  }

  /**
   * Appends the characters of an attribute value to attrValue up to the closing quote,
   * '<', '&' or the end of the input; white space characters become spaces. A quote of
   * 0xffff (entity text) ends only at '<', '&' or the end.
   */
  void scanAttrString(int quote) throws SAXException, IOException
  {
    StringBuilder sb = attrValue;
    while (true)
    {
      XMLByteReader in = input;
      if (in == null)
        return;
      char[] b = in.buf;
      int p = in.pos, e = in.end;
      while (p < e)
      {
        char c = b[p];
        if (c == quote || c == '<' || c == '&')
        {
          in.pos = p;
          return;
        }
        if (c == '\n' || c == '\t' || c == '\r')
          c = ' ';
        else if ((c < 0x20 || c >= '\uFFFE') && isIllegal(c))
        {
          // The illegal character is reported and skipped, not appended; p resumes after it.
          illegalChar(in, p);
          p = in.pos;
          continue;
        }
        sb.append(c);
        p++;
      }
      in.pos = p;
      // At the end of the input this just returns; popping is left to the caller.
      if (!more(in))
        return;
    }
  }

  /**
   * Reads the text of an entity value up to the closing quote, '%' or the end of the input.
   * Character references are replaced; entity references are kept as written.
   */
  String scanEntityString(int quote) throws SAXException, IOException
  {
    StringBuilder sb = new StringBuilder();
    XMLByteReader in = input;
    while (true)
    {
      if (in.pos >= in.end && !more(in))
        break;
      char c = in.buf[in.pos];
      // '%' stops the scan so the caller can expand the parameter entity.
      if (c == quote || c == '%')
        break;
      if (isIllegal(c))
        illegalChar(in, in.pos);
      in.pos++;
      if (c == '&')
      {
        if (tryRead('#'))
        {
          int v = scanCharRef();
          if (v >= 0)
            sb.appendCodePoint(v);
        }
        else
        {
          TagNameHashtable.TagName tn = readName();
          if (tn == null || !tryRead(';'))
            err.error0(120, 0);
          sb.append('&');
          if (tn != null)
            sb.append(tn.getTag()).append(';');
        }
        continue;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Reads a character reference after "&#" up to ';' and returns the character, -1 when it
   * is bad.
   */
  final int scanCharRef() throws SAXException, IOException
  {
    boolean hex = tryRead('x');
    int v = 0;
    int digits = 0;
    boolean bad = false;
    while (true)
    {
      int c = peekc();
      int d;
      if (c >= '0' && c <= '9')
        d = c - '0';
      else if (hex && c >= 'a' && c <= 'f')
        d = c - 'a' + 10;
      else if (hex && c >= 'A' && c <= 'F')
        d = c - 'A' + 10;
      else
        break;
      input.pos++;
      digits++;
      // Once the value passes 0x10FFFF it stops growing, so the int cannot overflow: it is at most
      // 0x10FFFF * 16 + 15. The remaining digits are still read.
      if (v > 0x10FFFF)
        bad = true;
      else
        v = v * (hex ? 16 : 10) + d;
    }
    if (!tryRead(';'))
    {
      err.error1(100, 0, ";");
      err.flushErrors1();
      return -1;
    }
    // Rejects "&#;" and "&#x;" (no digits) and any value outside the XML character ranges, such as
    // 0 or a surrogate.
    if (digits == 0 || bad || !isXMLChar(v))
    {
      err.error1(171, 0, "0x" + Integer.toHexString(v));
      return -1;
    }
    return v;
  }

  /**
   * Whether a character read from an input is one XML does not allow (line ends are
   * normalized before).
   */
  static final boolean isIllegal(char c)
  {
    // Works on UTF-16 units, so surrogate halves pass; U+FFFE and U+FFFF are illegal.
    return (c < 0x20 && c != '\n' && c != '\t' && c != '\r') || c >= '\uFFFE';
  }

  /**
   * Reports the character at buf[p] of the input as not allowed, at its position.
   */
  final void illegalChar(XMLByteReader in, int p) throws SAXException, IOException
  {
    // pos is set to the character first so the error carries its position, then moved past it.
    in.pos = p;
    err.error1(171, 0, "0x" + Integer.toHexString(in.buf[p]));
    err.flushErrors1();
    in.pos = p + 1;
  }

  static final boolean isXMLChar(int c)
  {
    return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
      || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
  }

  //------------------------------------------------------------------------
  // comments, PIs, CDATA, text
  //------------------------------------------------------------------------

  /**
   * Reads a processing instruction's data up to "?>".
   */
  String scanPI() throws SAXException, IOException
  {
    textLen = 0;
    XMLByteReader in = input;
    while (true)
    {
      // Two characters are needed to test for "?>"; fewer means the input ended inside the
      // instruction.
      if (!ensure(in, 2))
      {
        err.error0(193, 0);
        err.flushErrors1();
        break;
      }
      char c = in.buf[in.pos];
      if (c == '?' && in.buf[in.pos + 1] == '>')
      {
        in.pos += 2;
        break;
      }
      if (isIllegal(c))
        illegalChar(in, in.pos);
      appendText(c);
      in.pos++;
    }
    return new String(text, 0, textLen);
  }

  /**
   * Reads a comment's text after "<!--" up to "-->"; "--" inside is an error.
   */
  char[] scanComment(int[] limits) throws SAXException, IOException
  {
    textLen = 0;
    XMLByteReader in = input;
    while (true)
    {
      if (!ensure(in, 3))
      {
        err.error0(193, 0);
        err.flushErrors1();
        break;
      }
      char c = in.buf[in.pos];
      // A "--" not followed by '>' is reported but its first '-' is kept as text, so "--->"
      // reports once and then closes.
      if (c == '-' && in.buf[in.pos + 1] == '-')
      {
        if (in.buf[in.pos + 2] == '>')
        {
          in.pos += 3;
          break;
        }
        err.error1(210, 0, "--");
      }
      if (isIllegal(c))
        illegalChar(in, in.pos);
      appendText(c);
      in.pos++;
    }
    limits[0] = 0;
    limits[1] = textLen;
    return text;
  }

  /**
   * Reads the text of a CDATA section after "<![CDATA[". With chunks the text may come in
   * several calls; the call after the one that met "]]>" returns no text.
   */
  char[] scanCDATA(int[] limits, boolean chunks) throws SAXException, IOException
  {
    textLen = 0;
    limits[0] = 0;
    // Set by tryRead on "<![CDATA[" and cleared when "]]>" is met, so the call after that returns
    // empty text.
    if (!inCDATA)
    {
      limits[1] = 0;
      return text;
    }

    XMLByteReader in = input;
    while (true)
    {
      if (!ensure(in, 3))
      {
        inCDATA = false;
        err.error0(193, 0);
        err.flushErrors1();
        break;
      }
      char[] b = in.buf;
      // Stops two short of the end so b[p + 2] stays in the buffer. The last two characters are
      // scanned again once ensure has fetched more.
      int p = in.pos, e = in.end - 2;
      int start = p;
      boolean done = false;
      while (p < e)
      {
        if (b[p] == ']' && b[p + 1] == ']' && b[p + 2] == '>')
        {
          done = true;
          break;
        }
        if (isIllegal(b[p]))
        {
          appendText(b, start, p - start);
          illegalChar(in, p);
          start = p = in.pos;
          continue;
        }
        p++;
      }
      appendText(b, start, p - start);
      if (done)
      {
        in.pos = p + 3;
        inCDATA = false;
        break;
      }
      in.pos = p;
      // A chunk can exceed CHUNK, since the check comes only after a whole run is appended.
      if (chunks && textLen >= CHUNK)
        break;
    }
    limits[1] = textLen;
    return text;
  }

  /**
   * Reads character data up to markup ('<'), a reference ('&') or the end of the input.
   * With chunks a long text comes in several calls. ended[0] tells whether the text run is
   * complete (false when only the chunk size stopped it).
   */
  char[] scanChars(int[] limits, boolean chunks, boolean[] ended)
    throws SAXException, IOException
  {
    textLen = 0;
    ended[0] = false;
    while (true)
    {
      XMLByteReader in = input;
      if (in == null)
      {
        ended[0] = true;
        break;
      }
      char[] b = in.buf;
      int p = in.pos, e = in.end;
      int start = p;
      boolean stop = false;
      while (p < e)
      {
        char c = b[p];
        if (c == '<' || c == '&')
        {
          stop = true;
          break;
        }
        if ((c < 0x20 || c >= '\uFFFE') && isIllegal(c))
        {
          appendText(b, start, p - start);
          illegalChar(in, p);
          start = p = in.pos;
          b = in.buf;
          e = in.end;
          continue;
        }
        // "]]>" is reported only when all three characters lie in the current run.
        if (c == '>' && p - 2 >= start && b[p - 1] == ']' && b[p - 2] == ']')
          err.error1(210, 0, "]]>");
        p++;
      }
      appendText(b, start, p - start);
      in.pos = p;
      if (stop)
      {
        ended[0] = true;
        break;
      }
      // Only the chunk size ends a call with ended[0] false.
      if (chunks && textLen >= CHUNK)
        break;
      if (!more(in))
      {
        ended[0] = true;
        break;
      }
    }
    limits[0] = 0;
    limits[1] = textLen;
    return text;
  }

  private void appendText(char c)
  {
    if (textLen == text.length)
    {
      char[] nt = new char[text.length * 2];
      System.arraycopy(text, 0, nt, 0, textLen);
      text = nt;
    }
    text[textLen++] = c;
  }

  private void appendText(char[] b, int off, int len)
  {
    if (len <= 0)
      return;
    if (textLen + len > text.length)
    {
      // Grows to double the size or to the size needed, whichever is larger.
      char[] nt = new char[Math.max(text.length * 2, textLen + len)];
      System.arraycopy(text, 0, nt, 0, textLen);
      text = nt;
    }
    System.arraycopy(b, off, text, textLen, len);
    textLen += len;
  }

  //------------------------------------------------------------------------
  // entities
  //------------------------------------------------------------------------

  /**
   * Reads a reference after '&' (or '%' for a parameter entity) up to ';' and returns its
   * entity: a character reference gives an entity holding the character. Null when the
   * reference is bad or names no declared entity (which is reported).
   */
  XMLEntity getEntity(boolean isPE) throws SAXException, IOException
  {
    if (!isPE && tryRead('#'))
    {
      int v = scanCharRef();
      if (v < 0)
        return null;
      // The name is "#" plus the decimal value, so "&#x41;" gives "#65". A value of U+10000 or
      // above is held as a surrogate pair in the node value.
      String name = "#" + v;
      if (v < 0x10000)
        return new XMLEntity(name, false, v, false);
      XMLEntity ce = new XMLEntity(name, false);
      ce.xdkSetNodeValue(new String(Character.toChars(v)));
      return ce;
    }

    TagNameHashtable.TagName tn = readName();
    if (tn == null)
    {
      badChar();
      return null;
    }
    String name = tn.getTag();
    if (!tryRead(';'))
    {
      err.error1(100, 0, ";");
      err.flushErrors1();
      return null;
    }

    // The DTD is searched first, so a declared lt or amp takes the place of the predefined one;
    // parameter entities have no predefined ones.
    XMLEntity ent = (dtd != null) ? (XMLEntity) dtd.findEntity(name, isPE) : null;
    if (ent == null && !isPE)
      ent = (XMLEntity) predefined.get(name);

    if (ent == null)
    {
      // An undeclared general entity is reported at level 0 with no DTD, with no external subset
      // system id, or in a standalone document. Otherwise its level, like a parameter entity's,
      // follows valMode.
      if (isPE)
        err.error1(151, valMode != 0 ? 1 : 2, "%" + name);
      else if (dtd == null || dtd.getSystemId() == null || isStandalone())
        err.error1(151, 0, name);
      else
        err.error1(151, valMode != 0 ? 1 : 2, name);
    }
    return ent;
  }

  /**
   * Pushes the replacement text of an entity. External entities are resolved through the
   * entity resolver, or opened when resolving is allowed (entRes). In a literal context
   * (content, entity values) a general entity is reported to the lexical handler; outside
   * of it a parameter entity's text is padded with a space on either side. Returns false
   * when nothing was pushed.
   */
  boolean pushEntityRef(XMLEntity ent, boolean entRes, boolean literal)
    throws SAXException, IOException
  {
    String name = ent.getNodeName();
    boolean isPE = ent.isParameterEntity();

    // An entity already being expanded means a recursive reference, so nothing is pushed.
    if (ent.inStack)
    {
      err.error1(251, 0, isPE ? "%" + name : name);
      err.flushErrors1();
      return false;
    }

    // Counted before the depth and kind checks, so refused and unparsed entities count too; a
    // limit of N lets N references through.
    if (++entityCount > entityExpansionCountLimit)
    {
      err.error1(25128, 0, String.valueOf(entityExpansionCountLimit));
      err.flushErrors1();
      return false;
    }

    // Counts the entity inputs now open; an entityDepth of 0 or less turns the depth check off.
    int nested = 0;
    for (int i = 0; i < depth; i++)
      if (stack[i].entity != null)
        nested++;
    if (entityDepth > 0 && nested >= entityDepth)
    {
      err.error1(25127, 0, String.valueOf(entityDepth));
      err.flushErrors1();
      return false;
    }

    if (ent.isExternalEntity())
    {
      // An unparsed entity, one with a notation, is never pushed.
      if (ent.getNotationName() != null)
        return false;

      String sysId = ent.getSystemId();
      String pubId = ent.getPublicId();
      InputSource src = null;
      if (entResolver != null)
        src = entResolver.resolveEntity(pubId, sysId);

      int before = depth;
      if (src != null)
        pushXMLReader(src);
      else if (entRes)
      {
        URL url = resolveURL(sysId);
        if (url == null)
        {
          err.error1(241, 0, sysId);
          return false;
        }
        pushXMLReader(url, url.toString(), pubId);
      }
      else
        return false;

      // The push methods report their own errors and push nothing on failure, so an unchanged
      // depth is the sign of failure.
      if (depth == before)
        return false;
    }
    else
    {
      String value = ent.xdkGetNodeValue();
      if (value == null || value.length() == 0)
        return false;

      XMLCharReader cr;
      if (isPE && !literal)
      {
        // Outside a literal a parameter entity's text gets a space on each side, so value "a" is
        // read as " a ". Its position is reported at the referencing input.
        cr = new XMLCharReader(" " + value + " ", getSystemId(), getPublicId());
        cr.setPrevReader(input);
      }
      else
        cr = ent.getReader(this);
      if (cr == null)
        return false;
      pushInput(cr);
    }

    XMLByteReader in = input;
    in.entity = ent;
    ent.inStack = true;
    // Character references have names starting with '#' and are never reported as entities.
    if (literal && !isPE && lexHandler != null && name.charAt(0) != '#')
    {
      in.reportEntity = true;
      lexHandler.startEntity(name);
    }
    return true;
  }

  /**
   * After "<!ENTITY" and white space: reads the '%' of a parameter entity declaration.
   */
  boolean checkParEntity() throws SAXException, IOException
  {
    if (tryRead('%'))
    {
      requireWhiteSpace();
      return true;
    }
    return false;
  }

  //------------------------------------------------------------------------
  // markup and group nesting
  //------------------------------------------------------------------------

  /**
   * Reads the start of a markup declaration and remembers the input it started in.
   */
  boolean setMarkupDepth(char[] s, int off, int len) throws SAXException, IOException
  {
    if (tryRead(s, off, len))
    {
      markupDepth = input;
      return true;
    }
    return false;
  }

  /**
   * Reads the end of a markup declaration; it must be in the input the declaration began
   * in.
   */
  boolean checkMarkupDepth(char c) throws SAXException, IOException
  {
    if (!tryRead(c))
      return false;
    checkNesting(markupDepth);
    return true;
  }

  boolean checkMarkupDepth(char[] s, int off, int len) throws SAXException, IOException
  {
    if (!tryRead(s, off, len))
      return false;
    checkNesting(markupDepth);
    return true;
  }

  private void checkNesting(XMLByteReader started)
  {
    // Checked only when validating. The message names the current input's entity, or else that of
    // the input the markup began in.
    if (started != null && started != input && valMode != 0)
    {
      XMLEntity ent = input.entity != null ? input.entity : started.entity;
      err.error1(210, 1, ent != null ? "%" + ent.getNodeName() + ";" : "%");
    }
  }

  /**
   * Reads the '(' of a content model group.
   */
  boolean isCMGroupStart() throws SAXException, IOException
  {
    if (tryRead('('))
    {
      if (groupStack == null)
        groupStack = new Vector();
      groupStack.addElement(input);
      return true;
    }
    return false;
  }

  /**
   * Reads the ')' of a content model group; it must be in the input its '(' was in.
   */
  boolean isCMGroupEnd() throws SAXException, IOException
  {
    if (tryRead(')'))
    {
      // A ')' with no recorded '(' is accepted without a nesting check.
      if (groupStack != null && groupStack.size() > 0)
      {
        XMLByteReader started = (XMLByteReader) groupStack.lastElement();
        groupStack.removeElementAt(groupStack.size() - 1);
        checkNesting(started);
      }
      return true;
    }
    return false;
  }

  /**
   * Skips an ignored conditional section, after the IGNORE keyword up to its "]]>";
   * sections nested in it are skipped with it.
   */
  void skipIgnoreSection() throws SAXException, IOException
  {
    skipWhiteSpace();
    if (!tryRead('['))
      err.error0(114, 0);

    // nest counts "<![" against "]]>", so "[ <![ x ]]> ]]>" goes 1, 2, 1, 0. The skip never leaves
    // the current input.
    int nest = 1;
    XMLByteReader in = input;
    while (nest > 0)
    {
      if (!ensure(in, 3))
      {
        err.error0(115, 0);
        err.flushErrors1();
        return;
      }
      char[] b = in.buf;
      int p = in.pos;
      if (b[p] == '<' && b[p + 1] == '!' && b[p + 2] == '[')
      {
        nest++;
        in.pos += 3;
      }
      else if (b[p] == ']' && b[p + 1] == ']' && b[p + 2] == '>')
      {
        nest--;
        in.pos += 3;
      }
      else
        in.pos++;
    }
  }

  //------------------------------------------------------------------------
  // fields
  //------------------------------------------------------------------------

  static final int CHUNK = 8192;

  private static final char[] cEQ = { '=' };

  /** The entities every document knows. */
  static final Hashtable predefined = new Hashtable(10);

  static
  {
    predefined.put("lt", new XMLEntity("lt", false, '<', true));
    predefined.put("gt", new XMLEntity("gt", false, '>', true));
    predefined.put("amp", new XMLEntity("amp", false, '&', true));
    predefined.put("apos", new XMLEntity("apos", false, '\'', true));
    predefined.put("quot", new XMLEntity("quot", false, '"', true));
  }

  DTD dtd;
  XMLError err;
  EntityResolver entResolver;
  LexicalHandler lexHandler;

  int valMode;
  boolean attrReader;
  boolean fragment;
  boolean externalDTD;

  // the parser's buffer for attribute values
  StringBuilder attrValue = new StringBuilder(48);

  // encoding of the current input and the document's XML declaration
  String encoding;
  boolean xmlDecl;
  String xmlDeclVersion, xmlDeclEncoding, xmlDeclStandalone;

  // input on top of the stack
  XMLByteReader input;
  XMLByteReader[] stack = new XMLByteReader[8];
  int depth;

  // every input opened from a stream, in order; the first null slot ends the list
  XMLByteReader[] inputArray = new XMLByteReader[4];
  int inputCount;

  // input a markup declaration started in
  XMLByteReader markupDepth;
  Vector groupStack;

  boolean replaceIllegalChars;
  boolean allowIllegalUTF8Encoding;
  int entityExpansionCountLimit = XMLParser.XDK_ATTRIBUTE_ENTITY_EXPANSION_COUNT_LIMIT_DEFAULT;
  int entityDepth = XMLParser.DEFAULT_ENTITY_EXPANSION_DEPTH;
  int entityCount;

  boolean inCDATA;
  TagNameHashtable tagNames = new TagNameHashtable(509);

  /**
   * The scan methods return this array itself. It is valid up to limits[1] and only until the next
   * scan call overwrites or replaces it.
   */
  char[] text = new char[256];
  int textLen;
}
