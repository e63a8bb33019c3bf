/*
 * Holds one identity constraint from a schema: its name, optional referred constraint, selector,
 * and field XPath strings. compileExpr turns these strings into expression objects that
 * XSDIdConstraintTable evaluates, so it must run before getSelectorExpr or getFieldExpr return
 * usable values.
 */
package oracle.xml.shade.parser.schema;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.xpath.XSLExprBase;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xslt.XSLException;

public class XSDIdentity extends XSDNode 
{
   String refer, selector;
   String expandedName;
   /**
    * Backing array grown in steps of 10; only the first nfields entries are set.
    */
   String fields[];
   int nfields;
   XSLExprBase fieldExprs[], selectorExpr;

   XSDIdentity()
   {
      init();
   }

   private void init()
   {
      nodeType = 22;
      fields = new String[10];
      nfields = 0;
   }

   void setExpandedName(String name)
   {
    this.expandedName = name;
   }

   String getExpandedName()
   {
    // Computed on first use as target namespace, colon and name, then cached; setExpandedName
    // overrides it.
    if (expandedName == null)
      expandedName = getTargetNS()+":"+name;
    return expandedName;
   }

   XSLExprBase getFieldExpr(int i)
   {
    return fieldExprs[i];
   }

   XSLExprBase getSelectorExpr()
   {
    return selectorExpr;
   }

   boolean compileExpr(XMLElement contextNode)
   {
    // On an XPath error the method returns false, and any expressions built before the failure
    // stay assigned.
    try
    {
      // check if the selector and field values are valid
      selectorExpr = XSLExprBase.createExpression(selector, contextNode, null);
      fieldExprs = new XSLExprBase[nfields];
      for (int i=0; i<nfields; i++)
      {
        fieldExprs[i] = XSLExprBase.createExpression(fields[i], contextNode, null);
      }
      return true;
    }
    catch (XSLException e)
    {
      return false; // Id/Keyref constraint has invalid XPath
    }
    catch ( XQException e1)
    {
      return false;
    }
   }

   void setNodeType(int nodeType)
   {
    this.nodeType = nodeType;
   }

   void setRefer(String refer)
   {
    this.refer = refer;
   }

   void setSelector(String selector)
   {
    this.selector = selector;
   }

   void addField(String field)
   {
    // A null field is ignored and not counted.
    if (field == null)
      return;

    // Example: with 10 fields stored, the 11th copies them into a new array of 20.
    if (nfields >= fields.length)
    {
      String[] tempFields = new String[fields.length + 10];
      System.arraycopy(fields, 0, tempFields, 0, fields.length);
      fields = tempFields;
    }
    fields[nfields++] = field;
   }

   public int getNodeType()
   {
    return nodeType;
   }

   public String getRefer()
   {
    return refer;
   }

   public String getSelector()
   {
    return selector;
   }

   public String[] getFields()
   {
    // Returns the whole backing array, so entries from nfields onward are null; getnFields gives
    // the count.
    return fields;
   }
  
   int getnFields()
   {
    return nfields;
   }

  void print(int level) 
  {
    printSTag(level);
    if (refer != null)
      System.out.println(indent(level)+"refer ="+refer);

    if (selector != null)
      System.out.println(indent(level)+"selector ="+selector);

    for (int i=0; i<nfields; i++)
    {
      System.out.println(indent(level)+"field  ="+fields[i]);
    }
    printSTagEnd(level);
    printETag(level);
  }
}
