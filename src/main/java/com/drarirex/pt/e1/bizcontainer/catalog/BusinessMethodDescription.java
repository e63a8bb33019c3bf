package com.drarirex.pt.e1.bizcontainer.catalog;

/**
 * Description of one business method listed in the business method catalog: the module it belongs
 * to, its name and the class that implements it.
 */
public interface BusinessMethodDescription {

    String getModuleName();

    String getMethodName();

    /**
     * The class the implementation is created from; a business function needs a public no-argument
     * constructor for that.
     */
    String getImplClassName();

    /**
     * Returns true if the implementing class is a business function.
     */
    boolean isBusinessFunction();

    /**
     * Returns the business function description of this method; meaningful only when
     * isBusinessFunction is true.
     */
    BusinessFunctionDescription getBsfnDescription();
}
