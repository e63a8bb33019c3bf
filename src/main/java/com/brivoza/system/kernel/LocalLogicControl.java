/*
 * Keeps an in-memory table of which module/function pairs are marked to run locally, filled once
 * from an XML resource on the classpath and queried through a shared instance. Class
 * initialization runs loadControlFile, which streams the file through a SAX parser whose
 * ParseHandler adds each entry with run-local true to the static sModules map. After that the map
 * is only read: runLocal checks the instance's enabled flag and then looks up the module's
 * function set. If the file is absent or fails to parse, the table stays empty (or partly filled)
 * and every query returns false.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.shade.parsers.FactoryConfigurationError;
import javax.xml.shade.parsers.ParserConfigurationException;
import javax.xml.shade.parsers.SAXParser;
import javax.xml.shade.parsers.SAXParserFactory;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.helpers.DefaultHandler;

/**
 * Determines which logic (module/function) runs locally. An XML control file found
 * on the classpath lists the functions:
 * <pre>
 *   example: LocalLogicCatalog.xml
 *   &lt;?xml version="1.0" encoding="utf-8"?&gt;
 *   &lt;application&gt;
 *     &lt;business-logic module="MODULE" function="FunctionName" run-local="true"/&gt;
 *   &lt;/application&gt;
 * </pre>
 *
 * The control file is read once when this class is loaded and its contents are cached.
 * This object then consults the in-memory cache when it is queried.<p>
 */

