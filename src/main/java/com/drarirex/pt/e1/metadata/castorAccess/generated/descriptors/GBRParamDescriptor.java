package com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors;

/**
 * Castor class descriptor of GBRParam: its element name is "GBRParam" and its fields are written
 * as child elements named after them, in this order. Castor finds it by its name (the class name
 * plus Descriptor, in the descriptors package) when GBRParam is marshaled, unmarshaled or
 * validated.
 */
public class GBRParamDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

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
     * Unlike the GBRRecordBase subclasses, this descriptor extends the Castor base class directly.
     * GBRParam therefore carries only the three fields added below.
     */
    public GBRParamDescriptor() {
        super();
        _xmlName = "GBRParam";
        _elementDefinition = true;

        //-- set grouping compositor
        setCompositorAsSequence();
        // These three locals are reused for every field. Each block below must assign its own
        // descriptor, handler and validator before registering them.
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.mapping.FieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;

        //-- initialize element descriptors

        //-- DSItem
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.DSItem.class, "DSItem", "DSItem", org.exolab.castor.xml.NodeType.Element);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                // Castor passes a GBRParam here; any other object fails with a ClassCastException.
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam) object;
                return target.getDSItem();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                // Any failure, including a value of the wrong type, becomes an
                // IllegalStateException that carries only the message text of the original
                // exception.
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam) object;
                    target.setDSItem((com.drarirex.pt.e1.metadata.castorAccess.generated.DSItem) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // Gives Castor an empty DSItem to fill from the child element before setValue
                // stores it.
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.DSItem();
            }
        };
        desc.setSchemaType("DSItem");
        desc.setHandler(handler);
        // There is one DSItem child per GBRParam, not a list.
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        // The order of the addSequenceElement calls is the child order under the sequence
        // compositor: DSItem, then idEVDT, then paramDesc. Reordering these blocks changes the
        // order written and expected.
        addSequenceElement(desc);

        //-- validation code for: DSItem
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // This is a bare FieldValidator: unlike paramDesc below, no type validator is attached to
        // DSItem.
        desc.setValidator(fieldValidator);

        //-- idEVDT
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT.class, "idEVDT", "idEVDT", org.exolab.castor.xml.NodeType.Element);
        // Immutable: the EVDT value is set as a whole rather than created empty and filled in.
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam) object;
                return target.getIdEVDT();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam) object;
                    target.setIdEVDT((com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // Returns null because the enumeration value is made from the element text by the
                // wrapping handler, not created empty here.
                return null;
            }
        };
        // Wraps the plain handler so the element text is converted to an EVDT value and back. The
        // inner handler receives the converted value.
        handler = new org.exolab.castor.xml.handlers.EnumFieldHandler(com.drarirex.pt.e1.metadata.castorAccess.generated.types.EVDT.class, handler);
        desc.setSchemaType("EVDT");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);

        //-- validation code for: idEVDT
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        desc.setValidator(fieldValidator);

        //-- paramDesc
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "paramDesc", "paramDesc", org.exolab.castor.xml.NodeType.Element);
        // Strings cannot be filled in, so Castor sets the finished text as one value.
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam) object;
                return target.getParamDesc();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam) object;
                    target.setParamDesc((java.lang.String) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        };
        desc.setSchemaType("string");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);

        //-- validation code for: paramDesc
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.StringValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.StringValidator();
            fieldValidator.setValidator(typeValidator);
            // Keeps paramDesc exactly as written: spaces and line breaks are neither replaced nor
            // collapsed.
            typeValidator.setWhiteSpace("preserve");
        }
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
        return com.drarirex.pt.e1.metadata.castorAccess.generated.GBRParam.class;
    }

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    @Override()
    public java.lang.String getNameSpacePrefix(
    ) {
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
        return _elementDefinition;
    }

}
