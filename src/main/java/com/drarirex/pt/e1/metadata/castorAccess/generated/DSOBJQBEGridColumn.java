package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJQBEGridColumn.
 * 
 */
public class DSOBJQBEGridColumn extends
        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJGridColumnType implements
        java.io.Serializable {

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJQBEGridColumn() {
        // Adds no fields, so every column property is inherited from the grid column type.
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
        // Turns a ValidationException into false; any other exception still propagates.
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
        // Marshals the runtime class, so this subclass's own mapping is used instead of the parent
        // type's.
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
     * @return the unmarshaled DSOBJQBEGridColumn
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJQBEGridColumn unmarshal(
            java.io.Reader reader) throws MarshalException, ValidationException {
        // The cast holds because Castor is told to build exactly this class from the reader.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJQBEGridColumn) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJQBEGridColumn.class,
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
        // A new Validator each time, so nothing is shared between calls.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
