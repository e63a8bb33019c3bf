package oracle.xml.shade.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.xml.shade.parser.v2.XMLConstants;

import org.xml.shade.sax.Locator;

// XMLError:  Collects errors and warnings reported while processing XML.
//           Only a limited number of errors is stored; for each one the
//           message text, its id, severity and location are kept.

public class XMLError implements  XMLConstants
                    
{
    //--------------------------------------------------------------------------
    // Error Accessor Methods
    //--------------------------------------------------------------------------

    /**
     * Resets all error information collected.
     * This method need not be called at all to reuse an XMLError object.
     * It is provided only for efficiency and convenience.
     */
    public void reset()
    {
        // Clears only counters, flags and the pending exception; the arrays keep their old
        // contents and are overwritten as new errors are stored from slot 0.
        lastExp = null;
        nerrors = 0;
        nfatals = 0;
        firsterr = lasterr = -1;
        flushed = false;
        nerrors_stackfull = false;
        nexceptions = 0;
    }

    public void resetLineColInfo()
    {
        // Clears the location of the most recently stored entry; skipped once the buffer is full,
        // because the last reported message was then dropped, not stored at nerrors - 1.
        if (nerrors > 0 && nerrors_stackfull == false)
        {
            line[nerrors - 1] = 0;
            col[nerrors - 1] = 0;
        }
    }


    /**
     * Sets the error stream.  If the stream is set, formatted error messages
     * will be written on it when {@link #flushErrorStream()} is called.
     *
     */
    public void setErrorStream(OutputStream out)
    {
        // Wraps the stream with the platform default charset; any earlier writer is replaced, not
        // flushed.
        this.out = new OutputStreamWriter(out);
    }


    /**
     * Sets the error stream.  If the stream is set, formatted error messages
     * will be written on it when {@link #flushErrorStream()} is called.
     * The encoding indicated will be used to convert the characters.
     */
    public void setErrorStream(OutputStream out, String charsetName)
        throws IOException
    {
        this.out = new OutputStreamWriter(out, charsetName);
    }


    /**
     * Sets the error writer.  If the writer is set, formatted error messages
     * will be written on it when {@link #flushErrorStream()} is called.
     */
    public void setErrorStream(PrintWriter out)
    {
        this.out = out;
    }


    /**
     * Enables/disables warnings.  When set to false, warnings will be
     * discarded.
     */
    public void showWarnings(boolean flag)
    {
        this.warning = flag;
    }


    /**
     * Sets the locale used to retrieve exception messages.
     */
    public void setLocale(Locale locale)
    {
        // Replaces the bundle that alloc() would otherwise load lazily for the default locale.
        messages = ResourceBundle.getBundle(eFilename, locale);
    }


    //--------------------------------------------------------------------------
    // Accessor Methods
    //--------------------------------------------------------------------------

    // The following methods are accessors for objects of the error class.

    /**
     * Set the error locator to get information about the error.
     */
    public void setLocator(Locator locator)
    {
        this.locator = locator;
    }


    /**
     * Set the Exception caught by the XML Handler
     */
    public  void setException(Exception last)
    {
        lastExp = last;
    }


    /**
     * Returns the current Locator object.
     */
    public Locator getLocator()
    {
        return this.locator;
    }


    /**
     * Returns the index of the first error. Use this first in
     * a loop that lists the error messages.
     */
    public  int getFirstError()
    {
        // Index of the first non-warning entry, or -1 when only warnings (or nothing) were stored.
        return firsterr;
    }


    /**
     * Returns the number of errors that occured during parsing or during
     * generating the DOM.
     */
    public int getNumMessages()
    {
        return nerrors;
    }

    /**
     * Returns the number of fatal errors that occured during parsing
     * or during generating the DOM.
     */
    final public int getNumFatalMessages()
    {
        return nfatals;
    }


    /** Get the number of exceptions that the parser caught
     *  internally and then converted into errors. */
    final public int getNumExceptions()
    {
        return nexceptions;
    }


    /**
     * Returns the error message text for the error message number specified.
     */
    public  String getMessage(int nerror)
    {
        // Index must be below getNumMessages(); the arrays do not exist before the first error()
        // call, so reading earlier throws NullPointerException.
        return mesg[nerror];
    }


    /**
     * Returns the line number of the error.
     */
    public int getLineNumber(int nerror)
    {
        return line[nerror];
    }


    /**
     * Returns the col number of the error.
     */
    public int getColumnNumber(int nerror)
    {
        return col[nerror];
    }

