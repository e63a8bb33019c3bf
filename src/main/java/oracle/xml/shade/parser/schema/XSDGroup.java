/*
 * Models a schema model group (sequence, choice or all) as a tree of particle children and works
 * out which elements may appear next during validation. A top group first runs postProcess, which
 * sums child widths into a particle count and detects group cycles. It then runs buildPathTable,
 * which lets each child append its particles to elemList, records nesting levels, fills offsets
 * and maps element names to particle indexes in pathTable; the isClean flag makes these two passes
 * alternate in that order. getVisible then maps a particle index back through getBranch and
 * getOffset to the branch holding it and gathers the elements reachable from there.
 */
package oracle.xml.shade.parser.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.util.QxName;
import oracle.xml.shade.util.QxNameHash;

public class XSDGroup extends XSDNode implements XSDParticleNode 
{
  String refNamespace;
  String refLocalname;
  /**
   * Set to 1 by setRef and back to 0 only when resolveReference succeeds.
   */
  int refState; // does the group have a ref
  int order = 0;  // 0 = sequence, 1 = choice, 2 = all
  int minOccurs = 1;
  int maxOccurs = 1;
  ArrayList nodeVector;     // vector to hold the elements/alls/choices
  /**
   * offsets[i] holds the summed width of children 0 through i; it is filled only when some child
   * is not an element, and getBranch and getOffset read it.
   */
  int offsets[];  // a cached version of the various width offsets
  int vectorSize=0;     // number of elements/alls/choices inside a group

  int width;      // width of group in particles
  HashMap pathTable;
  FastVector elemList;
  /**
   * Per-particle nesting level, sized to width by the top group and lowered by the level
   * normalization in buildPathTable.
   */
  byte[] viLevel;
  boolean optional;  // true if this group may match nothing
  boolean topGroup = false;
  boolean allElement;  // true if all children of this group are elements
   
  XSDGroup()
  {
    this(5);
  }

  XSDGroup(int minOccurs, int maxOccurs, short order)
  {
    this(5);
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
    this.order = order;
  }

  XSDGroup(int nodeType)
  {
    optional = false;
    this.nodeType = nodeType;
    // Node type 6 starts with order 2 (all); every other type keeps the default sequence order.
    if (this.nodeType == 6)
      order = 2;
    nodeVector = new ArrayList(10);
    refState = 0;
  }

  // Works only for items already present in the vector

  void setParticleNode(XSDParticleNode node, int id)
  {
    nodeVector.set(id, node);
  }

  void addParticleNode(XSDParticleNode node)
  {
    nodeVector.add(node);
    vectorSize = nodeVector.size();
    // Only an unowned child gets this group as parent, so a node already attached elsewhere keeps
    // its first parent.
    if (((XSDNode)node).parent == null)
    {
      ((XSDNode)node).parent = this;
    }
  }

  // sets the namespace and the local piece of the ref field each group
  // may have 0 or 1 refs

  void setRef(String refNamespace, String refLocalname)
  {
    this.refLocalname = refLocalname;
    this.refNamespace = refNamespace;
    refState = 1;
  }

  public String getRefNamespace()
  {
    return refNamespace;
  }

  public String getRefLocalname()
  {
    return refLocalname;
  }

  /**
   * An out-of-range index yields -1 instead of an exception; maxOccurs(int) below does the same.
   */
  int minOccurs(int aIndex)
  {
    return (aIndex >= 0 && aIndex < vectorSize)
            ?((XSDParticleNode)nodeVector.get(aIndex)).getMinOccurs()
            :-1;
  }

  int maxOccurs(int aIndex)
  {
    return (aIndex >= 0 && aIndex < vectorSize)
            ?((XSDParticleNode)nodeVector.get(aIndex)).getMaxOccurs()
            :-1;
  }

  boolean isOptional(int aIndex)
  {
    XSDParticleNode node = (XSDParticleNode)nodeVector.get(aIndex);
    // Nested groups report the optional flag computed by buildPathTable, so the answer only holds
    // after that pass; other particles fall back to minOccurs 0.
    if (node instanceof XSDGroup)
      return ((XSDGroup)node).optional;
    else
      return node.getMinOccurs()==0;
  }

