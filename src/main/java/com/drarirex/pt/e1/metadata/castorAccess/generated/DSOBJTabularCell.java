package com.drarirex.pt.e1.metadata.castorAccess.generated;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class DSOBJTabularCell.
 * 
 */
public class DSOBJTabularCell implements java.io.Serializable {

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

    /**
     * Field idRow.
     */
    private long idRow;

    /**
     * Field _hasidRow.
     */
    private boolean _hasidRow;

    /**
     * Field idColumn.
     */
    private long idColumn;

    /**
     * Field _hasidColumn.
     */
    private boolean _hasidColumn;

    // ----------------/
    // - Constructors -/
    // ----------------/

    public DSOBJTabularCell() {
        // All three ids start at zero with their flags false; each has its own flag.
        super();
    }

    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method deleteIdColumn.
     */
    public void deleteIdColumn() {
        // Clears only the column flag; row and section stay as they are.
        this._hasidColumn = false;
    }

    /**
     * Method deleteIdRow.
     */
    public void deleteIdRow() {
        // The old row value is kept in the field.
        this._hasidRow = false;
    }

    /**
     * Method deleteIdSection.
     */
    public void deleteIdSection() {
        // Resets presence only; the getter still returns the old value.
        this._hasidSection = false;
    }

    /**
     * Returns the value of field 'idColumn'.
     * 
     * @return the value of field 'IdColumn'.
     */
    public long getIdColumn() {
        // Check hasIdColumn first; zero may mean unset.
        return this.idColumn;
    }

    /**
     * Returns the value of field 'idRow'.
     * 
     * @return the value of field 'IdRow'.
     */
    public long getIdRow() {
        // Only meaningful while hasIdRow is true.
        return this.idRow;
    }

    /**
     * Returns the value of field 'idSection'.
     * 
     * @return the value of field 'IdSection'.
     */
    public long getIdSection() {
        // Only meaningful while hasIdSection is true.
        return this.idSection;
    }

    /**
     * Method hasIdColumn.
     * 
     * @return true if at least one IdColumn has been added
     */
    public boolean hasIdColumn() {
        // Each coordinate is tracked on its own, so a cell can have some ids set and others not.
        return this._hasidColumn;
    }

    /**
     * Method hasIdRow.
     * 
     * @return true if at least one IdRow has been added
     */
    public boolean hasIdRow() {
        // Presence flag for idRow.
        return this._hasidRow;
    }

    /**
     * Method hasIdSection.
     * 
     * @return true if at least one IdSection has been added
     */
    public boolean hasIdSection() {
        // Presence flag for idSection.
        return this._hasidSection;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Hides which coordinate failed validation.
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
        // Coordinates whose flags are false are treated as absent.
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
        // Same content as SAX events.
        Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'idColumn'.
     * 
     * @param idColumn
     *            the value of field 'idColumn'.
     */
    public void setIdColumn(final long idColumn) {
        // Marks the column present, even when it is zero.
        this.idColumn = idColumn;
        this._hasidColumn = true;
    }

    /**
     * Sets the value of field 'idRow'.
     * 
     * @param idRow
     *            the value of field 'idRow'.
     */
    public void setIdRow(final long idRow) {
        // Writes the value, then the flag.
        this.idRow = idRow;
        this._hasidRow = true;
    }

    /**
     * Sets the value of field 'idSection'.
     * 
     * @param idSection
     *            the value of field 'idSection'.
     */
    public void setIdSection(final long idSection) {
        // Any long is accepted, including negative values.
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
     * @return the unmarshaled DSOBJTabularCell
     */
    public static com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTabularCell unmarshal(
            final java.io.Reader reader) throws MarshalException, ValidationException {
        // Each id missing from the input keeps its flag false.
        return (com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTabularCell) Unmarshaller
                .unmarshal(
                        com.drarirex.pt.e1.metadata.castorAccess.generated.DSOBJTabularCell.class,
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
        // A new Validator per call.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
