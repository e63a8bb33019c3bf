package oracle.xml.shade.parser.v2;

import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.ls.LSParserFilter;
import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.SAXException;

/**
 * Builds a DOM from the events of a parser, as DocumentBuilder does, and
 * then lets an LSParserFilter decide on the nodes of the new document:
 * startElement on each element with its attributes, acceptNode on each node
 * of a type the filter shows, children before their parent. A rejected node
 * goes away with its subtree, a skipped element is replaced by its children
 * and an interrupt ends the filtering. Comments can be left out, and a parse
 * can be aborted.
 */
public class XMLLSDocumentBuilder extends DocumentBuilder
{
  private LSParserFilter filter;
  private boolean        dropComments = false;
  /**
   * abort may come from another thread than the parse; volatile makes the parsing thread see the
   * flag.
   */
  private volatile boolean aborted = false;

  /**
   * Creates a builder for the events of the given parser; the builder
   * reports its errors through the parser's error object.
   */
  public XMLLSDocumentBuilder(XMLParser parser)
  {
    super();
    this.xmlParser = parser;
    // Without an error object in the parser, the builder keeps its own.
    if (parser.parser.err != null)
      this.err = parser.parser.err;
  }

  /**
   * Sets the filter applied to the documents built; null for none.
   */
  public void setBuilderFilter(LSParserFilter filter)
  {
    this.filter = filter;
  }

  /**
   * When set, comments are left out of the documents built.
   */
  void setDropComments(boolean drop)
  {
    this.dropComments = drop;
  }

  /**
   * Stops the parse in progress at its next element.
   */
  void abort()
  {
    aborted = true;
  }

  boolean isAborted()
  {
    return aborted;
  }

  public void startDocument() throws SAXException
  {
    // Cleared for each document, so an abort of an earlier parse does not stop this one.
    aborted = false;
    super.startDocument();
  }

  public void startElement(String namespaceURI, String localName,
                           String qName, Attributes atts)
    throws SAXException
  {
    // Checked only at element starts; events up to the next element still go into the tree.
    if (aborted)
      throw new SAXException("parse aborted");
    super.startElement(namespaceURI, localName, qName, atts);
  }

  public void endDocument() throws SAXException
  {
    super.endDocument();
    // Filtering runs only after the whole tree is built.
    if ((filter != null || dropComments) && doc != null)
      filterChildren(doc);
  }

  /**
   * Filters the children of parent; false when the filter interrupted.
   */
  private boolean filterChildren(Node parent)
  {
    Node child = parent.getFirstChild();
    while (child != null)
    {
      // The next sibling is taken before the child can be removed or replaced. The children of a
      // skipped element, moved in before it, are not visited a second time.
      Node next = child.getNextSibling();
      short type = child.getNodeType();

      // Dropped comments are never shown to the filter.
      if (type == Node.COMMENT_NODE && dropComments)
      {
        parent.removeChild(child);
      }
      else if (type == Node.ELEMENT_NODE)
      {
        // An element the filter does not show counts as accepted, so its children are still
        // filtered.
        short action = LSParserFilter.FILTER_ACCEPT;
        if (shown(child))
          action = filter.startElement((Element)child);
        if (action == LSParserFilter.FILTER_INTERRUPT)
          return false;

        // A rejection at startElement drops the subtree without filtering it or calling
        // acceptNode.
        if (action == LSParserFilter.FILTER_REJECT)
          parent.removeChild(child);
        else
        {
          // Children are filtered before their parent, and an interrupt there ends every level
          // above.
          if (!filterChildren(child))
            return false;
          // acceptNode is asked only when startElement accepted; a skip from startElement skips
          // without asking.
          if (action == LSParserFilter.FILTER_ACCEPT && shown(child))
            action = filter.acceptNode(child);
          if (action == LSParserFilter.FILTER_INTERRUPT)
            return false;
          if (action == LSParserFilter.FILTER_REJECT)
            parent.removeChild(child);
          else if (action == LSParserFilter.FILTER_SKIP)
          {
            Node c;
            // Taking the first child each time and inserting it before the element keeps the
            // children in order.
            while ((c = child.getFirstChild()) != null)
              parent.insertBefore(c, child);
            parent.removeChild(child);
          }
        }
      }
      else if (type != Node.DOCUMENT_TYPE_NODE && shown(child))
      {
        short action = filter.acceptNode(child);
        if (action == LSParserFilter.FILTER_INTERRUPT)
          return false;
        // For these nodes a skip removes the node just as a reject does.
        if (action == LSParserFilter.FILTER_REJECT ||
            action == LSParserFilter.FILTER_SKIP)
          parent.removeChild(child);
      }
      child = next;
    }
    return true;
  }

  /** true when there is a filter and it shows nodes of the type of n */
  private boolean shown(Node n)
  {
    // Node type n maps to bit n-1, the SHOW_ constants of DOM traversal: element (1) gives 0x1,
    // text (3) gives 0x4, comment (8) gives 0x80.
    return filter != null &&
           ((1 << (n.getNodeType() - 1)) & filter.getWhatToShow()) != 0;
  }
}
