package oracle.xml.shade.parser.v2;

import java.io.Externalizable;
import java.io.IOException;

import oracle.xml.shade.parser.schema.XSDComplexType;
import oracle.xml.shade.parser.schema.XSDElement;
import oracle.xml.shade.parser.schema.XSDSimpleType;
import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.InfosetWriter;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.Text;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;

/**
 * This class implements the DOM-compatible <CODE>Text</CODE> interface.
 */
public class XMLText extends CharData implements Text, Externalizable
{
    /**
     * Constructs an empty <CODE>XMLText</CODE> node.
     */
    public XMLText()
    {
        setNodeFlag (CHAR_ARRAY_VALUE);
    }
    /**
     * Constructs an <CODE>XMLText</CODE> node having the
     * &nbsp;specified content data.
     * @param data The initial data for the <CODE>Text</CODE>.
     */
    public XMLText (String data)
    {
        setNodeValue(data);
    }

   /**
    * For internal use by XDK.
    */
    protected XMLText (XMLDocument doc)
    {
        super (doc);
        setNodeFlag (CHAR_ARRAY_VALUE);
    }

    XMLText (char[] ch, int start, int length)
    {
        addText(ch, start, length);
    }

    /**
     * Copies the contents at the specified actual node location into this node.
     * For internal use by XDK.
     * @param node Reference to the node to copy from.
     */
    void copyFrom(XMLText node)
    {
        // Stores the source's value as a String; clearing CHAR_ARRAY_VALUE below keeps the flag
        // consistent with that type. The whitespace flag is only ever added here, never cleared.
        data[(int)nodeId + TEXT_VALUE] = node.xdkGetNodeValue();
        if (node.isNodeFlag (WHITESPACE_NODE))
        {
            setNodeFlag (WHITESPACE_NODE);
        }
        resetNodeFlag (CHAR_ARRAY_VALUE);
    }

    /**
     * Returns for this node <CODE>Node.TEXT_NODE</CODE>.
     * @return <CODE>Node.TEXT_NODE</CODE>
     */
    public short getNodeType()
    {
        return Node.TEXT_NODE;
    }

    /**
     * Internal. XDK use only.
     */
    public QxName getQName()
    {
        return CLASS_QNAME;
    }

    /**
     * Returns the qualified name for this node, which is the string
     * &nbsp;<CODE>#text</CODE>.
     * @return The string, <CODE>#text</CODE>
     */
    public String getNodeName()
    {
        return "#text";
    }

    // check node type and name

    /**
     * Internal. XDK use only.
     */
    public boolean checkTypeNSName(int nodeType, String namespaceURI, String localName)
    {
        return nodeType == Node.TEXT_NODE;
    }

    /**
     * Breaks this node into two nodes at the specified
     * &nbsp;<CODE>offset</CODE>. This node remains in the tree and a new
     * &nbsp;node is inserted as the next sibling. If this node was
     * &nbsp;originally attached to a parent node, the new node is also
     * &nbsp;attached to the parent and the new node is inserted next to
     * &nbsp;this node.
     * @throws DOMException INDEX_SIZE_ERR if the specified offset is
     * &nbsp;negative or is greater than the number of characters in
     * &nbsp;<CODE>data</CODE>.
     * @return The new node.
     */
    public Text splitText(int offset) throws DOMException
    {
        checkReadOnly();
        // The whole value is read before any change, so the second half can still be taken after
        // this node is shortened.
        String temp = getNodeValueNoNull();
        int len = temp.length();
        try
        {
            // substring throws StringIndexOutOfBoundsException for offset < 0 or offset > length;
            // the catch turns that into INDEX_SIZE_ERR. For example, "abcdef" split at 2 keeps
            // "ab" and the new node gets "cdef".
            setData(temp.substring(0, offset));
            XMLText newChild =
                (XMLText) ((XMLDocument)getOwnerDocument()).createTextNode(
                        temp.substring(offset, len));
            Node parent = getParentNode();
            if (parent != null)
            {
                // A node under a scalable parent is pinned before it is detached, so it stays in
                // memory while it is moved.
                if (((XMLNode)parent).isScalable())
                {
                    xdkKeepNode();
                }
                // The new node takes this node's place, and this node is then put back in front of
                // it. The result is the order this, newChild.
                parent.replaceChild(newChild, this);
                newChild.getParentNode().insertBefore(this, newChild);
            }
            return newChild;
        }
        catch(StringIndexOutOfBoundsException e)
        {
            throw new XMLDOMException(DOMException.INDEX_SIZE_ERR,
                    21001,
                    getXMLError(),
                    String.valueOf(offset),
                    String.valueOf(len));
        }
    }