  public Vector getNodeVector()
  {
    // Edits to the returned Vector do not reach nodeVector, but the child nodes themselves are
    // shared.
    return new Vector(nodeVector);
  }

  public int getMinOccurs()
  {
    return minOccurs;
  }

  public int getMaxOccurs()
  {
    return maxOccurs;
  }

  public void setMinOccurs(int minOccurs)
  {
    this.minOccurs = minOccurs;
  }

  public void setMaxOccurs(int maxOccurs)
  {
    this.maxOccurs = maxOccurs;
  }

  public int getOrder()
  {
    return order;
  }

  public boolean isTopGroup()
  {
    return topGroup;
  }

   // for CHOICE, true if any of the children is emptiable
   // for ALL or SEQUENCE, true if all children are emptiable

  public boolean isEmptiable() 
  {
    // minOccurs 0 makes the group emptiable whatever its children are.
    if (minOccurs == 0)
      return true;
    if (order==2 || order==0)
    {
      for (int i=0; i<vectorSize; i++)
      {
        if (!((XSDParticleNode)nodeVector.get(i)).isEmptiable())
          return false;
      }
      return true;
    }
    else
    {
      for (int i=0; i<vectorSize; i++)
      {
        if (((XSDParticleNode)nodeVector.get(i)).isEmptiable()) 
        {
          return true;
        }
      }
      return false;
    }
  }
  
  XSDElement[] getVisible()
  {
    // Only the top group answers; it searches its first child group with target -1, so no branch
    // is fixed in advance.
    if (!topGroup)
      return null;
    ArrayList elemVector = new ArrayList();
    ((XSDGroup)nodeVector.get(0)).getVisible(false, elemVector, -1);
    if (elemVector.size() > 0)
    {
      int size = elemVector.size();
      XSDElement[] elemArray = new XSDElement[size];
      for (int i = 0; i < size; i++)
      {
        elemArray[i] = (XSDElement) elemVector.get(i);
      }
      return (XSDElement[])elemArray;
    }
    else
      return null;
  }

  XSDElement[] getVisible(boolean reverse, String uri, String localName)
  {
    // Returns null before buildPathTable has built the table, or when the name has no entry.
    if (!topGroup || pathTable == null)
      return null;
    QxName key = QxNameHash.create(uri, localName,  "", localName);
    int iArray[] = (int[])pathTable.get(key);
    if (iArray == null)
    {
      return null;
    }
    // Only the first particle index recorded for the name is used as the target.
    int target = iArray[0];
   
    ArrayList elemVector = new ArrayList();
    ((XSDGroup)nodeVector.get(0)).getVisible(reverse, elemVector, target);
    if (elemVector.size() > 0)
    {
      int size = elemVector.size();
      XSDElement[] elemArray = new XSDElement[size];
      for (int i = 0; i < size; i++)
      {
        elemArray[i] = (XSDElement) elemVector.get(i);
      }
      return (XSDElement[])elemArray;
    }
    else
      return null;
  }

  // Adds the element unless it is already in the list

  void addElement(ArrayList vector, XSDNode element)
  {
    // Linear scan with equals, so collecting n elements costs on the order of n squared
    // comparisons.
    for (int i = 0; i < vector.size(); i++)
    {
      if (element.equals((XSDNode) vector.get(i)))
        return;
    }
    vector.add(element);
  }

