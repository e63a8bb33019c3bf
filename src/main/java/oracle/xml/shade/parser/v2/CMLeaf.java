package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.util.BitSet;

/* LEAF node: one element name (or #PCDATA, or the end marker when name is null) at a
 * position of the content model */
class CMLeaf extends CMNode implements XMLConstants
{
  int pos;

  /**
   * Registers the leaf with the model: it gets the next position, and its name the model's
   * symbol, so that leaves of one name share the same String.
   */
  CMLeaf(ContentModel cm, String name)
  {
    this.tag = 1001;
    if (name != null)
    {
      Integer idx = (Integer) cm.symboltable.get(name);
      if (idx == null)
      {
        // Interned only on first sight; later leaves of that name reuse the stored String.
        name = name.intern();
        // The new index is the current symbol count, e.g. the fourth distinct name gets 3.
        idx = new Integer(cm.symbols.size());
        cm.symboltable.put(name, idx);
        cm.symbols.addElement(name);
      }
      name = (String) cm.symbols.elementAt(idx.intValue());
    }
    this.name = name;
    // Positions are the leaves' indexes in creation order, and the end marker takes one too.
    this.pos = cm.leafnodes.size();
    cm.leafnodes.addElement(this);
  }

  CMNode clone(ContentModel cm)
  {
    // Registering again gives the copy a fresh position in the target model, not this pos.
    CMLeaf leaf = new CMLeaf(cm, name);
    leaf.isStarPresent = isStarPresent;
    return leaf;
  }

  CMNode getChild(int i)
  {
    return null;
  }

  boolean nullable()
  {
    // A leaf always matches exactly one name.
    return false;
  }

  BitSet firstpos(int initlen)
  {
    if (first == null)
    {
      first = new BitSet(initlen);
      first.set(pos);
    }
    return first;
  }

  BitSet lastpos(int initlen)
  {
    if (last == null)
    {
      last = new BitSet(initlen);
      last.set(pos);
    }
    return last;
  }

  void calcfollowpos(BitSet[] followpos)
  {
    // a single position adds no edge
  }

  void print(XMLOutputStream ops, int extag) throws IOException
  {
    String s = DTD2SchemaConstants.PCDATA.equals(name) ? "#PCDATA" : name;
    // The end marker (null name) prints nothing.
    if (s == null)
      return;
    // a lone name is still a parenthesized group at the top of the model and under an
    // occurrence operator: (item) and (item)+
    if (extag == 0 || extag == '+' || extag == '*' || extag == '?')
    {
      ops.write('(');
      ops.writeChars(s);
      ops.write(')');
    }
    else
      ops.writeChars(s);
  }
}
