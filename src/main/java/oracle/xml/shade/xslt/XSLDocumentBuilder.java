/*
 * Builds result trees for the transformation as DOM nodes under a root that is a new document
 * fragment unless an element is supplied. SAX document start and end events reach the base builder
 * only after setIsTransformer(true); otherwise they are dropped and content is appended under the
 * fragment root. Text written while output escaping is disabled inside a variable context becomes
 * a marked text node.
 */
package oracle.xml.shade.xslt;

import java.sql.Connection;

import oracle.xml.shade.parser.v2.DocumentBuilder;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.parser.v2.XMLDocumentFragment;
import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLText;

import org.xml.shade.sax.SAXException;

public class XSLDocumentBuilder extends DocumentBuilder
{
  XMLElement                result = null;
  boolean                   disableOutEsc = false;


  boolean                   inVariableCtx = false;

  private boolean           isTransformer = false;

/** Construct an instance of this class. */
  public XSLDocumentBuilder()
  {
    super();
    // doc and docf point at the same document, and characters creates its text nodes through docf.
    docf = doc = new XMLDocument();
    doc.setNodeFlag(1048576);
    doc.setDocOrdered(true);
    // default to create a fragment as the top
    result = (XMLDocumentFragment) doc.createDocumentFragment();
    setFragmentRoot(result);
  }

  public XSLDocumentBuilder(Connection c)
  {
    super();
    docf = doc = new XMLDocument(c, 0L);
    result = (XMLDocumentFragment) doc.createDocumentFragment();
    setFragmentRoot(result);
  }

  public XSLDocumentBuilder(XMLElement r)
  {
    super();
    this.result = r;
    setFragmentRoot(result);
    docf = doc = r.getDocument();
  }

  @Override
  public void reset()
  {
    // The document is saved and restored around super.reset(), so a reset builder keeps the same
    // owner document and only gets a fresh fragment root.
    XMLDocument oldDoc = doc;
    super.reset();
    doc = oldDoc;
    docf = doc;
    result = (XMLDocumentFragment) doc.createDocumentFragment();
    disableOutEsc = false;
    inVariableCtx = false;
    setFragmentRoot(result);
  }

  protected void setIsTransformer(boolean z)
  {
    isTransformer = z;
  }

  public XMLDocumentFragment getResultFragment()
  {
    // Returns null when the builder was built on a root element that is not a fragment.
    if (result instanceof XMLDocumentFragment)
      return (XMLDocumentFragment) result;
    else
      return null;
  }

  @Override
  public void startDocument() throws org.xml.shade.sax.SAXException
  {
    if (!isTransformer)
      return;

    super.startDocument();
  }

  @Override
  public void endDocument() throws org.xml.shade.sax.SAXException
  {
    if (!isTransformer)
      return;

    super.endDocument();
  }

  @Override
  public void characters(char[] ch, int offset, int len)
    throws SAXException
  {
    // Both flags must be set: only then does the text node carry the disable-output-escaping
    // property, and in every other case the base builder handles the text.
    if (disableOutEsc && inVariableCtx)
    {
      XMLText node =
        (XMLText) docf.createTextNode(ch, offset, len);
      addChild(node);
      // mark it so it can't be output escaped
      node.setProperty("oracle.xml.disable-output-escaping", Boolean.TRUE);
    }
    else
      super.characters(ch, offset, len);
  }

  void setDisableOutEsc(boolean b)
  {
    disableOutEsc = b;
  }

  void setVariableContext(boolean b)
  {
    inVariableCtx = b;
  }
}
