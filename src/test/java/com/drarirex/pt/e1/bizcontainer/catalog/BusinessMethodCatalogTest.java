/*
 * Looks up business method descriptions in the catalog singleton, either by module and method as
 * two arguments or by one dotted name, and checks what each description holds. One check is the
 * data structure factory taken from the business function class the description names.
 */
package com.drarirex.pt.e1.bizcontainer.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarirex.e1.appsdk.bsfn.BusinessFunction;
import com.drarirex.e1.appsdk.dataobject.DataObjectFactory;

import org.junit.Test;

/**
 * BusinessMethodCatalog reads the BusinessMethodCatalog.xml on the test classpath.
 */
public class BusinessMethodCatalogTest {

    /**
     * A single shared instance, so assertSame can tell that the description's factory is this very
     * object and not an equal copy.
     */
    static final DataObjectFactory FACTORY = new DataObjectFactory() {
    };

    /** The business function the catalog lists for ORDERS.priceOrder. */
    public static class PriceOrder implements BusinessFunction {
        /**
         * Always returns the shared FACTORY. The test expects the description for priceOrder to
         * expose exactly this object, so the factory must come from this class.
         */
        public DataObjectFactory getDataStructureFactory() {
            return FACTORY;
        }
    }

    @Test
    public void descriptions() {
        BusinessMethodCatalog catalog = BusinessMethodCatalog.getInstance();

        // Asked with "Orders", yet the description reports module "ORDERS": the lookup ignores
        // case, and the description keeps the catalog's own spelling.
        BusinessMethodDescription price =
            catalog.getBusinessMethodDescription("Orders", "priceOrder");
        assertNotNull(price);
        assertEquals("ORDERS", price.getModuleName());
        assertEquals("priceOrder", price.getMethodName());
        assertEquals(PriceOrder.class.getName(), price.getImplClassName());
        assertTrue(price.isBusinessFunction());
        assertSame(FACTORY, price.getBsfnDescription().getDataStructFactory());

        BusinessMethodDescription list =
            catalog.getBusinessMethodDescription("ORDERS.listOrders");
        assertNotNull(list);
        assertFalse(list.isBusinessFunction());

        // unknown method
        assertNull(catalog.getBusinessMethodDescription("ORDERS", "cancelOrder"));
        // listed without implClassName: skipped
        assertNull(catalog.getBusinessMethodDescription("ORDERS", "shipOrder"));
    }
}