    private boolean isWhitespace(String str)
    {
        if (str == null) return false;
        int len = str.length();
        for (int i=0; i<len; i++)
        {
            if (!XMLUtil.isWhiteSpaceChar(
                        str.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isWhitespace(char[] ch)
    {
        if (ch == null) return false;
        return isWhitespace (ch, 0, ch.length);
    }

    private boolean isWhitespace(char[] ch, int offset, int length)
    {
        if (ch == null) return false;
        int end = offset + length;
        for (int i=offset; i<end; i++)
        {
            if (!XMLUtil.isWhiteSpaceChar(
                        ch[i]))
            {
                return false;
            }
        }
        return true;
    }

    private boolean hasWhitespace(String str)
    {
        if (str == null) return false;
        int len = str.length();
        for (int i=0; i<len; i++)
        {
            if (XMLUtil.isWhiteSpaceChar(
                        str.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }

    private boolean hasWhitespace(char[] ch, int offset, int length)
    {
        if (ch == null) return false;
        int end = offset + length;
        for (int i=offset; i<end; i++)
        {
            if (XMLUtil.isWhiteSpaceChar(
                        ch[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether this text node is whitespace within element content.
     * @return <CODE>true</CODE> if the node is flagged as whitespace or
     * &nbsp;contains whitespace; otherwise, <CODE>false</CODE>.
     * @throws DOMException
     * &nbsp;NOT_SUPPORTED_ERR: Thrown for nodes in XDB scope.
     */
    public boolean isElementContentWhitespace()
    {
        boolean isElemCont = false;
        // Only XDK and TI scope are answered; XDB scope throws. A detached node is never
        // element-content whitespace.
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
        case SCOPE_TI:
            // Use the WHITESPACE bit set when the node was
            // first created, or when the node value was obtained
            if (getParentNode()==null)
            {
                return false;
            }
            if (isNodeFlag (WHITESPACE_NODE))
            {
                isElemCont = true;
            }
            else
            {
                if (!isNodeFlag (CHAR_ARRAY_VALUE))
                {
                    // Note that this returns true when any whitespace character is present, not
                    // only when all characters are whitespace.
                    isElemCont = hasWhitespace(getNodeValue());
                }
                else
                {
                    char[] ch = getTextChars();
                    isElemCont = hasWhitespace(ch, 0, (ch==null)? 0: ch.length);
                }
            }
            break;

        case SCOPE_XDB:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }
        return isElemCont;
    }

    /**
     * Returns all text of <CODE>Text</CODE> nodes logically-adjacent text nodes
     * to this node, concatenated in document order.
     * @return The text contained in this node plus
     * &nbsp;neighboring text and CDATA nodes.
     * @throws DOMException NOT_SUPPORTED_ERR: Thrown for nodes in XDB scope.
     */
    public String getWholeText ()
    {
        String wholeText = null;
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
        case SCOPE_TI:
            Node node = this;
            Node prev = null;
            // Walks back to the first node in the run of adjacent Text and CDATA siblings, then
            // joins forward to the end of that run. Entity references stop the run in both
            // directions.
            while ((prev=node.getPreviousSibling()) != null &&
                    (prev.getNodeType()==Node.TEXT_NODE ||
                     prev.getNodeType()==Node.CDATA_SECTION_NODE))
            {
                node = prev;
            }

            StringBuffer buf = new StringBuffer();
            do
            {
                buf.append(((CharData)node).getNodeValueNoNull());
                node = node.getNextSibling();
            }while (node != null && (node.getNodeType()==Node.TEXT_NODE ||
                        node.getNodeType()==Node.CDATA_SECTION_NODE));
            wholeText = buf.toString();

            break;

        case SCOPE_XDB:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }
        return wholeText;
    }

    /**
     * Removes all logically-adjacent <CODE>Text</CODE> and CDATA nodes, as
     * well as adjacent entity references containing only text, and sets the
     * specified text as the content of this node.
     * @param content The new content of this <CODE>Text</CODE> node.
     * @return This node, or <CODE>null</CODE> if the content is
     * &nbsp;<CODE>null</CODE> or empty.
     * @throws DOMException
     * &nbsp;NO_MODIFICATION_ALLOWED_ERR: Raised if an adjacent entity reference
     * &nbsp;contains nodes other than text, CDATA or entity references.
     * <BR>NOT_SUPPORTED_ERR: Thrown for nodes in XDB scope.
     */
    public Text replaceWholeText(String content) throws DOMException
    {
        // Null or empty content returns null and leaves the tree as it is, including the adjacent
        // nodes.
        if (content == null || content.length() == 0)
        {
            return null;
        }

        if ((flags & SCOPE_MASK) == SCOPE_XDB)
        {
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }

        Node prev, next;

        // The sibling removals below use this parent. A node with no parent gets no siblings, so
        // removeChild is never reached in that case.
        Node parent = getParentNode();

        while (true)
        {
            // Remove preceding Text and CDATA nodes
            while( (prev=getPreviousSibling())!= null &&
                   (prev.getNodeType() == Node.TEXT_NODE ||
                    prev.getNodeType() == Node.CDATA_SECTION_NODE ))
            {
                parent.removeChild(prev);
            }
            // An entity reference before this node is removed only when everything in it is text,
            // CDATA or a nested entity reference. After it is removed, the loop goes on removing
            // text that sat before it.
            if (prev == null || prev.getNodeType() != Node.ENTITY_REFERENCE_NODE)
            {
                break;
            }
            // Check the contents of the EntityRef to make sure
            // they are all text nodes
            for (Node node=prev.getFirstChild(); node != null;
                    node = node.getNextSibling())
            {
                if (node.getNodeType() != Node.ENTITY_REFERENCE_NODE &&
                        node.getNodeType() != Node.CDATA_SECTION_NODE &&
                        node.getNodeType() != Node.TEXT_NODE)
                {
                    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                            21029,
                            getXMLError());
                }
            }
            // This is reached only after every child of the reference has passed the check, so a
            // failing reference is left in place when the exception is thrown.
            parent.removeChild(prev);
        }

        while (true)
        {
            // Remove following Text and CDATA nodes
            while( (next=getNextSibling())!= null &&
                   (next.getNodeType() == Node.TEXT_NODE ||
                    next.getNodeType() == Node.CDATA_SECTION_NODE ))
            {
                parent.removeChild(next);
            }
            if (next == null || next.getNodeType() != Node.ENTITY_REFERENCE_NODE)
            {
                break;
            }
            // Check the contents of the EntityRef to make sure
            // they are all text nodes
            for (Node node=next.getFirstChild(); node != null;
                    node = node.getNextSibling())
            {
                if (node.getNodeType() != Node.ENTITY_REFERENCE_NODE &&
                        node.getNodeType() != Node.CDATA_SECTION_NODE &&
                        node.getNodeType() != Node.TEXT_NODE)
                {
                    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                            21029,
                            getXMLError());
                }
            }
            parent.removeChild(next);
        }

        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            xdkSetNodeValue(content);
            // Pins a scalable node so the new value is not dropped with the lazily loaded content.
            if (isScalable()) xdkKeepNode();
            break;

        case SCOPE_TI:
            setTextContent(content);
            break;

        default:
            throw new DOMException((short) 21999, "'invalid type'");
        }
        return this;
    }


    /**
     * Determines whether the given text node is ignorable whitespace.
     * @return <CODE>true</CODE> if this node is ignorable whitespace;
     * &nbsp;<CODE>false</CODE> otherwise.
     */

    public boolean isWhiteSpaceNode()
    {
        boolean isWhiteSpace = false;
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            // In XDK scope, use the WHITESPACE bit got set when the node was
            // first created, or when the node value was obtained
            isWhiteSpace = isNodeFlag (WHITESPACE_NODE);
            break;

        case SCOPE_XDB:
            isWhiteSpace = isWhitespace(getNodeValue());
            break;

        case SCOPE_TI:
            // Always go to data store
            isWhiteSpace = isWhitespace(getNodeValue());
            break;
        }
        return isWhiteSpace;
    }

    /**
     * Internal. XDK use only.
     */
    public void addText(char[] ch, int offset, int length)
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
        case SCOPE_TI:
            // If the node content is still a String, convert it to char[]
            convertContentToCharArray();

            char[] nodeText = getTextChars();

            // Appending non-whitespace clears the whitespace flag early. In XDK scope
            // xdkSetTextArray recomputes it over the whole array; in TI scope it is recomputed
            // from the written value.
            if (isNodeFlag (WHITESPACE_NODE) && !isWhitespace(ch, offset, length))
            {
                resetNodeFlag( WHITESPACE_NODE);
            }

            if (nodeText != null)
            {
                int len = nodeText.length;
                // Grows the array by exactly the appended length. For example, 5 existing chars
                // plus 3 new ones gives an 8-char array, with the new text at indices 5 to 7.
                char[] newText = new char[len + length];
                System.arraycopy(nodeText, 0, newText, 0, len);
                System.arraycopy(ch, offset, newText, len, length);
                nodeText = newText;
            }
            else
            {
                nodeText = new char[length];
                System.arraycopy(ch, offset, nodeText, 0, length);
            }

            switch (flags & SCOPE_MASK)
            {
            case SCOPE_XDK:
                xdkSetTextArray(nodeText);
                break;

            case SCOPE_TI:
                // write it back in the node value
                ContentManager cm = getContentMgr();
                // TI content lives in the ContentManager, so it must be positioned on this node's
                // entry before the joined text is written back as a String.
                cm.seek(data[2]);
                String nodeVal = new String(nodeText, 0, nodeText.length);
                cm.setNodeValue(nodeVal);

                // TI scope recomputes the flag from the full joined value rather than trusting the
                // early reset above.
                if (isWhitespace(nodeVal))
                {
                    setNodeFlag(WHITESPACE_NODE);
                }
                else
                {
                    resetNodeFlag (WHITESPACE_NODE);

                }
                break;
            }
            break;

        case SCOPE_XDB:
            // In XDB scope the chars are appended through appendData instead of the local array.
            String newVal = new String(ch, offset, length);

            appendData(newVal);
            break;
        }
    }

    /**
     * Returns the node value.
     */
    public String getData() throws DOMException
    {
        // equivalent to getNodeValue
        return getNodeValue();
    }

    /**
     * Internal. XDK use only.
     */
    public void reportSAXEvents(ContentHandler handler) throws SAXException
    {
        String nodeVal = getNodeValueNoNull();
        // Both overloads send the whole value as one characters() event, after setting the
        // locator's current node so that handlers can find the source.
        char[] ch = nodeVal.toCharArray();
        int len = nodeVal.length();
        getDOMLocator().setCurrentNode(this);
        handler.characters(ch, 0, len);
    }

    void reportSAXEvents(boolean bValidating, ContentHandler handler) throws SAXException
    {
        String nodeVal = getNodeValueNoNull();
        char[] ch = nodeVal.toCharArray();
        int len = nodeVal.length();

        getDOMLocator().setCurrentNode(this);
        handler.characters(ch, 0, len);
    }

    /**
     * Indicates whether this text node contains whitespace: an empty
     * string, or any combination of spaces, tabs, line feeds, and/or
     * carriage returns.
     * @return 5 if the text node contains only whitespace, 6 if it does
     * &nbsp;not, 7 for an unknown scope.
     * @throws DOMException NOT_SUPPORTED_ERR: Thrown for nodes in XDB scope.
     */
    public short isWhitespaceOnly()
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
        case SCOPE_TI:

            // 5 means whitespace only and 6 means not; 7 is returned only for an unrecognized
            // scope.
            if ( isWhiteSpaceNode())
            {
                return 5;
            }

            return 6;

        case SCOPE_XDB:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }
        // error case
        return 7;
    }

    /**
     * Indicates whether the given data string can be set as the data
     * for a text node based on the schema of the parent element. The
     * parent element cannot have any other data.
     *
     * @param data The data string to be checked.
     * @return 5 (aligned) when the data can be set, 6 (misaligned) when
     *   the data value is not appropriate for this node based on its
     *   schema, 7 (not mapped) when the parent is not an element.
     * @throws DOMException NOT_SUPPORTED_ERR for nodes in XDB or TI scope.
     */
    public short canSetData(String data)
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            XMLNSNode parent = (XMLNSNode)getParentNode();

            if (parent==null || parent.getNodeType()!=Node.ELEMENT_NODE)
            {
                return 7;
            }

            XSDElement elemDecl = ((XMLElement)parent).getElementDeclaration();

            // With no declaration or a complex type there is nothing to check against, so the data
            // is accepted (5).
            if (elemDecl==null || (elemDecl.getType() instanceof XSDComplexType))
            {
                return 5;
            }
            try
            {
                XSDSimpleType elemSType = (XSDSimpleType)elemDecl.getType();
                String fixedVal;
                // For an element with a fixed value, the proposed text must compare equal to that
                // value. Any validation exception maps to 6 (misaligned).
                if ((fixedVal=elemDecl.getFixedVal())!=null &&
                        (elemSType.compareValues(fixedVal,
                                                 data)!=0))
                {
                    return 6;
                }

                elemSType.validateValue(data);
            }
            catch(Exception e)
            {
                return 6;
            }
            return 5;

        case SCOPE_XDB:
        case SCOPE_TI:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }
        // error case
        return 7;
    }

