package oracle.xml.shade.jdwp;

/**
 * A failure while serving a debugger command. It carries the JDWP error code that the reply
 * to the command reports.
 */
class XSLJDWPException extends Exception
{
    private short errorCode;

    XSLJDWPException (short errorCode)
    {
        super("JDWP error " + errorCode);
        this.errorCode = errorCode;
    }

    XSLJDWPException (Exception cause, short errorCode)
    {
        // cause must not be null, since its message goes into this one's. The cause stays attached
        // for its stack trace.
        super("JDWP error " + errorCode + ": " + cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns the JDWP error code, e.g. 20 for an invalid object.
     */
    short errorCode ()
    {
        return errorCode;
    }
}
