/*
 * Turns errors collected by XMLError into one throwable exception, or carries a single message of
 * its own. With an XMLError attached, the per-index accessors read that object's arrays by entry
 * number; without one, they return the fields set by the constructor. A wrapped exception, when
 * present, takes over the cause, stack traces and toString.
 */
package oracle.xml.shade.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class XMLException extends Exception
{
    /**
     * When non-null, this is the source of every indexed accessor below, and the string fields are
     * not consulted.
     */
    private XMLError error;
    private String mesg, sysId, pubId;
    private int type;
    private Exception exception;

    /**
     * These codes match the sev values XMLError.error takes: 0 counts as fatal and as an
     * exception, 1 only as an exception, and 2 is a warning.
     */
    public static final int FATAL_ERROR = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;

    XMLException()
    {
    }
    /** Use for Exceptions that were not caused by warnings or errors
     *  held on file. */
    public XMLException(String msg, Throwable exp)
    {
        // super() is given the message and cause; only an Exception cause is also kept in the field.
        super(msg, exp);
        this.mesg = msg;
        if (exp instanceof Exception)
            this.exception = (Exception) exp;
    }

    public XMLException(String msg, String pubId, String sysId, int line, int col, int type)
    {
        super(msg);
        this.pubId = pubId;
        this.sysId = sysId;
        this.mesg = msg;
        this.type = type;
    }

    /**
     * The message is the formatted text of entry nerror, and the exception is the one stored with
     * that entry.
     */
    public XMLException(XMLError err, int nerror)
    {
        super(err.formatErrorMesg(nerror));
        error = err;
        exception = err.getException(nerror);
    }

    public XMLException(XMLError err, int nerror, Exception exp)
    {
        super(err.formatErrorMesg(nerror));

        /* XMLError Stack representation requires 1-1 Exception:Error
         * relationship - which is the basic design at the time we catch an
         * exception and translate it into an Error. */
        this.exception = exp;
        this.error = err;
    }

    /**
     * This formats entry 0, so err must already hold at least one entry; before its first error()
     * call its arrays are not allocated.
     */
    public XMLException(XMLError err, Exception exp)
    {
        super(err.formatErrorMesg(0));
        this.exception = exp;

        this.error = err;
    }

    /**
     * Without an XMLError the exception counts as one message, and the other accessors then ignore
     * their index.
     */
    public int getNumMessages()
    {
        if (error == null)
            return 1;

        return error.nerrors;
    }

    /**
     * The index must be below getNumMessages(); slots past nerrors hold null or data from before a
     * reset.
     */
    public String getMessage(int i)
    {
        if (error == null)
            return mesg;

        return error.mesg[i];
    }

    public String formatErrorMessage(int i)
    {
        if (error == null)
            return mesg;

        return error.formatErrorMesg(i);
    }

    public int getLineNumber(int i)
    {
        if (error == null)
            return 0;

        return error.line[i];
    }

    public int getColumnNumber(int i)
    {
        if (error == null)
            return 0;

        return error.col[i];
    }

    public String getSystemId(int i)
    {
        if (error == null)
            return sysId;

        return error.sysId[i];
    }

    public String getPublicId(int i)
    {
        if (error == null)
            return pubId;

        return error.pubId[i];
    }

    public Exception getException(int i)
    {
        if (error == null)
            return exception;

        return error.exp[i];
    }

    /**
     * The order is the wrapped exception, then the standard cause when there is no XMLError, then
     * the pending exception of the XMLError.
     */
    @Override
    public Throwable getCause()
    {
        if (exception != null)
            return exception;
        if(error == null)
            return super.getCause();

        // Otherwise returns the XMLError's pending exception, which error() clears to null once it is stored
        // with an entry.
        return error.lastExp;
    }

    public int getMessageType(int i)
    {
        if (error == null)
            return type;

        return error.types[i];
    }

    @Override
    public void printStackTrace()
    {
        if (exception != null)
            exception.printStackTrace();
        else
            super.printStackTrace();
    }

    @Override
    public void printStackTrace(PrintStream s)
    {
        if (exception != null)
            exception.printStackTrace(s);
        else
            super.printStackTrace(s);
    }

    @Override
    public void printStackTrace(PrintWriter s)
    {
        if (exception != null)
            exception.printStackTrace(s);
        else
            super.printStackTrace(s);
    }

    @Override
    public String toString()
    {
        if (exception != null)
            return exception.toString();
        else
            return super.toString();
    }

  public void setException(Exception exp)
  {
    this.exception = exp;
  }

  /**
   * Only an Exception argument is kept, and getCause returns it first; super.initCause is not
   * called, so repeated calls do not throw.
   */
  @Override
  public Throwable initCause(Throwable exp)
  {
    if(exp instanceof Exception)
        exception = (Exception)exp;

    return this;
  }

  public XMLError getXMLError()
  {
    return error;
  }

}