public final class LocalLogicControl
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(LocalLogicControl.class);

    private static final String CONTROL_FILE = "LocalLogicCatalog.xml";
    /**
     * Built before the static block fills sModules, which does no harm because the constructor
     * touches no state and the instance only reads the map when queried.
     */
    private static final LocalLogicControl INSTANCE = new LocalLogicControl();

    /**
     * Map of upper-case module name to the set of function names that run locally.
     */
    private static Map sModules = new HashMap(); 
    /**
     * Instance flag, so setEnabled on the shared instance switches the answer for every caller
     * without clearing the cached table.
     */
    private boolean mEnabled = true;

    /**
     * Must stay below the sModules initializer, because static initializers run in source order;
     * placed above it, the handler would find sModules still null, and a later initializer would
     * then replace the filled map with an empty one.
     */
    static
    {
        loadControlFile();
    }

    private LocalLogicControl() { }

    /**
     * Returns the singleton LocalLogicControl.
     */
    public static LocalLogicControl getInstance()
    {
        return INSTANCE;
    }

    /**
     * Return true if the specified module/function is marked run-local in the control file
     * and the master enabled flag is enabled.
     *
     * @param aModule the module name
     * @param aFunction the function name
     */    
    public boolean runLocal(String aModule, String aFunction)
    {
        //Don't compute anything if control is not enabled
        boolean ret_boolean = false;
        // When disabled, the method returns false for every pair without a lookup.
        if(mEnabled)
        {
            // The module key is used exactly as passed, while keys are stored upper-cased and
            // trimmed, so "ube" misses an entry written as module="ube" that is stored as "UBE". A
            // null module finds no set and yields false.
            Set functions = (Set)sModules.get(aModule);
            if (functions != null)
            {
                // Function names keep their case and are trimmed only at load time, so " R0010P "
                // in the file matches "R0010P" but not "r0010p".
                ret_boolean = functions.contains(aFunction);
            }
        }
        return ret_boolean;
    }

    public void setEnabled(boolean aEnabled)
    {
        mEnabled = aEnabled;
    }

    /**
     * Loads the control file from the classpath and caches every module/function
     * whose run-local attribute is true.
     */
    private static void loadControlFile()
    {
        // Set only after a full parse, and used just to decide whether the success debug message
        // is logged.
        boolean loaded = false;
        InputStream In = null;

        if (sE1Logger.isDebug())
        {
            String message = "Attempting to load the local logic control file '" +
                CONTROL_FILE + "' from the classpath.";
            sE1Logger.debug(23,
                message, null, null, null);
        }

        // These are process-wide system properties, visible to any other code in the same JVM that
        // creates a SAX parser factory afterwards.
        System.setProperty("javax.xml.shade.parsers.SAXParserFactory", "org.apache.shade.xerces.jaxp.SAXParserFactoryImpl");
        System.setProperty("http://apache.org/xml/properties/securitymanager", "org.apache.shade.xerces.util.SecurityManager");

        // Resolved through the context class loader of whichever thread first triggers
        // initialization of this class.
        In = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONTROL_FILE);
        if (In != null)
        {
            try
            {
                //use SAX parser so no full DOM tree stored in memory
                SAXParser parser = null;
                try
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // With DOCTYPE declarations disallowed, a control file that contains one fails
                    // in parse with a SAXException, so no entries are loaded.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    
                    parser = factory.newSAXParser();
                }
                catch (ParserConfigurationException ex)
                {
                    String message = new StringBuffer(286)
                        .append("LocalLogicControl.loadControlFile(): ")
                        .append("failed to create SAX parser: ")
                        .append(ex.getMessage())
                        .toString();
                    sE1Logger.severe(23,
                        message, null, null, ex);
                    // Each early return still passes through the finally block, so the stream is
                    // closed and loaded stays false.
                    return;
                }
                catch (SAXException ex)
                {
                    String message = new StringBuffer(286)
                        .append("LocalLogicControl.loadControlFile(): ")
                        .append("failed to create SAX parser: ")
                        .append(ex.getMessage())
                        .toString();
                    sE1Logger.severe(23,
                        message, null, null, ex);
                    return;
                }
                catch (FactoryConfigurationError ex)
                {
                    String message = new StringBuffer(286)
                        .append("LocalLogicControl.loadControlFile(): ")
                        .append("failed to create SAX parser: ")
                        .append(ex.getMessage())
                        .toString();
                    sE1Logger.severe(23,
                        message, null, null, ex);
                    return;
                }

                DefaultHandler handler = new ParseHandler();
                try
                {
                    // The handler writes into sModules as elements arrive, so entries read before
                    // a mid-file parse error stay in the table.
                    parser.parse(In, handler);
                }
                catch (SAXException ex)
                {
                    String message = new StringBuffer(286)
                        .append("LocalLogicControl.loadControlFile(): ")
                        .append("failed to parse local logic control file: ")
                        .append(ex.getMessage())
                        .toString();
                    sE1Logger.severe(23,
                        message, null, null, ex);
                    return;
                }
                catch (IOException ex)
                {
                    String message = new StringBuffer(286)
                        .append("LocalLogicControl.loadControlFile(): ")
                        .append("failed to parse local logic control file: ")
                        .append(ex.getMessage())
                        .toString();
                    sE1Logger.severe(23,
                        message, null, null, ex);
                    return;
                }
            }
            finally
            {
                try
                {
                    // A failure to close is only logged as a warning and does not undo the entries
                    // already loaded.
                    In.close();
                }
                catch (IOException ex)
                {
                    String message = new StringBuffer(286)
                        .append("LocalLogicControl.loadControlFile(): ")
                        .append("failed to parse local logic control file: ")
                        .append(ex.getMessage())
                        .toString();
                    sE1Logger.warn(23,
                        message, null, null, ex);
                }
            }
            loaded = true;
        }
        else
        {
            StringBuffer message = new StringBuffer(286)
                .append("LocalLogicControl.loadControlFile(): ")
                .append("local logic control file not found in classpath: ")
                .append(CONTROL_FILE);
            StringBuffer detail = new StringBuffer(286)
                .append("Validate that the local logic control file '")
                .append(CONTROL_FILE)
                .append("', which is used to determine which logic (NER, BSFN, etc) run locally, ")
                .append("properly exists within the classpath, typically in WEB-INF/classes");
            // A missing file is a warning, not a failure: the class still initializes and every
            // runLocal call answers false.
            sE1Logger.warn(23,
                message.toString(), detail.toString(), null, null);
        }

        if (loaded && sE1Logger.isDebug())
        {
            String message = "Successfully loaded the logical logic control file '" +
                CONTROL_FILE + "'";
            sE1Logger.debug(23,
                message, null, null, null);
        }
    }

    /**
     * Fills sModules from each business-logic element during parsing; other elements are ignored,
     * and the element name is matched without regard to case.
     */
    private static class ParseHandler extends DefaultHandler
    {
        public void startElement(String aURI, String aLocalName, String aQName,
                Attributes aAttributes)
        {
            if (aQName.equalsIgnoreCase("business-logic"))
            {
                String module = aAttributes.getValue("module");
                String name = aAttributes.getValue("function");
                String runLocal = aAttributes.getValue("run-local");

                // An element missing any of the three attributes is skipped with a warning; the
                // message shows the function name, which may itself be null.
                if (module == null || name == null || runLocal == null)
                {
                    StringBuffer message = new StringBuffer(286)
                        .append("LocalLogicControl: ")
                        .append("ParseHandler.startElement(): ")
                        .append("incomplete local logic description in control file, ")
                        .append("name=").append(name);
                    sE1Logger.warn(23,
                        message.toString(), null, null, null);
                }
                else
                {
                    //Make names uniform so lookups match
                    module = module.toUpperCase().trim();
                    name = name.trim();

                    // Boolean.valueOf accepts only "true" in any case, so values such as "yes" or
                    // "1" leave the entry out. A later false entry never removes an earlier true
                    // one for the same pair.
                    if(Boolean.valueOf(runLocal))
                    {
                         Set functions = (Set)sModules.get(module);
                         // The first run-local entry for a module creates its set; later ones
                         // share it, so three entries under modules "ube" and "UBE" end up in one
                         // set.
                         if (functions == null)
                         {
                             functions = new HashSet();
                             sModules.put(module, functions);
                         }
                         // A set, so a function listed twice for the same module is stored once.
                         functions.add(name);
                    }
                }
            } 
        }
    }
}
