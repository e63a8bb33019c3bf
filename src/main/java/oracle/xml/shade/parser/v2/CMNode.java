/*
 * Abstract node of a content-model expression tree. Subclasses report nullable, compute firstpos,
 * lastpos and followpos bit sets, cache the first two in first and last, and clone and print
 * themselves.
 */
package oracle.xml.shade.parser.v2;

import java.io.IOException;
import java.util.BitSet;

abstract class CMNode implements XMLConstants
{
  int tag;
  String name;
  XMLError err = new XMLError();
   
  BitSet first, last;
  transient boolean isStarPresent = true;

  static BitSet empty;

  abstract BitSet firstpos(int initlen);
  abstract BitSet lastpos(int initlen);
  abstract void calcfollowpos(BitSet[] followpos);
  abstract boolean nullable();
  abstract void print(XMLOutputStream ops, int extag) throws IOException;
  abstract CMNode clone(ContentModel cm);    
  abstract CMNode getChild(int i);
}