    /**
     * Returns the systemId of the file that the error occured in.
     */
    public String getSystemId(int nerror)
    {
        return sysId[nerror];
    }


    /**
     * Returns the publicId of the file that the error occured in.
     */
    public String getPublicId(int nerror)
    {
        return pubId[nerror];
    }


    /**
     * Returns the Exception associated with the error, if it exists.
     * if the error is not the result of an Exception, returns null.
     */
    public Exception getException(int nerror)
    {
        return exp[nerror];
    }

    public int getMessageId(int nerror)
    {
        return errid[nerror];
    }

    public int getMessageType(int nerror)
    {
        return types[nerror];
    }


    //--------------------------------------------------------------------------
    // Error Output Methods
    //--------------------------------------------------------------------------

    /**
     * Add error message to internal buffer together with its id,
     * severity and location. At most 100 messages are stored.
     */
    public  void error(int nerror, int sev, String msg)
    {
        // Allocate the arrays.
        if (mesg == null)
             init();

        // Once 100 entries are stored, every further report is dropped and only the full flag
        // records that something was lost.
        if (nerrors == 100)
        {
            nerrors_stackfull = true;
            return;
        }

        /* Check whether we need to store this error message based on
         * the 'warning' flag.
         */
       if (sev == 2)
       {
           // Warnings are discarded by default, since the warning flag starts false.
           if (warning == false)
               return;

           /* Never use the last free slot for a warning
            * if no non-warning error has been stored yet.
            */
           if ((lasterr != -1) || (nerrors != (100-1)))
           {
               // Store warning if either
               // 1. There was already a non-warning error
               // 2. There was room for a subsequent non-warning error
           }
           else
           {
               return;
           }
       }
       else
       {
           /* If the first error has not been set yet, set it to this one.
            */
           if (firsterr == -1)
           {
               // firsterr and lasterr track only fatal errors and errors (sev 0 and 1), never
               // warnings.
               firsterr = nerrors;
           }
           lasterr = nerrors;
       }

       // Maintain the 'experimental' scheme of collecting info
       type[nerrors] = lastType;
       // Stored twice in this method; the later assignment at the same index is the one that
       // remains.
       exp[nerrors] = lastExp;
       relatedData[nerrors] = lastData;

        // Set the line and column associated with the error.
        if (locator != null)
        {
            // Without a locator, location slots keep whatever was left from earlier use of the
            // same index (zero on a fresh array).
            line[nerrors] = locator.getLineNumber();
            col[nerrors] = locator.getColumnNumber();
            pubId[nerrors] = locator.getPublicId();
            sysId[nerrors] = locator.getSystemId();
        }
        // Read the message text and save it in the index error location.
        mesg[nerrors] = msg;
        errid[nerrors] = nerror;
        types[nerrors] = sev;

        // We assume 1:1 association between Exception and a Error at
        // the point where we catch it this should become more general
        // later on.
        exp[nerrors] = lastExp;
        // The pending exception is consumed by exactly one stored entry, so a later error does not
        // inherit it.
        lastExp = null;

        // Increment the error counter.
        nerrors++;

        // Severity 0 is fatal, 1 an error, 2 a warning; fatals count toward both counters, plain
        // errors only toward nexceptions.
        if (sev == 0)
        {
            nfatals++;
            nexceptions++;
        }
        else if (sev == 1)
            nexceptions++;
    }


    /* Errors with specific number of parameters */
    public void error0(int errnum, int sev)
    {
        // Looks up the message text before storing, so an unknown id fails here with the bundle's
        // MissingResourceException.
        error(errnum, sev, getMessage0(errnum));
    }
    public void error1(int errnum, int sev, String arg0)
    {
        error(errnum, sev, getMessage1(errnum, arg0));
    }
    public void error2(int errnum, int sev, String arg0, String arg1)
    {
        error(errnum, sev, getMessage2(errnum, arg0, arg1));
    }
    public void error3(int errnum, int sev, String arg0, String arg1,
                       String arg2)
    {
        error(errnum, sev, getMessage3(errnum, arg0, arg1, arg2));
    }
    public void error(int errnum, int sev, String arg[])
    {
        error(errnum, sev, getMessage(errnum, arg));
    }


    /**
     * If the error stream has been set, write all error messages
     * in the buffer to it and flush it. This method may be called
     * multiple times, but writes the error messages out only once.
     */
    public void flushErrorStream() throws IOException
    {
        // Writes at most once per reset(); later calls return without output even if errors were
        // added since.
        if (nerrors == 0 || flushed)
            return;

        flushed = true;

        if (out != null)
        {
            // Each message is preceded by a separator and one trailing separator ends the block.
            String newline = XMLUtil.getProperty("line.separator");

            for (int i = 0; i < nerrors; i++)
            {
                out.write(newline);
                out.write(formatErrorMesg(i));
            }
            out.write(newline);
            out.flush();
        }
    }

