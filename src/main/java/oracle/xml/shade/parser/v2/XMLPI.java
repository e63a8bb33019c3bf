package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;

import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

import org.w3c.shade.dom.ProcessingInstruction;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;

/**
 * The <b>XMLPI</b> class represents an XML Processing Instruction in the DOM.
 * The structure of a Processing Instruction is very simple: a <i>target</i>
 * name indicating the identity of the program that is to interpret the PI,
 * followed by <i>data</i>, a string of characters that is (supposed to be)
 * understood by a that target program.
 * The markup for an XMLPI looks like: <pre><code>
 *                   &lt;?<i>target</i> <i>data</i>?&gt;
 * </code></pre> <p>
 * The XMLPI API extends the API specified by the
 * <a href=../../dom/package-summary.html> W3C DOM Recommendation </a>
 * with additional methods. <P>
 */
public class XMLPI extends CharData implements ProcessingInstruction, Externalizable  {

   private static final int PI_PARENT = 0;
   private static final int PI_QXNAME = 1;
   private static final int PI_VALUE  = 2;

   private static final int PI_NEXTNODE =3;
   private static final int PI_PREVNODE =4;
   private static final int PI_OFFSET   =5;
   private static final int PI_READER  =6;
   /**
    * Slot 6 is used only by nodes built from a reader; PI_DATASZ counts the five slots every node
    * has.
    */
   private static final int PI_DATASZ = 5;

   public XMLPI() {
   }

   XMLPI(String target) {
      // The name has no namespace, and the target serves as both the local name and the qualified
      // name.
      xdkSetQxName(QxNameHash.create("", target, "", target));
   }
   /** Construct a XMLPI using the specified owner Document. <p>
      @param owner the Document object that acts as the owner document
   */
   protected XMLPI(XMLDocument owner) { 
      super(owner);         
   }

   /** Construct a XMLPI using the specified target and the specified
     data string. <p>
     @param target the processing instruction target
     @param data the processing instruction data
   */
   public XMLPI(String target, String data) { 
      xdkSetQxName(QxNameHash.create("", target, "", target));
           setNodeValue(data);
   }

   public short getNodeType() {
      return PROCESSING_INSTRUCTION_NODE;
   }

   /** Return the target name of the referenced XMLPI. <p>
     *
     * @return		the name of the XMLPI. Include prefix if present.
     */
   public String getNodeName() {
      // The low three bits of flags pick the storage: 1 holds the name in the node array, 2 goes
      // to the database context, and 4 goes through the content manager.
      switch(flags & 7) {
      case 1:
	 return xdkGetQxName().getQName();
      case 2:
	 return xdbGetNodeName(xdbGetCtx(), nodeId);
      case 4:
	 ContentManager cm = getContentMgr();
	 // In content-manager mode the PI_VALUE index is read directly, without the nodeId base, as
	 // the seek position.
	 cm.seek(data[PI_VALUE]);
	 return cm.getQName();
      }
      return null;
   }

   public String getData() { 
      return super.getData();
   }

   public String getTarget() { 
      return getNodeName();
   }

   /** Append text to the data of this processing instruction.
     @param content the textual data to be appended
     @return this node
   */
   public XMLNode addText(String content) { 
      // Throws a NullPointerException if the node has no value.
      setData(getNodeValue().concat(content));
      return this;
   }

   /** Test if this node is a processing instruction with the specified name. <p>
     *
     * @param inNodeType the node type to match
     * @param inNSURI ignored
     * @param inQName the target name to match, or null to match any target
     * @return <b>true</b> if this node matches, <b>false</b> otherwise
     */

   public boolean checkTypeNSName(int inNodeType, String inNSURI, String inQName) {
      return inNodeType == PROCESSING_INSTRUCTION_NODE &&(inQName == null || inQName.equals(getNodeName()));
   }

   void print(XMLOutputStream xos, boolean inHdr) throws IOException {
      // print only in the pass that matches the node's header flag
      if (inHdr != isNodeFlag(128))
	 return;

      xos.writeIndent();
      xos.writeChars("<?");
      // The data is joined after one space even when it is empty, so a PI with no data prints as
      // "<?target ?>".
      xos.writeChars(getNodeName()+" "+getNodeValue());
      xos.writeChars("?>");
      xos.writeNewLine();
   }

   XMLNode xdkCopyNode(XMLDocument owner, int deep) {
      // Only the target and data are copied; a deep copy adds nothing because a PI has no
      // children.
      XMLPI copy = (XMLPI)owner.createProcessingInstruction(getNodeName(),xdkGetNodeValue());
      callUserDataHandlers(getUserDataHandlerOpcode(deep), copy);
      return copy;
   }

   // SAX support
   public void reportSAXEvents(ContentHandler contentHandler)
      throws SAXException {
      // the XML declaration is not reported as a processing instruction
      if (!getTarget().equals("xml"))
      {
          getDOMLocator().setCurrentNode(this);
          contentHandler.processingInstruction(getTarget(), getData());
      }
   }
   void reportSAXEvents(boolean inc, ContentHandler contentHandler) 
      throws SAXException {
      if (!getTarget().equals("xml"))
      {
          getDOMLocator().setCurrentNode(this);
          contentHandler.processingInstruction(getTarget(), getData());
      }
   }