    /**
     * Indicates whether the given data string should be appended to the
     * current text nodes of this node's parent.
     *
     * @param data The data string to be checked for appending.
     * @return 5 (aligned) when the data can be appended, 6 (misaligned)
     *   when the data value is not appropriate for the total text node
     *   value based on the schema of the parent element, 7 (not mapped)
     *   when the parent is not an element.
     * @throws DOMException NOT_SUPPORTED_ERR for nodes in XDB or TI scope.
     */
    public short canAppendData(String data)
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            XMLNSNode parent = (XMLNSNode)getParentNode();

            if (parent==null || parent.getNodeType()!=Node.ELEMENT_NODE)
            {
                return 7;
            }

            XSDElement elemDecl = ((XMLElement)parent).getElementDeclaration();

            if (elemDecl==null || (elemDecl.getType() instanceof XSDComplexType))
            {
                return 5;
            }
            try
            {
                XSDSimpleType elemSType = (XSDSimpleType)elemDecl.getType();
                String val = getNodeValueNoNull();
                StringBuffer nodeVal = new StringBuffer(val);
                // The candidate value is this node's text plus the data, with the text of every
                // Text sibling joined around it. Inserting previous siblings at index 0 while
                // walking backwards keeps document order. CDATA siblings are not included.
                nodeVal.append(data==null?"":data);

                for(XMLNode node=(XMLNode)getPreviousSibling();
                        node!=null; node=(XMLNode)node.getPreviousSibling())
                {
                    if (node.getNodeType()==Node.TEXT_NODE)
                    {
                        nodeVal.insert(0,
                                       ((CharData)node).getNodeValueNoNull());
                    }
                }
                for(XMLNode node=(XMLNode)getNextSibling();
                        node!=null; node=(XMLNode)node.getNextSibling())
                {
                    if (node.getNodeType()==Node.TEXT_NODE)
                    {
                        nodeVal.append(((CharData)node).getNodeValueNoNull());
                    }
                }

                String fixedVal;
                if ((fixedVal=elemDecl.getFixedVal())!=null &&
                        (elemSType.compareValues(fixedVal,
                                                 new String(nodeVal))!=0))
                {
                    return 6;
                }
                elemSType.validateValue(new String(nodeVal));
            }
            catch(Exception e)
            {
                return 6;
            }
            return 5;