    public void printErrorListener() throws IOException
    {
        if (nerrors == 0)
            return;

        // Unlike flushErrorStream(), writes every time it is called, but still marks the buffer as
        // flushed.
        flushed = true;

        if (out != null)
        {
            String newline = XMLUtil.getProperty("line.separator");

            for (int i = 0; i < nerrors; i++)
            {
                out.write(newline);
                out.write(formatErrorMesg(i));
            }
            out.write(newline);
            out.flush();
        }
    }

    //--------------------------------------------------------------------------
    // Message Lookup Methods
    //--------------------------------------------------------------------------

    /*
     * Read an exception message text from the the properties file.
     * param key    String key of the message to be read.
     */
    public String getMessage0(int key)
    {
        // Loads the default-locale bundle on first use unless setLocale() already chose one.
        alloc();

        String s = idToString(key);
        return messages.getString(s);
    }

    /*
     * Read an exception message text from the the properties file.
     * Used to display error messages.
     * param key    String key of the message to be read.
     * param e0     String containing the text to be substituded in the message.
     */
    public String getMessage1(int key, String e0)
    {
        alloc();

        String s = idToString(key);
        Object [] parms = {e0};
        // MessageFormat treats single quotes in the pattern as escapes, so a quote in the bundle
        // text must be doubled to appear.
        return MessageFormat.format(messages.getString(s), parms);
    }


    /*
     * Read an exception message text from the the properties file.
     * Used to display error messages.
     * param key    String key of the message to be read.
     * param e0     String containing the text to be substituded in the message.
     * param e1     String containing the text to be substituded in the message.
     */
    public String getMessage2(int key, String e0, String e1)
    {
        alloc();

        String s = idToString(key);
        Object [] parms = {e0, e1};
        return MessageFormat.format(messages.getString(s), parms);
    }


    /*
     * Read an exception message text from the the properties file.
     * Used to display error messages.
     * param key    String key of the message to be read.
     * param e0     String containing the text to be substituded in the message.
     * param e1     String containing the text to be substituded in the message.
     * param e2     String containing the text to be substituded in the message.
     */
    public String getMessage3(int key, String e0, String e1, String e2)
    {
        alloc();

        String s = idToString(key);
        Object [] parms = {e0, e1, e2};
        return MessageFormat.format(messages.getString(s), parms);
    }


    /*
     * Read an exception message text from the the properties file.
     * Used to display error messages.
     * param key    String key of the message to be read.
     * param e0     String containing the text to be substituded in the message.
     * param e1     String containing the text to be substituded in the message.
     * param e2     String containing the text to be substituded in the message.
     * param e3     String containing the text to be substituded in the message.
     */
    public String getMessage4(int key, String e0, String e1, String e2,
                              String e3)
    {
        alloc();

        String s = idToString(key);
        Object [] parms = {e0, e1, e2, e3};
        return MessageFormat.format(messages.getString(s), parms);
    }


    /*
     * Read an exception message text from the the properties file.
     * Used to display error messages.
     * param key    String key of the message to be read.
     * param e0     String containing the text to be substituded in the message.
     * param e1     String containing the text to be substituded in the message.
     * param e2     String containing the text to be substituded in the message.
     * param e3     String containing the text to be substituded in the message.
     * param e4     String containing the text to be substituded in the message.
     */
    public String getMessage5(int key, String e0, String e1, String e2,
                              String e3, String e4)
    {
        alloc();

        String s = idToString(key);
        Object [] parms = {e0, e1, e2, e3, e4};
        return MessageFormat.format(messages.getString(s), parms);
    }


    /*
     * Read an exception message text from the the properties file.
     * Used to display error messages.
     * param key    String key of the message to be read.
     * param arg    Array of the strings to be substituded in the message.
     */
    public String getMessage(int key, String[] arg)
    {
        alloc();

        String s = idToString(key);
        return MessageFormat.format(messages.getString(s), (Object[]) arg);
    }

    void alloc()
    {
        if(messages == null)
            messages = ResourceBundle.getBundle(eFilename);
    }

