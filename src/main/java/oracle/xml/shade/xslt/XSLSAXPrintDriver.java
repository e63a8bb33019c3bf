/*
 * Serializes a stream of SAX events as XML, HTML, XHTML or plain text, following the settings of
 * an XSLOutput and writing through an XMLOutputStream. A caller builds it on a writer or a byte
 * stream and calls init to read the output settings and the method. It then feeds startElement,
 * characters, endElement, comment and processingInstruction events in document order. Each start
 * tag is left without its '>' so that endElement can still choose a self-closing form, and every
 * later event first finishes that tag through writeClosingTag. When no method is configured, the
 * first element, comment, processing instruction or non-whitespace text decides it, and flags such
 * as elemEmpty, textPrinted and firstElement carry layout state from one event to the next.
 */
package oracle.xml.shade.xslt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Stack;

import oracle.xml.shade.parser.v2.XMLContentHandler;
import oracle.xml.shade.parser.v2.XMLDeclPI;
import oracle.xml.shade.parser.v2.XMLOutputStream;
import oracle.xml.shade.util.UnicodeUtil;
import oracle.xml.shade.util.XMLUtil;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.SAXException;

/**
 * All output state lives in instance fields that every event method reads and updates, and the
 * prolog flag is never reset, so one instance serializes one result in event order.
 */
