/*
 * Records one variable or param for the trace debugger: its resolved name, declaration line and
 * column, whether it is global, its current value and, for template params, its position.
 * isSameVar treats two records as the same declaration only when all of these except the value
 * match.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSName;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

/**
  * This one represnts variable/param clause in  XSL stylesheet.
  */
public class XSLTDebuggerTraceEventVars
{
  NSName               name;
  OXMLSequence        value;
  int                  line;
  int                   col;
  boolean         isglobal;
  /**
   * Integer.MAX_VALUE is kept for records never given a param position, so two such records still
   * compare equal.
   */
  int                paramPos = Integer.MAX_VALUE;

  XSLTDebuggerTraceEventVars(XSLVariable var, boolean isglobal)
  {
    this.name = var.getName();
    this.line = var.getLineNumber();
    this.col = var.getColumnNumber();
    this.isglobal = isglobal;
  }

  boolean isSameVar(XSLTDebuggerTraceEventVars var)
  {
    if (var == null)
      return false;
    if (var.getIsGlobal() != isglobal)
      return false;
    if (var.getLine() != line)
      return false;
    if (var.getCol() != col)
      return false;
    // Expanded names are compared, so different prefixes bound to one namespace still match.
    if (!var.getName().getExpandedName().equals(this.name.getExpandedName()))
      return false;
    if (var.getParamPos() != this.paramPos)
      return false;

    return true;
  }

  void setParamPos(int pos)
  {
    paramPos = pos;
  }

  int getParamPos()
  {
    return paramPos;
  }

  void setValue(OXMLSequence val)
  {
    value = val;
  }

  public NSName getName() 
  {
    return name;
  }

  public OXMLSequence getValue()
  {
    return value;
  }
  
  public int getLine()
  {
    return line;
  }

  public int getCol()
  {
    return col;
  }

  public boolean getIsGlobal()
  {
    return isglobal;
  }
}
