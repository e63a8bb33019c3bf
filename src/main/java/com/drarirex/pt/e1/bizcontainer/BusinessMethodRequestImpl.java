package com.drarirex.pt.e1.bizcontainer;

/**
 * A request to run one business method, named by its module and method name.
 */
public class BusinessMethodRequestImpl {

    private String mModuleName;
    private String mMethodName;

    /**
     * Names are kept as given and not checked; ServerMapping trims the module name but not the
     * method name.
     */
    public BusinessMethodRequestImpl(String moduleName, String methodName) {
        mModuleName = moduleName;
        mMethodName = methodName;
    }

    public String getModuleName() {
        return mModuleName;
    }

    public String getMethodName() {
        return mMethodName;
    }

    /**
     * Returns "MODULE.method", the form used in messages.
     */
    @Override
    public String toString() {
        // A null name prints as "null".
        return mModuleName + "." + mMethodName;
    }
}
