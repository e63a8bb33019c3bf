package com.brivoza.base.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger for one class or class name, handed out by {@link JdeLog}. Every message is logged under
 * a category number (the area it belongs to), with an optional detail text, an optional context
 * object and an optional exception. The messages go to the java.util.logging logger of the same
 * name: debug at FINE, warn at WARNING and severe at SEVERE.
 */
public final class E1Logger
{
    /**
     * The java.util.logging logger of the same name; its level and handlers decide what is written
     * and where.
     */
    private final Logger mLogger;

    E1Logger(String aName)
    {
        // Logger.getLogger returns the same logger for the same name, so E1Loggers of one name
        // share one level and one set of handlers.
        mLogger = Logger.getLogger(aName);
    }

    /**
     * Returns true if debug messages of this logger are written, so callers can skip building
     * them.
     */
    public boolean isDebug()
    {
        return mLogger.isLoggable(Level.FINE);
    }

    public void debug(int aCategory, String aMessage, String aDetail, Object aContext,
            Throwable aThrown)
    {
        log(Level.FINE, aCategory, aMessage, aDetail, aContext, aThrown);
    }

    public void warn(int aCategory, String aMessage, String aDetail, Object aContext)
    {
        log(Level.WARNING, aCategory, aMessage, aDetail, aContext, null);
    }

    public void warn(int aCategory, String aMessage, String aDetail, Object aContext,
            Throwable aThrown)
    {
        log(Level.WARNING, aCategory, aMessage, aDetail, aContext, aThrown);
    }

    public void severe(int aCategory, String aMessage, String aDetail, Object aContext,
            Throwable aThrown)
    {
        log(Level.SEVERE, aCategory, aMessage, aDetail, aContext, aThrown);
    }

    /**
     * Writes "[category] message - detail (context)", leaving out an empty detail and a null
     * context.
     */
    private void log(Level aLevel, int aCategory, String aMessage, String aDetail,
            Object aContext, Throwable aThrown)
    {
        // Checked first, so a message below the logger's level costs no string building.
        if (!mLogger.isLoggable(aLevel))
        {
            return;
        }
        StringBuffer text = new StringBuffer(128);
        // Example: category 8, message "start", detail "x" and context 5 give "[8] start - x (5)".
        text.append('[').append(aCategory).append("] ").append(aMessage);
        if (aDetail != null && aDetail.length() > 0)
        {
            text.append(" - ").append(aDetail);
        }
        if (aContext != null)
        {
            text.append(" (").append(aContext).append(')');
        }
        LogRecord record = new LogRecord(aLevel, text.toString());
        record.setLoggerName(mLogger.getName());
        // The logger name is set as source class so handlers show the logger name.
        record.setSourceClassName(mLogger.getName());
        // A null aThrown leaves the record without an exception.
        record.setThrown(aThrown);
        mLogger.log(record);
    }
}
