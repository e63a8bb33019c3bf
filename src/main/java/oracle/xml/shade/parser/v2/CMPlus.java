/*
 * Wraps one child as a PLUS node with tag 1006, extending CMStar; nullable gives the child's
 * answer, and the printed form appends a plus sign.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;

/* PLUS node */
class CMPlus extends CMStar implements XMLConstants
{
  CMPlus(CMNode child)
  {
    // A child tagged 1005 that wraps a PCDATA node is refused with error 289.
    if(child.tag == 1005 && ((CMStar)child).node != null && ((CMStar)child).node.name.equals(DTD2SchemaConstants.PCDATA))
    {
       child.err.error2(289, 0, "+", "#PCDATA");
       throw new XMLDOMException((short) 289, child.err.getMessage2(289, "+", "#PCDATA"));
    }

    this.tag = 1006;
    this.name = "PLUS";
    this.node = child;
  }
  
  CMNode clone(ContentModel cm)
  {
    return new CMPlus(node.clone(cm));
  }

  boolean nullable(){ return node.nullable(); }

  void print(XMLOutputStream ops, int extag) throws IOException {
    if(extag == '+' || extag == '*' ||
    extag == '?') {
      ops.write('(');
      node.print(ops, '+');
      ops.writeChars("+)");
    } else {
      node.print(ops, '+');
      ops.write('+');
    }
  }
}
