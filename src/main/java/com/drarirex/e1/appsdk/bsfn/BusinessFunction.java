package com.drarirex.e1.appsdk.bsfn;

import com.drarirex.e1.appsdk.dataobject.DataObjectFactory;

/**
 * A business function implementation. Implementations have a public no-argument constructor, so
 * the business method catalog can create one from its class name.
 */
public interface BusinessFunction {

    /**
     * Returns the factory for the data structure this function takes.
     */
    DataObjectFactory getDataStructureFactory();
}