        case SCOPE_XDB:
        case SCOPE_TI:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }
        // error case
        return 7;
    }

    /**
     * Indicates whether the given data string can be used to replace a
     * specified number of characters at the given offset as the data
     * for a text node based on the schema declaration of the parent
     * element.
     *
     * @param offset The starting offset from which to start replacing
     *   characters.
     * @param count The number of characters to replace with the given
     *   data.
     * @param data The data string to replace the given characters.
     * @return 5 (aligned) when the data can be used to replace the given
     *   characters, 6 (misaligned) when the replaced data value is not
     *   appropriate for the entire text value based on the schema of the
     *   parent element, 7 (not mapped) when the parent is not an element.
     * @throws DOMException NOT_SUPPORTED_ERR for nodes in XDB or TI scope.
     */
    public short canReplaceData(int offset, int count,
                                String data) throws DOMException
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            // The superclass check runs first, so out-of-range offsets are rejected before schema
            // validation.
            super.canReplaceData(offset, count, data);

            XMLNSNode parent = (XMLNSNode)getParentNode();

            if (parent==null || parent.getNodeType()!=Node.ELEMENT_NODE)
            {
                return 7;
            }

            XSDElement elemDecl = ((XMLElement)parent).getElementDeclaration();

            if (elemDecl==null || (elemDecl.getType() instanceof XSDComplexType))
            {
                return 5;
            }

            try
            {
                String val;
                XSDSimpleType elemSType = (XSDSimpleType)elemDecl.getType();
                val = xdkGetNodeValueNoNull();
                StringBuffer nodeVal = new StringBuffer(val);
                // For example, the value "hello" with offset 1, count 3 and data "X" becomes "hXo"
                // before the sibling text is joined on.
                nodeVal.replace(offset, offset+count, data);

                for(XMLNode node=(XMLNode)getPreviousSibling();
                        node!=null; node=(XMLNode)node.getPreviousSibling())
                {
                    if (node.getNodeType()==Node.TEXT_NODE)
                    {
                        nodeVal.insert(0,
                                       ((CharData)node).getNodeValueNoNull());
                    }
                }
                for(XMLNode node=(XMLNode)getNextSibling();
                        node!=null; node=(XMLNode)node.getNextSibling())
                {
                    if (node.getNodeType()==Node.TEXT_NODE)
                    {
                        nodeVal.append(((CharData)node).getNodeValueNoNull());
                    }
                }

                String fixedVal;
                if ((fixedVal=elemDecl.getFixedVal())!=null &&
                        (elemSType.compareValues(fixedVal,
                                                 new String(nodeVal))!=0))
                {
                    return 6;
                }

                elemSType.validateValue(new String(nodeVal));
            }
            catch(Exception e)
            {
                return 6;
            }

            return 5;


        case SCOPE_XDB:
        case SCOPE_TI:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }
        // error case
        return 7;
    }

    /**
     * Indicates whether the given data string can be inserted at the
     * given offset as the data for a text node based on the schema
     * declaration of the parent element.
     *
     * @param offset The starting offset from which to insert the data.
     * @param data The data string to be inserted.
     * @return 5 (aligned) when the data can be inserted, 6 (misaligned)
     *   when the inserted data value is not appropriate for the entire
     *   text value based on the schema of the parent element, 7 (not
     *   mapped) when the parent is not an element.
     * @throws DOMException NOT_SUPPORTED_ERR for nodes in XDB or TI scope.
     */
    public short canInsertData(int offset, String data) throws DOMException
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:

            super.canInsertData(offset, data);

            XMLNSNode parent = (XMLNSNode)getParentNode();

            if (parent==null || parent.getNodeType()!=Node.ELEMENT_NODE)
            {
                return 7;
            }

            XSDElement elemDecl = ((XMLElement)parent).getElementDeclaration();

            if (elemDecl==null || (elemDecl.getType() instanceof XSDComplexType))
            {
                return 5;
            }
            try
            {
                XSDSimpleType elemSType = (XSDSimpleType)elemDecl.getType();
                String val;
                val = xdkGetNodeValueNoNull();
                StringBuffer nodeVal = new StringBuffer(val);
                nodeVal.insert(offset, data==null?"":data);

                for(XMLNode node=(XMLNode)getPreviousSibling();
                        node!=null; node=(XMLNode)node.getPreviousSibling())
                {
                    if (node.getNodeType()==Node.TEXT_NODE)
                    {
                        nodeVal.insert(0,
                                       ((CharData)node).getNodeValueNoNull());
                    }
                }

                for(XMLNode node=(XMLNode)getNextSibling();
                        node!=null; node=(XMLNode)node.getNextSibling())
                {
                    if (node.getNodeType()==Node.TEXT_NODE)
                    {
                        nodeVal.append(((CharData)node).getNodeValueNoNull());
                    }
                }

                String fixedVal;
                if ((fixedVal=elemDecl.getFixedVal())!=null &&
                        (elemSType.compareValues(fixedVal,
                                                 new String(nodeVal))!=0))
                {
                    return 6;
                }

                elemSType.validateValue(new String(nodeVal));
            }
            catch(Exception e)
            {
                return 6;
            }
            return 5;


        case SCOPE_XDB:
        case SCOPE_TI:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }
        // error case
        return 7;
    }

    /**
     * Indicates whether a specified number of characters from an
     * offset can be deleted from the data of this text node based on
     * the schema declaration of the parent element.
     *
     * @param offset The starting offset from which to delete the data.
     * @param count The number of characters to delete.
     * @return 5 (aligned) when the data can be deleted, 6 (misaligned)
     *   when the remaining data value is not appropriate for the entire
     *   text value based on the schema of the parent element, 7 (not
     *   mapped) when the parent is not an element.
     * @throws DOMException NOT_SUPPORTED_ERR for nodes in XDB or TI scope.
     */
    public short canDeleteData(int offset, int count) throws DOMException
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:

            super.canDeleteData(offset, count);

            XMLNSNode parent = (XMLNSNode)getParentNode();

            if (parent==null || parent.getNodeType()!=Node.ELEMENT_NODE)
            {
                return 7;
            }

            XSDElement elemDecl = ((XMLElement)parent).getElementDeclaration();

            if (elemDecl==null || (elemDecl.getType() instanceof XSDComplexType))
            {
                return 5;
            }
            try
            {
                String val;
                XSDSimpleType elemSType = (XSDSimpleType)elemDecl.getType();
                val = xdkGetNodeValueNoNull();
                StringBuffer nodeVal = new StringBuffer(val);
                // For example, the value "hello" with offset 1 and count 2 becomes "hlo".
                nodeVal.delete(offset, offset+count);

                for(XMLNode node=(XMLNode)getPreviousSibling();
                        node!=null; node=(XMLNode)node.getPreviousSibling())
                {
                    if (node.getNodeType()==Node.TEXT_NODE)
                    {
                        nodeVal.insert(0,
                                       ((CharData)node).getNodeValueNoNull());
                    }
                }
                for(XMLNode node=(XMLNode)getNextSibling();
                        node!=null; node=(XMLNode)node.getNextSibling())
                {
                    if (node.getNodeType()==Node.TEXT_NODE)
                    {
                        nodeVal.append(((CharData)node).getNodeValueNoNull());
                    }
                }

                String fixedVal;
                if ((fixedVal=elemDecl.getFixedVal())!=null &&
                        (elemSType.compareValues(fixedVal,
                                                 new String(nodeVal))!=0))
                {
                    return 6;
                }
                elemSType.validateValue(new String(nodeVal));
            }
            catch(Exception e)
            {
                return 6;
            }
            return 5;

        case SCOPE_XDB:
        case SCOPE_TI:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                    21997,
                    getXMLError());
        }
        // error case
        return 7;

    }



    /**
     * For internal use by XDK.
     */
    void writeNodeInfo(InfosetWriter out, boolean ns,
                       boolean deep)
    {
        String val = xdkGetNodeValue();
        // A node with no value writes no event at all.
        if (val == null)
        {
            return;
        }

        // Event type 4 carries this node's text value to the InfosetWriter.
        out.createEvent(4);
        out.setValue(val);
        out.save();
    }

    /**
     * XDK internal.
     */
    void readNodeInfo(InfosetReader in, boolean ignoreWhitespace)
    {
        // Marks the node as whitespace only when the reader reports event type 6; any other event
        // type clears the flag. When the data length exceeds LARGE_TEXT and the document is
        // scalable, the value is not copied: LAZY_TEXT defers the read until the value is first
        // requested, and the text is later re-read through the stored reader and offset.
        setNodeFlag ( WHITESPACE_NODE, in.getEventType() == 6);
        if (in.getDataLength() > LARGE_TEXT && isScalable())
        {
            setNodeFlag (LAZY_TEXT);
        }
        else
        {
            xdkSetNodeValue(in.getValue());
        }
    }

    /**
     * For internal use by XDK.
     */
    void print(XMLOutputStream out, boolean escapeGT) throws IOException
    {
        char[] txt = getTextChars();
        if (txt == null)
        {
            return;
        }
        XMLNode parent;
        // Whitespace text is skipped when the parent has the CHAR_ARRAY_VALUE bit set in its own
        // flags, so such whitespace is not printed.
        if (isNodeFlag (WHITESPACE_NODE)
                && (parent = (XMLNode)getParentNode()) !=null
                && parent.isNodeFlag(CHAR_ARRAY_VALUE))
        {
            return;
        }

        int len = txt.length;

        for (int i=0; i<len; i++)
        {
            String s = null;
            char ch = txt[i];

            if (ch == '&')
            {
                s = "&amp;";
            }
            else if (ch == '<')
            {
                s = "&lt;";
            }
            else if (i > 1 && ch == '>')
            {
                // '>' is escaped when requested or when it ends "]]>"
                if (!escapeGT && !(txt[i-1] == ']' && txt[i-2] == ']'))
                {
                    s = ">";
                }
                else
                {
                    s = "&gt;";
                }
            }
            if (s == null)
            {
                out.write(ch);
            }
            else
            {
                out.writeChars(s);
            }
        }
    }

    private String xtiGetNodeValueInternal()
    {
        ContentManager cm = getContentMgr();
        cm.seek(data[2]);
        String nodeVal = cm.getNodeValue();

        // Every read from the ContentManager refreshes the whitespace flag and marks the value as
        // a String.
        if (isWhitespace(nodeVal))
        {
            setNodeFlag(WHITESPACE_NODE);
        }
        else
        {
            resetNodeFlag(WHITESPACE_NODE);
        }
        resetNodeFlag(CHAR_ARRAY_VALUE);
        return nodeVal;
    }
    /**
     * XDK reads may load lazy text or convert a char array; XDB and TI both refresh the whitespace
     * flag from the fetched value. An unknown scope returns "".
     */
    public String getNodeValue ()  throws DOMException
    {
        String nv = "";

        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            nv = xdkGetNodeValueInternal();
            break;

        case SCOPE_XDB:
            nv = xdbGetNodeValue(xdbGetCtx(), nodeId);

            if (isWhitespace(nv))
            {
                setNodeFlag(WHITESPACE_NODE);
            }
            else
            {
                resetNodeFlag(WHITESPACE_NODE);
            }
            break;

        case SCOPE_TI:
            nv = xtiGetNodeValueInternal();
            break;
        }
        return nv;
    }

    private char[] getTextChars()
    {
        char[] text = null;
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            text =  xdkGetTextArray();
            break;

        // XDB has no local array, so one is built from the fetched value; a null value gives a
        // null array.
        case SCOPE_XDB:
            String nv = getNodeValue();
            if (isWhitespace(nv))
            {
                setNodeFlag(WHITESPACE_NODE);
            }
            else
            {
                resetNodeFlag(WHITESPACE_NODE);
            }
            if (nv != null)
            {
                text = nv.toCharArray();
            }

            break;

        case SCOPE_TI:
            ContentManager cm = getContentMgr();
            cm.seek(data[2]);
            String nodeVal = cm.getNodeValue();
            if (nodeVal != null)
            {
                text = nodeVal.toCharArray();
            }

            if (isWhitespace(nodeVal))
            {
                setNodeFlag(WHITESPACE_NODE);
            }
            else
            {
                resetNodeFlag(WHITESPACE_NODE);
            }
            break;
        }
        return text;
    }

    XMLNode xdkCopyNode(XMLDocument doc, int level)
    {
        XMLText copy = (XMLText)doc.createTextNode(xdkGetNodeValue());
        callUserDataHandlers (getUserDataHandlerOpcode(level), copy);
        return copy;
    }
    // Returns the parent node.
    XMLNode xdkGetParentNode()
    {
        return (XMLNode)data[(int)nodeId + TEXT_PARENT];
    }

    // Sets the parent node.
    void xdkSetParentNode(XMLNode parent)
    {
        data[(int) nodeId + TEXT_PARENT] = parent;
    }

    String xdkGetNodeValue()
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            return xdkGetNodeValueInternal();

        case SCOPE_TI:
            return xtiGetNodeValueInternal();
        }
        // XDB scope and unknown scopes return null.
        return null;
    }

    private String xdkGetNodeValueInternal()
    {
        // A lazily loaded value is fetched once from the InfosetReader2 at the stored offset. The
        // flag is cleared before the value is stored, so later calls read the slot directly.
        if (isNodeFlag(LAZY_TEXT))
        {
            InfosetReader2 rd = xdkGetReader();
            rd.seekFromObject(xdkGetOffset());
            resetNodeFlag(LAZY_TEXT);
            xdkSetNodeValue(rd.getValue());
        }
        else if (isNodeFlag (CHAR_ARRAY_VALUE))
        {
            convertContentToString();
        }
        // The slot holds a String at this point unless CHAR_ARRAY_VALUE is still set; both
        // branches above leave it a String or null.
        return (String)data[(int) nodeId + TEXT_VALUE];
    }

    void xdkSetNodeValue(String val)
    {
        switch (flags & SCOPE_MASK)
        {
        case SCOPE_XDK:
            data[(int) nodeId + TEXT_VALUE] = val;
            break;

        case SCOPE_TI:
            ContentManager cm = getContentMgr();
            cm.seek(data[2]);
            cm.setNodeValue(val);
            break;
        }
        // The whitespace flag is recomputed on every set. A null value counts as not whitespace,
        // so the flag is cleared.
        if (isWhitespace(val))
        {
            setNodeFlag(WHITESPACE_NODE);
        }
        else
        {
            resetNodeFlag(WHITESPACE_NODE);
        }
        // Whatever the scope, a value set through this method is a String, so CHAR_ARRAY_VALUE
        // must be cleared. Otherwise readers would cast the slot to char[].
        resetNodeFlag(CHAR_ARRAY_VALUE);
    }

    private synchronized char[] xdkGetTextArray()
    {
        int pos = (int)nodeId + TEXT_VALUE;
        char[] text = null;


        // The slot holds either a char[] or a String, chosen by CHAR_ARRAY_VALUE. The flag and the
        // stored type must always agree, or the cast fails.
        if (isNodeFlag (CHAR_ARRAY_VALUE))
        {
            text = (char[])data[pos];
        }
        else
        {
            String nv = (String)data[pos];
            if (nv != null)
            {
                text = nv.toCharArray();
            }
        }
        return text;
    }

    private void xdkSetTextArray(char[] nodeText)
    {
        // The flag is set before the array is stored, so the slot's type and the flag describe the
        // array from here on.
        setNodeFlag (CHAR_ARRAY_VALUE);
        int pos = (int)nodeId + TEXT_VALUE;
        data[pos] = nodeText;

        if (isWhitespace(nodeText))
        {
            setNodeFlag(WHITESPACE_NODE);
        }
        else
        {
            resetNodeFlag(WHITESPACE_NODE);
        }
    }

    // Returns the next node in the DOM Tree.
    XMLNode xdkGetNextNode()
    {
        Object next = data[(int)nodeId + TEXT_NEXTNODE];
        // Bit 2048 marks a node whose next link may be unresolved: a reference object, a raw
        // reader offset or a node. Without it the slot is always a plain node or null.
        if (!isNodeFlag(2048))
        {
            return (XMLNode)next;
        }

        Object offset;
        // A NodeReference whose referent is still present is returned directly. If the referent
        // has been collected, the node is rebuilt from the reference's stored offset.
        if (next instanceof NodeReference)
        {
            // underflow and there is a reference in the xdk tree.
            // Check for the physical node.
            NodeReference ref = (NodeReference)next;
            Object obj = ref.get();
            if (obj!=null)
            {
                return (XMLNode)obj;
            }

            // Harvested
            offset = ref.offset;
        }
        else if (next instanceof XMLNode)
        {
            // This node is  already reloaded, but next not filled.
            return (XMLNode)next;
        }
        else if (next==null)
        {
            return null;
        }
        else
        {
            offset = next;
        }

        XMLNode parent = xdkGetParentNode();
        XMLDocument doc = getDocument();
        XMLNode newNode = doc.createNodeFromOffset(offset, xdkGetReader(),
                parent);

        // A rebuilt node becomes the parent's last child. In a scalable document it is linked
        // through a NodeReference so that it can be collected again.
        parent.updateNext();
        if (doc.scalable)
        {
            NodeReference ref = new NodeReference(newNode, offset);
            xdkSetNextNode (ref);
            parent.xdkSetLastChild (ref);
        }
        else
        {
            xdkSetNextNode (newNode);
            parent.xdkSetLastChild (newNode);
        }

        newNode.xdkSetParentNode(parent);

        // The back link to this node is set only when the document does not have bit 2097152 set.
        if (!doc.isNodeFlag(2097152))
        {
            newNode.xdkSetPrevNode(this);
        }

        // When a node handler is registered it is told about the new node, and the lookup then
        // runs again. This re-reads the next slot, which the handler may have changed.
        if (doc.nodeHandler != null)
        {
            doc.nodeHandler.reportNodeRead (newNode);
            return xdkGetNextNode();
        }
        return newNode;
    }

    // Sets the next node.
    void xdkSetNextNode(Object next)
    {
        // Linking a real node into a scalable document pins this node and clears the LARGE_TEXT
        // bit.
        if (isScalable() && next instanceof XMLNode)
        {
            xdkKeepNode();
            resetNodeFlag (LARGE_TEXT);
        }
        data[(int)nodeId + TEXT_NEXTNODE] = next;
    }

    // Returns the previous node in the DOM Tree.
    XMLNode xdkGetPrevNode()
    {
        return (XMLNode)data[(int)nodeId + TEXT_PREVNODE];
    }

    // Sets the previous node.
    void xdkSetPrevNode(XMLNode prev)
    {
        data[(int)nodeId + TEXT_PREVNODE] = prev;
    }

    // Returns the size of the data array used by this node.
    int xdkGetNodeArraySize()
    {
        // Nodes with bit 2048 need two extra slots, for the reader offset and the reader.
        // TEXT_OFFSET (4) and TEXT_READER (5) lie past the base size of 4, which is shared with
        // TEXT_PREVNODE (3).
        if (isNodeFlag(2048))
        {
            return TEXT_DATASZ + 2;
        }
        return TEXT_DATASZ;
    }

    // Gets the offset of the node in the InfosetReader.
    Object xdkGetOffset()
    {
        return data[(int)nodeId + TEXT_OFFSET];
    }

    // Gets the InfosetReader of the node.
    InfosetReader2 xdkGetReader()
    {
        return (InfosetReader2)data[(int)nodeId + TEXT_READER];
    }

    // Sets the offset of the node and its InfosetReader.
    void xdkSetOffset(Object offset, InfosetReader rd)
    {
        data[(int)nodeId + TEXT_OFFSET] = offset;
        data[(int)nodeId + TEXT_READER] = rd;
    }

    /**
     * Reverse of convertContentToCharArray. It does nothing when the value is already a String,
     * and it goes through xdkSetNodeValue so that the whitespace and CHAR_ARRAY_VALUE flags are
     * reset together.
     */
    private synchronized void convertContentToString()
    {
        if (!isNodeFlag (CHAR_ARRAY_VALUE))
        {
            return;
        }
        char[] chars = (char[])data[(int)nodeId + TEXT_VALUE];
        String val;
        if (chars == null)
        {
            val = null;
        }
        else
        {
            val = new String(chars, 0, chars.length);
        }
        xdkSetNodeValue(val);
    }

    /**
     * Switches the storage to char[] so that addText can append without converting back and forth.
     * The flag is set even when the value is null, leaving an empty char-array node.
     */
    private void convertContentToCharArray()
    {
        if (isNodeFlag (CHAR_ARRAY_VALUE))
        {
            return;
        }
        setNodeFlag (CHAR_ARRAY_VALUE);
        int pos = (int)nodeId + TEXT_VALUE;
        String nodeVal = (String)data[pos];

        if (nodeVal ==null) return;
        data[pos] = nodeVal.toCharArray();
    }

    // Class variable.
    static QxName CLASS_QNAME = new QxName("", "#text", "", "#text");

    // Bit Flags.
    static final int WHITESPACE_NODE = 0x00010000;
    /**
     * CHAR_ARRAY_VALUE says whether the TEXT_VALUE slot holds a char[] (set) or a String (clear).
     */
    static final int CHAR_ARRAY_VALUE= 0x00020000;
    /**
     * LAZY_TEXT means the value has not been read yet and is still held by the reader.
     */
    static final int LAZY_TEXT       = 0x00040000;
    static final int LARGE_TEXT      = 0x00001000;

    // Position of Node values in data array.
    private static final int
    TEXT_PARENT   = 0,
    TEXT_VALUE    = 1,
    TEXT_NEXTNODE = 2,
    TEXT_PREVNODE = 3,
    TEXT_OFFSET   = 4,
    TEXT_READER   = 5,
    TEXT_DATASZ   = 4;
}
