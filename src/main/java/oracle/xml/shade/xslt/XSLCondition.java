/*
 * One class serves xsl:choose, xsl:when, xsl:otherwise and xsl:if, and it branches on the local
 * name. While the tree is built, setAttribute compiles the test of when and if, and startContent
 * requires that test. For a choose, appendChild checks child order and endContent requires at
 * least one when and decides whether test results may be cached. At run time a choose walks its
 * children, testing each when through its testCondition, and runs the first true one or else the
 * otherwise. when and otherwise only run their children, and if runs them when its test holds.
 * JDWP and OSB trace events surround each step.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xpath.PathExpr;
import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;

class XSLCondition extends XSLNode implements XSLConstants
{
	private XSLExprBase testExpr;

	/**
	 * Used only on a choose: 0 means no when seen yet, 1 means at least one when, and 2 means an
	 * otherwise has been seen.
	 */
	private int childState;

	XSLCondition(XSLStylesheet xss)
		throws XSLException
	{
		super(xss);
	}

	/**
	 * The type comes from the local name at call time and is not set in the constructor: choose
	 * gives MISC_ELEMENTS, and every other name gives INST_TEMPLATE.
	 */
	public int getElementType()
	{
		if (this.localName == "choose") {
			this.elementType = MISC_ELEMENTS;
		} else {
			this.elementType = INST_TEMPLATE;
		}
		return this.elementType;
	}

	public void processAction(XSLTContext context) throws XSLException, XQException
	{
          setContextBaseURL(context);
          setDefaultCollation(context);
		String ln = getLocalName();
		int i;
                XSLCondition node;
		if (ln == "choose")
		{
			int size = this.children.size();
			if (context.isInDebugMode())
                        {
                          addJDWPDataBefore(context, this,  "choose", "", (byte) -1 );
                        }
                        if (context.getOSBDebugMode())
                        {
                          fireOSBDebuggerTraceEventBeforeExe(context,this, "xsl:choose");
                        }   
                        
                        // This is set only in debug mode. Outside it, the flag stays false and the
                        // break statements end the loop instead.
                        boolean choiceBeenTaken = false;
			for (i = 0; i < size; i++)
			{
				// The cast requires every child of a choose to be an XSLCondition.
				node = (XSLCondition)this.children.elementAt(i);
				if (node.getLocalName() == "when")
				{
					if (context.isInDebugMode())
                                        {
                                          addJDWPDataBefore(context, node,  "when", "", (byte) -1 );
                                        }
                                        if (context.getOSBDebugMode())
                                        {
                                          fireOSBDebuggerTraceEventBeforeExe(context,node, "xsl:when");
                                        }                                                       
					
					// Outside debug mode, a when whose test is false falls through to its after
					// events, and the loop moves on to the next child.
					if (node.testCondition(context) && !choiceBeenTaken) 
					{
						if (context.isInDebugMode())
						{
						  choiceBeenTaken = true;
						}
                              node.processAction(context);
                              // In debug mode the loop does not stop after a match, so that every
                              // when still gets before and after trace events. Each test is still
                              // evaluated, but only the first true one runs its body.
                              if (!context.isInDebugMode())
						{
						  break;
						}
					}
                              
                              if (context.getOSBDebugMode())
                              {
                                fireOSBDebuggerTraceEventAfterExe(context, node, "xsl:when");
                              }	
                              
					if (context.isInDebugMode())
                                        {
                                          addJDWPDataAfter(node, (byte) -1, null);
                                        }
                              
				}
				else
				{
					if (context.isInDebugMode())
                                        {
                                          addJDWPDataBefore(context, node, "otherwise", "", (byte) -1 );
                                        }
                                        if (context.getOSBDebugMode())
                                        {
                                          fireOSBDebuggerTraceEventBeforeExe(context, node, "xsl:otherwise");
                                        }      
                              		// Outside debug mode, reaching here means no when matched,
                              		// since a match breaks the loop. For example, with [when
                              		// false, when true, otherwise] the second when runs and the
                              		// otherwise is never reached. In debug mode the otherwise is
                              		// still traced but its body is skipped.
                              		if ((!context.isInDebugMode()) ||  
                                (context.isInDebugMode() && (choiceBeenTaken==false)))
					{
						node.processAction(context);
					}
                                    
					if (context.getOSBDebugMode())
                                        {
                                          fireOSBDebuggerTraceEventAfterExe(context, node, "xsl:otherwise");
                                        }	
					if (context.isInDebugMode())
					{
					  addJDWPDataAfter(node, (byte) -1, null);
					}
					
					// appendChild keeps otherwise last, so leaving here ends the choose.
					if (!context.isInDebugMode())
					{
					  break;
					}
				}
			}
			
			if (context.getOSBDebugMode())
                  {
                    fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:choose");
                  }      
                        		
			if (context.isInDebugMode())
                        {
                          addJDWPDataAfter(this, (byte) -1, null);
                        }
			
		}
		else if ((ln == "when") || (ln == "otherwise"))
		{
			// The enclosing choose has already evaluated the test, so only the body runs here.
			processChildren(context);
		}
		else if (ln == "if")
		{
			if (context.isInDebugMode())
                        {
                          addJDWPDataBefore(context, this,  "if", "", (byte) -1 );
                        }
                        if (context.getOSBDebugMode())
                        {
                          fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:if");
                        }     
                              
                        if (testCondition(context)) {
				processChildren(context);
			}
                        if (context.getOSBDebugMode())
                        {
                          fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:if");
                        }
			if (context.isInDebugMode())
                        {
                          addJDWPDataAfter(this,  "if", "", (byte) -1, null);
                        }                      
                }
	}

	/**
	 * Returns the boolean value of the popped result of the test. When cacheTest is on, a Boolean
	 * cached in the context for this expression object is used first, and a fresh result is stored
	 * afterwards.
	 */
	private boolean testCondition(XSLTContext context) throws XSLException, XQException
	{
		if (this.testExpr == null) {
			context.getError().error2(1009, 1, "test", this.localName);
		}
		if (this.cacheTest)
		{
			Boolean ret = (Boolean)context.getCachedValue(this.testExpr);
			// A null lookup means nothing is cached yet, so the code falls through to evaluating
			// the expression.
			if (ret != null) {
				return ret.booleanValue();
			}
		}
		this.testExpr.evaluate(context);
		boolean v = XPathSequence.getBooleanValue(context.popExprValue());
		if (this.cacheTest) {
			context.cacheValue(this.testExpr, v);
		}
		return v;
	}

	public void appendChild(XSLNode child) throws XSLException
	{
		super.appendChild(child);
		if (this.localName != "choose") {
			return;
		}
		// Sequence rules for a choose: a when sets the state to 1, and an otherwise first reports
		// 1010 if no when came before it, then sets the state to 2. Any later child reports 1029.
		// XSL children with other names, and children in other namespaces, leave the state as it
		// is.
		if (this.childState == 2) {
			this.xss.err.error2(1029, 1, child.localName, "choose");
		}
		if (child.namespace == "http://www.w3.org/1999/XSL/Transform")
		{
			if (child.localName == "when") {
				this.childState = 1;
			} else if (child.localName == "otherwise") {
				if (this.childState == 0) {
					this.xss.err.error2(1010, 1, "when", getQualifiedName());
				}
				this.childState = 2;
			}
		}
	}

	public void setAttribute(String uri, String prefix, String lName, String value)
		throws XSLException, XQException
	{
		// test is compiled only on when and if. On a choose or an otherwise it just passes to the
		// base class.
		if (((this.localName != "choose") &&
                     (this.localName != "otherwise")) &&
                     (uri == "") && (lName == "test"))
		{
			this.testExpr = XSLExprBase.createExpression(value, (XSLNode)this, this.xss);
		}
		super.setAttribute(uri, prefix, lName, value);
	}

	public void startContent()
		throws XSLException
	{
		if (((this.localName != "choose") && (this.localName != "otherwise")) && (this.testExpr == null))
		{
			this.xss.err.error2(1009, 1, "test", getQualifiedName());
		}
	}

	void endContent() throws XSLException, XQException
	{
		if ((this.localName == "choose") && (this.childState == 0)) {
			this.xss.err.error2(1010, 1, "when", getQualifiedName());
		}
		// Caching is enabled only for a PathExpr test whose canCacheValue allows it. Any other
		// expression keeps cacheTest false.
		if ((this.testExpr != null) && ((this.testExpr instanceof PathExpr))) {
			this.cacheTest = this.testExpr.canCacheValue();
		}
		super.endContent();
	}

	/**
	 * This is false by default and is changed only in endContent.
	 */
	private boolean cacheTest = false;
}