    /**
     * Returns a string representation of the exception type given
     */
    String typeToString(int nerror)
    {
        switch(nerror)
        {
            case 0:
                // These ids are at or above 20000, so idToString formats them as five-digit keys
                // such as XML-20000.
                return getMessage0(FATAL_ERROR_ID);
            case 1:
                return getMessage0(ERROR_ID);
            case 2:
                return getMessage0(WARNING_ID);
            default:
                return "";
        }
    }

    /**
     * Returns the message key for the given error number, prefixed
     * with "XML-" (or "XSD-" for schema errors).
     */
    String idToString(int key)
    {
        // errID is a shared instance buffer, so this method is not safe to call from several
        // threads at once.
        errID[0] = 'X';
        errID[1] = 'M';
        errID[2] = 'L';

        // Ids below 1000, except 400..499, are offset into the 20000 range; for example 201
        // becomes 20201, giving XML-20201.
        if ((key < 1000) && ((key < 400) || (key >= 500)))
        {
            key = FATAL_ERROR_ID + key;
        }
        else if(key >= 1000 && key < 2000)
        {
            // Ids 1000..1999 map to 22000..22999; for example 1050 becomes 22050, which is then
            // formatted with five digits.
            key = key + (FATAL_ERROR_ID + 1000);
        }

        if(key < 20000)
        {
            // Reached only for ids left below 20000, i.e. 400..499 unchanged and 2000..19999; ids
            // from 2000 switch the prefix to XSD.
            if (key >= 2000)
            {
                errID[1] = 'S';
                errID[2] = 'D';
            }
            // Writes four digits into positions 4..7, then drops the last char: 2100 gives
            // XSD-2100, 450 gives XML-0450.
            for (int i = 2; i < 6; i++)
            {
                errID[ERRIDLEN-i] = (char) ((key % 10) + '0');
                key /= 10;
            }

            // Only the leftmost four digits of ids above 9999 survive; the higher digits are
            // silently discarded.
            return new String(errID, 0, ERRIDLEN - 1);
        }

        if(key == FATAL_ERROR_ID+2000)
        {
            int ignored = 0;
        }

        // Five digits fill positions 4..8; for example 20201 gives XML-20201. Digits beyond five
        // are dropped.
        for (int i = 1; i < 6; i++)
        {
            errID[ERRIDLEN-i] = (char) ((key % 10) + '0');
            key /= 10;
        }
        return new String(errID);
    }

    /**
     * returns a formatted error mesg
     */
    public String formatErrorMesg(int nerror)
    {
        StringBuffer sb = new StringBuffer();
        if (sysId[nerror] != null)
            sb.append(sysId[nerror]);

        // Line or column 0 or -1 means no usable position, so the location part is left out.
        if ((line[nerror] == 0) || (col[nerror] == 0) ||
            (line[nerror] == -1) || (col[nerror] == -1))
        {
            if (sysId[nerror] != null)
                sb.append(": ");
        }
        else
        {
            sb.append("<Line " + line[nerror] + ", Column " + col[nerror] +">");
            sb.append(": ");
        }

        // Example of the final text: file.xml<Line 3, Column 5>: XML-20201: (Fatal text) message;
        // the severity label comes from the bundle.
        sb.append(idToString(errid[nerror]) + ": " + "("
                           + typeToString(types[nerror]) + ")"
                           + " " + mesg[nerror]);

        return sb.toString();
    }

    public void setStrictErrorChecking(boolean value)
    {
        strictErrorChecking = value;
    }


    public boolean getStrictErrorChecking()
    {
        return strictErrorChecking;
    }

    public static String getXPathErrorID(String id)
    {
        // Returns null for codes not in the table; the value is a numeric id held as a string.
        return (String) xpathfo_err_mesg_ids.get(id);
    }

    protected boolean strictErrorChecking = true;

    private void init()
    {
        // Size 101 is one above the 100-entry cap in error(), which never writes index 100.
        line = new int[101];
        col = new int[101];
        types = new int[101];
        errid = new int[101];
        handle = new int[101];
        mesg = new String[101];
        sysId = new String[101];
        pubId = new String[101];
        exp = new Exception[101];
        type = new String[101];
        relatedData = new Object[101];
    }

    // Number of Errors and warnings stored in INFO structure.
    int nerrors = 0, firsterr = -1, lasterr = -1;
    private int nfatals = 0, nexceptions = 0;
    boolean warning = false, nerrors_stackfull = false, flushed = false;

    // The following members are used to store information about detected errors.
    protected int[] line, col, types, errid, handle;
    protected String[] mesg,              // Text describing the error.
                       sysId,             // SysId of file on which error occured
                       pubId,             // PubId of file on which error occured
                       type;              // Error type of the error object.
    protected Exception[] exp;            // Pointer to any exception associated with the message
    protected Object[] relatedData;       // Pointer to other useful data associated with the error

