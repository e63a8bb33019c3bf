package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJReportSection.
 * 
 */
public class DSOBJReportSection implements java.io.Serializable {

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    /**
     * Field idSection.
     */
    private long idSection;

    /**
     * Field _hasidSection.
     */
    private boolean _hasidSection;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJReportSection() {
        // idSection starts at zero with its flag false, so a new object counts as having no
        // section id.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method deleteIdSection.
     */
    public void deleteIdSection() {
        // Keeps the stored number; only hasIdSection changes to false.
        this._hasidSection = false;
    }

    /**
     * Returns the value of field 'idSection'.
     * 
     * @return the value of field 'IdSection'.
     */
    public long getIdSection() {
        // After deleteIdSection this still returns the old value, so test hasIdSection first.
        return this.idSection;
    }

    /**
     * Method hasIdSection.
     * 
     * @return true if at least one IdSection has been added
     */
    public boolean hasIdSection() {
        // The one way to tell an explicit zero from an id that was never set.
        return this._hasidSection;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Returns false for a schema failure without saying why.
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
        // An unset id, meaning its flag is false, is left out when written.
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
        Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'idSection'.
     * 
     * @param idSection
     *            the value of field 'idSection'.
     */
    public void setIdSection(final long idSection) {
        // Setting even zero marks the id as present.
        this.idSection = idSection;
        this._hasidSection = true;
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
     * @return the unmarshaled DSOBJReportSection
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportSection unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // If the input has no section id, the flag stays false after reading.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportSection) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJReportSection.class,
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
        // Uses a new Validator each call, so concurrent calls share no validator state.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
