/*
 * Handles xsl:processing-instruction, xsl:comment and xsl:message, choosing the branch by local
 * name. setAttribute stores the PI name and terminate value templates and each element's select
 * expression. processAction opens the construct on the current event handler, writes the string
 * value of select or the output of the child instructions, and closes it. For xsl:message both
 * select and the children are written, and terminate is evaluated only after the message has
 * ended. appendChild reports comment or PI elements that have both select and content.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.xpath.XPathSequence;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;

class XSLMiscElements extends XSLNode implements XSLConstants
{
    // For xsl:processing-instruction
    private XSLNode.AttrValueTmpl piTagVal;

    // For xsl:message
    private XSLNode.AttrValueTmpl avtMsgVal;
  
    // @select expressions of xsl:comment, xsl:processing-instruction and xsl:message
    private XSLExprBase select4comment;
    /**
     * Each select field is set only when the element's local name matches its kind, so the other
     * two stay null.
     */
    private XSLExprBase select4pi;
    private XSLExprBase select4mesg;

    XSLMiscElements(String local, XSLStylesheet stylesheet)
        throws XSLException
    {
        super(stylesheet);
        // The local-name tests here and below compare references with literals, so they rely on
        // localName being interned.
        if(local == "message")
            elementType = INST_TEMPLATE;
        else
            elementType = CHAR_TEMPLATE;
    }

    public void processAction(XSLTContext context) 
    throws XSLException, XQException
    {
        setContextBaseURL(context);         
        setDefaultCollation(context);
        
        // Errors raised while this element runs are located at this element.
        context.getError().setLocator(this);
        
        XSLEventHandler eventHandler = context.getEventHandler();

        if (context.getOSBDebugMode())
           fireOSBDebuggerTraceEventBeforeExe(context, this, "xsl:" + localName);

        if(localName == "processing-instruction")
        {
            // The name template is evaluated on every execution, so a value such as name="{$n}"
            // can differ from call to call.
            String piTagName = piTagVal.getValue(context);
            if (context.isInDebugMode())
                addJDWPDataBefore(context, this, "processing-instruction",piTagName, (byte) -1);
            eventHandler.startProcessingInstruction(piTagName);
            // When select is present, the children are not processed.
            if(select4pi != null)
            {
                select4pi.evaluate(context);
                // evaluate leaves its result on the expression stack; it is popped and converted
                // to a string here.
                String select4piVal = XPathSequence.getStringValue(context.popExprValue());
                context.getEventHandler().characters(select4piVal, false);
            }
            else
                processChildren(context);
            eventHandler.endProcessingInstruction(piTagName, getXSLTVersion());
            if (context.isInDebugMode())
                addJDWPDataAfter(this, (byte) -1, context.getJDWPContentHandler());            
        }
        else if(localName == "comment")
        {
           if (context.isInDebugMode())
                addJDWPDataBefore(context, this, "comment","",(byte) -1);
           eventHandler.startComment();
           if(select4comment != null)
           {
              select4comment.evaluate(context);
              String select4commentVal = XPathSequence.getStringValue(context.popExprValue());
              context.getEventHandler().characters(select4commentVal, false);
           }
           else
              processChildren(context);
           eventHandler.endComment(getXSLTVersion());
           if (context.isInDebugMode())
               addJDWPDataAfter(this, (byte) -1, context.getJDWPContentHandler());
        }
        else if(localName == "message")
        {
            if (context.isInDebugMode())
                addJDWPDataBefore(context, this, "message","",(byte) -1);
            eventHandler.startMessage();
            // Unlike comment and PI, a message writes the select value and then also runs the
            // children.
            if(select4mesg != null)
            {
                select4mesg.evaluate(context);
                String select4mesgVal = XPathSequence.getStringValue(context.popExprValue());
                context.getEventHandler().characters(select4mesgVal, false);
            }            
            processChildren(context);
            
            eventHandler.endMessage();

            String val = null;
            // The value of the terminate attribute of xsl:message,
            // evaluated from its attribute value template.
            if(avtMsgVal != null)
                val = avtMsgVal.getValue(context);
            if(val != null)
            {
                // terminate="yes" stops the transform with the plain message of 1060, which
                // XSLProcessor.processXSL and XMLNode.transformNode end on normally; it is not
                // recorded as an error. It is checked only after the message has been emitted.
                if(val.equals("yes"))
                {
                    throw new XSLException(xss.err.getMessage0(1060));
                }
                else if(!val.equals("yes") && !val.equals("no"))
                {
                    xss.err.error0(1061,
                             0);
                    throw new XSLException(xss.err,0);
                }
            }
            // The debug record is closed only when no exception was thrown above.
            if (context.isInDebugMode())
                addJDWPDataAfter(this, (byte) -1, null);
        }

        if (context.getOSBDebugMode())
           fireOSBDebuggerTraceEventAfterExe(context, this, "xsl:" + localName);

    }

    public void setAttribute(String uri, String prefix,
                             String name,String value) 
    throws XSLException, XQException
    {
        // Attributes are dispatched by the element kind; unrecognised ones only reach the base
        // class.
        if(this.localName == "processing-instruction")
        {
            if(uri == "")
            {
                if(name == "name")
                {
                    piTagVal = new XSLNode.AttrValueTmpl(value,this);
                }else
                if(name ==  "select")
                {
                    select4pi = XSLExprBase.createExpression(value, this,xss);
                }
            }
        }else if(this.localName == "message")
        {
            if(uri == "")
            {
                // Stored as a value template, so terminate="{$stop}" is decided at run time.
                if(name == "terminate")
                {
                    // evaluated in processAction
                    avtMsgVal = new XSLNode.AttrValueTmpl(value,this);
                }else 
                if(name ==  "select")
                {
                    select4mesg = XSLExprBase.createExpression(value, this, xss);    
                }
            }
        }else if(this.localName == "comment")
        {
            if(uri == "")
            {
                if(name == "select")
                    select4comment = XSLExprBase.createExpression(value, this, xss);    
            }
        }
        super.setAttribute(uri,prefix,name,value); 
    }


    public void appendChild(XSLNode child)throws XSLException
    {
        super.appendChild(child);
        // The check runs after each appended child, so a conflict is reported once per child;
        // xsl:message is not checked because it allows both.
        if (select4comment != null && localName == "comment"){
           xss.err.error1(1066, 1, "xsl:comment");
        }
        if(select4pi != null && localName == "processing-instruction"){
           xss.err.error1(1066, 1, "xsl:processing-instruction");
        }
    }
}
