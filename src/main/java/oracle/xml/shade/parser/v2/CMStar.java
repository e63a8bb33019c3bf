package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/* STAR node: zero or more of its child */
class CMStar extends CMNode implements XMLConstants
{
  CMNode node;

  /**
   * Leaves tag, name and node unset.
   */
  CMStar()
  {
  }

  CMStar(CMNode child)
  {
    this.tag = 1005;
    this.name = "STAR";
    this.node = child;
  }

  CMNode clone(ContentModel cm)
  {
    CMStar star = new CMStar(node == null ? null : node.clone(cm));
    star.isStarPresent = isStarPresent;
    return star;
  }

  CMNode getChild(int i)
  {
    if (i == 0) return node;
    return null;
  }

  boolean nullable()
  {
    // Zero repetitions match nothing.
    return true;
  }

  BitSet firstpos(int initlen)
  {
    if (first == null)
      first = (node == null) ? new BitSet(initlen) : node.firstpos(initlen);
    return first;
  }

  BitSet lastpos(int initlen)
  {
    if (last == null)
      last = (node == null) ? new BitSet(initlen) : node.lastpos(initlen);
    return last;
  }

  /**
   * The child's own edges, plus every last position of the child followed by its first
   * positions again.
   */
  void calcfollowpos(BitSet[] followpos)
  {
    if (node == null)
      return;
    node.calcfollowpos(followpos);
    int len = followpos.length;
    // These are the child's sets, so for (a, b)* the follow set of b gains {a}.
    BitSet lp = lastpos(len);
    BitSet fp = firstpos(len);
    for (int i = lp.nextSetBit(0); i >= 0; i = lp.nextSetBit(i + 1))
      followpos[i].or(fp);
  }

  void print(XMLOutputStream ops, int extag) throws IOException
  {
    if (node == null)
      return;
    // (#PCDATA) and (#PCDATA)* are written as such; a missing '*' stays missing
    if (node.tag == 1001 && DTD2SchemaConstants.PCDATA.equals(node.name))
    {
      ops.writeChars("(#PCDATA)");
      if (node.isStarPresent)
        ops.write('*');
      return;
    }
    // The child is printed as under '*', so a lone leaf becomes (a)*, and under another operator
    // ((a)*).
    if (extag == '+' || extag == '*' || extag == '?')
    {
      ops.write('(');
      node.print(ops, '*');
      ops.writeChars("*)");
    }
    else
    {
      node.print(ops, '*');
      ops.write('*');
    }
  }
}
