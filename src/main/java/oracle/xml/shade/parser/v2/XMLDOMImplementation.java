/*
 * Factory for DOM documents, doctypes and DOM Level 3 load/save objects. Its behaviour depends on
 * a feature set held in the low three bits of flags. The constructor selects set 1, and
 * setAttribute with the THICK kind replaces it with set 2. hasFeature, createDocumentType and the
 * four createLS methods all branch on flags & 7. setAttribute also stores the connection, scalable
 * flag and access mode that the createDocument overloads read, so these attributes must be set
 * before documents are created to affect them. createDocumentType marks each DTD it builds with a
 * node flag, and createDocument requires that flag on any doctype passed in.
 */
package oracle.xml.shade.parser.v2;

import java.io.Serializable;
import java.sql.Connection;

import oracle.xml.shade.fdom.GenericInfosetReader;
import oracle.xml.shade.scalable.ContentManager;
import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.util.XMLUtil;

import org.w3c.shade.dom.DOMException;
import org.w3c.shade.dom.DOMImplementation;
import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.DocumentType;
import org.w3c.shade.dom.ls.DOMImplementationLS;
import org.w3c.shade.dom.ls.LSInput;
import org.w3c.shade.dom.ls.LSOutput;
import org.w3c.shade.dom.ls.LSParser;
import org.w3c.shade.dom.ls.LSSerializer;

