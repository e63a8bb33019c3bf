package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJPrevReportVariable.
 * 
 */
public class DSOBJPrevReportVariable extends
        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportVariableType implements
        java.io.Serializable {

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJPrevReportVariable() {
        // Holds no fields of its own, so the section and variable ids and their presence flags all
        // come from the superclass.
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
        // A schema failure becomes false, so callers can test validity without handling
        // ValidationException.
        try {
            // Other exceptions raised while validating are not caught here and still reach the
            // caller.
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
        // Castor marshals by reflection over the runtime class, so the element written follows
        // this subclass rather than the superclass type.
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
     * @return the unmarshaled DSOBJPrevReportVariable
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJPrevReportVariable unmarshal(
            java.io.Reader reader) throws MarshalException, ValidationException {
        // The cast is safe only because Castor is asked for exactly this class; reading into the
        // superclass instead would lose the subclass identity.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJPrevReportVariable) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJPrevReportVariable.class,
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
        // A fresh Validator on every call keeps no state between validations.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
