package oracle.xml.shade.xpath;

import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;
import oracle.xml.shade.xslt.XSLException;

//XPath::Axis:: preceding-sibling
class XPathPrecedingSiblingAxis extends XPathAxis
{
  /**
   * Collects, for every node in the input sequence, its earlier siblings that pass the node test
   * and predicates, and then replaces the input sequence with the merged result.
   */
  @Override
  void getNodeList(XPathStep curStep, XPathRuntimeContext ctx) throws XSLException, XQException
  {
    OXMLSequence inSeq = ctx.peekExprValue();
    boolean anyNode = curStep.anyNode;
    int nodeType = curStep.nodeType;
    String nameSpace = curStep.nameSpace;
    String name = curStep.name;
    XPathPredicate predicates = curStep.predicates;

    // The push order matters: finalSeq sits above newSeq, and popExprValue(2) at the end removes
    // both.
    OXMLSequence newSeq = ctx.pushExprValue ();
    OXMLSequence finalSeq = ctx.pushExprValue ();

    while (inSeq.next())
    {
      XMLNode curNode = XPathSequence.nextNode(inSeq);
      // Siblings are walked nearest first, so predicate positions count back from the context
      // node, as the reverse axis requires.
      for (XMLNode temp = (XMLNode) curNode.getPreviousSibling (); temp != null;
             temp = (XMLNode) temp.getPreviousSibling())
      {
        if (anyNode || temp.checkTypeNSName (nodeType, nameSpace, name))
          XPathSequence.addNode(newSeq, temp);
      }

      // An empty candidate list skips filtering, so predicates are never evaluated with a context
      // size of zero.
      if (predicates != null && newSeq.getItemOccurrence() != 0)
        predicates.filter (newSeq, ctx);

      // The next call adds only those nodes which are not involved in
      // duplication.
      // Purpose is to perform the final merge in a ordered fashion at the end
      XPathSequence.mergeOrderedList (finalSeq, newSeq, false);
    }

    // inSeq is rewound and refilled in place, so the caller keeps the same sequence object, which
    // now holds the axis result.
    inSeq.reset();
    XPathSequence.concatSequence(inSeq, finalSeq);
    ctx.popExprValue(2);

  }
}
