/*
 * Replays a CXML event stream as SAX callbacks. parse(String) opens the named file and
 * parse(ObjectInput) takes an input that is already open; both wrap it in a CXMLStream, take its
 * reader and pass it to parse(CXMLReader). That method pulls events until hasNext() is false and
 * dispatches each one by event type to the ContentHandler. Two stacks shared across the loop pair
 * each start element or entity reference start with its end event. One stack holds the name to
 * report in endElement; the other holds the prefixes whose endPrefixMapping must follow that end.
 */
package oracle.xml.shade.comp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Stack;

import oracle.xml.shade.parser.v2.SAXAttrList;
import oracle.xml.shade.util.QxName;

import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.ErrorHandler;
import org.xml.shade.sax.SAXException;

/**
 * Parser SAX reader that constructs a SAX events from a CXML file.
 *
 */
public class CXMLParser implements CXMLConstants
{ 
    ContentHandler contentHandler;
    ErrorHandler errorHandler;

    /**
     * Holds one entry per open start element or entity reference. It is popped in the end-element
     * case and is kept in step with nsAttrs.
     */
    Stack qnames = new Stack();
    // everytime we do startPrefixMapping we have to do
    // endPrefixMapping even if startPrefixMapping/endPrefixMapping
    // are interleaved. A stack entry means that endPrefixMapping should be
    // performed. It contains a list of string with prefixes to be unmapped
    Stack<ArrayList> nsAttrs = new Stack<ArrayList>();

    public void setContentHandler(ContentHandler handler)
    {
        contentHandler = handler;
    }
    public ContentHandler getContentHandler()
    {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        errorHandler = handler;
    }
    
    public ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }

    /**
     * Both the file stream and the CXMLStream are closed in the finally block even when parsing
     * throws, and the file stream is closed first.
     */
    public void parse(String systemId) throws IOException, SAXException
    {         
        BufferedInputStream in = null;
        CXMLStream cin = null;

        try
        {
            in = new BufferedInputStream(new FileInputStream(systemId)) ;
            cin = new CXMLStream();
            cin.setObjectInput(new ObjectInputStream(in));
            parse((CXMLReader) cin.getInfosetReader());
        }
        finally
        {
            if(in!=null) in.close();
            if(cin!=null) cin.close();
        }
    }
    
    /**
     * The caller supplies oi. Only the CXMLStream built around it here is closed in the finally
     * block.
     */
    public void parse(ObjectInput oi) throws IOException, SAXException
    {         
        CXMLStream cin = null;
        try
        {
            cin = new CXMLStream();
            cin.setObjectInput(oi);
            parse((CXMLReader) cin.getInfosetReader());
        }
        finally
        {
            if(cin!=null) cin.close();
        }
    }

    /**
     * Each iteration advances the reader once and emits at most one SAX call. Event types 5, 9, 11
     * and 15 are consumed without a callback. Any type not listed, such as 13, stops parsing with
     * a SAXException that names it.
     */
    void parse(CXMLReader reader) throws  IOException, SAXException
    {
        while(reader.hasNext())  {
            reader.next();
            switch(reader.getEventType()) {
            case 1: // start element
                QxName qn = (QxName) reader.getQName();
                qnames.push(qn);
            
                SAXAttrList attrs = (SAXAttrList)reader.getAttributes();

                // send startPrefixMapping events

                if (reader.nsDecl) {                    
                    int alen = attrs.getLength();
                    ArrayList prefs = new ArrayList();
                    for(int i=0;i<alen; ++i) {
                        if (attrs.getPrefix(i) == "xmlns") {
                            String prefix = attrs.getLocalName(i);
                            String value  = attrs.getValue(i);     
                            contentHandler.startPrefixMapping(prefix,value);
                            prefs.add(prefix);
                        }
                        else if (attrs.getLocalName(i) == "xmlns") {
                            String prefix  = "";
                            String value   = attrs.getValue(i);
                            contentHandler.startPrefixMapping(prefix,value);
                            prefs.add(prefix);
                        }
                    }
                    nsAttrs.push(prefs);
                }
                else nsAttrs.push(null);
            
                contentHandler.startElement(qn.getNamespaceURI(),qn.getLocalPart(),qn.getQName(),attrs);
                break;
            case 2: // end element
                qn = (QxName) qnames.pop();
                if (qn!=null)  // null was pushed for an entity reference
                    contentHandler.endElement(qn.getNamespaceURI(),qn.getLocalPart(),qn.getQName());

                // Prefix mappings end after endElement, in the order they were started. A null
                // entry means there is nothing to unmap.
                ArrayList prefs= nsAttrs.pop();
                if (prefs!=null) {
                    for(int i=0,l=prefs.size();i<l;++i) {
                        contentHandler.endPrefixMapping((String) prefs.get(i));
                    }
                }
                break;
            case 3: // processing instruction
                qn = (QxName)reader.getQName();
                String qv = reader.getValue();
                contentHandler.processingInstruction(qn.getLocalPart(),qv);
                break; 
            // Both types are reported as characters. CXMLWriter saves type 12 under CDATA_DEF, so
            // CDATA content reaches the handler as plain text.
            case 4:            
            case 12:            
            {
               contentHandler.characters(reader.getData(), reader.getDataStart(), reader.getDataLength());
            } break;
            case 6: // ignorable whitespace
            {
               contentHandler.ignorableWhitespace(reader.getData(), reader.getDataStart(), reader.getDataLength());
            }break;
            case 7: // start document
            {
                contentHandler.startDocument();
            }break;
            case 8: // end document
            {
                contentHandler.endDocument();
            }break;
            case 14: // entity reference start
            {
                // Balances the pops done by the end event that closes the entity reference.
                qnames.push(null);
                nsAttrs.push(null);
            } break;
            case 15:
                break;
            case 5:
                break;
            case 11:
                break;
            case 9:
                break;
            default:
                throw new SAXException("Error parsing stream "+reader.getEventType());
            }
        }
    } 
}
