/*
 * Checks that the LocalLogicControl singleton answers true only for a module and function the
 * catalog lists as run-local, and that disabling it turns every answer to false.
 */
package com.brivoza.system.kernel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * LocalLogicControl answers from the LocalLogicCatalog.xml on the test classpath.
 */
public class LocalLogicControlTest
{
    @Test
    public void runLocal()
    {
        LocalLogicControl control = LocalLogicControl.getInstance();

        assertTrue(control.runLocal("SALES", "PriceOrder"));
        // listed with run-local="false"
        assertFalse(control.runLocal("SALES", "ShipOrder"));
        // not listed
        assertFalse(control.runLocal("SALES", "CancelOrder"));

        // The control is one shared instance, so the finally block turns it back on. Otherwise
        // later tests in the same JVM would find it disabled.
        control.setEnabled(false);
        try
        {
            assertFalse(control.runLocal("SALES", "PriceOrder"));
        }
        finally
        {
            control.setEnabled(true);
        }
        assertTrue(control.runLocal("SALES", "PriceOrder"));
    }
}
