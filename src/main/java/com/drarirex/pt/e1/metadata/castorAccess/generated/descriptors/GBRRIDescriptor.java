/*
 * Describes how a GBRRI object maps to and from a GBRRI element, for Castor's marshaller,
 * unmarshaller and validator. The constructor builds seven field descriptors. Each pairs a child
 * element name with an anonymous handler that calls the matching GBRRI method and with a
 * FieldValidator that checks the value. The order of the addSequenceElement calls fixes the order
 * of the child elements, which is toSectionID, versionDesc, reportName, tmplName, flags,
 * versionObj, then any number of ERPARAM elements. The methods after the constructor only return
 * the constructor's settings or fixed values, and none of them changes state.
 */
package com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors;

/**
 * Castor class descriptor of GBRRI: its element name is "GBRRI" and its fields are written as
 * child elements named after them, in this order; the fields of GBRRecordBase come first. Castor
 * finds it by its name (the class name plus Descriptor, in the descriptors package) when GBRRI is
 * marshaled, unmarshaled or validated.
 */
public class GBRRIDescriptor extends com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors.GBRRecordBaseDescriptor {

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
     * All field descriptors are built once, here. A new GBRRI property needs its own descriptor,
     * handler and validator in this constructor, and its addSequenceElement call must sit at the
     * point in the sequence where its element is to appear.
     */
    public GBRRIDescriptor() {
        super();
        // Links a fresh base descriptor as the parent without copying its field descriptors into
        // this one. The base descriptor declares no fields, so the fields of GBRRI are only the
        // seven added below.
        setExtendsWithoutFlatten(new com.drarirex.pt.e1.metadata.castorAccess.generated.descriptors.GBRRecordBaseDescriptor());
        // Stored in this class's own private field, separate from the base descriptor's, so
        // getXMLName below returns "GBRRI" and not "GBRRecordBase".
        _xmlName = "GBRRI";
        _elementDefinition = true;

        //-- set grouping compositor
        setCompositorAsSequence();
        // Working variables reused by every field block below. Each block reassigns them, so a
        // block must finish configuring desc before the next one reassigns it.
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.mapping.FieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;

        //-- initialize element descriptors

        //-- toSectionID
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(long.class, "toSectionID", "toSectionID", org.exolab.castor.xml.NodeType.Element);
        // An immutable field's value is built by Castor from the element's text, here converted to
        // a long, rather than through newInstance, which is why newInstance returns null for this
        // field. toSectionID, versionDesc, reportName, tmplName and flags are the five fields
        // marked this way.
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            // A primitive long cannot be null, so the has-check tells an unset value apart from a
            // set one. When hasToSectionID is false this returns null and the marshaller writes no
            // toSectionID element. A value of 42 is boxed to Long 42 and written as
            // <toSectionID>42</toSectionID>.
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                if (!target.hasToSectionID()) { return null; }
                return java.lang.Long.valueOf(target.getToSectionID());
            }
            // Castor passes the converted Long, or null to clear the field. Null goes to
            // deleteToSectionID, because unboxing it in the setter call would throw a
            // NullPointerException.
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                    // if null, use delete method for optional primitives
                    if (value == null) {
                        target.deleteToSectionID();
                        return;
                    }
                    target.setToSectionID(((java.lang.Long) value).longValue());
                } catch (java.lang.Exception ex) {
                    // Any failure, such as a ClassCastException when value is not a Long, is
                    // rethrown as IllegalStateException that carries only the text of the original
                    // exception's toString.
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        };
        desc.setSchemaType("long");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        // addFieldDescriptor registers the field so it can be looked up by element name when
        // unmarshaling. addSequenceElement also records its place, which makes toSectionID the
        // first element of the sequence.
        addFieldDescriptor(desc);
        addSequenceElement(desc);

        //-- validation code for: toSectionID
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            // The LongValidator has no bounds set, so it accepts any long from Long.MIN_VALUE to
            // Long.MAX_VALUE. The FieldValidator keeps its default occurrence counts.
            org.exolab.castor.xml.validators.LongValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.LongValidator();
            fieldValidator.setValidator(typeValidator);
        }
        desc.setValidator(fieldValidator);

        //-- versionDesc
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "versionDesc", "versionDesc", org.exolab.castor.xml.NodeType.Element);
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                // There is no has-check because a string can be null itself. A null from
                // getVersionDesc means no versionDesc element is written.
                return target.getVersionDesc();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                    // Null is passed on to setVersionDesc unchanged, unlike the long fields, which
                    // need a delete method when the value is null.
                    target.setVersionDesc((java.lang.String) value);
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

        //-- validation code for: versionDesc
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.StringValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.StringValidator();
            fieldValidator.setValidator(typeValidator);
            // With preserve, spaces, tabs and line breaks in the text are kept as they are and are
            // not replaced or collapsed.
            typeValidator.setWhiteSpace("preserve");
        }
        desc.setValidator(fieldValidator);

        //-- reportName
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "reportName", "reportName", org.exolab.castor.xml.NodeType.Element);
        // Handled like versionDesc: the string passes through unchanged in both directions, and
        // its element comes third in the sequence.
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                return target.getReportName();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                    target.setReportName((java.lang.String) value);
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

        //-- validation code for: reportName
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.StringValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.StringValidator();
            fieldValidator.setValidator(typeValidator);
            // Same whitespace rule as versionDesc, so reportName text keeps its spacing.
            typeValidator.setWhiteSpace("preserve");
        }
        desc.setValidator(fieldValidator);

        //-- tmplName
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "tmplName", "tmplName", org.exolab.castor.xml.NodeType.Element);
        // Fourth element of the sequence, with the same pass-through string handling and preserve
        // whitespace rule as the other two string fields.
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                return target.getTmplName();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                    target.setTmplName((java.lang.String) value);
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

        //-- validation code for: tmplName
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.StringValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.StringValidator();
            fieldValidator.setValidator(typeValidator);
            typeValidator.setWhiteSpace("preserve");
        }
        desc.setValidator(fieldValidator);

        //-- flags
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(long.class, "flags", "flags", org.exolab.castor.xml.NodeType.Element);
        desc.setImmutable(true);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                // Handled like toSectionID. A GBRRI with flags unset writes no flags element,
                // while flags set to 5 is written as <flags>5</flags>.
                if (!target.hasFlags()) { return null; }
                return java.lang.Long.valueOf(target.getFlags());
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                    // if null, use delete method for optional primitives
                    if (value == null) {
                        // Calls deleteFlags instead of setFlags, since unboxing a null value would
                        // throw.
                        target.deleteFlags();
                        return;
                    }
                    target.setFlags(((java.lang.Long) value).longValue());
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        };
        desc.setSchemaType("long");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);

        //-- validation code for: flags
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.LongValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.LongValidator();
            fieldValidator.setValidator(typeValidator);
        }
        desc.setValidator(fieldValidator);

        //-- versionObj
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.VersionObj.class, "versionObj", "versionObj", org.exolab.castor.xml.NodeType.Element);
        // versionObj is not marked immutable because it is a nested object. Castor calls
        // newInstance below to get an empty VersionObj, fills it from the element's content and
        // hands it to setValue.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                return target.getVersionObj();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                    target.setVersionObj((com.drarirex.pt.e1.metadata.castorAccess.generated.VersionObj) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.VersionObj();
            }
        };
        desc.setSchemaType("VersionObj");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);

        //-- validation code for: versionObj
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // An empty FieldValidator, with no type validator and default occurrence counts.
        desc.setValidator(fieldValidator);

        //-- ERPARAMList
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM.class, "ERPARAMList", "ERPARAM", org.exolab.castor.xml.NodeType.Element);
        // The field is named ERPARAMList but its XML name is ERPARAM, so there is no wrapper
        // element: each item is its own ERPARAM element, repeated in place.
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object)
                throws IllegalStateException
            {
                com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                // Returns what getERPARAM holds, all the items at once. The marshaller writes one
                // ERPARAM element per item, so with no items it writes none.
                return target.getERPARAM();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                    // Called with one item per unmarshaled ERPARAM element, and addERPARAM adds
                    // it. Three ERPARAM elements give three calls to addERPARAM.
                    target.addERPARAM((com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // Empties the list through removeAllERPARAM. setValue only adds, so this is the only
            // handler path that removes items.
            @Override
            public void resetValue(java.lang.Object object)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI target = (com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI) object;
                    target.removeAllERPARAM();
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public java.lang.Object newInstance(java.lang.Object parent) {
                // A new ERPARAM for each element met, which Castor fills before passing it to
                // setValue.
                return new com.drarirex.pt.e1.metadata.castorAccess.generated.ERPARAM();
            }
        };
        desc.setSchemaType("ERPARAM");
        desc.setHandler(handler);
        // Multivalued tells Castor to call setValue once per item and to treat what getValue
        // returns as several items, not one value.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        // Last entry of the sequence, so the ERPARAM elements follow versionObj.
        addSequenceElement(desc);

        //-- validation code for: ERPARAMList
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // minOccurs 0 lets a GBRRI have no ERPARAM elements, and no maximum is set here.
        fieldValidator.setMinOccurs(0);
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
        // Ties this descriptor to GBRRI. Every handler above casts the object it receives to this
        // class.
        return com.drarirex.pt.e1.metadata.castorAccess.generated.GBRRI.class;
    }

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    @Override()
    public java.lang.String getNameSpacePrefix(
    ) {
        // Null, since _nsPrefix is not set in this class, so GBRRI elements are written without a
        // prefix.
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
        // Also null, so the GBRRI element has a null namespace URI both when marshaled and when
        // unmarshaled.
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
        // The descriptor is its own TypeValidator: validating a GBRRI runs the FieldValidators
        // attached to the fields in the constructor.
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
        // Returns "GBRRI", the name set in the constructor, not the base descriptor's own name.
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
        // Always true for GBRRI, as the constructor sets it.
        return _elementDefinition;
    }

}
