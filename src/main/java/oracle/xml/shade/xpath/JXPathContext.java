/*
 * Supplies the namespace, function, schema, path table and compile-event settings that expression
 * parsing reads. The xml and xmlns prefixes resolve to fixed URIs before the NamespaceContext is
 * asked. Function lookup goes through the XPathFunctionResolver, which wraps plain XPathFunction
 * objects in JXFunction so the engine can call them. JXFunction turns each argument sequence into
 * a plain object, calls the function, and stores its return value in a new sequence.
 */
package oracle.xml.shade.xpath;

import java.util.ArrayList;
import java.util.List;

import javax.xml.shade.namespace.NamespaceContext;
import javax.xml.shade.namespace.QName;
import javax.xml.shade.xpath.XPathFunction;
import javax.xml.shade.xpath.XPathFunctionException;
import javax.xml.shade.xpath.XPathFunctionResolver;

import oracle.xml.shade.parser.schema.XMLSchema;
import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.shade.xqxp.functions.OXMLFunction;
import oracle.xml.shade.xqxp.functions.OXMLFunctionContext;

/**
 * Compile-time context for XPath expressions: resolves namespace
 * prefixes through the given NamespaceContext and external functions
 * through the given XPathFunctionResolver.
 */
public class JXPathContext implements NSResolver
{
  NamespaceContext context;
  XPathFunctionResolver funcResolver;
  XMLSchema xmlschema;
  XMLPathTable pathtable;
  XPathCompileEvents xpce;

  public JXPathContext(NamespaceContext context,
		       XPathFunctionResolver funcResolver)
  {
    this.context      = context;
    this.funcResolver = funcResolver;
  }

  void setXPathCompileEventsHandler(XPathCompileEventsHandler xpcehandler) {
    // The events object is created once, and later calls only replace its handler. Until a handler
    // is set, getXPathCompileEvents returns null and parse code skips event reporting.
    if (xpce == null) {
       xpce = new XPathCompileEvents();
    }
    xpce.setXPathCompileEventsHandler(xpcehandler);
  }

  XPathCompileEvents getXPathCompileEvents() {
    return xpce;
  }

  void setXMLSchema(XMLSchema xmlschema) {
     this.xmlschema = xmlschema;
  }

  void setXMLPathTable(XMLPathTable pathtable) {
     this.pathtable = pathtable;
  }

  XMLPathTable getXMLPathTable() {
     return this.pathtable;
  }

  XMLSchema getXMLSchema() {
     return xmlschema;
  }

  @Override
  public String resolveNamespacePrefix(String prefix)
  {
    // prefix must not be null, because equals is called on it before any other check.
    if (prefix.equals("xml")) {
       return "http://www.w3.org/XML/1998/namespace";
    } else
    if (prefix.equals("xmlns")) {
       return "http://www.w3.org/2000/xmlns/";
    }
    // With no NamespaceContext, any prefix other than xml and xmlns resolves to null.
    if (context != null) {
       return context.getNamespaceURI(prefix);
    }
    return null;
  }
  
  public OXMLFunction getFunction(String namespaceURI, String name, int numArgs)
  {
     if (funcResolver != null) {
        javax.xml.shade.xpath.XPathFunction function = funcResolver.resolveFunction(new QName(namespaceURI, name), numArgs);
        if (function != null) {
           // A resolver result that already is an OXMLFunction is used directly, and any other
           // function is wrapped. Null is returned when there is no resolver or when it finds no
           // function for that name and argument count.
           if (function instanceof OXMLFunction) {
              return (OXMLFunction) function;
           }
           return new JXFunction(function, name, numArgs);
        }
     } 
     return null;
  }
  
  class JXFunction extends OXMLFunction {
     XPathFunction function;
     String funcName;
     int numArgs;
     
     JXFunction(XPathFunction function, String funcName, int numArgs) {
        this.function = function;
        this.funcName = funcName;
        this.numArgs = numArgs;
     }
     
     @Override
     public String getFunctionName() {
        return funcName;
     }
     
     @Override
     public int getNumberArgs() {
        return numArgs;
     }
     
     /**
      * Return and argument types are both declared as zero or more items of any type, the loosest
      * sequence type.
      */
     @Override
     public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.ITEM_ZERO_OR_MORE;
     }
     
     @Override
     public OXMLSequenceType getArgType(int i) {
        return OXMLSequenceType.ITEM_ZERO_OR_MORE;
     }

     @Override
     public OXMLSequence invoke(OXMLFunctionContext context, 
                                OXMLSequence[] args)
        throws XQException
     {
        ArrayList<Object> alargs = new ArrayList<Object>(numArgs);
        // The loop reads numArgs entries, so args must hold at least that many, and each entry
        // must be an XPathSequence.
        for (int i=0; i < numArgs; i++) {
           alargs.add(((XPathSequence) args[i]).getObjectValue());
        }
        return invoke(alargs, context);
     }
     
     @Override
     public OXMLSequence invoke(OXMLFunctionContext context, 
                                OXMLSequence arg0,
                                OXMLSequence arg1)
        throws XQException
     {
        ArrayList<Object> alargs = new ArrayList<Object>(2);
        alargs.add(((XPathSequence) arg0).getObjectValue());
        alargs.add(((XPathSequence) arg1).getObjectValue());
        return invoke(alargs, context);
     }
     
     @Override
     public OXMLSequence invoke(OXMLFunctionContext context, 
                                OXMLSequence arg0)
        throws XQException
     {
        ArrayList<Object> alargs = new ArrayList<Object>(1);
        alargs.add(((XPathSequence) arg0).getObjectValue());
        return invoke(alargs, context);
     }
     
     @Override
     public OXMLSequence invoke(OXMLFunctionContext context)
        throws XQException
     {
        // With no arguments, the function receives null rather than an empty list.
        return invoke(null, context);     
     }
     
     @SuppressWarnings("unchecked")
     private OXMLSequence invoke(List alargs,
                                 OXMLFunctionContext context) 
        throws XQException
     {
        Object value = null;
        try {
           // A JXPathFunction also receives the XPath context taken from the runtime context, so
           // context must be an XPathRuntimeContext here.
           if (function instanceof JXPathFunction) {
              value = ((JXPathFunction) function).evaluate(((XPathRuntimeContext)context).getXPathContext(), alargs);
           }else {
              value = function.evaluate(alargs);
           }
           OXMLSequence seq = context.createSequence();
           // If the returned object cannot be stored in a sequence, error code FOTY0001 is raised.
           if (!((XPathSequence) seq).setObjectValue(value)) {
              throw new XQException("FOTY0001");
           }
           return seq;
        }catch (XPathFunctionException ex) {
           throw new XQException(ex.getMessage(), ex);
        }
     }
  }
}
