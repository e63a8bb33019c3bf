/*
 * Maps a GBRRecord object to a GBRRecord element whose content is one record kind out of
 * seventeen, such as GBRASSIGN, GBRRI or GBRVAR. The constructor registers one field descriptor
 * per kind. Each has an anonymous handler that forwards to the matching GBRRecord getter and
 * setter and that creates an empty instance of that kind for Castor to fill while unmarshaling.
 * The members are only registered and are never placed in a sequence. Every member is flagged
 * required with a minimum of one occurrence, and none is multivalued. The methods after the
 * constructor return fixed names and settings.
 */
package com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors;

/**
 * Castor class descriptor of GBRRecord: its element name is "GBRRecord" and its fields are written
 * as child elements named after them, and exactly one of them has to be present (a choice). Castor
 * finds it by its name (the class name plus Descriptor, in the descriptors package) when GBRRecord
 * is marshaled, unmarshaled or validated.
 */
public class GBRRecordDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

    /**
     * Field _elementDefinition.
     */
    private boolean _elementDefinition;

    /**
     * Field _nsPrefix.
     */
    private java.lang.String _nsPrefix;

    /**
     * Field _nsURI.
     */
    private java.lang.String _nsURI;

    /**
     * Field _xmlName.
     */
    private java.lang.String _xmlName;

    /**
     * Field _identity.
     */
    private org.exolab.castor.xml.XMLFieldDescriptor _identity;

    /**
     * Builds all seventeen members of the choice. A new record kind needs a block here in the same
     * pattern, with a getter and setter of that kind on GBRRecord for its handler to call.
     */
    public GBRRecordDescriptor() {
        super();
        _xmlName = "GBRRecord";
        _elementDefinition = true;

        //-- set grouping compositor
        setCompositorAsChoice();
        // Reused by every block below. Each block reassigns desc, handler and fieldValidator
        // before configuring them, so blocks must not be interleaved.
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.mapping.FieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;

        //-- initialize element descriptors

        //-- GBRASSIGN
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRASSIGN.class, "GBRASSIGN", "GBRASSIGN", org.exolab.castor.xml.NodeType.Element);
        // Handler of the GBRASSIGN member. getValue returns whatever getGBRASSIGN holds, and when
        // that is null the marshaller writes no GBRASSIGN element.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRASSIGN();
            }
            // Receives the fully unmarshaled GBRASSIGN and stores it with setGBRASSIGN. A value of
            // any other type fails the cast and is rethrown as IllegalStateException that carries
            // only the text of the original exception.
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRASSIGN((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRASSIGN) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // Gives Castor an empty GBRASSIGN to fill when a GBRASSIGN element starts. No member
            // of this descriptor is immutable, so every member gets its object this way.
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRASSIGN();
            }
        };
        desc.setSchemaType("GBRASSIGN");
        desc.setHandler(handler);
        // All seventeen members get the same required flag and the same minimum of one, so nothing
        // in the descriptor favours one kind over another.
        desc.setRequired(true);
        desc.setMultivalued(false);
        // Registers the member for lookup by element name. Unlike the GBRRI descriptor's fields
        // there is no addSequenceElement call, because the members of a choice have no order.
        addFieldDescriptor(desc);

        //-- validation code for: GBRASSIGN
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // The minimum is 1 and no maximum is set. The field is single-valued, so the handler
        // passes one GBRASSIGN at a time.
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRBF
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRBF.class, "GBRBF", "GBRBF", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRBF, built the same way as GBRASSIGN's. It reads through getGBRBF and
        // writes through setGBRBF, and its cast to GBRBF is what ties the element name to that
        // class.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRBF();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRBF((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRBF) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRBF();
            }
        };
        desc.setSchemaType("GBRBF");
        desc.setHandler(handler);
        // Required with a minimum of one, the same as every other member of the choice.
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRBF
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRCOMEvent
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMEvent.class, "GBRCOMEvent", "GBRCOMEvent", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRCOMEvent. getValue returns getGBRCOMEvent as it is, so a null there means
        // no GBRCOMEvent element is written for this record.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRCOMEvent();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRCOMEvent((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMEvent) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // A new GBRCOMEvent for Castor to fill from the element's content before
            // setGBRCOMEvent receives it.
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMEvent();
            }
        };
        desc.setSchemaType("GBRCOMEvent");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRCOMEvent
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRCOMMENT
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMMENT.class, "GBRCOMMENT", "GBRCOMMENT", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRCOMMENT. Its setValue stores the unmarshaled GBRCOMMENT with setGBRCOMMENT
        // and reports a failed cast or setter error as IllegalStateException.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRCOMMENT();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRCOMMENT((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMMENT) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCOMMENT();
            }
        };
        desc.setSchemaType("GBRCOMMENT");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRCOMMENT
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // Minimum of one occurrence. The FieldValidator has no type validator, because the content
        // of a GBRCOMMENT is checked through its own class rather than as simple text.
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRCRIT
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCRIT.class, "GBRCRIT", "GBRCRIT", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRCRIT. The getter and setter pair must match the GBRCRIT type in the cast,
        // or every setValue call for this element fails with IllegalStateException.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRCRIT();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRCRIT((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCRIT) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRCRIT();
            }
        };
        // Schema type name of this member, equal to its element name, as with every member here.
        desc.setSchemaType("GBRCRIT");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRCRIT
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRElse
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRElse.class, "GBRElse", "GBRElse", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRElse, reading through getGBRElse and writing through setGBRElse on the
        // same GBRRecord object that Castor passes as object.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRElse();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRElse((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRElse) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // Returns a new GBRElse each time, so two records never share one instance created
            // here.
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRElse();
            }
        };
        desc.setSchemaType("GBRElse");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRElse
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBREndIf
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndIf.class, "GBREndIf", "GBREndIf", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBREndIf. A null from getGBREndIf leaves the element out when marshaling, and
        // setValue stores whatever instance Castor built and filled.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBREndIf();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBREndIf((com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndIf) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndIf();
            }
        };
        // Same schema type and element name, GBREndIf, for this member.
        desc.setSchemaType("GBREndIf");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBREndIf
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBREndWhile
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile.class, "GBREndWhile", "GBREndWhile", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBREndWhile, following the same get, set and newInstance pattern as the
        // members above, with GBREndWhile as the target type.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBREndWhile();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBREndWhile((com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBREndWhile();
            }
        };
        desc.setSchemaType("GBREndWhile");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBREndWhile
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // A minimum of one, with the field single-valued, so the handler passes one GBREndWhile at
        // a time.
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBREvent
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBREvent.class, "GBREvent", "GBREvent", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBREvent. Casting the incoming object to GBRRecord assumes this descriptor is
        // only used for GBRRecord objects, which getJavaClass below declares.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBREvent();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBREvent((com.drarirex.pt.e1.metadata.castorAccess.generated.GBREvent) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBREvent();
            }
        };
        desc.setSchemaType("GBREvent");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBREvent
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRFI
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFI.class, "GBRFI", "GBRFI", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRFI. getValue returns getGBRFI unchanged, and setValue passes the
        // unmarshaled GBRFI to setGBRFI.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRFI();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRFI((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFI) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFI();
            }
        };
        desc.setSchemaType("GBRFI");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRFI
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // Minimum of one, like each of the other sixteen members.
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRFileIOOp
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFileIOOp.class, "GBRFileIOOp", "GBRFileIOOp", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRFileIOOp. A value that is not a GBRFileIOOp fails the cast inside the try
        // block and comes out as IllegalStateException.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRFileIOOp();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRFileIOOp((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFileIOOp) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRFileIOOp();
            }
        };
        // Schema type GBRFileIOOp, the same as the element and field names, which are all given as
        // GBRFileIOOp where the descriptor is created.
        desc.setSchemaType("GBRFileIOOp");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRFileIOOp
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRINTERFACEVAR
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINTERFACEVAR.class, "GBRINTERFACEVAR", "GBRINTERFACEVAR", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRINTERFACEVAR, with getGBRINTERFACEVAR and setGBRINTERFACEVAR as its only
        // links to GBRRecord.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRINTERFACEVAR();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRINTERFACEVAR((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINTERFACEVAR) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // A new GBRINTERFACEVAR each time its element starts, for Castor to fill from the
                // element's content.
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINTERFACEVAR();
            }
        };
        desc.setSchemaType("GBRINTERFACEVAR");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRINTERFACEVAR
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRINVOKE
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINVOKE.class, "GBRINVOKE", "GBRINVOKE", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRINVOKE. As with every member, newInstance creates the object and setValue
        // stores it on the record through setGBRINVOKE.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRINVOKE();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRINVOKE((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINVOKE) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRINVOKE();
            }
        };
        desc.setSchemaType("GBRINVOKE");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRINVOKE
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // Minimum of one and no maximum set for GBRINVOKE.
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBROPTIONS
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBROPTIONS.class, "GBROPTIONS", "GBROPTIONS", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBROPTIONS, reading with getGBROPTIONS and writing with setGBROPTIONS. It
        // reports any exception from the cast or the setter as IllegalStateException with that
        // exception's text.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBROPTIONS();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBROPTIONS((com.drarirex.pt.e1.metadata.castorAccess.generated.GBROPTIONS) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBROPTIONS();
            }
        };
        desc.setSchemaType("GBROPTIONS");
        desc.setHandler(handler);
        // Required, like each member of the choice.
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBROPTIONS
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRRI
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI.class, "GBRRI", "GBRRI", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRRI. The GBRRI that newInstance creates is filled according to
        // GBRRIDescriptor, whose sequence decides which child elements it reads, before setGBRRI
        // stores it.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRRI();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRRI((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // An empty GBRRI whose long fields, toSectionID and flags, start unset until their
                // elements are read.
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI();
            }
        };
        desc.setSchemaType("GBRRI");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRRI
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRSLBF
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF.class, "GBRSLBF", "GBRSLBF", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRSLBF, following the same pattern, with GBRSLBF as the target type of the
        // cast and of the getter and setter.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRSLBF();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRSLBF((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRSLBF();
            }
        };
        desc.setSchemaType("GBRSLBF");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        // Registered by element name GBRSLBF only, with no sequence position.
        addFieldDescriptor(desc);

        //-- validation code for: GBRSLBF
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

        //-- GBRVAR
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR.class, "GBRVAR", "GBRVAR", org.exolab.castor.xml.NodeType.Element);
        // Handler of GBRVAR, the last member registered. Its getter and setter are getGBRVAR and
        // setGBRVAR.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                return target.getGBRVAR();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord) object;
                    target.setGBRVAR((com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.GBRVAR();
            }
        };
        desc.setSchemaType("GBRVAR");
        desc.setHandler(handler);
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);

        //-- validation code for: GBRVAR
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // Minimum of one, the same as all the members above. This block ends the list of members
        // the constructor registers.
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);

    }

    /**
     * Method getAccessMode.
     * 
     * @return the access mode specified for this class.
     */
    @Override()
    public org.exolab.castor.mapping.AccessMode getAccessMode(
    ) {
        // Returns null: no access mode is given for GBRRecord.
        return null;
    }

    /**
     * Method getIdentity.
     * 
     * @return the identity field, null if this class has no
     * identity.
     */
    @Override()
    public org.exolab.castor.mapping.FieldDescriptor getIdentity(
    ) {
        // Returns null, since the constructor stores no identity descriptor in _identity.
        return _identity;
    }

    /**
     * Method getJavaClass.
     * 
     * @return the Java class represented by this descriptor.
     */
    @Override()
    public java.lang.Class getJavaClass(
    ) {
        // Every handler above casts the object it is given to this class, GBRRecord.
        return com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRecord.class;
    }

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    @Override()
    public java.lang.String getNameSpacePrefix(
    ) {
        // Null, since _nsPrefix is not set in this class, so GBRRecord elements get no prefix.
        return _nsPrefix;
    }

    /**
     * Method getNameSpaceURI.
     * 
     * @return the namespace URI used when marshaling and
     * unmarshaling as XML.
     */
    @Override()
    public java.lang.String getNameSpaceURI(
    ) {
        // Also null, so GBRRecord has a null namespace URI when marshaled and when unmarshaled.
        return _nsURI;
    }

    /**
     * Method getValidator.
     * 
     * @return a specific validator for the class described by this
     * ClassDescriptor.
     */
    @Override()
    public org.exolab.castor.xml.TypeValidator getValidator(
    ) {
        // The descriptor validates GBRRecord itself, running the FieldValidators attached to its
        // members in the constructor.
        return this;
    }

    /**
     * Method getXMLName.
     * 
     * @return the XML Name for the Class being described.
     */
    @Override()
    public java.lang.String getXMLName(
    ) {
        // Returns "GBRRecord", the name set in the constructor.
        return _xmlName;
    }

    /**
     * Method isElementDefinition.
     * 
     * @return true if XML schema definition of this Class is that
     * of a global element or element with anonymous type
     * definition.
     */
    public boolean isElementDefinition(
    ) {
        // Always true, as the constructor sets it.
        return _elementDefinition;
    }

}
