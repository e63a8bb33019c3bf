package com.drarirex.pt.e1.metadata.castorAccess.generated;

/**
 * Type for defining a record description.
 *            
 *            
 */
public class GBRRecord implements java.io.Serializable {

	/**
	 * Field _choiceValue
	 */
	private java.lang.Object _choiceValue;
	/**
	 * Each setter below fills its own field but never clears the others. Setting a second kind
	 * leaves the earlier field non-null while _choiceValue points at the newest one.
	 */
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRASSIGN GBRASSIGN;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRBF GBRBF;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMEvent GBRCOMEvent;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMMENT GBRCOMMENT;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCRIT GBRCRIT;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRElse GBRElse;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndIf GBREndIf;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile GBREndWhile;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBREvent GBREvent;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFI GBRFI;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFileIOOp GBRFileIOOp;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINTERFACEVAR GBRINTERFACEVAR;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINVOKE GBRINVOKE;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBROPTIONS GBROPTIONS;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI GBRRI;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF GBRSLBF;
	private com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR GBRVAR;

	/**
	 * All fields start null, so getChoiceValue returns null until some setter runs.
	 */
	public GBRRecord() {
		super();
	}

	/**
	 * Returns the value of field 'GBRASSIGN'.
	 * 
	 * @return the value of field 'GBRASSIGN'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRASSIGN getGBRASSIGN() {
		return this.GBRASSIGN;
	}

	/**
	 * Returns the value of field 'GBRBF'.
	 * 
	 * @return the value of field 'GBRBF'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRBF getGBRBF() {
		return this.GBRBF;
	}

	/**
	 * Returns the value of field 'GBRCOMEvent'.
	 * 
	 * @return the value of field 'GBRCOMEvent'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMEvent getGBRCOMEvent() {
		return this.GBRCOMEvent;
	}

	/**
	 * Returns the value of field 'GBRCOMMENT'.
	 * 
	 * @return the value of field 'GBRCOMMENT'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMMENT getGBRCOMMENT() {
		return this.GBRCOMMENT;
	}

	/**
	 * Returns the value of field 'GBRCRIT'.
	 * 
	 * @return the value of field 'GBRCRIT'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCRIT getGBRCRIT() {
		return this.GBRCRIT;
	}

	/**
	 * Returns the value of field 'GBRElse'.
	 * 
	 * @return the value of field 'GBRElse'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRElse getGBRElse() {
		return this.GBRElse;
	}

	/**
	 * Returns the value of field 'GBREndIf'.
	 * 
	 * @return the value of field 'GBREndIf'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndIf getGBREndIf() {
		return this.GBREndIf;
	}

	/**
	 * Returns the value of field 'GBREndWhile'.
	 * 
	 * @return the value of field 'GBREndWhile'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile getGBREndWhile() {
		return this.GBREndWhile;
	}

	/**
	 * Returns the value of field 'GBREvent'.
	 * 
	 * @return the value of field 'GBREvent'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBREvent getGBREvent() {
		return this.GBREvent;
	}

	/**
	 * Returns the value of field 'GBRFI'.
	 * 
	 * @return the value of field 'GBRFI'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFI getGBRFI() {
		return this.GBRFI;
	}

	/**
	 * Returns the value of field 'GBRFileIOOp'.
	 * 
	 * @return the value of field 'GBRFileIOOp'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFileIOOp getGBRFileIOOp() {
		return this.GBRFileIOOp;
	}

	/**
	 * Returns the value of field 'GBRINTERFACEVAR'.
	 * 
	 * @return the value of field 'GBRINTERFACEVAR'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINTERFACEVAR getGBRINTERFACEVAR() {
		return this.GBRINTERFACEVAR;
	}

	/**
	 * Returns the value of field 'GBRINVOKE'.
	 * 
	 * @return the value of field 'GBRINVOKE'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINVOKE getGBRINVOKE() {
		return this.GBRINVOKE;
	}

	/**
	 * Returns the value of field 'GBROPTIONS'.
	 * 
	 * @return the value of field 'GBROPTIONS'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBROPTIONS getGBROPTIONS() {
		return this.GBROPTIONS;
	}

	/**
	 * Returns the value of field 'GBRRI'.
	 * 
	 * @return the value of field 'GBRRI'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI getGBRRI() {
		return this.GBRRI;
	}

	/**
	 * Returns the value of field 'GBRSLBF'.
	 * 
	 * @return the value of field 'GBRSLBF'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF getGBRSLBF() {
		return this.GBRSLBF;
	}

	/**
	 * Returns the value of field 'GBRVAR'.
	 * 
	 * @return the value of field 'GBRVAR'.
	 */
	public com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR getGBRVAR() {
		return this.GBRVAR;
	}