  /**
   * Adds to elemVector the elements that can occur next relative to particle index target, which
   * is local to this group, scanning forward or, when reverse is true, backward. Returns true when
   * the scan ran past this group without meeting a required particle, which tells an enclosing
   * sequence to keep scanning its further siblings.
   */
  boolean getVisible(boolean reverse, ArrayList elemVector, int target)
  {
    // -1 when target lies outside this group, for example the -1 passed by the argument-less
    // getVisible.
    int position = getBranch(target);
    // In an all group, every direct element child is visible, and returning false stops an
    // enclosing sequence.
    if (order == 2)
    {
      for (int i = 0; i < vectorSize; i++)
      {
        XSDNode currentNode = (XSDNode)nodeVector.get(i);
        if (currentNode instanceof XSDElement)
        {
          addElement(elemVector, currentNode);
        }
     }
     return false;
   }
   else if (order == 1)
   {
     boolean result = false;
     // When target falls in one branch, only that branch is followed, with target made relative by
     // subtracting the branch's start offset.
     if (position >= 0)
     {
       XSDNode currentNode = (XSDNode)nodeVector.get(position);

       if (currentNode instanceof XSDGroup)
       {
         int offset = getOffset(position);    
         boolean bool = ((XSDGroup)currentNode).getVisible(reverse, elemVector, target-offset);
         if (bool == false)
           return false;
       }
       return true;
     }
     else // Can choose all branches
     {
       for (int i = 0; i < vectorSize; i++)
       {
         int offset = getOffset(i);
         XSDNode currentNode = (XSDNode)nodeVector.get(i);
         // Any branch with minOccurs 0, or a nested group that lets the scan pass, makes the whole
         // choice passable.
         if (((XSDParticleNode)currentNode).getMinOccurs() == 0)
         {
           result = true;
         }
         if (currentNode instanceof XSDElement)
         {
           addElement(elemVector, currentNode);
         }
         else if ((currentNode instanceof XSDGroup) 
                                   && ((XSDGroup)currentNode).getVisible(reverse, elemVector, target - offset))
           result = true;
       }
       return result;
     }
   } // end of the first else if
   else // the group is a sequence
   {
     boolean result = true;
     // Example, forward with no position, children a (minOccurs 0), b (required) and c: a is added
     // and passed, b is added and, being required, ends the scan with false, so c is not visible.
     if (position >= 0)
     {
       XSDNode currentNode = (XSDNode)nodeVector.get(position);
       int offset = getOffset(position);
       if (currentNode instanceof XSDGroup)
       {
         result = ((XSDGroup)currentNode).getVisible(reverse, elemVector,  target-offset);
         if (!result)
           return false;
       }
     }
     if (reverse)
     {
       int startPos = 0 ;
       // The backward scan starts just before the branch holding target, or at the last child when
       // there is none.
       if (position >= 0)
         startPos = position - 1;
       else
         startPos = vectorSize - 1;
       for (int i = startPos; i >=0; i--)
       {
         XSDNode currentNode = (XSDNode)nodeVector.get(i);
         int offset = getOffset(i);
         if (currentNode instanceof XSDElement)
         {
           // An element blocks the scan unless its minOccurs is 0, which the check below tests.
           result = false;
           addElement(elemVector, currentNode);
         }
         else if (currentNode instanceof XSDGroup)
         {
           result = ((XSDGroup)currentNode).getVisible(reverse, elemVector, target-offset);
         }
         if (((XSDParticleNode)currentNode).getMinOccurs() > 0
                                             && !result)
           return false;
       } // end of for()
       return true;
     }
     else // reverse is false
     {
       int startPos = 0 ;
       if (position >= 0)
         startPos = position + 1;
       for (int i = startPos; i < vectorSize; i++)
       {
         XSDNode currentNode = (XSDNode)nodeVector.get(i);
         int offset = getOffset(i);
         if (currentNode instanceof XSDElement)
         {
           result = false;
           addElement(elemVector, currentNode);
         }
         else if (currentNode instanceof XSDGroup)
         {
           result = ((XSDGroup)currentNode).getVisible(reverse, elemVector, target-offset);
         }
         if (((XSDParticleNode)currentNode).getMinOccurs() > 0
                                             && !result)
           return false;
       } // end of for
       return true;
     } // end of else  
   } // end of else
  }

   // Resolve the reference to a model group definition
   
