package com.brivoza.base.logging;

import java.util.Hashtable;

/**
 * Hands out the {@link E1Logger} of a class or class name. One logger is kept per name, so every
 * caller asking for the same name shares it.
 */
public final class JdeLog
{
    /**
     * Keyed by name; entries are never removed, so each name keeps one E1Logger for the life of
     * the class.
     */
    private static final Hashtable sLoggers = new Hashtable();

    private JdeLog() { }

    public static E1Logger getE1Logger(Class aClass)
    {
        return getE1Logger(aClass.getName());
    }

    public static E1Logger getE1Logger(String aName)
    {
        // Lookup and insert run under one lock, so two threads asking for a new name cannot create
        // two loggers.
        synchronized (sLoggers)
        {
            E1Logger logger = (E1Logger)sLoggers.get(aName);
            if (logger == null)
            {
                logger = new E1Logger(aName);
                sLoggers.put(aName, logger);
            }
            return logger;
        }
    }
}