public class XMLDOMImplementation
implements DOMImplementation, Serializable, DOMImplementationLS
{
  /**
   * When non-null, the namespace createDocument builds the document on this connection instead of
   * through the plain constructor.
   */
  Connection conn = null;
  String     kind;
  int        flags;
  /**
   * Read by the namespace and InfosetReader createDocument overloads; set through setAttribute
   * with the SCALABLE_DOM name.
   */
  boolean    scalable = false;
  /**
   * Mode passed to setScalable by createDocument(InfosetReader); setAttribute only accepts the
   * four mode strings it lists.
   */
  String     accessMode = "oracle.xml.shade.parser.XMLDocument.UPDATEABLE";

  public XMLDOMImplementation ()
  {
    // the low three bits select the supported DOM feature set
    flags |= 1;
  }

  /**
   * Schema language URIs that createLSParser accepts besides null.
   */
  private static String XML_DTD = "http://www.w3.org/TR/REC-xml" ;
  private static String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema" ;


  public boolean hasFeature (String feature, String version)
  {
    // Only the values 1, 2 and 4 are handled; any other combination of the low bits reports no
    // feature.
    switch(flags & 7)
    {
    case 1:
      // AutoEvents ignores the version and reflects bit 0x10000, which only setFeature sets in
      // this class.
      if ("oracle.xml.AutoEvents".equals(feature))
        return (flags & 0x10000) == 0x10000;
      if (!feature.equalsIgnoreCase("xml")    && 
          !feature.equalsIgnoreCase("+xml")   && 
          !feature.equalsIgnoreCase("core")   &&
          !feature.equalsIgnoreCase("+core")  &&
          !feature.equalsIgnoreCase("traversal") && 
          !feature.equalsIgnoreCase("+traversal") &&
          !feature.equalsIgnoreCase("range")        &&
          !feature.equalsIgnoreCase("+range")       &&
          !feature.equalsIgnoreCase("events")       &&
          !feature.equalsIgnoreCase("+events")      &&
          !feature.equalsIgnoreCase("mutationevents") &&
          !feature.equalsIgnoreCase("+mutationevents") &&
          !feature.equalsIgnoreCase("ls") &&
          !feature.equalsIgnoreCase("+ls") &&
          !feature.equalsIgnoreCase("ls-async") &&
          !feature.equalsIgnoreCase("+ls-async")    )
        return false;
      // With a null or empty version every listed name is supported; otherwise the version must
      // match the name's group, e.g. "+Core" with "3.0" gives true, "events" with "3.0" gives
      // false.
      if (version!=null && !version.equals(""))
      {
        if (feature.equalsIgnoreCase("xml")   || 
            feature.equalsIgnoreCase("+xml")  ||
            feature.equalsIgnoreCase("core")  ||
            feature.equalsIgnoreCase("+core")   )
          return version.equals("1.0") || version.equals("2.0") || 
                       version.equals("3.0") ;
        if (feature.equalsIgnoreCase("ls") || feature.equalsIgnoreCase("ls-async"))
          return version.equals("3.0");
        if (feature.equalsIgnoreCase("traversal") || 
            feature.equalsIgnoreCase("+traversal")    ||
            feature.equalsIgnoreCase("range")         ||
            feature.equalsIgnoreCase("+range")        ||
            feature.equalsIgnoreCase("events")        ||
            feature.equalsIgnoreCase("+events")       ||
            feature.equalsIgnoreCase("mutationevents") ||
            feature.equalsIgnoreCase("+mutationevents"))
          return version.equals("2.0");
        return false;
      }
      return true;

    // Set 2 knows only xml and core, at versions 1.0 and 2.0; traversal, events or ls return false
    // here.
    case 2:
      if (!feature.equalsIgnoreCase("xml") &&
          !feature.equalsIgnoreCase("+xml")    &&
          !feature.equalsIgnoreCase("core")    &&
          !feature.equalsIgnoreCase("+core")      )
        return false;

      if (version!=null && !version.equals(""))
      {
        if (!((feature.equalsIgnoreCase("xml")   ||
               feature.equalsIgnoreCase("+xml")  ||
               feature.equalsIgnoreCase("core")  ||
               feature.equalsIgnoreCase("+core"))))
          return false;
        return version.equals("1.0") || version.equals("2.0");
      }
      return true;

    // Set 4 accepts the same names as set 2 but also allows version 3.0.
    case 4:
      if (!((feature.equalsIgnoreCase("xml")   ||
             feature.equalsIgnoreCase("+xml")  ||
             feature.equalsIgnoreCase("core")  ||
             feature.equalsIgnoreCase("+core")   )))
        return false;
      if (version!=null && !version.equals(""))
      {
        if (!((feature.equalsIgnoreCase("xml")   ||
               feature.equalsIgnoreCase("+xml")  ||
               feature.equalsIgnoreCase("core")  ||
               feature.equalsIgnoreCase("+core")   )))
          return false;
        return version.equals("1.0") || version.equals("2.0") || 
                 version.equals("3.0");
      }
      return true;
    }
    return false;
  }

  public DocumentType createDocumentType(String qualifiedName,
                                         String publicId,
                                         String systemId)
                  throws DOMException
  {
    // Set 1 builds the doctype, set 2 rejects the request, and set 4 falls through to return null.
    switch(flags & 7)
    {
    case 1:
      // A malformed qualified name is rejected before any DTD object exists.
      XMLUtil.validateQualifiedName(qualifiedName);
      DTD dtd = new DTD(qualifiedName);
      dtd.xdkSetSystemId(systemId);
      dtd.xdkSetPublicId(publicId);
      // marks the doctype as created by this implementation
      dtd.setNodeFlag(131072);
      return dtd;
      
    case 2: 
      throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                21997,
                                (new XMLDocument()).getXMLError());

    }
    return null;
  }


 /**
  * Creates a new document. When a database connection is set, the document
  * is created on that connection and the doctype is not attached.
  * @param namespaceURI The namespace URI of the document element to create,
  * or null.
  * @param qualifiedName The qualified name of the document element to be
  * created.
  * @param doctype The document type to associate with the new document or
  * null
  * @return A new Document object
  * @exception DOMException WRONG_DOCUMENT_ERR: Raised if doctype was not
  * created by this implementation.
  **/
  public Document createDocument(String namespaceURI, 
                                 String qualifiedName, 
                                 DocumentType doctype)
                 throws DOMException
  {
    XMLDocument doc = null;
    if (conn == null)
    {
      doc = new XMLDocument();
      // Scalable documents made here always get the UPDATEABLE mode, not the accessMode field used
      // by the InfosetReader overload.
      if (scalable)
      {
        doc.setScalable("oracle.xml.shade.parser.XMLDocument.UPDATEABLE");
      }
      // doctype has to be a DTD
      if (doctype != null)
      {
        // The cast requires this package's DTD class, and the node-flag check then rejects any DTD
        // not produced by createDocumentType.
        DTD dtd = (DTD)doctype;
        if (!dtd.isNodeFlag(131072))
          throw new XMLDOMException(XMLDOMException.WRONG_DOCUMENT_ERR,
                                    21006,
                                    doc.getXMLError());           
        // The DTD is attached before the document element is appended, so it comes first among the
        // document's children.
        dtd.setDocument(doc);
        doc.appendChild(dtd);
      }
    }
    else
       doc = new XMLDocument(conn, 0L);

    if (qualifiedName != null)
    {
      // A null namespace is passed on as the empty string for validation and element creation.
      if (namespaceURI == null) namespaceURI ="";
      XMLUtil.validateQualifiedName(namespaceURI, qualifiedName);
      doc.appendChild(doc.createElementNS(namespaceURI, qualifiedName));
    } 
    else if (namespaceURI != null)
    {
      throw new XMLDOMException(XMLDOMException.NAMESPACE_ERR,
                                21016,
                                XMLDocument.defErr,
                                namespaceURI,
                                "");
    }

    return doc;
  }

  public Document createDocument(InfosetReader reader) throws DOMException  {
    // A scalable document needs a reader that supports seeking; a null reader is allowed and
    // leaves the document without an infoset source.
    if(reader != null && scalable && !reader.isSeekSupported()){
      throw new IllegalArgumentException();
    }
    XMLDocument doc = new XMLDocument();
    if(scalable) {
      doc.setScalable(accessMode);
    }
    if(reader != null) {
      // Readers that already implement InfosetReader2 are used directly; others are wrapped in a
      // GenericInfosetReader adapter.
      if (reader instanceof InfosetReader2)
        doc.setInfosetReader((InfosetReader2)reader);
      else
        doc.setInfosetReader(new GenericInfosetReader(reader));
    }
    return doc;
  }

  /**
   * The new document takes its content from the given manager; the scalable and connection
   * settings are not consulted.
   */
  public Document createDocument(ContentManager cm) throws DOMException  {
    if(cm == null){
      throw new IllegalArgumentException();
    }
    XMLDocument doc = new XMLDocument();
    doc.setContentManager(cm);
    return doc;
  }

  public void setFeature(String feature) throws DOMException {
    // Only the AutoEvents name has an effect; other names are ignored, and nothing in this class
    // clears the bit once set.
    if (feature.equals("oracle.xml.AutoEvents"))
      flags |= 0x10000;
  }

  /**
   * Unlike hasFeature, this ignores the feature set in flags and returns this implementation
   * object instead of a boolean; unknown names, including mutationevents, yield null.
   */
  public Object getFeature (String feature, String version)
  {
    if (!feature.equalsIgnoreCase("xml")    &&
        !feature.equalsIgnoreCase("+xml")   &&
        !feature.equalsIgnoreCase("core")   &&
        !feature.equalsIgnoreCase("+core")  &&
        !feature.equalsIgnoreCase("traversal") &&
        !feature.equalsIgnoreCase("+traversal") &&
        !feature.equalsIgnoreCase("range") &&
        !feature.equalsIgnoreCase("+range") &&
        !feature.equalsIgnoreCase("events") &&
        !feature.equalsIgnoreCase("+events") && 
        !feature.equalsIgnoreCase("ls") && 
        !feature.equalsIgnoreCase("+ls") && 
        !feature.equalsIgnoreCase("ls-async") &&
        !feature.equalsIgnoreCase("+ls-async"))
    return null;
    
    // Any listed name without a version returns this.
    if(version == null || version.equals("")) return this;
    
    // The version rules are narrower than in hasFeature for xml: "xml" with "2.0" returns null,
    // while core accepts 1.0, 2.0 and 3.0.
    if (feature.equalsIgnoreCase("xml") && version.equals("1.0") ||
       (feature.equalsIgnoreCase("+xml") && version.equals("1.0")) ||
       (feature.equalsIgnoreCase("ls") && version.equals("3.0")) ||
       (feature.equalsIgnoreCase("+ls") && version.equals("3.0")) ||
       (feature.equalsIgnoreCase("ls-async") && version.equals("3.0")) ||
       (feature.equalsIgnoreCase("+ls-async") && version.equals("3.0")) || 
       (feature.equalsIgnoreCase("traversal") && version.equals("2.0")) ||
       (feature.equalsIgnoreCase("+traversal") && version.equals("2.0")) ||
       (feature.equalsIgnoreCase("range") && version.equals("2.0")) ||
       (feature.equalsIgnoreCase("+range") && version.equals("2.0")) ||
       (feature.equalsIgnoreCase("events") && version.equals("2.0")) ||
       (feature.equalsIgnoreCase("+events") && version.equals("2.0")) ||
       (feature.equalsIgnoreCase("core") && 
          (version.equals("1.0") || version.equals("2.0") || version.equals("3.0"))) ||
       (feature.equalsIgnoreCase("+core") && 
          (version.equals("1.0") || version.equals("2.0") || version.equals("3.0"))) 
     )
      return this;

    return null; 

  }

  // DOM Level 3

  public LSParser createLSParser(short schemaType, String schemaLanguage)
                                            throws DOMException
  {
    LSParser lsp = null;
    switch(flags & 7)
    {
    case 1:
    case 4:
       // The schemaType argument carries the LS mode, so only MODE_SYNCHRONOUS or
       // MODE_ASYNCHRONOUS pass; a rejected value goes into the message as a decimal string.
       if (schemaType != DOMImplementationLS.MODE_SYNCHRONOUS && 
           schemaType != DOMImplementationLS.MODE_ASYNCHRONOUS )
       {
         throw 
            new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                         21014, 
                                         XMLDocument.defErr, "mode",
                                         Short.toString(schemaType));
       }
       // A null schema language is allowed; otherwise it must equal one of the two URIs exactly,
       // with case mattering.
       if (schemaLanguage != null &&
           !schemaLanguage.equals(XML_DTD) &&
           !schemaLanguage.equals(XML_SCHEMA))
       {
         throw 
           new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                         21014, 
                                   XMLDocument.defErr, "schema type",
                                        schemaLanguage);
       }
       lsp = new XMLLSParser(schemaType, schemaLanguage);
       return lsp;
    // Set 2 rejects LS parsers, as it does for the other three LS factories.
    case 2:
       throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                               21997,
                                 (new XMLDocument()).getXMLError());
    }

    return null;
  }

