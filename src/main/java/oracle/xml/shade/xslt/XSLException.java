package oracle.xml.shade.xslt;

import oracle.xml.shade.util.XMLError;
import oracle.xml.shade.util.XMLException;

/**
 * Raised when a stylesheet cannot be built or applied. Carries either a plain message or the
 * XMLError whose entries (message codes, positions) the processor collected; the message of the
 * exception is the formatted entry it was raised for.
 */
public class XSLException extends XMLException
{
    /**
     * An exception with a plain message and no stored error entry.
     */
    public XSLException(String msg)
    {
        // Only msg and the ERROR argument are given; the null and zero arguments store no error
        // entry.
        super(msg, null, null, 0, 0, ERROR);
    }

    /**
     * An exception for entry nerror of err.
     */
    public XSLException(XMLError err, int nerror)
    {
        super(err, nerror);
    }

    /**
     * An exception for entry nerror of err, caused by exp.
     */
    public XSLException(XMLError err, int nerror, Exception exp)
    {
        super(err, nerror, exp);
    }
}
