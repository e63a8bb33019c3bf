/*
 * Holds the per-stream state shared by a stream and its handler: four separate code spaces, so
 * namespaces, element names, prefixes and attribute names each keep their own token numbering from
 * 0, plus the format version byte. CXMLHandlerBase either creates one or takes the one owned by a
 * CXMLStream.
 */
package oracle.xml.shade.comp;

public class CXMLContext implements CXMLConstants {

    /**
     * Starts at CXML_VERSION_2_1; setVersion replaces it without checking the value.
     */
    private byte cxml_version = CXML_VERSION_2_1;

    CXMLCodeSpace nsCodeSpace;
    CXMLCodeSpace elemCodeSpace;
    CXMLCodeSpace prefixCodeSpace;
    CXMLCodeSpace attrCodeSpace;

    public CXMLContext() {
        nsCodeSpace = new CXMLCodeSpace();
        elemCodeSpace = new CXMLCodeSpace();
        prefixCodeSpace = new CXMLCodeSpace();
        attrCodeSpace = new CXMLCodeSpace();
    }

    public CXMLCodeSpace getNSCodeSpace() {
        return nsCodeSpace;
    }

    public CXMLCodeSpace getElemCodeSpace() {
        return elemCodeSpace;
    }

    public CXMLCodeSpace getPrefixCodeSpace() {
        return prefixCodeSpace;
    }

    public CXMLCodeSpace getAttrCodeSpace() {
        return attrCodeSpace;
    }

    public void setVersion(byte version) {
        cxml_version = version;
    }

    public byte getVersion() {
        return cxml_version;
    }

}
