package oracle.xml.shade.util;

/**
 * Raised by OraURI for a string that is not a valid URI reference, or for a reference that
 * cannot be resolved.
 */
public class OraURIException extends Exception
{
    public OraURIException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public OraURIException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
