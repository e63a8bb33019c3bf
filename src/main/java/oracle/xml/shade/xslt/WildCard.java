/*
 * Parses an XSLT name test (*, prefix:* or prefix:local) with a namespace resolver, and records
 * its namespace URI, local name and default match priority.
 */
package oracle.xml.shade.xslt;

import oracle.xml.shade.parser.v2.NSResolver;
import oracle.xml.shade.util.XMLUtil;

//***************************************************************************
// class WildCard
//***************************************************************************
class WildCard {
    String namePrefix;
    String nameLocal;
    String namespace = null;
    float priority = (float)0.0;

    WildCard(String wild, NSResolver nsr)
       throws XSLException
    {
       if (wild.equals("*"))
       {
         namePrefix = "";
         nameLocal  = "*";
       } 
       else    {
         namePrefix = XMLUtil.getPrefix(wild);
         nameLocal   = XMLUtil.getLocalName(wild);
       }
       // Default priority is -0.5 for *, -0.25 for prefix:*, and otherwise the field initializer's
       // 0.
       if (nameLocal == "*")
          priority = (float)(namePrefix == "" ? -0.5 : -0.25);
       // An unprefixed test resolves the pseudo-prefix #xpath-default-namespace instead of an
       // empty prefix; a prefixed test resolves its own prefix.
       if (namePrefix.length() ==0)
          namespace =  nsr.resolveNamespacePrefix("#xpath-default-namespace");
       else
          namespace =  nsr.resolveNamespacePrefix(namePrefix);
    }


    // *
    boolean isAll() {
       return     namePrefix.equals("") 
              && nameLocal.equals("*");
    }

    // ns:*
    boolean isNS() {
       return     !namePrefix.equals("") 
              && nameLocal.equals("*");
    }

    String getNamespace() {
       return namespace;
    }
    String getLocalName() {
       return nameLocal;
    }

    float getPriority() {
       return priority;
    }

} // end class WildCard
