/*
 * Wraps one child as an optional node with tag 1004. It is always nullable and takes its firstpos,
 * lastpos and followpos from the child, so the optional wrapper adds no positions of its own.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/* QuestionMark node */
class CMQuestionMark extends CMNode implements XMLConstants
{
  CMNode node;
  
  CMQuestionMark(CMNode child)
  {
    if(child.tag == 1005 && ((CMStar)child).node != null && ((CMStar)child).node.name.equals(DTD2SchemaConstants.PCDATA))
    {
       child.err.error2(289, 0, "?", "#PCDATA");
       throw new XMLDOMException((short) 289, child.err.getMessage2(289, "?", "#PCDATA"));
    }

    this.tag = 1004;
    this.name = "QMARK";
    this.node = child;
  }

  CMNode getChild(int i)
  {
    if (i==0) return node;
    return null;
  }
  
  CMNode clone(ContentModel cm)
  {
    return new CMQuestionMark(node.clone(cm));
  }

  boolean nullable(){ return true;}
  
  BitSet firstpos(int initlen) {
    // Computed once and cached; later calls return the cached set whatever initlen is.
    if(first == null) first = node.firstpos(initlen);
    return first;
  }

  BitSet lastpos(int initlen) {
    if(last == null) last = node.lastpos(initlen);
    return last;
  }

  void calcfollowpos(BitSet[] fpos) { node.calcfollowpos(fpos);}

  void print(XMLOutputStream ops, int extag) throws IOException {
    // Under a +, * or ? parent, the output is wrapped in parentheses.
    if(extag == '+' || extag == '*' ||
    extag == '?') {
      ops.write('(');
      node.print(ops, '?');
      ops.writeChars("?)");
    } else {
      node.print(ops, '?');
      ops.write('?');
    }
  }
}
