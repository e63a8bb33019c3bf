/*
 * Builds a read-only lookup of business method descriptions from the classpath resource
 * BusinessMethodCatalog.xml while the class is being initialized, and hands it out through one
 * shared instance. A SAX handler turns each business-method element into a Description, loading
 * the named implementation class and, for business functions, instantiating it. Each Description
 * is stored under a key made of the upper-cased module name, a dot and the method name. A failure
 * to find, open or parse the resource aborts class initialization, while a single bad entry is
 * only logged and skipped.
 */
package com.drarirex.pt.e1.bizcontainer.catalog;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.drarirex.e1.appsdk.bsfn.BusinessFunction;
import com.drarirex.e1.appsdk.dataobject.DataObjectFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.shade.parsers.FactoryConfigurationError;
import javax.xml.shade.parsers.ParserConfigurationException;
import javax.xml.shade.parsers.SAXParser;
import javax.xml.shade.parsers.SAXParserFactory;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.SAXException;
import org.xml.shade.sax.helpers.DefaultHandler;

public final class BusinessMethodCatalog {

    private static E1Logger sE1Logger = 
        JdeLog.getE1Logger(BusinessMethodCatalog.class.getName());
    
    /**
     * Filled only by the parse handler during the static initializer and read afterwards without
     * locking. Class initialization makes the finished map visible to later callers. Its values
     * are only Description instances, keyed as makeKey builds them.
     */
    private static final HashMap BUSINESS_METHODS = 
        new HashMap();
    
    private static final BusinessMethodCatalog INSTANCE =
        new BusinessMethodCatalog();

    public static final String CATALOG_NAME = "BusinessMethodCatalog.xml";

    static {
        // Static initializers run in textual order, so this runs after the logger, map and
        // instance fields above are set; moved above them, loadCatalog would find them null.
        // CatalogLoadException is thrown here without a throws clause, so it is unchecked and
        // fails class initialization: the first use of the class gets ExceptionInInitializerError
        // and later uses get NoClassDefFoundError.
        loadCatalog();
    }
    
    private BusinessMethodCatalog() {
    }
    
    public static BusinessMethodCatalog getInstance() {
        return INSTANCE;
    }
    
    /**
     * Normalizes the pair through makeKey, so the module name matches in any case while the method
     * name must match exactly. A null module name throws NullPointerException.
     */
    public BusinessMethodDescription getBusinessMethodDescription(
        String moduleName, String methodName) {
        return getBusinessMethodDescription(makeKey(moduleName, methodName));
    }

    /**
     * Expects a key already in makeKey form, for example ABC.doThing. A key in another case, or
     * one for an unknown method, returns null.
     */
    public BusinessMethodDescription getBusinessMethodDescription(String key) {
        return (BusinessMethodDescription)BUSINESS_METHODS.get(key);
    }
    