public class XSLSAXPrintDriver  extends XMLContentHandler
   implements    XSLConstants
{
   /**
    * True when the target is a PrintWriter; setEncoding and setOutputEncoding then leave the
    * stream's encoding untouched.
    */
   boolean                  printWriter;
   XMLOutputStream          out;
   /**
    * Supplies the method, encoding, indentation, DOCTYPE, CDATA-element and character-map
    * settings, and receives the method when printProlog infers it.
    */
   XSLOutput                xslOut;
   /**
    * Created only when CDATA-section elements are configured; it holds the names of the open
    * elements so characters can check the innermost one.
    */
   private Stack<String>           elemNames;

   String                   buffer=null;
   /**
    * Set by printProlog, so the BOM, the inferred method and the DOCTYPE are handled only once,
    * before the first element.
    */
   boolean                  prolog=false; 
   /**
    * True after a start tag until content arrives; endElement uses it to choose between a
    * self-closed tag and a separate end tag.
    */
   boolean                  elemEmpty=true;
   /**
    * True right after character data; it suppresses the newline and indent before the next tag, so
    * no whitespace is inserted next to text.
    */
   boolean                  textPrinted=false;
   boolean                  disableOutEsc=false;
   /**
    * Default escaping mode, restored when the enable-output-escaping instruction arrives;
    * setDisableOutEsc updates it together with disableOutEsc.
    */
   boolean                  old_doe=disableOutEsc;
   /**
    * Keeps the very first node from being preceded by a newline.
    */
   boolean                  firstElement=true;
   /**
    * Set inside HTML script or style elements so their text is written without escaping; any HTML
    * end tag clears it.
    */
   boolean                  scriptORstyle = false;
   private boolean          cdataElements=false;
   /**
    * When true, ordinary characters go through write(char), which replaces them according to
    * mappings.
    */
   boolean                  characterMapped=false;
   HashMap                  mappings;
   /**
    * The value 0x10000 means no normalization; init replaces it with the configured form, and any
    * other value routes attribute values, comments and text through UnicodeUtil.normalizeUnicode
    * first.
    */
   int                      normalizationform = 0x10000;
   /**
    * Set by setOutputEncoding; together with extEncoding it decides the charset written in the
    * HTML or XHTML content-type meta tag.
    */
   private boolean          extencspecified = false;
   private String           extEncoding;
   /**
    * True while a start tag still lacks its '>', meaning its attributes are written but endElement
    * may still self-close it.
    */
   boolean                  needClosingTag = false;
   /**
    * One of the HTML, XML, TEXT, UNKNOWN or XHTML codes; it stays UNKNOWN until init or the first
    * output event decides it.
    */
   private int              outMethod = UNKNOWN;
   /**
    * Local name of the most recently started element; XHTML endElement compares against it to keep
    * an element that has no content on one line.
    */
   String                   prevElem = "";
   /**
    * When true, whitespace-only text is kept while the method is still undecided, and all text is
    * written without escaping.
    */
   boolean                  printWS = false;

   /**
    * Codes for outMethod; UNKNOWN means the method will be inferred from the first output.
    */
   static int HTML = 0;
   static int XML = 1;
   static int TEXT = 2;
   static int UNKNOWN = 3;
   static int XHTML = 4;


   /**
    * Characters go to the given PrintWriter, so encoding calls have no effect on this stream.
    */
   public XSLSAXPrintDriver(PrintWriter writer, XSLOutput xslOut)
   {
      this.out = new XMLOutputStream(writer);
      printWriter = true;
      this.xslOut = xslOut;
   }

   /**
    * Characters are encoded into bytes on this stream using the encoding set by init or
    * setOutputEncoding.
    */
   public XSLSAXPrintDriver(OutputStream os, XSLOutput xslOut)
   {
      this.out = new XMLOutputStream(os);
      printWriter = false;
      this.xslOut = xslOut;
   }

   public void setPrintWS(boolean printWS)
   {
      this.printWS = printWS;
   }


   /**
    * Must run before any event. It copies the CDATA, character-map and normalization settings,
    * sets the stream encoding and maps the method name to outMethod. For XML the declaration is
    * written at once, while any other name leaves outMethod UNKNOWN so that later output decides
    * it.
    */
   void init() throws SAXException
   {
      try
      {
         cdataElements = xslOut.isCDATASectionElement();
         characterMapped = xslOut.isCharacterMapped();

         if (characterMapped)
         {
            mappings = xslOut.getMappings();
         }

         normalizationform = xslOut.normalizationForm();

         if (cdataElements)
         {
            elemNames = new Stack<String>();
         }

         // The encoding is set before anything is written, because printXMLDecl below already
         // emits output.
         setEncoding(xslOut.getEncoding());
         String method = xslOut.getMethod();
         if (method == "html")
         {
            outMethod = HTML;
         }
         else if (method == "xhtml")
         {
            outMethod = XHTML;
         }
         else if (method == "text")
         {
            outMethod = TEXT;
         }
         else if (method == "xml")
         {
            outMethod = XML;
            printXMLDecl();
         }
      }
      catch(IOException e)
      {
         // IOExceptions reach SAX callers as a SAXException carrying the same message.
         throw new SAXException(e.getMessage());
      }
   }

   /**
    * Sets the default escaping mode; old_doe copies it so the enable-output-escaping instruction
    * returns to this default rather than simply to false.
    */
   void setDisableOutEsc(boolean b)
   {
      disableOutEsc = b;
      old_doe = disableOutEsc;
   }

   void setEncoding(String enc) throws IOException
   {
      if (!printWriter)
      {
         out.setEncoding(enc, true, true);
      }
   }

   /**
    * Records the encoding even when it is empty. An empty value changes neither the stream nor
    * extencspecified, and startElement then writes the meta tag without any charset.
    */
   void setOutputEncoding(String enc) throws IOException
   {
      extencspecified = true;
      extEncoding = enc;

      if (!printWriter && !enc.equals(""))
      {
         out.setEncoding(enc, true, true);
      }
   }


   public void flush() throws IOException
   {
      out.flush();
      out.finalFlush();
   }

   void flushDebugStream() throws IOException
   {
      out.flushDebugStream();
   }

   void close() throws IOException
   {
      out.close();
   }

   /**
    * Writes the XML declaration unless it is omitted. The encoding is the configured one if given,
    * otherwise the system property default (UTF-8 when that property is unset), and it is left out
    * entirely when the omit-encoding option is on; standalone is written only when configured.
    */
   void printXMLDecl() throws IOException
   {
      if (!xslOut.getOmitXMLDecl())
      {
         String encoding=null;
         String standalone=null;

         if (xslOut.isEncodingSpecified())
            encoding = xslOut.getEncoding();
         else if (!xslOut.getOraOmitXMLEncoding())
            encoding = XMLUtil.getProperty("oracle.xml.shade.parser.default.character.set",
                                           "UTF-8");
         if (xslOut.getStandalone()!="") standalone = xslOut.getStandalone();
         XMLDeclPI.printXMLDecl(out,
                                xslOut.getVersion(),
                                encoding, standalone);
      }
   }


   /**
    * Runs once, before the first start tag, to write the optional BOM, infer the method if it is
    * still UNKNOWN, write a DOCTYPE and select the unindented style. For example, an unqualified
    * root named HTML in any letter case picks HTML, an html root in the XHTML namespace picks
    * XHTML, and any other root picks XML and writes the declaration.
    */
   void printProlog(String uri, String localname, String name)
                    throws IOException
   {
      prolog = true;
      if (xslOut.getBOM())
      {
         // The BOM is written first, ahead of any declaration or DOCTYPE.
         out.write('\uFEFF');
      }

      if (outMethod == UNKNOWN)
      {
         if (localname.equals("html") &&
             uri.equals("http://www.w3.org/1999/xhtml"))
         {
            outMethod = XHTML;
            // The inferred method is stored back in xslOut so that later reads of its method agree
            // with outMethod.
            xslOut.setMethod("xhtml");
         }
         else if (localname.equalsIgnoreCase("html") &&
             uri.equals(""))
         {
            outMethod = HTML;
            xslOut.setMethod("html");
         }
         else
         {
            outMethod = XML;
            printXMLDecl();
         }
      }

      String dtdSys = xslOut.getDoctypeSystem();
      String dtdPub = xslOut.getDoctypePublic();
      // A DOCTYPE is written when a system id is set, or for HTML when only a public id is set. In
      // that HTML case the output is the root name, PUBLIC, the quoted public id, a space and '>'.
      if (dtdSys!="" || (outMethod == HTML && dtdPub!=""))
      {
         out.writeChars("<!DOCTYPE ");
         out.writeChars(name);
         out.write(' ');
         if (dtdPub!="")
         {
            out.writeChars("PUBLIC ");
            out.writeQuotedString(dtdPub);
            out.write(' ');
         }
         else if (dtdSys!="")
         {
            out.writeChars("SYSTEM ");
         }

         if (dtdSys!="")
         {
            out.writeQuotedString(dtdSys);
         }
         out.writeChars(">");
         out.writeNewLine();
      }

      // Style 2 is selected only when indentation is not requested; otherwise the stream keeps its
      // current style.
      if (xslOut.getIndent() == false)
      {
         out.setOutputStyle(2);
      }

   }

   /**
    * With the text method no markup is written. Otherwise it finishes any pending parent tag,
    * writes the prolog before the first element or a newline and indent before later ones, then
    * writes '<', the name and the attributes, leaving '>' pending.
    */
   public void startElement(String uri, String localname, String qName,
                            Attributes atts) throws SAXException
   {
      try
      {
         if (outMethod == TEXT)
         {
            return;
         }

         // A child element means the parent cannot self-close, so the parent's '>' is written now.
         writeClosingTag();

         if (prolog == false)
         {
            printProlog(uri, localname, qName);
         }
         else if (  textPrinted == false
                 && firstElement == false
                 && (outMethod != HTML || !checkHtmlIndentTag(localname.toLowerCase()))
                 )
         {
            // A newline is written only when no text came just before and this is not the first
            // node; HTML inline tags stay on the same line so no whitespace appears around them.
            out.writeNewLine();
            out.writeIndent();
         }
         // In HTML, text inside script and style is written raw until the next HTML end tag.
         if(outMethod == HTML &&
           (localname.equalsIgnoreCase("script") || localname.equalsIgnoreCase("style")) )
         {
             scriptORstyle = true;
         }

         firstElement = false;
         elemEmpty = true;
         textPrinted = false;

         // The name is pushed as {uri}local, or as local alone without a namespace, so p in
         // namespace u gives {u}p; endElement pops one name per element, which keeps the innermost
         // open element on top.
         if (cdataElements)
         {
            String elemName;
            if ( uri != null && !uri.equals(""))
            {
               elemName = "{"+uri+"}"+localname;
            }
            else
            {
               elemName = localname;
            }

            elemNames.push(elemName);
         }

         out.writeChars("<");
         out.writeChars(qName);

         printAttributes(localname, atts);

         // The '>' stays pending so that endElement can still write '/>' for an element that
         // receives no content.
         needClosingTag = true;
         // Children are indented one level deeper; endElement undoes this.
         out.addIndent(1);

         // special case where meta tag needs to be printed if head tag
         // is encountered
         if ((outMethod == HTML || outMethod == XHTML) &&
             localname.equalsIgnoreCase("head"))
         {
            writeClosingTag();

            if (xslOut.getIncludeContentType())
            {
               out.writeNewLine();
               out.writeIndent();
            }
            String metaStart, metaEnd;
            if (outMethod == XHTML)
            {
               metaStart = "<meta";
               metaEnd = " />";
            }
            else
            {
               metaStart = "<META";
               metaEnd = ">";
            }

            // A non-empty external encoding wins; with no external encoding, xslOut's encoding is
            // used; an empty external encoding gives no charset. For example, an external UTF-8
            // with media type text/html gives content "text/html; charset=UTF-8".
            if (extencspecified && !extEncoding.equals("")
                  && xslOut.getIncludeContentType()== true)
            {
               out.writeChars(metaStart + " http-equiv=\"Content-Type\" " +
                  "content=\"" + xslOut.getMediaType() + "; charset=" + extEncoding + "\""
                  + metaEnd);
            }

            else if (extencspecified == false &&
               xslOut.getIncludeContentType()== true)
            {
               out.writeChars(metaStart + " http-equiv=\"Content-Type\" " +
                        "content=\"" + xslOut.getMediaType() +"; charset=" +
                                xslOut.getEncoding() + "\"" + metaEnd);
            }
            else if (xslOut.getIncludeContentType()== true)
            {
               out.writeChars(metaStart + " http-equiv=\"Content-Type\" " +
                "content=\"" + xslOut.getMediaType() + "\"" + metaEnd);
            }
            // Marked as not empty so that endElement writes a separate end tag for head instead of
            // self-closing it, even when no meta tag was written.
            elemEmpty = false;

         }

      }
      catch(IOException e)
      {
         throw new SAXException(e.getMessage());
      }

      prevElem = localname;
   }

   /**
    * Each attribute is written as a space, its qualified name, '=' and a double-quoted, escaped
    * value. For HTML and XHTML, the attribute and element names are lowercased before the table
    * lookups.
    */
   void printAttributes(String elemname, Attributes atts)
                        throws SAXException, IOException
   {
      int alength = atts.getLength();
      for (int i = 0 ; i<alength ; i++)
      {
         out.writeChars(" ");
         out.writeChars(atts.getQName(i));
         String val = atts.getValue(i);

         if (normalizationform != 0x10000)
         {
            if ((val = UnicodeUtil.normalizeUnicode(val, normalizationform))
                  == null)
            {
               continue;
            }
         }

         if (outMethod == HTML || outMethod == XHTML)
         {
            String localname = atts.getLocalName(i).toLowerCase();
            String ename = elemname.toLowerCase();
            // An HTML boolean attribute whose value equals its name, such as checked with value
            // checked on input, is minimized: its name is already written, so skipping the rest
            // outputs just the name.
            if (outMethod == HTML &&
                checkHtmlAttribute(ename, localname, booleanAttrs) &&
                localname.equalsIgnoreCase(val))
            {
               continue;
            }
            else if (checkHtmlAttribute(ename, localname, uriAttrs))
            {
               val = XMLUtil.encodeURL(val);
               if (xslOut.getXSLTVersion() >= 20)
               {
                  if (xslOut.getEscapeURIAttributes())
                  {
                     val = UnicodeUtil.normalize2RFC2396(val);
                  }
               }
            }
         }

         out.writeChars("=");
         out.write('"');

         // A null value produces an empty quoted value.
         int len = 0;
         if (val != null)
         {
            len = val.length();
         }
         for (int j=0; j < len; j++)
         {
            if (val.charAt(j) == '&')
            {
                // In HTML attributes, "&{" is left as is; every other "&" becomes "&amp;".
                if ((outMethod == HTML)&&
                    (j + 1 < len) &&
                    ((val.charAt(j+1))  == '{'))
                {
                    out.write('&');
                }
                else
                {
                    out.writeChars("&amp;");
                }
            }
            else if (val.charAt(j) == '<')
            {
               out.writeChars("&lt;");
            }
            else if (val.charAt(j) == '"')
            {
               out.writeChars("&quot;");
            }
            else if (val.charAt(j) == '\r' && (outMethod == XML ||
                     outMethod == XHTML))
            {
               out.writeChars("&#xD;");
            }
            else if (val.charAt(j) == '\n' && (outMethod == XML ||
                     outMethod == XHTML))
            {
               out.writeChars("&#xA;");
            }
            else if (val.charAt(j) == '\t' && (outMethod == XML ||
                     outMethod == XHTML))
            {
               out.writeChars("&#x9;");
            }
            else
            {
               // Other characters go through the character map when one is configured.
               if (!characterMapped)
               {
                  out.write(val.charAt(j));
               }
               else
               {
                  write(val.charAt(j));
               }
            }
         }
         out.write('"');
      }
   }

   /**
    * Undoes startElement's indent and CDATA push, then closes the element in one of three ways.
    * HTML void elements get only '>', empty elements self-close (or, in HTML, get an explicit end
    * tag), and other elements get a separate end tag, preceded by a newline and indent when no
    * text came just before.
    */
   public void endElement(String uri, String localname, String qName)
                          throws SAXException
   {
      try
      {
         if (outMethod == TEXT)
         {
            return;
         }

         out.addIndent(-1);
         if (cdataElements)
         {
            elemNames.pop();
         }

         if (outMethod == HTML)
         {
            // Any HTML end tag ends the raw script and style mode.
            scriptORstyle = false;
            // HTML void elements without a namespace, such as br, are finished with '>' alone and
            // get no end tag.
            if ( emptyTags.get(localname.toLowerCase()) != null &&
                 uri.equals(""))
            {
               elemEmpty = false;
               textPrinted = false;
               writeClosingTag();
               return;
            }
         }

         // XHTML decides emptiness by the exact tag name rather than by content: listed void
         // elements become, for example, <br />, while all others get a full end tag even when
         // empty, such as <p></p>.
         if (outMethod == XHTML)
         {
            if (emptyTags.get(localname)!= null)
            {
               elemEmpty = true;
            }
            else elemEmpty = false;
         }


         if (elemEmpty == true)
         {
            if (outMethod == HTML)
            {
               // An empty HTML element that is not void gets its '>' and an explicit end tag, as
               // in <p></p>, never the self-closing form.
               writeClosingTag();
               out.writeChars("</");
               out.writeChars(qName);
               out.write('>');
            }
            else
            {
               // In XML, the pending start tag becomes <name/>; XHTML adds a space before '/>'.
               if (outMethod == XHTML)
               {
                  out.writeChars(" ");
               }
               out.writeChars("/>");
            }
         }
         else
         {
            if (textPrinted == false)
            {
               // An XHTML element closed right after its own start tag stays on one line; for
               // head, a newline is added when the content-type meta tag was written inside it.
               if (outMethod == XHTML && prevElem.equals(localname))
               {
                  writeClosingTag();
                  if (localname.equals("head") && xslOut.getIncludeContentType())
                  {
                     out.writeNewLine();
                     out.writeIndent();
                  }
               }
               else
               {
                  out.writeNewLine();
                  out.writeIndent();
               }
            }
            out.writeChars("</");
            out.writeChars(qName);
            out.write('>');
         }
         // Resetting these flags makes the parent treat this element as content, so the parent can
         // no longer self-close and the next sibling starts on a new line.
         elemEmpty = false;
         textPrinted = false;
         needClosingTag = false;
      }
      catch(IOException e)
      {
         throw new SAXException(e.getMessage());
      }
   }


   /**
    * Writes the comment between <!-- and --> with its characters copied unescaped, and drops it
    * for the text method. If the method is still undecided it becomes XML and the declaration is
    * written first; printProlog later finds the method set and does not write the declaration
    * again.
    */
   public void comment(char[] chars, int start, int length)
                       throws SAXException
   {
      try
      {
         if (outMethod == TEXT)
         {
            return;
         }

         if (outMethod == UNKNOWN)
         {
            outMethod = XML;
            printXMLDecl();
         }

         writeClosingTag();

         // A newline is placed under the same rule as before element start tags.
         if (textPrinted == false && firstElement == false)
         {
            out.writeNewLine();
            out.writeIndent();
         }
         firstElement = false;
         elemEmpty = false;
         textPrinted = false;

         // The normalized array replaces the input, so start and length are reset to cover all of
         // it; a null result drops the comment.
         if (normalizationform != 0x10000)
         {
            if ((chars = UnicodeUtil.normalizeUnicode(chars, start, length,
                                                      normalizationform))
                                                      == null)
            {
               return;
            }
            start = 0;
            length = chars.length;
         }

         out.writeChars("<!--");
         int end = start + length;
         for (int i=start; i < end; i++)
         {
            out.write(chars[i]);
         }
         out.writeChars("-->");
      }
      catch(IOException e)
      {
         throw new SAXException(e.getMessage());
      }
   }

   /**
    * The two escaping instructions are signals and never reach the output: disable turns raw text
    * on, and enable restores the default kept in old_doe. They take effect even for the text
    * method. Other instructions are written as <?target data?>, or ending with '>' alone in HTML.
    */
   public void processingInstruction(String target, String data)
                                     throws SAXException
   {
      if (target.equals("javax.xml.shade.transform.disable-output-escaping"))
      {
         disableOutEsc = true;
         return;
      }
      else if (target.equals("javax.xml.shade.transform.enable-output-escaping"))
      {
         disableOutEsc = old_doe;
         return;
      }

      try
      {

         if (outMethod == TEXT)
         {
            return;
         }

         if (outMethod == UNKNOWN)
         {
            outMethod = XML;
            printXMLDecl();
         }
         writeClosingTag();

         if (textPrinted == false && firstElement == false)
         {
            out.writeNewLine();
            out.writeIndent();
         }

         firstElement = false;
         elemEmpty = false;
         textPrinted = false;



         out.writeChars("<?");
         out.writeChars(target);
         // A space always separates the target and the data, even when the data is empty.
         out.write(' ');
         out.writeChars(data);

         if (outMethod == HTML)
         {
            out.writeChars(">");
         }
         else
         {
            out.writeChars("?>");
         }
      }
      catch(IOException e)
      {
         throw new SAXException(e.getMessage());
      }
   }

   /**
    * Text is written in one of three modes. It is raw for the text method, disabled escaping,
    * script or style, or printWS; it becomes a CDATA section when the innermost open element is
    * configured for that; otherwise it is escaped.
    */
   public void characters(char[] chars, int start, int length)
                          throws SAXException
   {
      // These flags are set before any early return, so even text that is later dropped keeps the
      // element from self-closing and suppresses the next newline.
      elemEmpty = false;
      textPrinted = true;

      if (normalizationform != 0x10000)
      {
         if ((chars = UnicodeUtil.normalizeUnicode(chars, start, length,
                                                   normalizationform))
                                                   == null)
         {
            return;
         }
         start = 0;
         length = chars.length;
      }

      try
      {
         // The parent's pending start tag is finished even when the text is dropped below.
         writeClosingTag();

         // While the method is undecided, whitespace-only text does not decide it and is discarded
         // unless printWS is set; any other text selects XML and writes the declaration.
         if (outMethod == UNKNOWN)
         {
            boolean wsonly = true;
            for (int index=0; index< length; index++)
            {
               if (!XMLUtil.isWhiteSpaceChar(chars[index]))
               {
                  wsonly = false;
                  break;
               }
            }

            if (wsonly==false)
            {
               outMethod = XML;
               printXMLDecl();
            }
            else
            {
               if (printWS == false)
               {
                  return;
               }
            }
         }
         int end = start + length;
         if (outMethod == TEXT || disableOutEsc == true ||
             scriptORstyle == true || printWS == true)
         {
            for (int i=start; i < end; i++)
            {
               if (!characterMapped)
               {
                  out.write(chars[i]);
               }
               else
               {
                  write(chars[i]);
               }
            }
         }
         else if (cdataElements && !elemNames.empty() &&
                  xslOut.checkCDATASectionElement((elemNames.peek())))
         {
            // A "]]>" inside the text would end the section early, so before its '>' the section
            // is closed and reopened. The input "]]>" therefore becomes "]]]]><![CDATA[>", which
            // parses back to "]]>".
            out.writeChars("<![CDATA[");
            for (int i=start; i < end; i++)
            {
               if (chars[i] == '>' && i > 1)
               {
                  if (chars[i-1] == ']' && chars[i-2] ==']')
                  {
                     out.writeChars("]]><![CDATA[");
                  }
                  out.write('>');
               }
               else
               {
                  if (!characterMapped)
                  {
                     out.write(chars[i]);
                  }
                  else
                  {
                     write(chars[i]);
                  }
               }
            }
            out.writeChars("]]>");
         }
         else
         {
            for (int i=start; i < end; i++)
            {
               if (chars[i] == '&')
               {
                  out.writeChars("&amp;");
               }
               else if (chars[i] == '<')
               {
                  out.writeChars("&lt;");
               }
               else if (chars[i] == '>')
               {   // default: no-escaping
                   // '>' is escaped in HTML, and elsewhere only when it completes "]]>". For
                   // example, "a]]>" becomes "a]]&gt;", because XML does not allow "]]>" in
                   // character data.
                   if (outMethod == HTML ||
                       (i > 1 &&
                        chars[i-1] == ']' &&
                        chars[i-2] == ']'))
                    {
                        out.writeChars("&gt;");
                    }
                    else
                    {
                        out.write('>');
                    }
               }
               else if (chars[i] == 160)
               {
                  if (outMethod == HTML || outMethod == XHTML)
                  {
                     out.writeChars("&nbsp;");
                  }
                  else
                  {
                     if (!characterMapped)
                     {
                        out.write(chars[i]);
                     }
                     else
                     {
                        write(chars[i]);
                     }
                  }
               }
               else
               {
                  if (!characterMapped)
                  {
                     out.write(chars[i]);
                  }
                  else
                  {
                     write(chars[i]);
                  }
               }
            }
         }
      }
      catch(IOException e)
      {
         throw new SAXException(e.getMessage());
      }
   }


   /**
    * Looks up the attribute in a map from attribute name to a comma-separated list of elements and
    * tests the list with indexOf. For example, href on element a searches "a, area, base" and
    * finds a match at index 0.
    */
   private boolean checkHtmlAttribute(String elemname, String attrname,
                                      HashMap hm)
   {
      String s;
      if ((s = (String) hm.get(attrname)) != null && s.indexOf(elemname) != -1)
      {
         return true;
      }

      return false;
   }

   /**
    * True when the lowercased tag name is a key of hasHtmlIndentTag; startElement lowercases the
    * name before calling it.
    */
   private boolean checkHtmlIndentTag(String tag)
   {
      if (hasHtmlIndentTag.get(tag) != null)
      {
         return true;
      }
      return false;
   }

   /**
    * Writes the replacement characters that XMLUtil.mappingChars returns for ch under the
    * configured map; every caller uses it only when characterMapped is true.
    */
   private void write(char ch) throws IOException
   {
      char[] chars = XMLUtil.mappingChars(ch, mappings);
      for (int i=0; i<chars.length; i++)
      {
         out.write(chars[i]);
      }
   }

   /**
    * Finishes a pending start tag with '>' at most once. Each event that writes content, and each
    * new element, calls it first.
    */
   private void writeClosingTag() throws IOException
   {
      if (needClosingTag == true)
      {
         out.writeChars(">");
         needClosingTag = false;
      }
   }

  // static constant
  private final static HashMap emptyTags = new HashMap(20);
  /**
   * Maps each attribute name to the elements on which it is boolean, stored as comma-separated
   * text that checkHtmlAttribute searches.
   */
  private final static HashMap booleanAttrs = new HashMap(20);
  /**
   * Maps each attribute name to the elements on which its value is a URI, in the same
   * comma-separated form.
   */
  private final static HashMap uriAttrs = new HashMap(20);
  /**
   * Lowercase HTML inline tags before which startElement adds no newline; only the keys matter.
   */
  private final static HashMap hasHtmlIndentTag = new HashMap();

   /**
    * Fills the lookup tables once. In emptyTags and hasHtmlIndentTag the values only serve as
    * non-null markers, while in booleanAttrs and uriAttrs they are the element lists.
    */
   static
   {
      hasHtmlIndentTag.put("tt","tt");
      hasHtmlIndentTag.put("i","i");
      hasHtmlIndentTag.put("b","b");
      hasHtmlIndentTag.put("big","big");
      hasHtmlIndentTag.put("small","small");
      hasHtmlIndentTag.put("em","em");
      hasHtmlIndentTag.put("strong","strong");
      hasHtmlIndentTag.put("dfn","dfn");
      hasHtmlIndentTag.put("code","code");
      hasHtmlIndentTag.put("samp","samp");
      hasHtmlIndentTag.put("kbd","kbd");
      hasHtmlIndentTag.put("var","var");
      hasHtmlIndentTag.put("cite","cite");
      hasHtmlIndentTag.put("abbr","abbr");
      hasHtmlIndentTag.put("acronym","acronym");
      hasHtmlIndentTag.put("a","a");
      hasHtmlIndentTag.put("img","img");
      hasHtmlIndentTag.put("object","object");
      hasHtmlIndentTag.put("br","br");
      hasHtmlIndentTag.put("script","script");
      hasHtmlIndentTag.put("map","map");
      hasHtmlIndentTag.put("q","q");
      hasHtmlIndentTag.put("sub","sub");
      hasHtmlIndentTag.put("sup","sup");
      hasHtmlIndentTag.put("span","span");
      hasHtmlIndentTag.put("bdo","bdo");
      hasHtmlIndentTag.put("input","input");
      hasHtmlIndentTag.put("select","select");
      hasHtmlIndentTag.put("textarea","textarea");
      hasHtmlIndentTag.put("label","label");
      hasHtmlIndentTag.put("button","button");
      hasHtmlIndentTag.put("u","u");
      hasHtmlIndentTag.put("s","s");
      hasHtmlIndentTag.put("strike","strike");
      hasHtmlIndentTag.put("applet","applet");
      hasHtmlIndentTag.put("font","font");
      hasHtmlIndentTag.put("basefont","basefont");
      hasHtmlIndentTag.put("iframe","iframe");

      // empty tags
      emptyTags.put("area","area");
      emptyTags.put("base","base");
      emptyTags.put("basefont","basefont");
      emptyTags.put("br","br");
      emptyTags.put("col","col");
      emptyTags.put("frame","frame");
      emptyTags.put("hr","hr");
      emptyTags.put("img","img");
      emptyTags.put("input","input");
      emptyTags.put("isindex","isindex");
      emptyTags.put("link","link");
      emptyTags.put("meta","meta");
      emptyTags.put("param","param");

      //boolean attrs
      booleanAttrs.put("checked","input");
      booleanAttrs.put("compact","dir, menu, dl, ol, ul");
      booleanAttrs.put("declare","object");
      booleanAttrs.put("defer","script");
      booleanAttrs.put("disabled","button, input, optgroup, option, select, "+
	                    "textarea");
      booleanAttrs.put("ismap","img");
      booleanAttrs.put("multiple","select");
      booleanAttrs.put("nohref","area");
      booleanAttrs.put("noresize","frame");
      booleanAttrs.put("noshade","hr");
      booleanAttrs.put("nowrap","td, th");
      booleanAttrs.put("readonly","textarea, input");
      booleanAttrs.put("selected","option");

      // uri attrs
      uriAttrs.put("action","form");
      uriAttrs.put("archive","object");
      uriAttrs.put("background","body");
      uriAttrs.put("cite","blockquote, del, ins");
      uriAttrs.put("classid","object");
      uriAttrs.put("codebase","object, applet");
      uriAttrs.put("data","object");
      uriAttrs.put("href","a, area, base");
      uriAttrs.put("longdesc","img, frame");
      uriAttrs.put("profile","head");
      uriAttrs.put("src","script, input, frame, img");
      uriAttrs.put("usemap","img, input");

   }
}
