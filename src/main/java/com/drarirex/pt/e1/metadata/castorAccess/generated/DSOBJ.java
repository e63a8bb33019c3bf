package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Data structure object held by DSOBJStruct and by a variable record (GBRVAR). The given classes name
 * no fields of it, so it holds none; Castor writes it as an empty element.
 */
public class DSOBJ implements java.io.Serializable {

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJ() {
        // Public no-argument constructor, so Castor can create an instance while unmarshalling; it
        // sets nothing because the class has no fields.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Turns a ValidationException into false.
        try {
            // Only ValidationException is caught; any other exception from validation reaches the
            // caller.
            validate();
        } catch (ValidationException vex) {
            // The reason is lost here; callers that need it call validate.
            return false;
        }
        return true;
    }

    /**
     * 
     * 
     * @param out
     * @throws MarshalException
     *             if object is null or if any SAXException is thrown during
     *             marshaling
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     */
    public void marshal(java.io.Writer out) throws MarshalException, ValidationException {
        // Castor validates before marshalling by default, so an invalid object throws
        // ValidationException instead of being written.
        Marshaller.marshal(this, out);
    }

    /**
     * 
     * 
     * @param handler
     * @throws java.io.IOException
     *             if an IOException occurs during marshaling
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     * @throws MarshalException
     *             if object is null or if any SAXException is thrown during
     *             marshaling
     */
    public void marshal(org.xml.shade.sax.ContentHandler handler) throws java.io.IOException,
            MarshalException, ValidationException {
        // Same mapping as the Writer overload, sent as SAX events.
        Marshaller.marshal(this, handler);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws MarshalException
     *             if object is null or if any SAXException is thrown during
     *             marshaling
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     * @return the unmarshaled DSOBJ
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // The cast matches the class passed to Castor.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJ.class,
                        reader);
    }

    /**
     * 
     * 
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     */
    public void validate() throws ValidationException {
        // Fresh Validator per call.
        Validator validator = new Validator();
        // Each call checks the object as it is at that moment; the result is not kept.
        validator.validate(this);
    }

}