    private static void loadCatalog() {

        if (sE1Logger.isDebug()) {
            sE1Logger.debug(28, 
                "begining load of business method catalog", null, null, null);
        }
        
        // The resource is looked up through the class loader that loaded
        // BusinessMethodDescription, so the XML must be visible to that loader.
        ClassLoader loader = BusinessMethodDescription.class.getClassLoader();
        InputStream inStream = loader.getResourceAsStream(CATALOG_NAME);
        if (inStream == null) {
            String message = "business method catalog not found on classpath: " + 
                             CATALOG_NAME;
            sE1Logger.severe(28, message, 
                null, null, null);
            throw new CatalogLoadException(message);
        }
        
        try {
        
            SAXParser parser = null;
            
            try {
                parser = SAXParserFactory.newInstance().newSAXParser();
            } catch (ParserConfigurationException ex) {
                String chstr = "failed to create SAX parser: " + 
                               ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, ex);
                throw new CatalogLoadException(chstr);
            } catch (SAXException ex) {
                String chstr = "failed to create SAX parser: " + 
                               ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, ex);
                throw new CatalogLoadException(chstr);
            } catch (FactoryConfigurationError ex) {
                String chstr = "failed to create SAX parser: " + 
                               ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, ex);
                throw new CatalogLoadException(chstr);
            }

            ParseHandler handler = new ParseHandler();
            try {
                parser.parse(inStream, handler);
            } catch (SAXException ex) {
                String chstr = "failed to parse business method catalog: " + 
                               ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, ex);
                throw new CatalogLoadException(chstr);
            } catch (IOException ex) {
                String chstr = "failed to parse business method catalog: " + 
                               ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, null);
                throw new CatalogLoadException(chstr);
            }

        } finally {
            try {
                // The stream is closed whether parsing succeeded or threw. A close failure is
                // logged but not rethrown, so it neither masks a parse exception nor undoes a
                // completed load.
                inStream.close();
            } catch (IOException ex) {
                String chstr = "failed to close business method catalog " + 
                               "stream: " + ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, ex);
            }
        }

        if (sE1Logger.isDebug()) {
            sE1Logger.debug(28, 
                "completed load of business method catalog", null, null, null);
        }
    }
    
    /**
     * Upper-cases only the module name and joins the two parts with a dot, so ("abc", "doThing")
     * gives "ABC.doThing" and the method name keeps its case. A null module name throws
     * NullPointerException, and a null method name is appended as the text null.
     */
    private static String makeKey(String moduleName, String methodName) {
        StringBuffer buff = new StringBuffer(moduleName.toUpperCase());
        buff.append(".").append(methodName);
        return buff.toString();
    }

    /**
     * Immutable record of one catalog entry that serves as both the general and the business
     * function description, which is why getBsfnDescription returns the same object.
     */
    private static class Description implements BusinessMethodDescription,
                                                BusinessFunctionDescription {
        
        private String mModule;
        private String mMethodName;
        private String mImplClassName;
        private boolean mIsBusinessFunction;
        private DataObjectFactory mDataStructFactory =
            null;
        
        Description(String module, String methodName, String implClassName)
            throws ClassNotFoundException, InstantiationException,
                   IllegalAccessException {
            
            mModule = module;
            mMethodName = methodName;
            mImplClassName = implClassName;
            // Class.forName loads and initializes the class through the loader of the calling
            // class. A missing class surfaces as ClassNotFoundException, which buildDescription
            // turns into a skipped entry.
            Class implClass = Class.forName(implClassName);
            // Only classes implementing BusinessFunction are instantiated, through their
            // no-argument constructor and once at load time, to obtain the data structure factory.
            // For any other class the flag stays false and the factory stays null.
            if (BusinessFunction.class.isAssignableFrom(implClass)) {
                mIsBusinessFunction = true;
                Object instance = implClass.newInstance();
                mDataStructFactory = 
                    ((BusinessFunction)instance).getDataStructureFactory();
            }
        }

        @Override
        public String getModuleName() {
            return mModule;
        }

        @Override
        public String getMethodName() {
            return mMethodName;
        }
        
        @Override
        public String getImplClassName() {
            return mImplClassName;
        }

        @Override
        public boolean isBusinessFunction() {
            return mIsBusinessFunction;
        }
        
        @Override
        public DataObjectFactory getDataStructFactory() {
            return mDataStructFactory;
        }
        
        @Override
        public BusinessFunctionDescription getBsfnDescription() {
            return this;
        }
    } 
    
    private static class ParseHandler extends DefaultHandler {

        @Override
        public void startElement(String ns, String lName, String qName, 
                                 Attributes attr) {
            
            // Elements are matched by qualified name, ignoring case. Every other element is passed
            // over, so nesting does not matter.
            if (qName.equalsIgnoreCase("business-method")) {
                String moduleName = attr.getValue("module");
                String methodName = attr.getValue("methodName");
                String implClassName = attr.getValue("implClassName");
                // An element missing any of the three attributes is logged as a warning and
                // skipped rather than aborting the load.
                if (moduleName == null || methodName == null ||
                    implClassName == null) {
                    String chstr = "incomplete business method description " +
                                   "in catalog, name=" + methodName;
                    sE1Logger.warn(28, chstr, null, 
                        null, null);
                    
                } else {
                    
                    if (sE1Logger.isDebug()) {
                        String chstr = "  loaded business method: " + 
                                       moduleName + "." + methodName;
                        sE1Logger.debug(28, 
                            chstr, null, null, null);
                    }
                    
                    moduleName = moduleName.toUpperCase();
                    Description descrip = 
                        buildDescription(moduleName.trim(), methodName.trim(), 
                                         implClassName.trim());
                    if (descrip != null) {
                        String key = makeKey(moduleName, methodName);
                        // A later element with the same module and method replaces an earlier one,
                        // because HashMap.put overwrites.
                        BUSINESS_METHODS.put(key, descrip);
                    } else {
                        String chstr = "failed to load description of " +
                                       "business method: " + moduleName.trim() +
                                       "." + methodName.trim();
                        sE1Logger.severe(28, 
                            chstr, null, null, null);
                    }
                }
            }
        }
        
        /**
         * Returns null after logging when the implementation class cannot be found, instantiated
         * or accessed, and the caller treats null as a skipped entry. Other exceptions raised
         * while loading the class are not caught here.
         */
        private Description buildDescription(String moduleName, 
                                             String methodName, 
                                             String implClassName) {

            Description result = null;
            try {
                result = new Description(moduleName, methodName, 
                                         implClassName);
            } catch (ClassNotFoundException ex) {
                String chstr = "error load business method description: " + 
                               ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, ex);
            } catch (InstantiationException ex) {
                String chstr = "error load business method description: " + 
                               ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, ex);
            } catch (IllegalAccessException ex) {
                String chstr = "error load business method description: " + 
                               ex.getMessage();
                sE1Logger.severe(28, chstr, null, 
                    null, ex);
            }
            return result;
        }

    } 
    
}
