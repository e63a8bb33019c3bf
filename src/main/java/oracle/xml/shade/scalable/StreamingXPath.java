/*
 * Matches a list of XPath steps against a seekable reader, one match at a time. result[i] holds
 * the current match offset of step i, searched among the children of result[i-1]. next() advances
 * the last step and falls back to earlier steps once it runs out. All steps share one reader, so
 * each search seeks before it reads.
 */
package oracle.xml.shade.scalable;

import java.util.ArrayList;
import java.util.Stack;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.xpath.XPathStep;

public class StreamingXPath {
  ArrayList      stepList;
  StepNode       result[];
  int            length;
  InfosetReader2 reader;

  private StreamingXPath(ArrayList list, InfosetReader2 reader) {
    this.stepList = list;
    length = stepList.size();
    // Slot 0 holds a step-less node with the reader's start offset, and step i is stored at i+1.
    result = new StepNode[length+1];
    this.reader = reader;
    for (int i = 0; i < length; i++) {
      result[i+1] = new StepNode((XPathStep) stepList.get(i));
    }
    result[0] = new StepNode(null);
    result[0].setOffset(this.reader.getOffset());
  }

  public static StreamingXPath evaluate(InfosetReader2 reader, ArrayList list) {
    return new StreamingXPath(list, reader);
  }

  public boolean next() {
    if (result[0].getOffset() == null) {
      return false;
    }
    getNext(length);
    if (result[length].getOffset() != null) {
      return true;
    }
    return false;
  }

  private void getNext(int cur) {
    if (cur == 0) {
      result[0].reset();
      return;
    }
    // If step cur finds no further match, its parent step advances and this step resets, so it
    // searches that parent's children from the first. getNext(0) clears slot 0, which ends the
    // enumeration.
    while (getOffset(cur-1) != null) {
      StepNode step =  result[cur];
      if (step.getNext(reader, getOffset(cur-1))) {
        return;
      }
      getNext(cur-1);
      step.reset();
    }
  }

  public Object getOffset(int pos) {
    return result[pos].getOffset();
  }

  public Object getOffset() {
    return result[length].getOffset();
  }

  class StepNode {
    Stack        ancestors;
    XPathStep    step;
    Object       offset;
    int          count;
    boolean      desc;

    StepNode(XPathStep s) {
      step = s;
      offset  = null;
      count = 0;
      if (step != null) {
        this.desc = step.isDescendantStep();
      }
      if (desc) {
        ancestors = new Stack();
      }
    }

    void setOffset(Object offset) {
      this.offset = offset;
    }

    Object getOffset() {
      return offset;
    }

    void reset() {
      offset  = null;
      count = 0;
      if (desc) {
        ancestors.clear();
      }
    }

    boolean getNext(InfosetReader2 reader, Object po) {
      // With no current match, next() moves to the parent's first child. Otherwise skip() goes
      // past the last match's subtree.
      if (offset == null) {
        count = 0;
        reader.seekFromObject(po);
        reader.next();
      }
      else {
        reader.seekFromObject(offset);
        reader.skip();
      }

      int type = reader.getEventType();
      offset = null;
      while (type != InfosetReader.END_ELEMENT) {
        if  (type == InfosetReader.START_ELEMENT) {
          if (matchNode()) {
            offset = reader.getOffset();
            return true;
          }
        }
        reader.skip();
        type = reader.getEventType();
      }
      return false;
    }

    boolean matchNode() {
      // See if the node qualifies, if so adjust the step
      QName qname = reader.getQName();
      if (step.matchQName(qname.getNamespaceURI(), qname.getLocalPart())) {
        // count is the 1-based position among name matches under this parent, reset at 1161. It is
        // passed with the attributes to filter.
        count++;
        if (step.filter(count, reader.getAttributes())) {
          return true;
        }
      }
      return false;
    }
  }
}
