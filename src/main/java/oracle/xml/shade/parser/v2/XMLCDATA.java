/*
 * Implements a DOM CDATA section node on top of the text node class. Its parent, value and sibling
 * links live in slots of the shared data array starting at nodeId, with an offset and reader pair
 * added when node flag 2048 is set. The low three bits of flags decide whether the value is held
 * in the array or read through a content manager. When flag 2048 is set and the next sibling is
 * only an offset, xdkGetNextNode builds that sibling on demand and links it into the parent. The
 * node prints as <![CDATA[...]]> and is bracketed by startCDATA/endCDATA for lexical SAX handlers;
 * normalization either merges it into adjacent text or splits it at each "]]>".
 */
package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;

import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;

import org.w3c.shade.dom.CDATASection;
import org.w3c.shade.dom.Node;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.ext.LexicalHandler;

public class XMLCDATA extends XMLText implements CDATASection, Externalizable {

/**
 * Slot offsets are relative to nodeId: parent 0, value 1, next 2, previous 3, offset 4 and reader
 * 5.
 */
static final private int CDATA_PARENT = 0;

//
// Node data constants
//

static final private int CDATA_VALUE = CDATA_PARENT + 1;

static final private int CDATA_NEXTNODE = CDATA_VALUE + 1;
static final private int CDATA_PREVNODE = CDATA_NEXTNODE + 1;
// when lazy-reading is on
static final private int CDATA_OFFSET = CDATA_PREVNODE + 1;
static final private int CDATA_READER = CDATA_OFFSET + 1;

/**
 * The base node uses 4 slots (0 to 3); the offset and reader slots 4 and 5 exist only when
 * xdkGetNodeArraySize adds 2.
 */
static final private int CDATA_DATASZ = CDATA_PREVNODE + 1;

/**
 * The same static QxName is returned for every CDATA node.
 */
public QxName
getQName()
{
  return CLASS_QNAME;
}


public String
getNodeName()
{
  return XMLConstants.nameCDATA;
}


/**
 *
 * Application construction of CDATA
 */
public XMLCDATA()
{
  resetNodeFlag(131072);
}


/**
 * The value is stored before the node flag is reset.
 */
public XMLCDATA(String str)
{
  setNodeValue(str);
  resetNodeFlag(131072);
}


protected XMLCDATA(XMLDocument doc)
{
  super(doc);
  resetNodeFlag(131072);
}


void 
writeNodeInfo(InfosetWriter ev, boolean writeId, boolean idOffs)
{
  // A CDATA node is written as a single event carrying only its value; the writeId and idOffs
  // arguments are not used.
  ev.createEvent(12);
  ev.setValue(xdkGetNodeValue());
  ev.save();
}


void 
readNodeInfo(InfosetReader ev, boolean readChildren)
{
  xdkSetNodeValue(ev.getValue());
}


public short
getNodeType()
{
  return Node.CDATA_SECTION_NODE;
}


// Override to handle non-well-formed case.
//
public short
nodeValidity(short failCode)
{
  // Low bits 1 and 4 are checked for "]]>" and return 6 when it occurs, bit pattern 2 throws a DOM
  // exception with code 9, and any other pattern returns 7.
  switch (flags & 7)
  {
    case 1:
    case 4:
      if (!isWellForm(true, true))
        return 6;
      return super.nodeValidity(true, failCode);
    case 2:
      throw new XMLDOMException((short) 9,
                          21997,
                          getXMLError());
    default:
      return 7;
  }
}


// INTERNAL
// Check that the content holds no "]]>"
//
boolean
isWellForm(boolean errors, boolean binary)
{
  // Both arguments are ignored, so the result depends only on the value.
  return getNodeValue().indexOf("]]>") < 0;
}


void print(XMLOutputStream pstm, boolean ind)
throws IOException
{
  pstm.writeIndent();
  pstm.writeChars("<![CDATA[");
  // The value is written unescaped between the CDATA markers.
  pstm.writeChars(getNodeValue());
  pstm.writeChars("]]>");
  pstm.writeNewLine();
}


// INTERNAL
void
normalizeDocument()
{
  XMLDocument doc = getDocument();
  XMLDOMConfiguration config = (XMLDOMConfiguration)doc.getDomConfig();
  XMLError errh = getXMLError();

  // When configFeature[1] is false, the section is turned into plain text: appended to a previous
  // text sibling, else prepended to a following text sibling, else replaced by a new text node.
  if (!(Boolean)config.getParameter(XMLDOMConfiguration.configFeature[1]))
  {
    XMLText replacement = null;
    Node prev = getPreviousSibling();

    if (prev == null)
    {
      Node next = getNextSibling();

      if ((next != null) && (next.getNodeType() == Node.TEXT_NODE))
      {
        ((XMLText)next).insertData(0, getNodeValue());
        getParentNode().removeChild(this);
      }
      else
      {
        replacement = (XMLText)doc.createTextNode(getNodeValue());
        getParentNode().replaceChild(replacement, this);
      }
    }
    else if (prev.getNodeType() == Node.TEXT_NODE)
    {
      ((XMLText)prev).appendData(getNodeValue());
      getParentNode().removeChild(this);
    }
    else
    {
      Node next = getNextSibling();

      if ((next != null) && (next.getNodeType() == Node.TEXT_NODE))
      {
        ((XMLText)next).insertData(0, getNodeValue());
        getParentNode().removeChild(this);
      }
      else
      {
        replacement = (XMLText)doc.createTextNode(getNodeValue());
        getParentNode().replaceChild(replacement, this);
      }
    }
  }
  else
  {
    // When configFeature[13] is set, the content is split; otherwise any "]]>" is reported as an
    // error on this node.
    if ((Boolean)config.getParameter(XMLDOMConfiguration.configFeature[13]))
    {
      // Split into several nodes
      CDATASection lastSection = null;
      int start = 0;
      int idxCur = 0;
      String data = getNodeValue();
      int dataLen = data.length();

      while ((idxCur = data.indexOf("]]>", idxCur)) >= 0)
      {
        // Each cut falls after the first ']', so "a]]>b" gives a new section "a]" inserted before
        // this node, and this node keeps "]>b".
        idxCur++;

        CDATASection newNode = doc.createCDATASection(
                              data.substring(start, idxCur));

        // this cnode should be preserved.
        getParentNode().insertBefore(newNode, this);

        // remember first cnode
        if (start == 0) lastSection = newNode;

        start = idxCur;
      }

      // Start stays 0 only when no "]]>" was found, since each cut moves it to at least 1.
      if ((start == 0) || (start >= dataLen))
      {
        // no need to split
        // either splitting not required or split the entire CDATA content.
      }
      else
        setNodeValue(data.substring(start, dataLen));

      // The split warning points at the first section that was created.
      if (lastSection != null)
        errh.error((short) 1,
                   getNodeName(),
                   26, 
                   "cdata-sections-splitted",
                   null,
                   lastSection);
    }
    else
    {
      if (getNodeValue().indexOf("]]>") >= 0)
        errh.error((short) 2, getNodeName(), 1026,
                   "",  null, this);
    }
  }
}


/** Parsing events reported to SAX
 */
public void 
reportSAXEvents(ContentHandler sax) throws SAXException
{
  // The DOM locator is set first so that an error raised while reporting points at this node.
  if (sax instanceof LexicalHandler)
  {
    // Set current location to node, in case of error
    getDOMLocator().setCurrentNode(this);
    ((LexicalHandler)sax).startCDATA();
    super.reportSAXEvents(sax);
    ((LexicalHandler)sax).endCDATA();
  }
  else
    super.reportSAXEvents(sax);
}


/** Parsing events reported to SAX
 */
void 
reportSAXEvents(boolean ignorePrefix, ContentHandler sax)
throws SAXException
{
  // The ignorePrefix flag does not apply to CDATA and is dropped.
  reportSAXEvents(sax);
}


//-----------------------------------------------------------------------
// Node Data Accessors
//-----------------------------------------------------------------------

XMLNode
xdkGetParentNode()
{
  return (XMLNode)data[(int)nodeId + CDATA_PARENT];
}


void
xdkSetParentNode(XMLNode node)
{
  data[(int)nodeId + CDATA_PARENT] = node;
}

String
xdkGetNodeValue()
{
  switch (flags & 7)
  {
    // Pattern 1 keeps the string in the value slot; pattern 4 positions the content manager and
    // reads the value from it; any other pattern yields null.
    case 1:
      return (String)data[(int)nodeId + CDATA_VALUE];
    case 4:
      ContentManager ev = getContentMgr();
      ev.seek(data[2]);
      return ev.getNodeValue();
  }
  return null;
}

void
xdkSetNodeValue(String cdata)
{
  switch (flags & 7)
  {
    case 1:
      data[(int)nodeId + CDATA_VALUE] = cdata;
      break;
    case 4:
      ContentManager rdr = getContentMgr();
      rdr.seek(data[2]);
      rdr.setNodeValue(cdata);
      break;
  }
}

XMLNode
xdkGetNextNode()
{
  Object node = data[(int)nodeId + CDATA_NEXTNODE];
  // Without flag 2048 the next slot always holds a node or null.
  if (!isNodeFlag(2048))
    return (XMLNode)node;
  
  Object offset = null;
  
  // The slot may hold a node reference whose referent is gone, a node, null, or a raw offset; the
  // two offset cases fall through to rebuild the node.
  if (node instanceof NodeReference) {
    Object vref =  ((NodeReference)node).get();
    if (vref != null)
      return (XMLNode)vref;
    offset = ((NodeReference)node).offset;
  } else
    if (node instanceof XMLNode)
      return (XMLNode)node;
    else if (node == null)
      return null;
    else
      // node is an offset
      offset = node;
  
  XMLNode parent = xdkGetParentNode();
  XMLDocument doc = getDocument();

  // The sibling is rebuilt from the stored offset with this node's reader and attached under the
  // same parent, which then becomes its last child.
  XMLNode child = doc.createNodeFromOffset(offset,
                  xdkGetReader(), parent);
    
  parent.updateNext();
  
  // Now set up all the fields
  if (doc.scalable)
  {
    // In a scalable document the link is kept as a NodeReference that also holds the offset, so
    // the node can be rebuilt again if the reference is cleared.
    NodeReference ref = new NodeReference(child, offset);
    xdkSetNextNode(ref);
    parent.xdkSetLastChild(ref);
  }
  else
  {
    xdkSetNextNode(child);
    parent.xdkSetLastChild(child);
  }
  
  child.xdkSetParentNode(parent);
  
  // The back link is set unless document flag 2097152 is set.
  if (!doc.isNodeFlag(2097152))
    child.xdkSetPrevNode(this);
  
  // Notify the node handler
  if (doc.nodeHandler != null)
  {
    // The handler may discard the new node, so the slot is read again through a recursive call
    // rather than returning the child directly.
    doc.nodeHandler.reportNodeRead(child);
    // Make sure the new node wasn't discarded
    return xdkGetNextNode();
  }

  return child;
}

void
xdkSetNextNode(Object node)
{
  // When lazy reading, weak references are used in the tree
  if (isScalable() && node instanceof XMLNode)
  {
    // In a scalable document, storing a real node keeps this node and clears flag 4096 before the
    // link is written.
    xdkKeepNode();
    resetNodeFlag(4096);
  }
  data[(int)nodeId + CDATA_NEXTNODE] = node;
}

XMLNode
xdkGetPrevNode()
{
  return (XMLNode)data[(int)nodeId + CDATA_PREVNODE];
}

Object
xdkGetOffset()
{
  return data[(int)nodeId + CDATA_OFFSET];
}

InfosetReader2
xdkGetReader()
{
  return (InfosetReader2)data[(int)nodeId + CDATA_READER];
}

void
xdkSetOffset(Object offset, InfosetReader ctx)
{
  data[(int)nodeId + CDATA_OFFSET] = offset;
  data[(int)nodeId + CDATA_READER] = ctx;
}

void
xdkSetPrevNode(XMLNode node)
{
  data[(int)nodeId + CDATA_PREVNODE] = node;
}

int
xdkGetNodeArraySize()
{
  return isNodeFlag(2048)? CDATA_DATASZ + 2: CDATA_DATASZ;
}

XMLNode
xdkCopyNode(XMLDocument doc, int flag)
{
  // The copy is created by the target document from this node's value alone, and the user data
  // handlers are then told about it.
  XMLCDATA copy = (XMLCDATA)doc.createCDATASection(xdkGetNodeValue());
  callUserDataHandlers(getUserDataHandlerOpcode(flag), copy);
  return copy;
}

//---- Fields -------------------------------------------------------------

static QxName CLASS_QNAME = new QxName("", XMLConstants.nameCDATA, "", XMLConstants.nameCDATA);

}
