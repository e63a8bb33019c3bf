package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJTabPage.
 * 
 */
public class DSOBJTabPage implements java.io.Serializable {

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    /**
     * Field idObject.
     */
    private long idObject;

    /**
     * Field _hasidObject.
     */
    private boolean _hasidObject;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJTabPage() {
        // idObject starts at zero with its flag false, meaning unset.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method deleteIdObject.
     */
    public void deleteIdObject() {
        // Only the flag resets; the stored id remains.
        this._hasidObject = false;
    }

    /**
     * Returns the value of field 'idObject'.
     * 
     * @return the value of field 'IdObject'.
     */
    public long getIdObject() {
        // Returns zero or a stale value when hasIdObject is false.
        return this.idObject;
    }

    /**
     * Method hasIdObject.
     * 
     * @return true if at least one IdObject has been added
     */
    public boolean hasIdObject() {
        // Distinguishes an explicit zero id from one that was never set.
        return this._hasidObject;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Turns a ValidationException into false.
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
    public void marshal(java.io.Writer out) throws MarshalException, ValidationException {
        // An id whose flag is false is treated as absent.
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
        // SAX output of the same content.
        Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'idObject'.
     * 
     * @param idObject
     *            the value of field 'idObject'.
     */
    public void setIdObject(final long idObject) {
        // Setting even zero marks the id present.
        this.idObject = idObject;
        this._hasidObject = true;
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
     * @return the unmarshaled DSOBJTabPage
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTabPage unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // A missing id leaves the flag false after reading.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTabPage) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTabPage.class,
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
        // New Validator per call.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