  void resolveReference(XMLSchema schema) throws XSDException
  {
    XSDGroup refNode = 
     (XSDGroup) schema.getComponent(refNamespace,refLocalname, nodeType);
    // An unresolved or empty definition leaves refState at 1.
    if (refNode == null || refNode.vectorSize <= 0)   
      return;
    refState = 0;
    // The definition's content is its first child group; its child list object is assigned, not
    // copied, so both groups work on the same children.
    XSDGroup aGroup = (XSDGroup)refNode.item(0);
    nodeVector = aGroup.nodeVector;
    vectorSize = aGroup.vectorSize;
    order = aGroup.order;
    annotation = aGroup.annotation;
  }
  
  XSDParticleNode item(int aIndex)
  {
   return (aIndex >= 0 && aIndex < vectorSize)?(XSDParticleNode) nodeVector.get(aIndex):null;
  }


  // parent is the nesting level of the enclosing group

  boolean buildPathTable(FastVector list, byte[] levels, int parent)
              throws Exception
  {
    // A top group rebuilds only after postProcess has cleared isClean, and it skips a model of
    // width 0; it then owns the list and level arrays and restarts nesting at 0.
    if (topGroup)
    {
      if (isClean || width == 0)
        return false;
      if (elemList == null)
        elemList = new FastVector(width);
      else
        elemList.setSize(0);
      viLevel = new byte[width];
      parent = 0;
      list = elemList;
      levels = viLevel;
    }
    else
      parent++;
    // maxOccurs 0 contributes no particles and marks the group optional.
    if (maxOccurs == 0)
    {
      optional = true;
      return false;
    }

    // Keep track of the size in the vector
    int startWidth = list.size();
    isClean = true;
    int size = length();
    allElement = true;
    boolean optional = true;
    boolean optionalOpt = false;   // for CHOICE, true if any child is optional
    // For a sequence, this is the list size just after the first required child; it stays -1 until
    // such a child is seen.
    int minAllInstance = -1;

    for (int i=0; i<size; i++)
    {
      XSDNode node = (XSDNode)nodeVector.get(i);
      if (!node.buildPathTable(list, levels, parent))
        allElement = false;
      if (isOptional(i))
        optionalOpt = true;
      else
        optional = false;
      if (order == 0
          && !isOptional(i)
          && minAllInstance < 0)
        minAllInstance = list.size();
    }

    // Example: a sequence of a (optional), b (required) and c, starting at list size 0, gets
    // minAllInstance 2, so the entries for a and b at level parent+1 are lowered to parent while c
    // keeps its level; with no required child, or in a choice or all, every entry from startWidth
    // is lowered.
    if (minAllInstance < 0)
      minAllInstance = list.size();

    // normalize level, adjust actual children's LEVEL_VISIBLE to parents
    for (int i=startWidth; i<minAllInstance; i++ )
      if (levels[i] == parent+1)
        levels[i] = (byte)parent;

    if (topGroup)
    {
      if (pathTable != null)
        pathTable.clear();
      else
        pathTable = new HashMap((int)(width*1.5));
      // Each flattened particle registers its index i in pathTable; these are the indexes
      // getVisible(reverse, uri, localName) looks up.
      size = list.size();
      for (int i=0; i<size; i++)
      {
        XSDNode node = (XSDNode)list.elementAt(i);
        node.buildPaths(pathTable, i);
      }
    }

    if (!allElement)
    {
      // Example: child widths 2, 1 and 3 give offsets 2, 3 and 6, each marking the end of a branch
      // in particle indexes.
      if (offsets == null || offsets.length <= size)
        offsets = new int[size];
      size = length();
      int curOffset = 0;
      for (int i=0, len=length(); i<len; i++)
      {
        curOffset += ((XSDNode)nodeVector.get(i)).getWidth();
        offsets[i] = curOffset;
      }
    }
    this.optional = false;
    // A choice is optional if any child is; a sequence or all is optional only if every child is,
    // as judged by isOptional.
    if (minOccurs == 0 || size == 0)  
      this.optional = true;
    else if (order==1)
      this.optional = optionalOpt;
    else
      this.optional = optional;

    // Always false, so an enclosing group counts this group as a non-element child and builds its
    // own offsets.
    return false;
  }

  // Computes the width of this group in particles and detects cyclic
  // group references
  
