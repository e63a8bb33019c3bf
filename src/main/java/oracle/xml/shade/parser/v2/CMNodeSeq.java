/*
 * Node of a content-model tree matching its left child, then its right. firstpos takes the left
 * child's positions, plus the right child's when the left can match empty. lastpos mirrors this
 * from the right. calcfollowpos adds the children's edges, then links the left child's last
 * positions to the right child's first ones.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/* SEQUENCE node: its left child, then its right child */
class CMNodeSeq extends CMNode implements XMLConstants
{
  CMNode left, right;

  CMNodeSeq(CMNode left, CMNode right)
  {
    this.tag = 1003;
    this.name = "SEQUENCE";
    this.left = left;
    this.right = right;
  }

  CMNode clone(ContentModel cm)
  {
    CMNode l = (left == null) ? null : left.clone(cm);
    CMNode r = (right == null) ? null : right.clone(cm);
    return new CMNodeSeq(l, r);
  }

  CMNode getChild(int i)
  {
    if (i == 0) return left;
    if (i == 1) return right;
    return null;
  }

  boolean nullable()
  {
    // Both sides must match empty; a missing side counts as empty.
    return (left == null || left.nullable()) && (right == null || right.nullable());
  }

  BitSet firstpos(int initlen)
  {
    if (first == null)
    {
      first = new BitSet(initlen);
      if (left != null) first.or(left.firstpos(initlen));
      // For (a?,b) firstpos is {a,b}, since a? is nullable; for (a,b) it is {a} alone.
      if ((left == null || left.nullable()) && right != null)
        first.or(right.firstpos(initlen));
    }
    return first;
  }

  BitSet lastpos(int initlen)
  {
    if (last == null)
    {
      last = new BitSet(initlen);
      if (right != null) last.or(right.lastpos(initlen));
      // For (a,b?) lastpos is {a,b}; for (a,b) it is {b}.
      if ((right == null || right.nullable()) && left != null)
        last.or(left.lastpos(initlen));
    }
    return last;
  }

  /**
   * The children's own edges, plus every last position of the left child followed by the
   * first positions of the right one.
   */
  void calcfollowpos(BitSet[] followpos)
  {
    if (left != null) left.calcfollowpos(followpos);
    if (right != null) right.calcfollowpos(followpos);
    if (left == null || right == null)
      return;
    // Every entry of followpos at a last position of the left child must already hold a BitSet.
    int len = followpos.length;
    BitSet lp = left.lastpos(len);
    BitSet fp = right.firstpos(len);
    // With a at position 0 and b at 1 in (a,b), followpos[0] gains {1}.
    for (int i = lp.nextSetBit(0); i >= 0; i = lp.nextSetBit(i + 1))
      followpos[i].or(fp);
  }

  void print(XMLOutputStream ops, int extag) throws IOException
  {
    // A sequence inside a sequence shares the enclosing parentheses: (a,b,c).
    boolean group = extag != ',';
    if (group) ops.write('(');
    if (left != null) left.print(ops, ',');
    ops.write(',');
    if (right != null) right.print(ops, ',');
    if (group) ops.write(')');
  }
}
