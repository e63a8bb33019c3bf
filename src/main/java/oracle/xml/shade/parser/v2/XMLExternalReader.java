package oracle.xml.shade.parser.v2;

import java.io.IOException;

import org.xml.shade.sax.SAXException;

/**
 * The scanner's view of the external subset and of external parameter entities. It shares
 * the state of the reader it was made from; where white space may stand it also replaces
 * parameter entity references by their text (padded with spaces) and drops that text again
 * when it is used up. getInternalReader pops the external input and hands the state back.
 */
class XMLExternalReader extends XMLReader
{
  XMLExternalReader(XMLReader internal)
  {
    copyState(internal);
    this.internal = internal;
    // The depth at creation is that of the external input itself.
    this.baseDepth = depth;
  }

  XMLReader getInternalReader() throws SAXException, IOException
  {
    // Pops everything pushed since, including the external input, but never the bottom input at
    // depth 1.
    while (depth >= baseDepth && depth > 1)
      popInput();
    // The internal reader goes on exactly where this one stopped.
    internal.copyState(this);
    return internal;
  }

  boolean skipWhiteSpace() throws SAXException, IOException
  {
    boolean found = super.skipWhiteSpace();
    // Loops because the expanded text may itself begin with white space or another reference.
    while (atPEReference())
    {
      // Steps over the '%' so that getEntity starts at the name.
      input.pos++;
      expandPEReference();
      found = true;
      super.skipWhiteSpace();
    }
    return found;
  }

  /**
   * Whether a parameter entity reference starts here ('%' and a name character).
   */
  private boolean atPEReference() throws SAXException, IOException
  {
    if (peekc() != '%')
      return false;
    XMLByteReader in = input;
    // Two characters must be buffered before buf[pos + 1] can be read. A '%' not followed by a
    // name start is left as it is.
    return ensure(in, 2) && isNameStart(in.buf[in.pos + 1]);
  }

  /**
   * Reads a parameter entity reference after its '%' and pushes its text; the reader pops
   * it when it is used up.
   */
  private void expandPEReference() throws SAXException, IOException
  {
    XMLEntity pe = getEntity(true);
    // For an unknown entity nothing is pushed.
    if (pe == null)
      return;

    int before = depth;
    // autoPop is set only when an input was really pushed; otherwise it would land on the
    // enclosing input.
    if (pushEntityRef(pe, XMLParser.extValue, false) && depth > before)
      input.autoPop = true;
  }

  // the reader this one was made from
  XMLReader internal;

  // stack depth of the external input
  int baseDepth;
}