  int postProcess(FastVector particleVector, Hashtable hashTab, XMLSchema schema) 
       throws Exception
  {
    // For the top group, a width already computed since the last buildPathTable is reused, and the
    // cycle table is cleared before a new walk.
    if (topGroup)
    {
      if (!isClean)
        return width;
      hashTab.clear();
    }
    else
    {
        // A group is in hashTab only while its own children are walked, so meeting it again means
        // it contains itself.
        if (hashTab.get(this) != null)
          throw new XSDException( 2210,
                                  getContainerName(), domNode);
    }
    hashTab.put(this, this);
    isClean = false;
    // Now process the children of this
    int size = length();
    width = 0;
    for (int i = 0; i < size; i++)
    {
      XSDNode node = (XSDNode)nodeVector.get(i);
      int thisSize = node.postProcess(particleVector, hashTab, schema);
      width += thisSize;
    }
    hashTab.remove(this);

    if (maxOccurs == 0)
    {
      width = 0;
    }
    // A width of 0 forces both occurrence bounds to 0, which buildPathTable then treats as
    // optional and skips.
    if (width == 0)
    {
      minOccurs = 0;
      maxOccurs = 0;
    }
    return width;
  }
  
  int getWidth()
  {
    return width;
  }


  // Returns the branch corresponding to the offset i
  // when all children are elements, the ith child is the branch

  int getBranch(int i)
  {
    // With offsets 2, 3 and 6, i = 4 fails 4 < 2 and 4 < 3 and passes 4 < 6, giving branch 2; an
    // out-of-range i gives -1, and when every child is an element each particle is its own branch.
    if (i < 0 || i >= width)
      return -1;
    if (allElement)
      return i;
    else
    {
      for (int j = 0 ; j < vectorSize; j++)
      {
        if (i < offsets[j])
        {
          return j;
        }
      }
    }
    return -1;
  }

  // Offset of the i-th branch in the particle vector

  int getOffset(int i)
  {
    // When some child is a group, branch j starts at offsets[j-1]; for example, offsets 2, 3 and 6
    // give branch 2 a start of 3, so getVisible passes target 4 on as 1.
    if (i == 0)
      return 0;
    if (allElement)
      return i-1;
    else
      return offsets[i-1];
  }
  
  int length()
  {
    return nodeVector.size();
  }

  void print(int level)
  {
    // A referenced group prints its ref name and not its children; a group with neither a ref nor
    // children prints nothing.
    boolean isRef = (refLocalname != null);
    if (! isRef && vectorSize == 0) return;

    printSTag(level);

    if (isRef)
    {
      System.out.print(indent(level) + "ref = " + refNamespace);
      System.out.println(":" + refLocalname);
    }

    switch (order)
    {
    case 0:
      System.out.println(indent(level) + "order = " + "sequence");
        break;

    case 1:
      System.out.println(indent(level) + "order = " + "choice");
      break;

    case 2:
      System.out.println(indent(level) + "order = " + "all");
    } 
    System.out.println(indent(level) + "minOccurs = " + minOccurs);
    System.out.println(indent(level) + "maxOccurs = " + maxOccurs);
    printSTagEnd(level);
    if (! isRef)
    {
      for (int i=0; i< vectorSize; i++)
        ((XSDNode) nodeVector.get(i)).print(level+3);
    }
    printETag(level);
  }

  // Is the group sequential and does not contain any AnyElement
  public boolean isSequential()
  {
     // Repeating groups and all groups are never sequential; nested groups must be sequential too,
     // and any XSDAny child fails the test.
     if ( maxOccurs <= 1 && order != 2)
        {
            for ( int i = 0; i < vectorSize; i++)
            {
                XSDParticleNode  pnode =
                  (XSDParticleNode)nodeVector.get(i);

                if ( pnode instanceof XSDGroup)
                {
                    if ( ! ( (XSDGroup) pnode).isSequential())
                      return false;
                }
                else if ( pnode instanceof XSDAny)
                {
                    return false;
                }
            } // for loop
            return true;
      }
    return false;
  }
}
