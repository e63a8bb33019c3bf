/*
 * Parses and evaluates the context item expression, which pushes the runtime context's current
 * item as a one-item sequence. parse reports TYPE_CONTEXT_ITEM_EXPR start and end events around
 * consuming a single token. evaluate then applies any predicates held by the inherited predicates
 * field.
 */
package oracle.xml.shade.xpath;

import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

class XPathContextItemExpr extends XSLExprBase
{
  static XSLExprBase parse(XSLParseString exprStr) throws XSLException, XQException
  {
    XPathCompileEvents xpathCompEvents = exprStr.getXPathCompileEvents();

    
     if(xpathCompEvents != null)
      xpathCompEvents.reportEventsNoParam(XPathCompileEventsHandler.TYPE_CONTEXT_ITEM_EXPR,
                                          XPathCompileEventsHandler.EVENTSTART);
    XPathContextItemExpr ret = null;
    // The consumed token must be 3. Otherwise XPathException 1019 naming ')' is thrown after the
    // start event, so no end event follows.
    int i = exprStr.nextToken();
  
      if(i == 3)
      {
        ret= new XPathContextItemExpr();
        ret.exprType=16777214;
        ret.setCompatibilityFlags(exprStr.getXSLTVersion(),
                                  exprStr.isBackwardCompatibilityMode(),
                                  exprStr.isForwardCompatibilityMode());
         
         if(xpathCompEvents != null)
            xpathCompEvents.reportEventsNoParam(XPathCompileEventsHandler.TYPE_CONTEXT_ITEM_EXPR,
                                          XPathCompileEventsHandler.EVENTEND);
        return ret;
      }
      else
          throw new XPathException(1019, ")", exprStr.getCurrentToken()); 
  }

    XSLExprBase createCachedExpr()
  {
        return this;
    }
    void cacheSubExpr()
  {

    }
    /**
     * Returns false because evaluate reads c's current context item, so results can differ between
     * calls.
     */
    boolean canCacheExpr()
  {
        return false;
    }

    public boolean isRelIndependent()
  {
        return true;
    }

    public String getNormalizedExpr()
  {
        return null;
    }

    int getPositionValue()
  {
        return 0;
    }

    int checkPosLastFN()
  {
        flag = 0;
        return 0;
    }

    public void evaluate(XPathRuntimeContext c) throws XSLException, XQException
  {
        c.setCompatibilityFlags( getXSLTVersion(),isBackwardCompatibilityMode(),isForwardCompatibilityMode());

     // A newly allocated item is filled from the context item, and that item is what predicate
     // filtering then works on.
     final XPathItem item= c.allocItem();
        item.copyItem(c.getContextItem());

        c.pushExprValue().appendItem(item);
        if(predicates != null)
            filterPredicates(c);
    }
}
