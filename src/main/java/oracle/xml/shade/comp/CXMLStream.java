/*
 * Binds a CXMLContext's namespace, element and attribute code spaces to a BinaryStream, so the
 * CXMLWriter and CXMLReaders it hands out share one token table. No reader is handed out while a
 * writer is out, and a writer is refused once more than one reader is registered. Returning a
 * reader unregisters it, and returning a writer clears the writer flag. The node type set here is
 * copied into each reader or writer created afterwards.
 */
package oracle.xml.shade.comp;

import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetWriter;

public class CXMLStream extends BinaryStream
{
    final CXMLContext cxmlContext;
    final CXMLCodeSpace nsCodeSpace;
    final CXMLCodeSpace elemCodeSpace ;
    final CXMLCodeSpace attrCodeSpace;

    int dtdEnd;


    private short nodeType;

    public CXMLStream()
    {
        this(new CXMLContext());
    }

    public CXMLStream(CXMLContext cxc)
    {
        cxmlContext = cxc;
        nsCodeSpace = cxmlContext.getNSCodeSpace();
        elemCodeSpace = cxmlContext.getElemCodeSpace();
        attrCodeSpace = cxmlContext.getAttrCodeSpace();
        dtdEnd = -1;
    }

    public InfosetReader getInfosetReader()
    { 
        if (writer)  return null;        
        else {
            CXMLReader reader=new CXMLReader(this);
            reader.setNodeType(nodeType);
            readers.add(reader);
            return reader;
        }
    }

    public InfosetWriter getInfosetWriter()
    {
        // The test is size()>1, so a writer can still be issued while one reader is registered.
        if (readers.size()>1) return null;
        writer = true;
        CXMLWriter writer = new CXMLWriter(this);
        writer.setNodeType(nodeType);
        return writer;
    }

    public void returnInfosetReader(InfosetReader r)
    {  
        readers.remove(r);
    }
    public void returnInfosetWriter(InfosetWriter r)
    {  
        writer = false;
    }

    public void setNodeType(short nt) 
    {
        nodeType = nt;
    }
}