    Locator locator;             // Locator passed by the XML application
    protected Exception lastExp; // Exception of the currently processed Error
    Writer out;                  // Errors are logged to this writer.
    // Data and type stored with the next reported Error.
    protected Object lastData;
    protected String lastType;

    ResourceBundle messages;
    /**
     * The first four chars are a prefix and separator; idToString overwrites chars 0..2 and the
     * digits on every call.
     */
    char [] errID = {'X','D','K','-', '0','0','0','0','0'};
    /** The length of the error ID string, including the separating '-'. */
    static final int ERRIDLEN = 9;

    // The name of the file that contains all XDK error Strings.
    static final String
        eFilename = "oracle.xml.shade.mesg.XMLResourceBundle";
    /**
     * Base offset for ids; these three values are also the bundle keys for the severity labels.
     */
    static final int FATAL_ERROR_ID = 20000;
    static final int ERROR_ID = 20001;
    static final int WARNING_ID = 20002;

    private static final HashMap xpathfo_err_mesg_ids = new HashMap(43);

    // Maps XPath/FO error codes to message ids.
    static {
        // The values form one continuous block, 23007..23049, in insertion order.
        xpathfo_err_mesg_ids.put("FOAR0001", "23007");
        xpathfo_err_mesg_ids.put("FOAR0002", "23008");
        xpathfo_err_mesg_ids.put("FOCA0001", "23009");
        xpathfo_err_mesg_ids.put("FOCA0002", "23010");
        xpathfo_err_mesg_ids.put("FOCA0003", "23011");
        xpathfo_err_mesg_ids.put("FOCA0004", "23012");
        xpathfo_err_mesg_ids.put("FOCA0005", "23013");
        xpathfo_err_mesg_ids.put("FOCH0001", "23014");
        xpathfo_err_mesg_ids.put("FOCH0002", "23015");
        xpathfo_err_mesg_ids.put("FOCH0003", "23016");
        xpathfo_err_mesg_ids.put("FOCH0004", "23017");
        xpathfo_err_mesg_ids.put("FODC0001", "23018");
        xpathfo_err_mesg_ids.put("FODC0002", "23019");
        xpathfo_err_mesg_ids.put("FODC0003", "23020");
        xpathfo_err_mesg_ids.put("FODC0004", "23021");
        xpathfo_err_mesg_ids.put("FODT0001", "23022");
        xpathfo_err_mesg_ids.put("FODT0002", "23023");
        xpathfo_err_mesg_ids.put("FONC0001", "23024");
        xpathfo_err_mesg_ids.put("FONS0002", "23025");
        xpathfo_err_mesg_ids.put("FONS0003", "23026");
        xpathfo_err_mesg_ids.put("FONS0004", "23027");
        xpathfo_err_mesg_ids.put("FONS0005", "23028");
        xpathfo_err_mesg_ids.put("FORG0001", "23029");
        xpathfo_err_mesg_ids.put("FORG0002", "23030");
        xpathfo_err_mesg_ids.put("FORG0003", "23031");
        xpathfo_err_mesg_ids.put("FORG0004", "23032");
        xpathfo_err_mesg_ids.put("FORG0005", "23033");
        xpathfo_err_mesg_ids.put("FORG0006", "23034");
        xpathfo_err_mesg_ids.put("FORG0007", "23035");
        xpathfo_err_mesg_ids.put("FORG0008", "23036");
        xpathfo_err_mesg_ids.put("FORG0009", "23037");
        xpathfo_err_mesg_ids.put("FORX0001", "23038");
        xpathfo_err_mesg_ids.put("FORX0002", "23039");
        xpathfo_err_mesg_ids.put("FORX0003", "23040");
        xpathfo_err_mesg_ids.put("FORX0004", "23041");
        xpathfo_err_mesg_ids.put("FOTY0001", "23042");
        xpathfo_err_mesg_ids.put("FOTY0011", "23043");
        xpathfo_err_mesg_ids.put("FOTY0012", "23044");
        xpathfo_err_mesg_ids.put("FOTY0013", "23045");
        xpathfo_err_mesg_ids.put("FOTY0014", "23046");

        xpathfo_err_mesg_ids.put("FORT0001", "23047");
        xpathfo_err_mesg_ids.put("FOTY0002", "23048");
        xpathfo_err_mesg_ids.put("FOTY0021", "23049");
    }

}
