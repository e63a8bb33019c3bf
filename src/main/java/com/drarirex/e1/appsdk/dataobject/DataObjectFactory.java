package com.drarirex.e1.appsdk.dataobject;

/**
 * Makes the data objects of one data structure, such as the parameter structure of a business
 * function. The catalog keeps the factory a business function hands out with the function's
 * description.
 */
public interface DataObjectFactory {
}
