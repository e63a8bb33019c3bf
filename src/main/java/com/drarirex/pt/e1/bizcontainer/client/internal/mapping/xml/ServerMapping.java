package com.drarirex.pt.e1.bizcontainer.client.internal.mapping.xml;

import com.drarirex.pt.e1.bizcontainer.BusinessMethodRequestImpl;

/**
 * One entry of ServerMapping.xml: the requests of a module, or of one method of it, go to the
 * named container. Filled by Castor through the accessors.
 */
public class ServerMapping {

    /** Method name that stands for every method of the module. */
    private static final String ANY_METHOD = "*";

    private String mModule;
    private String mMethod;
    private String mContainer;

    public ServerMapping() {
    }

    public String getModule() {
        return mModule;
    }

    public void setModule(String module) {
        mModule = module;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getContainer() {
        return mContainer;
    }

    public void setContainer(String container) {
        mContainer = container;
    }

    /**
     * Returns true if this entry covers the request: the module matches ignoring case, and the
     * method is absent, "*" or the same name with the same case.
     */
    boolean matches(BusinessMethodRequestImpl request) {
        // A null module on either side never matches; both module names are trimmed before
        // comparing.
        if (mModule == null || request.getModuleName() == null ||
            !mModule.trim().equalsIgnoreCase(request.getModuleName().trim())) {
            return false;
        }
        // An absent method counts like "*" and covers every method of the module.
        if (mMethod == null || ANY_METHOD.equals(mMethod.trim())) {
            return true;
        }
        // The request's method name is not trimmed, and a null request method never matches a
        // named entry.
        return mMethod.trim().equals(request.getMethodName());
    }
}
