package com.drarirex.pt.e1.bizcontainer.catalog;

import com.drarirex.e1.appsdk.dataobject.DataObjectFactory;

/**
 * What the catalog knows of a business method implemented by a business function.
 */
public interface BusinessFunctionDescription {

    /**
     * Returns the factory for the function's data structure, or null when the method is not a
     * business function.
     */
    DataObjectFactory getDataStructFactory();
}
