package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJReportVariable.
 * 
 */
public class DSOBJReportVariable extends
        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportVariableType implements
        java.io.Serializable {

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJReportVariable() {
        // No fields of its own; section and variable ids live in the superclass.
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
    @Override
    public boolean isValid() {
        // Only ValidationException maps to false; other runtime failures pass through.
        try {
            validate();
        } catch (ValidationException vex) {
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
    @Override
    public void marshal(java.io.Writer out) throws MarshalException, ValidationException {
        // Castor uses the runtime class, so this writes as this subclass, not the shared variable
        // type.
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
    @Override
    public void marshal(org.xml.shade.sax.ContentHandler handler) throws java.io.IOException,
            MarshalException, ValidationException {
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
     * @return the unmarshaled DSOBJReportVariable
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportVariable unmarshal(
            java.io.Reader reader) throws MarshalException, ValidationException {
        // The cast matches because Castor builds exactly this class.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportVariable) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportVariable.class,
                        reader);
    }

    /**
     * 
     * 
     * @throws ValidationException
     *             if this object is an invalid instance according to the
     *             schema
     */
    @Override
    public void validate() throws ValidationException {
        // A new Validator each call.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