   void writeNodeInfo(InfosetWriter writer, boolean isEvent, 
		           boolean comp) {
      writer.createEvent(3);
      writer.setQName(xdkGetQxName());
      writer.setValue(xdkGetNodeValue());
      // The header flag is written with the event so readNodeInfo can OR it back into flags.
      if (isNodeFlag(128)) 
         writer.setEventFlags(128);
      writer.save();

   }

   // to support binary infoset design
   void readNodeInfo(InfosetReader reader, boolean isEvent) {
      xdkSetQxName((QxName)reader.getQName());
      setNodeValue(reader.getValue());
      flags |= reader.getEventFlags();
   }


   XMLNode xdkGetParentNode() {
      return (XMLNode)this.data[(int)nodeId + PI_PARENT];
   }
   void xdkSetParentNode(XMLNode newParent) {
        data[(int)nodeId + PI_PARENT] = newParent;
   }

   QxName xdkGetQxName() {
       // In content-manager mode the name comes from the seek position, not from the PI_QXNAME
       // slot.
       if ((flags & 7) == 4) {
          ContentManager cm = getContentMgr();
         cm.seek(data[PI_VALUE]);
         return cm.getQxName();
       } else {
           return (QxName)data[(int)nodeId + PI_QXNAME];
       }   

   }

   void xdkSetQxName(QxName nsName) {
        data[(int)nodeId + PI_QXNAME] = nsName;
   }

   String xdkGetNodeValue() {
      switch(flags & 7) {
      case 1:
	 return (String)data[(int)nodeId + PI_VALUE];
      case 4:
	 ContentManager cm = getContentMgr();
	 cm.seek(data[PI_VALUE]);
	 return cm.getNodeValue();
      }
      return null;
   }

   void xdkSetNodeValue(String v) {
      // Any other storage mode ignores the value, and in that case xdkGetNodeValue returns null.
      switch(flags & 7) {
      case 1:
        data[(int)nodeId + PI_VALUE] = v;
	break;
      case 4:
	 ContentManager cm = getContentMgr();
	 cm.seek(data[PI_VALUE]);
	 cm.setNodeValue(v);
	 break;
      }
   }


   XMLNode xdkGetNextNode() {
      Object n = data[(int)nodeId + PI_NEXTNODE];


      // Without flag 2048 the next slot always holds a plain node or null and needs no lazy build.
      if (!isNodeFlag(2048)) 
	 return (XMLNode)n; // can be null case.


      Object offset = null;

      // The next slot may hold a NodeReference whose cached node has been dropped, a bare offset,
      // or an already built node.
      if (n instanceof NodeReference) {
	 NodeReference r = (NodeReference)n;

	 Object val = r.get(); // value cached in memory
	 if (val != null) {
	    return (XMLNode)val;
	 }

	 offset = r.offset;
      } else if (n instanceof XMLNode) {
	 return (XMLNode)n;
      } else if (n == null) {
	 return null;
      } else {
	 offset = n; // offset without NodeReference
      }

      XMLNode p = xdkGetParentNode();

      XMLDocument doc = getDocument();

      // build the next sibling from its stored offset
      XMLNode value = doc.createNodeFromOffset( offset, xdkGetReader(), p);

      // The parent is updated before the new node is linked in as the next sibling and the
      // parent's last child.
      p.updateNext();
      // A scalable document stores a NodeReference so the built node can be dropped and later
      // rebuilt from the same offset.
      if (doc.scalable) {
	 NodeReference ref = new NodeReference(value, offset);
	 xdkSetNextNode(ref);
	 p.xdkSetLastChild(ref);
      } else {
	    xdkSetNextNode(value);
	    p.xdkSetLastChild(value);
      }

      value.xdkSetParentNode(p);
      // With document flag 2097152 set, previous-sibling links are not kept.
      if (!doc.isNodeFlag(2097152))
	    value.xdkSetPrevNode(this);

      if (doc.nodeHandler != null) {
	 doc.nodeHandler.reportNodeRead(value);
	 // The handler may replace or unlink the node it was given, so the slot is read again rather
	 // than returning the built value.
	 return this.xdkGetNextNode(); //- return possibly modified
      }

      return value;
     }
   
   void xdkSetNextNode(Object node) {
      // Storing a built node in a scalable document keeps this node in memory and clears flag
      // 4096.
      if (isScalable() && node instanceof XMLNode) {
	 xdkKeepNode();
	 resetNodeFlag(4096);
      }
         data[(int)nodeId + PI_NEXTNODE] = node;
   }

   XMLNode xdkGetPrevNode() {
      return (XMLNode)data[(int)nodeId + PI_PREVNODE];
   }

   void xdkSetPrevNode(XMLNode node) {
    data[(int)nodeId + PI_PREVNODE] = node;
   }

   
   int xdkGetNodeArraySize() {
      // Nodes read from an infoset take two extra slots, the offset and the reader, so the layout
      // grows from 5 to 7 entries.
      return isNodeFlag(2048)?7:5;
   }

   void xdkSetOffset(Object offset, InfosetReader reader) {
      data[(int)nodeId + PI_OFFSET]= offset;
      if (reader != null)
         data[(int)nodeId + PI_READER]= reader;
   }

   Object xdkGetOffset()
   {
      return data[(int)nodeId + PI_OFFSET];
   }


   InfosetReader2 xdkGetReader() {
      return (InfosetReader2)data[(int)nodeId + PI_READER];
   }

}