public LSSerializer createLSSerializer()
  {
    LSSerializer lss = null;
    // Sets 1 and 4 return a new serializer on each call; set 2 throws and any other value returns
    // null.
    switch(flags & 7)
    {
    case 1:
    case 4:
       lss = new XMLLSSerializer();
       return lss;
    case 2:
       throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                               21997,
                                 (new XMLDocument()).getXMLError());
    }

    return null;
  }


 public LSInput createLSInput()
  {
    LSInput lsi = null;
    // Same switch as createLSSerializer: a new input for sets 1 and 4, an exception for set 2.
    switch(flags & 7)
    {
    case 1:
    case 4:
       lsi = new XMLLSInput();
       return lsi;
    case 2:
       throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                               21997,
                                 (new XMLDocument()).getXMLError());
    }

    return null;
  }


public LSOutput createLSOutput()
  {
    LSOutput lso = null;
    // Same switch again: a new output object for sets 1 and 4, an exception for set 2.
    switch(flags & 7)
    {
    case 1:
    case 4:
       lso = new XMLLSOutput();
       return lso;
    case 2:
       throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                               21997,
                                 (new XMLDocument()).getXMLError());
    }

    return null;
  }


public void setAttribute(String name,Object value)
    throws IllegalArgumentException {
    // Four attribute names are recognised; a known name with a value of the wrong type, or an
    // unknown name, reaches the final IllegalArgumentException.
    if(name.equals("oracle.xml.shade.parser.XMLDocument.SCALABLE_DOM") && 
       (value instanceof Boolean)){
      scalable = ((Boolean)value).booleanValue();
    }
    else if(name.equals("oracle.xml.shade.parser.XMLDocument.ACCESS_MODE") &&
            (value instanceof String)){
      // Mode strings must match exactly; anything else throws without changing accessMode.
      if(value.equals("oracle.xml.shade.parser.XMLDocument.UPDATEABLE")          ||
         value.equals("oracle.xml.shade.parser.XMLDocument.READ_ONLY")           ||
         value.equals("oracle.xml.shade.parser.XMLDocument.STREAM_READ")         ||
         value.equals("oracle.xml.shade.parser.XMLDocument.FORWARD_READ")){
        accessMode = (String)value;
      }else{
        throw new IllegalArgumentException();
      }
    }
    else if(name.equals("oracle.xml.shade.parser.XMLDocument.Connection") &&
            (value instanceof Connection)){
      // The connection is stored without checks and is used by createDocument until another
      // Connection is set.
      conn = (Connection)value;
    }
    else if(name.equals("oracle.xml.shade.parser.XMLDocument.Kind") &&
            (value instanceof String)){
      // The kind must be THICK or THIN, and it is stored before the feature set changes.
      if(value.equals("oracle.xml.shade.parser.XMLDocument.THICK") ||
         value.equals("oracle.xml.shade.parser.XMLDocument.THIN") ){
        kind = (String)value;
      } else {
        throw new IllegalArgumentException();
      }
      // THICK switches to feature set 2 by clearing bits 1 and 4 and setting bit 2; THIN leaves
      // flags alone, and nothing here restores set 1 after a THICK call.
      if(value.equals("oracle.xml.shade.parser.XMLDocument.THICK"))
      {
        flags &= ~1;
        flags &= ~4;
        flags |= 2;
      }

    }else{
      throw new IllegalArgumentException();
    }
  }
}
