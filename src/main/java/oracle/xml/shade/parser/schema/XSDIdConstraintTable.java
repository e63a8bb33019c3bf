/*
 * Checks the identity constraints of one XSDIdentity definition across a document. Each element
 * registered through addElement gets its own NodeTable. validateIdConstraints then evaluates the
 * definition's selector from every registered element and, for each selected node, its field
 * expressions, storing the text values as one key sequence. addElement must come before
 * validateIdConstraints, because addConstraint expects the table to exist, and validateKeyref
 * compares the stored sequences with another constraint's tables once both are filled.
 */
package oracle.xml.shade.parser.schema;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.xml.shade.parser.v2.XMLElement;
import oracle.xml.shade.parser.v2.XMLNode;
import oracle.xml.shade.xslt.XSLException;

import org.w3c.shade.dom.NodeList;

class XSDIdConstraintTable
{
  XSDIdentity definition;
  /**
   * Maps each registered element to its NodeTable.
   */
  Hashtable idInstances;
  XSDSimpleType[] keyTypes;
  /**
   * Number of fields per key sequence, taken from the definition when the table is created.
   */
  int nkeys;

  XSDIdConstraintTable(XSDIdentity definition)
  {
    this.definition = definition;
    idInstances = new Hashtable();
    nkeys = definition.nfields;
  }

  void addElement(XMLElement node)
  {
    NodeTable table = new NodeTable();

    idInstances.put(node, table);
  }

  void validateIdConstraints() throws XSDException
  {
    Enumeration keys = idInstances.keys();

    while (keys.hasMoreElements())
      addConstraint((XMLElement)keys.nextElement());
  }

  /**
   * Every key sequence in this table must appear in the table the referenced constraint has for
   * the same element, or, when it has none there, in some table of it; otherwise an exception is
   * thrown.
   */
  void validateKeyref(XSDIdConstraintTable keyrefConstraint) throws XSDException
  {
    Enumeration nodes = idInstances.keys();
    
    while (nodes.hasMoreElements())
    {
      Object node = nodes.nextElement();
      NodeTable table = (NodeTable)idInstances.get(node);
      // The referenced constraint's table for the same element, or null when it has none.
      NodeTable ownTable = (NodeTable)keyrefConstraint.idInstances.get(node);

      for (int i=0; i<table.len; i++)
      {
        boolean found = false;
        Enumeration keyTables = keyrefConstraint.idInstances.elements();
        while (keyTables.hasMoreElements())
        {
          NodeTable keyTable = (NodeTable)keyTables.nextElement();
          if (ownTable != null && keyTable != ownTable)
            continue;   // the key's scope is the element both constraints are declared on
          
          if (keyTable.findKeySeq(table.keySequences[i]) == true)
          {
            found = true;
            break;
          }
        }
        if (found == false)
          throw new XSDException("Key sequence not found in key reference");
      }
    }
  }

  void addConstraint(XMLElement node) throws XSDException
  {
    NodeList result;
    try
    {
      result = node.selectNodes(definition.getSelectorExpr());
    }
    catch (XSLException e)
    {
      // Any XPath failure becomes an XSDException, and the original cause is not kept.
      throw new XSDException("XPath error");
    }
    // The table must have been created by addElement for this node.
    NodeTable table = (NodeTable) idInstances.get(node);  // get the node table
    int i, len = result.getLength();

    for (i=0; i<len; i++)
      table.addKeySequence((XMLElement)result.item(i));

    idInstances.put(node, table);
  }

  /**
   * Growable rows of key sequences, one per selected node, kept in parallel with targetNodes; len
   * counts the rows in use and size the rows allocated.
   */
  class NodeTable
  {
    XMLElement[] targetNodes;
    String[][] keySequences;
    int size=16, len=0;

    NodeTable()
    {
      keySequences = new String[size][nkeys];
      targetNodes = new XMLElement[size];
    }

    void addKeySequence(XMLElement node) throws XSDException
    {
      ensureCapacity();
      targetNodes[len] = node;
      int nodeType = definition.nodeType;
      NodeList result;

      for (int i=0; i<nkeys; i++)
      {
        try
        {
          result = node.selectNodes(definition.getFieldExpr(i));
        }
        catch (XSLException e)
        {
          throw new XSDException("XPathe error");
        }
        switch (result.getLength())
        {
          case 0:
            // Type 23 rejects a missing field; other types skip the node, and because len is not
            // advanced, its row is overwritten by the next node.
            if (nodeType == 23)
              throw new XSDException("empty key");
            else
              return;   // do not add this sequence
          case 1:
            // the key value is the text of the selected field node
            keySequences[len][i] =((XMLNode)result.item(0)).getText().intern();
            break;
          default:
            throw new XSDException("constraint is not unique");
        }
      }
      // Each new row is checked against every earlier row unless the type is 24; equalKeySeq can
      // compare by reference because every stored value is interned.
      if (nodeType != 24)
        for (int k=0; k<len; k++)
          if (equalKeySeq(k, len))
            throw new XSDException("duplicate keys");
      len++;
    }

    boolean equalKeySeq(int x1, int x2)
    {
      for (int i=0; i< nkeys; i++)
        if (keySequences[x1][i] != keySequences[x2][i])
          return false;
      return true;
    }

    boolean findKeySeq(String[] keySeq)
    {
      for (int i=0; i<len; i++)
      {
        boolean match = true;
        for (int j=0; j<nkeys; j++)
        {
            // Both sides are interned, so reference comparison matches equal text.
            if (keySeq[j].intern() != keySequences[i][j].intern()) {
            match = false;
            break;
          }
        }
        if (match == true)
          return true;
      }
      return false;
    }

    void ensureCapacity()
    {
      // Doubles both arrays; for example, the 17th row grows the capacity from 16 to 32, and old
      // rows are copied by reference.
      if (len >= size)
      {
        XMLElement[] tempNodes = targetNodes;
        String[][] temp = keySequences;
        targetNodes = new XMLElement[size*2];
        keySequences = new String[size*2][nkeys];
        System.arraycopy(tempNodes, 0, targetNodes, 0, size);
        System.arraycopy(temp, 0, keySequences, 0, size);
        size *= 2;
      }
    }

  }

}