	/**
	 * Returns the value of field 'choiceValue'. The field
	 * 'choiceValue' has the following description: internal choice
	 * value storage
	 * 
	 * @return the value of field 'ChoiceValue'.
	 */
	public java.lang.Object getChoiceValue() {
		// Returns whichever kind was set last, as an Object. Callers have to test its type with
		// instanceof.
		return this._choiceValue;
	}

	/**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
	public boolean isValid() {
		try {
			// Validation failure becomes a false result and the reason is dropped.
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * 
	 * @param out
	 * @throws org.exolab.castor.xml.MarshalException if object is
	 *             null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException if this object
	 *             is an invalid instance according to the schema
	 */
	public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// Marshalling is left to Castor, which works out from the mapping which choice field to
		// write.
		org.exolab.castor.xml.Marshaller.marshal(this, out);
	}

	/**
	 * 
	 * 
	 * @param handler
	 * @throws java.io.IOException if an IOException occurs during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException if this object
	 *             is an invalid instance according to the schema
	 * @throws org.exolab.castor.xml.MarshalException if object is
	 *             null or if any SAXException is thrown during
	 *             marshaling
	 */
	public void marshal(final org.xml.shade.sax.ContentHandler handler) throws java.io.IOException,
			org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, handler);
	}

	/**
	 * Sets the value of field 'GBRASSIGN'.
	 * 
	 * @param GBRASSIGN the value of field 'GBRASSIGN'.
	 */
	public void setGBRASSIGN(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRASSIGN GBRASSIGN) {
		this.GBRASSIGN = GBRASSIGN;
		// The choice value is kept in step with the field. Passing null clears the choice even if
		// another field still holds a value.
		this._choiceValue = GBRASSIGN;
	}

	/**
	 * Sets the value of field 'GBRBF'.
	 * 
	 * @param GBRBF the value of field 'GBRBF'.
	 */
	public void setGBRBF(final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRBF GBRBF) {
		this.GBRBF = GBRBF;
		// Same pairing as above: the field and the choice value always get the same reference.
		this._choiceValue = GBRBF;
	}

	/**
	 * Sets the value of field 'GBRCOMEvent'.
	 * 
	 * @param GBRCOMEvent the value of field 'GBRCOMEvent'.
	 */
	public void setGBRCOMEvent(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMEvent GBRCOMEvent) {
		this.GBRCOMEvent = GBRCOMEvent;
		// The choice value now points at this kind; any earlier kind's field keeps its old value.
		this._choiceValue = GBRCOMEvent;
	}

	/**
	 * Sets the value of field 'GBRCOMMENT'.
	 * 
	 * @param GBRCOMMENT the value of field 'GBRCOMMENT'.
	 */
	public void setGBRCOMMENT(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMMENT GBRCOMMENT) {
		this.GBRCOMMENT = GBRCOMMENT;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRCOMMENT;
	}

	/**
	 * Sets the value of field 'GBRCRIT'.
	 * 
	 * @param GBRCRIT the value of field 'GBRCRIT'.
	 */
	public void setGBRCRIT(final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCRIT GBRCRIT) {
		this.GBRCRIT = GBRCRIT;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRCRIT;
	}

	/**
	 * Sets the value of field 'GBRElse'.
	 * 
	 * @param GBRElse the value of field 'GBRElse'.
	 */
	public void setGBRElse(final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRElse GBRElse) {
		this.GBRElse = GBRElse;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRElse;
	}

	/**
	 * Sets the value of field 'GBREndIf'.
	 * 
	 * @param GBREndIf the value of field 'GBREndIf'.
	 */
	public void setGBREndIf(final com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndIf GBREndIf) {
		this.GBREndIf = GBREndIf;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBREndIf;
	}

	/**
	 * Sets the value of field 'GBREndWhile'.
	 * 
	 * @param GBREndWhile the value of field 'GBREndWhile'.
	 */
	public void setGBREndWhile(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile GBREndWhile) {
		this.GBREndWhile = GBREndWhile;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBREndWhile;
	}

	/**
	 * Sets the value of field 'GBREvent'.
	 * 
	 * @param GBREvent the value of field 'GBREvent'.
	 */
	public void setGBREvent(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBREvent GBREvent) {
		this.GBREvent = GBREvent;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBREvent;
	}

	/**
	 * Sets the value of field 'GBRFI'.
	 * 
	 * @param GBRFI the value of field 'GBRFI'.
	 */
	public void setGBRFI(final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFI GBRFI) {
		this.GBRFI = GBRFI;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRFI;
	}

	/**
	 * Sets the value of field 'GBRFileIOOp'.
	 * 
	 * @param GBRFileIOOp the value of field 'GBRFileIOOp'.
	 */
	public void setGBRFileIOOp(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFileIOOp GBRFileIOOp) {
		this.GBRFileIOOp = GBRFileIOOp;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRFileIOOp;
	}

	/**
	 * Sets the value of field 'GBRINTERFACEVAR'.
	 * 
	 * @param GBRINTERFACEVAR the value of field 'GBRINTERFACEVAR'.
	 */
	public void setGBRINTERFACEVAR(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINTERFACEVAR GBRINTERFACEVAR) {
		this.GBRINTERFACEVAR = GBRINTERFACEVAR;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRINTERFACEVAR;
	}

	/**
	 * Sets the value of field 'GBRINVOKE'.
	 * 
	 * @param GBRINVOKE the value of field 'GBRINVOKE'.
	 */
	public void setGBRINVOKE(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINVOKE GBRINVOKE) {
		this.GBRINVOKE = GBRINVOKE;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRINVOKE;
	}

	/**
	 * Sets the value of field 'GBROPTIONS'.
	 * 
	 * @param GBROPTIONS the value of field 'GBROPTIONS'.
	 */
	public void setGBROPTIONS(
			final com.drarirex.pt.e1.metadata.castorAccess.generated.GBROPTIONS GBROPTIONS) {
		this.GBROPTIONS = GBROPTIONS;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBROPTIONS;
	}

	/**
	 * Sets the value of field 'GBRRI'.
	 * 
	 * @param GBRRI the value of field 'GBRRI'.
	 */
	public void setGBRRI(final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI GBRRI) {
		this.GBRRI = GBRRI;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRRI;
	}

	/**
	 * Sets the value of field 'GBRSLBF'.
	 * 
	 * @param GBRSLBF the value of field 'GBRSLBF'.
	 */
	public void setGBRSLBF(final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF GBRSLBF) {
		this.GBRSLBF = GBRSLBF;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRSLBF;
	}

	/**
	 * Sets the value of field 'GBRVAR'.
	 * 
	 * @param GBRVAR the value of field 'GBRVAR'.
	 */
	public void setGBRVAR(final com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR GBRVAR) {
		this.GBRVAR = GBRVAR;
		// Sets both the field and the choice value; no other field is reset.
		this._choiceValue = GBRVAR;
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException if object is
	 *             null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException if this object
	 *             is an invalid instance according to the schema
	 * @return the unmarshaled
	 *         com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord
	 */
	public static com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord unmarshal(
			final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// The cast is needed because Castor returns Object; the class argument fixes the root
		// type.
		return (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) org.exolab.castor.xml.Unmarshaller
				.unmarshal(
						com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord.class,
						reader);
	}

	/**
	 * 
	 * 
	 * @throws org.exolab.castor.xml.ValidationException if this object
	 *             is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A fresh validator is used on each call, so nothing is shared between calls.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}

//-- end of class GBRRecord
