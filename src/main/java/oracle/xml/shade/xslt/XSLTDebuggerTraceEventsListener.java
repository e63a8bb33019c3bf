package oracle.xml.shade.xslt;

import java.util.HashMap;

import oracle.xml.shade.parser.v2.XMLContentHandler;

/**
  * This class defines interface that extracts user-interested contexts of
  * XSLProcessor and its XMLStylesheet program being executed.
  */
public abstract class XSLTDebuggerTraceEventsListener
{
  /**
    * Fired out before a XSL node is actually being processed.
    */
  public static final int BEFORE_PROCESSING = -1;
  /**
    * Fired out after a XSL node is finished processing.
    */
  public static final int AFTER_PROCESSING = 1;

  /**
    * @param xslttde user-interested contexts of XSLTContext class variable
    * @param cur the cursor that indicates before that the node current process
    * or after the node finished processing
    * @param props the map of name/value property pairs of entire xslt processor
    */
  public void trace(XSLTDebuggerTraceEvent xslttde, int cur, HashMap<String, Object> props, XMLContentHandler ch) throws XSLException
  {
  }
}
