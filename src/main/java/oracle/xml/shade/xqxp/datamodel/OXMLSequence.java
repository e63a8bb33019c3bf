package oracle.xml.shade.xqxp.datamodel;

import java.util.ArrayList;

import oracle.xml.shade.xqxp.XQException;

// ----------------------------------------------------------------------------------
/**
 *
 *  A sequence of the data model: an ordered list of items, read through an
 *  iterator (next() then getItem()). Implementations keep the items their own
 *  way (the XPath engine links pooled items); built-in functions create them
 *  through OXMLFunctionContext.createSequence().
 *
 */
 // ----------------------------------------------------------------------------------
public abstract class OXMLSequence implements Cloneable {

  // the static type known for the sequence, if the producer set one.
  private OXMLSequenceType knownType;

  /**
   * Subclasses decide how items are stored; the known type stays null until setKnownType is
   * called.
   */
  protected OXMLSequence() {}

  /** Empties the sequence and restarts its iteration. */
  public abstract void reset() throws XQException;

  /** Moves to the next item; false when there is none. */
  public abstract boolean next() throws XQException;

  /** The current item of the iteration. */
  public abstract OXMLItem getItem() throws XQException;

  /** Appends an item at the end of the sequence. */
  public abstract void appendItem(OXMLItem item) throws XQException;

  /** Replaces every node item by its typed value. */
  public abstract void atomizeInPlace() throws XQException;

  /** A new sequence holding the typed values of the items. */
  public abstract OXMLSequence atomize() throws XQException;

  /** The effective boolean value of the sequence (XPath 2.0, 2.4.3). */
  public abstract boolean getEffectiveBooleanValue() throws XQException;

  /**
   * Returns 0 for an empty sequence, 1 for a single item and 2 for more than one.
   */
  public abstract int getItemOccurrence() throws XQException;

  /** Whether the sequence matches the sequence type st. */
  public abstract boolean isOfType(OXMLSequenceType st) throws XQException;

  /** The items as a list. */
  public abstract ArrayList<OXMLItem> toArrayList();

  /** A copy of the sequence. */
  public abstract Object clone();

  /**
   * Records the static type of the sequence, as found by its producer.
   */
  public void setKnownType(OXMLSequenceType type) {
    // Replaces any earlier type; passing null makes the type unknown again.
    knownType = type;
  }
}
