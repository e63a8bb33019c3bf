/*
 * Asks the MappingCache singleton which container context serves each request. The cases are a
 * module listed for more than one method, a module name in lower case, and a module with no entry.
 */
package com.drarirex.pt.e1.bizcontainer.client.internal.mapping.xml;

import static org.junit.Assert.assertEquals;

import com.drarirex.pt.e1.bizcontainer.BusinessMethodRequestImpl;
import com.drarirex.pt.e1.bizcontainer.client.internal.mapping.MappingService;

import org.junit.Test;

/**
 * MappingCache maps requests through the ServerMapping.xml on the test classpath.
 */
public class MappingCacheTest {

    @Test
    public void getContainerContext() throws Exception {
        MappingService service = MappingCache.getInstance();

        assertEquals("WEST", service.getContainerContext(
            new BusinessMethodRequestImpl("ORDERS", "shipOrder")).getName());
        // Same module as the line above but a different method, and a different context, so
        // mapping goes by method as well as by module. The name "orders" still matches, so case
        // does not matter.
        assertEquals("EAST", service.getContainerContext(
            new BusinessMethodRequestImpl("orders", "priceOrder")).getName());
        // no entry covers the module: the LOCAL context
        assertEquals("LOCAL", service.getContainerContext(
            new BusinessMethodRequestImpl("BILLING", "postInvoice")).getName());
    }
}
