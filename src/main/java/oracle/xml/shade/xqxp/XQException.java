/*
 * Unchecked exception for the XPath/XQuery code whose message doubles as the error code read back
 * by getErrorCode. It can also carry a description, or a wrapped Exception that getCause and
 * toString report in place of this exception's own state.
 */
package oracle.xml.shade.xqxp;

/**
 * std exception that should be used by xpath (xq) parser
 *
 *
 */
public class XQException extends RuntimeException {
  	private String description;
  	Exception e;
    /**
     * 
     * @param msg errorCode
     */
  	public XQException(String msg) {
  	  super(msg);    
  	}

  	public XQException() {
    }

  	public XQException(String msg, String description) {
  	  super(msg);    
      this.description = description;
    }

	public String getDescription() {
      return description;
    }
  	public XQException(Exception e) {
    	this.e = e;
    }

    public XQException(String message, Throwable exception) {
        super(message);
        // Only an Exception is kept, so any other Throwable leaves e null and getCause returns
        // null.
        if (exception instanceof Exception){
            this.e = (Exception) exception;
        }
    }

    /**
     * return the original exception
     */
	public Exception getException() {
      return e;
    }
    
    public Throwable getCause() {
        return e;
    }

	public String toString() {
      if (e !=null) {
        return e.toString();
      } else {
        return super.toString();
      }
    }

    /**
     * returns error code
     * @return errorCode
     */
    public String getErrorCode() {
      // Null for the no-argument and Exception-only constructors, since they pass no message to
      // the superclass.
      return this.getMessage();
    }

}
