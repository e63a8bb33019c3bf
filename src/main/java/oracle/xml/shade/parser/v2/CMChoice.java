/*
 * Node of a content-model tree that matches either of its two children, much as in building a
 * position automaton from a regular expression. Its nullable, firstpos and lastpos are unions over
 * the children; the position sets are built once into the inherited first and last fields and then
 * reused. It adds no followpos edges of its own.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/* CHOICE node: either of its two children */
class CMChoice extends CMNode implements XMLConstants
{
  CMNode left, right;

  CMChoice(CMNode left, CMNode right)
  {
    this.tag = 1002;
    this.name = "CHOICE";
    this.left = left;
    this.right = right;
  }

  CMNode clone(ContentModel cm)
  {
    CMNode l = (left == null) ? null : left.clone(cm);
    CMNode r = (right == null) ? null : right.clone(cm);
    return new CMChoice(l, r);
  }

  CMNode getChild(int i)
  {
    if (i == 0) return left;
    if (i == 1) return right;
    return null;
  }

  boolean nullable()
  {
    // A missing child counts as matching nothing, so the choice is nullable when either side is
    // missing or nullable; (a|b*) is nullable because b* is.
    return (left == null || left.nullable()) || (right == null || right.nullable());
  }

  BitSet firstpos(int initlen)
  {
    if (first == null)
    {
      // initlen only sizes the new set; later calls return this cached set as is.
      first = new BitSet(initlen);
      if (left != null) first.or(left.firstpos(initlen));
      if (right != null) first.or(right.firstpos(initlen));
    }
    return first;
  }

  BitSet lastpos(int initlen)
  {
    if (last == null)
    {
      last = new BitSet(initlen);
      if (left != null) last.or(left.lastpos(initlen));
      if (right != null) last.or(right.lastpos(initlen));
    }
    return last;
  }

  void calcfollowpos(BitSet[] followpos)
  {
    // Neither branch can follow the other, so only the children's own edges are added.
    if (left != null) left.calcfollowpos(followpos);
    if (right != null) right.calcfollowpos(followpos);
  }

  void print(XMLOutputStream ops, int extag) throws IOException
  {
    // a choice inside a choice is written without its own parentheses: (a|b|c)
    boolean group = extag != '|';
    if (group) ops.write('(');
    if (left != null) left.print(ops, '|');
    ops.write('|');
    if (right != null) right.print(ops, '|');
    if (group) ops.write(')');
  }
}
