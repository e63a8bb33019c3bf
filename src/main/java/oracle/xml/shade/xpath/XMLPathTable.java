/*
 * Builds a table of the distinct root-to-element name paths in a document as it is parsed through
 * SAX callbacks, then uses that table to rewrite XPath location paths so their descendant steps
 * become explicit child steps. startDocument allocates the table. startElement pushes each element
 * onto trackpath, and endElement logs the current path before popping it. getReplacePath later
 * passes the step vector to replaceStepVector, which runs matching against every logged row and
 * builds one rewritten step vector per distinct segment list. matching leaves each row's segment
 * list in a shared field. One result replaces the steps in place, several are joined by a node-set
 * union, and with no match the expression is returned untouched.
 */
package oracle.xml.shade.xpath;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.shade.namespace.QName;

import oracle.xml.shade.parser.v2.DefaultXMLDocumentHandler;
import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xslt.XSLException;

import org.xml.shade.sax.Attributes;
import org.xml.shade.sax.ContentHandler;
import org.xml.shade.sax.SAXException;

public class XMLPathTable extends DefaultXMLDocumentHandler 
  implements ContentHandler 
{

  /**
   * Axis type stored in QNamePlusSep when a step has no axis object.
   */
  private static final int UNINITIALIZED_XPATH_AXIS_TYPE = -1;
  /**
   * Initial table capacity; expand doubles it once every slot is filled.
   */
  private static final int TOTAL_PATHS                   = 100;
  /**
   * Initial capacity of trackpath, which still grows past it on deeper documents.
   */
  private static final int TOTAL_LEVELS                  = 10;
  /**
   * REPLACED and RELATIVE select the label that print(FastVector, int) writes; any other value
   * prints the PathExpr label.
   */
  private static final int REPLACED                      = 1;
  private static final int RELATIVE                      = 2;

  /**
   * Number of filled rows in table; only indexes below this are ever read.
   */
  private int curpaths                                   = 0;
  /**
   * Stack of open elements, root first, so its contents form the path of the element being parsed.
   */
  private ArrayList<QName>                               trackpath;
  /**
   * Logged distinct paths, one list per row, in the order their elements closed.
   */
  private ArrayList<QName>[]                             table;

  /**
   * Scratch output of matching, with one list per descendant step of the expression holding the
   * row names that step stands for; replaceStepVector reads it right after each matching call.
   */
  private ArrayList<QName>[]                             segmentlist;
  /**
   * Distinct segment lists collected for the expression being rewritten; null when no row matched.
   */
  private LinkedList<ArrayList<QName>[]>                 segmentlists;

  /**
   * Name that endElement compares against; it is set at each start tag and reset to the new top of
   * trackpath after each pop.
   */
  private QName                                          lseqn;
  private boolean                                        debug = false;

  public boolean getDebug() { return debug; }

  /**
   * Allocates only what is missing, so a table kept by reset(false) is reused and one dropped by
   * reset(true) is rebuilt at the next startDocument.
   */
  void init() 
  {

    if (table == null) {
      table                             = new ArrayList[TOTAL_PATHS];
    }

    if (trackpath == null) {
      trackpath                         = new ArrayList<QName>(TOTAL_LEVELS);
    }

  }

  /**
   * Empties the table for a new document; with destroy the arrays are dropped instead, so
   * startDocument must run again before the next parse.
   */
  public void reset(boolean destroy) 
  {
    // clear all columns
    if (!destroy) {
      // Only the first curpaths rows are cleared, because later slots are overwritten before they
      // are read once curpaths restarts at 0.
      for (int i = 0; i < curpaths; i += 1) {
        table[i].clear();
      }
    }
  
    curpaths                            = 0;
    lseqn                               = null;
    
    if (destroy) {
      trackpath                         = null;
      table                             = null;
    } else {
      trackpath.clear();
    }

  }


  /**
   * Called only when curpaths equals table.length, so doubling curpaths doubles the capacity, e.g.
   * 100 slots become 200; the row lists are carried over, not copied.
   */
  private ArrayList<QName>[] expand() {
    ArrayList<QName>[] extended = new ArrayList[curpaths*2];
    for (int i = 0; i < curpaths; i += 1) {
      extended[i]                       = table[i];
    }
    return extended;
  }


  /**
   * Linear scan: a row is a duplicate when a logged row of the same length matches it name by
   * name, so /a/b and /a/b/c stay distinct.
   */
  private boolean isDuplicateXPath(ArrayList<QName> row) {    

    if (curpaths == 0) return false;

    boolean l_isDuplicate               = false;
    ArrayList<QName> tmprow             = null;
    int i                               = 0;    

    for (i = 0; i < curpaths; i += 1) {
      tmprow                            = table[i];
      
      if (tmprow.size() == row.size()) {
        int j                           = 0;
               
        // @@@ assume each QName can be compared directly
        for (j = 0; j < row.size(); j += 1) {
          if (!equal(tmprow.get(j), row.get(j))) {
            break;
          }          
        }
        // j reaches row.size() only when no position broke the inner loop, i.e. every name
        // matched.
        if (j == row.size()) {
          l_isDuplicate                 = true;
          break;
        }

      }
    }

    return l_isDuplicate;

  }


  /**
   * Compares namespace URI and local part and ignores the prefix, so p:a and q:a with the same URI
   * are equal.
   */
  private boolean equal(QName qname1, QName qname2) {

    if (!(qname1.getNamespaceURI().equals(qname2.getNamespaceURI()) &&
          qname1.getLocalPart().equals(qname2.getLocalPart())))
      {
        return false;
      }

    return true;

  }


  /**
   * Debug form of an expression's concrete steps; a child step on BOOK followed by a descendant
   * step on TITLE prints /BOOK//TITLE, with any namespace shown in braces before the local name.
   */
  private static void print(QNamePlusSep[] row) {

    if (row == null) {
      System.out.println("THIS QNamePlusSep[] IS NULL!!!");
      return;
    }

    for (int i = 0; i < row.length; i += 1) {
      QNamePlusSep nameAndSep = row[i];

      // separator 6 or axis type 5 is a descendant step
      if ((nameAndSep.sep == 6)||
        (nameAndSep.axistype == 5))
          System.out.print("//");
      else if ((nameAndSep.sep == 5)||
        (nameAndSep.axistype == 3))
          System.out.print("/");
      
      String namespaceURI = nameAndSep.qname.getNamespaceURI();
      if (namespaceURI != null && namespaceURI.length() > 0) {
        System.out.print("{"+namespaceURI + "}");
      }
      System.out.print(nameAndSep.qname.getLocalPart());
    }

    System.out.println();
  }


  /**
   * Debug form of a logged row using the prefixes as parsed, e.g. /x:a/b followed by a line break.
   */
  private static void print(ArrayList<QName> row) {

    if (row == null) {
      System.out.println("THIS ROW IS NULL!!!");
      return;
    }

    System.out.print("/");
    for (int i = 0; i < row.size(); i += 1) {
      String prefix                      = row.get(i).getPrefix();
      if (prefix != null && prefix.length() > 0) {
        System.out.print(prefix+":" );
      }

      System.out.print(row.get(i).getLocalPart());
      if (i == (row.size() - 1)) {
        System.out.println();
      } else {
        System.out.print("/");
      }
    }
  }


  private static void print(ArrayList<QName>[] xpathTable, int curpaths) {

    System.out.println("%%%%%%%%% "+curpaths+" xpaths %%%%%%%%%%%%%%%%%");

    for (int i = 0; i < curpaths; i += 1) {
      print(xpathTable[i]);
    }

    System.out.println("%%%%%%%%% XPath Table Generated %%%%%%%%%%%%%%%%%");
  }


  /**
   * Prints a label chosen by flags, then the normalized text of each step; every element of v must
   * be an XPathStep, and a null or empty vector prints nothing.
   */
  public static void print(FastVector v, int flags) 
  {
    if (v == null) return;
    int count = v.size();
    if (count == 0) return;

    switch (flags) {
    case REPLACED:
      System.out.print("(replaced by)-->");
      break;
    case RELATIVE:
      System.out.print("(relative xpath is)--> .");
      break;
    default:
      System.out.print("(PathExpr)--> .");
      break;
    }
    
    for (int i = 0; i < count; i += 1) {
      String nexpr = ((XPathStep)v.elementAt(i)).getNormalizedExpr();
      System.out.print(nexpr);
    }

    System.out.println();
   
  }


  /**
   * Must run before any element callback, since startElement and endElement use the arrays that
   * init allocates.
   */
  public void startDocument() throws SAXException {
    init();
  }


  public void endDocument() throws SAXException { 
    if (getDebug()) print(table, curpaths);    
  }

  
  /**
   * The prefix is cut from the raw qualified name because only uri and localName arrive
   * separately.
   */
  public void startElement(String uri, 
                           String localName, 
                           String qName, 
                           Attributes attributes) throws SAXException
    {     

      QName qname = new QName(uri, localName, getPrefix(qName));
      lseqn = qname;
      trackpath.add(qname);

    }


  /**
   * Logs the path of the closing element before popping it. Because lseqn falls back to the parent
   * after each pop, the parent's own path is also logged when the parent closes, so rows appear
   * children first.
   */
  public void endElement(String uri, 
                         String localName, 
                         String qName) throws SAXException
  {
    
    // A mismatch with lseqn skips logging but still pops the element.
    if (equal(new QName(uri, localName, getPrefix(qName)), lseqn)) {

      // start a xpath
      int level                          = trackpath.size();
      // A copy is needed because trackpath keeps changing; from here on the row belongs to table.
      ArrayList<QName> row               = new ArrayList<QName>(level);     

      for (int i = 0; i < level; i += 1 ) {
        row.add(trackpath.get(i));
      }    

      // Only new paths are logged, so repeated siblings such as several /list/item add a single
      // row.
      if (!isDuplicateXPath(row)) {
        // expand the table
        if (curpaths+1 > table.length) {
          table                          = expand();
        }

        // log the newly discovered xpath
        table[curpaths++]                = row;
      }

      // end a xpath

    }

    // After the root closes, trackpath is empty and lseqn keeps the root name.
    trackpath.remove(trackpath.size()-1);
    if (trackpath.size() >= 1) {
      lseqn = trackpath.get(trackpath.size()-1);
    }

  }


  /**
   * Returns null only when every step is an XPathStep with both a local name and a namespace; a
   * null or empty vector, a non-step element or a missing name part returns the expression itself.
   */
  private PathExpr isPossibleNPE(PathExpr pathExpr) {

    FastVector steps                   = pathExpr.getStepVector();
   
    if (steps == null || steps.size() == 0) {
      return pathExpr;
    }

    int length   = steps.size();
    
    for (int i = 0; i < length; i+=1) {

      Object obj = steps.elementAt(i);

      if (!(obj instanceof XPathStep)) {
        return pathExpr;
      }
      
      XPathStep step = (XPathStep)obj;
      if (
	  step.getLocalName() == null || 
	  step.getNamespace() == null) {
        return pathExpr;
      }
      
    }

    // every step is an XPathStep with a name and a namespace
    return null;
    
  }


  /**
   * Returns the text before the first colon, e.g. x:item gives x; null, names shorter than three
   * characters (too short for p:l) and unprefixed names give the empty string.
   */
  private String getPrefix(String qname) {
    
    if ((qname == null)||(qname.length() < 3))
      return "";

    int p = qname.indexOf(':');
    if (p == -1)
      return "";
    else
      return qname.substring(0,p);

  }


  /**
   * Returns the same stepVector object when no rewrite applies, one FastVector when one distinct
   * segment list was found, or a FastVector array when several were; getReplacePath relies on that
   * identity and type.
   */
  private Object replaceStepVector(FastVector stepVector) {
    Object retObject=null;
    int count = stepVector.size();
    if (count == 0) return stepVector;

    // First pass turns each step into a name, separator and axis record; a step that is not an
    // XPathStep, has a node test type other than 451, or uses a reverse axis stops the rewrite.
    QNamePlusSep[] seprow                 = new QNamePlusSep[count];
    for (int i = 0; i < count; i += 1) {
      Object obj                          = stepVector.elementAt(i);
      if (!(obj instanceof XPathStep)) return stepVector;

      XPathStep xstep                     = (XPathStep)obj;
      int xstepType                       = xstep.getNodeTestType();
      if (xstepType != 451) {
        // concrete step, an xpath MUST consists of only concrete nodes
        return stepVector;
      } 
      XPathAxis axisClass                 = xstep.axisClass;

      // only interested in forward direction
      // and MUST be concrete step
      if ((axisClass != null) && (!axisClass.isForward())) {
        return stepVector;
      }

      seprow[i]               = new QNamePlusSep();
      seprow[i].sep           = xstep.getPrevSeparator();
      seprow[i].qname         = new QName(xstep.getNamespace(), xstep.getLocalName());

      // Steps without an axis object get -1, so only their separator decides whether they are
      // descendant steps.
      if (axisClass != null) {
        seprow[i].axistype = axisClass.axisType;
      } else {
        seprow[i].axistype = UNINITIALIZED_XPATH_AXIS_TYPE;
      }
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////

    ArrayList<QName> row       = null;
    ArrayList<QName> newrow    = null;
    // With an empty table this loop is skipped, segmentlists stays null and the original vector
    // comes back.
    int r                      = curpaths;
    int hits                   = 0;

    // Cleared on each call so lists from an earlier expression are never reused.
    segmentlists = null;

    for (int temp = 0; temp < r; temp += 1) {
      
      // matching also overwrites the segmentlist field, which the lines below read, so no other
      // matching call may come between them.
      row                      = table[temp];

      // @@@ for each possibly replaceable row, there may be a segment list

      newrow                   = matching(row, seprow);  

      // column is replaceable
      if (newrow != null) {
        // A list is dropped only when it equals every list already collected; the first hit is
        // always kept because segmentlists is still null then.
        if (!isDuplicatedSegmentList(segmentlist, segmentlists)) {

        if (getDebug()) {

          print(seprow);
          System.out.print(
                           "row " + (temp+1) + " (converted to)--> ");
          print(newrow);
        }

        // we found one replaceable element for that XPath string      
        if (hits++ < 1) {
          // create a new list
          segmentlists         = 
            new LinkedList<ArrayList<QName>[]>();
        }

        // put the new segment lists in the work list for future union and etc
	segmentlists.add(segmentlist);

	}
      }
      // end of column is replaceable
    } // for (int temp = 0; temp < r; temp += 1)

    // Third pass builds one step vector per collected segment list.
    int sssize                           = 0;
    ArrayList<QName>[] segs              = null;

    if (segmentlists != null && (sssize = segmentlists.size()) != 0) {
      
      XPathStep xstep                    = null;
    

      // The array is allocated only for several lists; a single list returns its vector directly.
      FastVector[] ret                   = 
        (sssize > 1) ? (new FastVector[sssize]) : null;
            
      for (int seqidx = 0; seqidx < sssize; seqidx+=1) {
	FastVector retv                  = new FastVector();
        segs                             = segmentlists.get(seqidx);
        int[] stepcounts                 = stepCounts(segs);        

        // init
        PredicatePlusPos[] pps           = new PredicatePlusPos[stepcounts.length]; 
        // pos starts from 1
        int idx                          = 0; // segment index

        // idx advances once per descendant step, in the same left-to-right order in which matching
        // filled the segments.
        for (int j = 0; j < count; j += 1) {
          xstep                          = (XPathStep)stepVector.elementAt(j);
          int sep                        = xstep.getPrevSeparator();
          // a descendant axis is treated like the descendant separator
          if ((xstep.axisClass != null)&&
            (xstep.axisClass.axisType == 5))
            sep = 6;
          if (sep == 6) {
            // Example: //TITLE against row /BOOK/COVER/TITLE gives segs[0] = [BOOK, COVER, TITLE],
            // so the step becomes three child steps and only TITLE, the last, is made with
            // clone(true).
            int subcount = segs[idx].size();
            for (int i = 0; i < subcount; i+=1) {
              XPathStep nstep            = null;
              if (i+1 == stepcounts[idx]) {
                // apply the last predicate p on the last step
                nstep                    = xstep.clone(true);
                // pps is fresh for each segment list; its entry records the 1-based position of
                // the segment's last step together with the original step's predicates.
                XPathPredicate xpp       = (pps[idx] != null) ? pps[idx].pred : null;
                if (xpp != null) {
                  // var = descendant1/a[1]/descendant2/b[2]
                  // predicate such as [2] is already non null
                  nstep.predicates       = xpp;
                } else {
                  // var = descendant1/a[1]
                  // predicate such as [2] is null here
                  pps[idx]               = 
                    new PredicatePlusPos(i+1, xstep.predicates);
                }
              } else {
                // Every name before the last one in a segment is cloned with clone(false).
                nstep                    = xstep.clone(false);
              }

              // Each expanded step becomes a child step (separator 5) that carries the row's name
              // and namespace.
              nstep.setPrevSeparator(5);
              nstep.setLocalName(segs[idx].get(i).getLocalPart());
              nstep.setNamespace(segs[idx].get(i).getNamespaceURI());
              retv.addElement(nstep);
            }
	    idx += 1;            
	  } else {
            // Non-descendant steps are added as the same objects, so all result vectors share
            // them.
            retv.addElement(xstep);
	  }
        }
       
	
	if (getDebug()) {
	  print(retv, REPLACED);
	}
	
	if (sssize == 1)
	  return retv;
	else
	  ret[seqidx] = retv;
      }

      return ret;

    } 

    return stepVector;
  }

  /**
   * Returns the predicate stored for 1-based position pos; the scan stops at the first empty slot,
   * and a null array or no match returns null.
   */
  private XPathPredicate getPredicateFromSet(int pos, PredicatePlusPos[] pps) {
    int length=0;
    if (pps == null) return null;
    else {
      length = pps.length;
      for (int i = 0; i < length; i += 1) {
        if (pps[i] == null) break;
        if (pps[i].pos == pos) return pps[i].pred;
      }
    }
    return null;
  }


  /**
   * Returns the size of each segment, e.g. [[BOOK, COVER, TITLE]] gives [3]; a null or empty array
   * gives null.
   */
  private int[] stepCounts(ArrayList<QName>[] segs) {
    if (segs == null || segs.length == 0) return null;
    int length = segs.length;
    int[] stepcounts = new int[length];
    for (int i = 0; i < length; i += 1) {
      stepcounts[i] = segs[i].size();
    }
    return stepcounts;
  }


  /**
   * Returns false for a null list, or as soon as one collected list differs from curseg; otherwise
   * it returns true.
   */
  private boolean isDuplicatedSegmentList(ArrayList<QName>[] curseg,
                                          LinkedList<ArrayList<QName>[]> workinglists){

    if (workinglists == null) return false;
    for (int i = 0, size = workinglists.size(); i < size; i += 1) {
      if (!isSame(workinglists.get(i), curseg)) return false;
    }
    return true;
  }


  /**
   * Requires the same number of segments and, position by position, the same local names and
   * namespace URIs; prefixes are ignored.
   */
  private boolean isSame(ArrayList<QName>[] seg1, ArrayList<QName>[] seg2) {
    if (seg1.length != seg2.length) return false;
    ArrayList<QName> range1, range2;
    for (int i = 0; i < seg1.length; i += 1) {
      range1 = seg1[i];
      range2 = seg2[i];
      if (range1.size() != range2.size()) return false;
      for (int j = 0; j < range1.size(); j += 1) {
        QName q1 = range1.get(j); 
        QName q2 = range2.get(j);
        if (!(q1.getLocalPart().equals(q2.getLocalPart())) || 
            !(q1.getNamespaceURI().equals(q2.getNamespaceURI()))) {               
          return false;
        }	    
      }
    }
    return true;
  }


  // sep[i] is the previous separator
  private ArrayList<QName> matching(
                                  ArrayList<QName> derivedRow, 
                                  QNamePlusSep[]   concreteRow
                                  )
  {
    // Walks the expression's concrete steps over one logged row from left to right. A child step
    // must equal the next unconsumed row name, while a descendant step consumes names up to and
    // including the first equal one and stores them in segmentlist[seg_pos].
    QName       concrete             = null;    
    int sep                          = 0;

    QName       derived              = null;    
    int row_pos                      = 0;

    int count                        = concreteRow.length;
    int seg_pos                      = 0;
    ArrayList<QName> newrow          = new ArrayList<QName>(derivedRow.size());
    int count_spaces                 = 0;
    int slash_hits                   = 0;

    // Reset on entry; the caller reads the field only when a non-null row is returned.
    segmentlist                      = null;

    if (count == 0) 
      return null;

    // count the descendant steps
    for (int i = 0; i < concreteRow.length; i += 1) {
      // Counts one segment per descendant step; an expression without any cannot be rewritten.
      if (concreteRow[i].sep == 6 ||
          concreteRow[i].axistype == 5)
        count_spaces                += 1;
    }

    if (count_spaces == 0) 
      return null;
      
    // new a segment holder
    segmentlist                      = new ArrayList[count_spaces];
    // new columns
    for (int i = 0; i < count_spaces; i += 1) {
      segmentlist[i]                 = new ArrayList<QName>();
    }
    
    sep                 = 0;
    row_pos             = 0;  

    
    for (int xstepidx = 0; xstepidx < count; xstepidx+=1) {      
      // concrete row element
      QNamePlusSep     xstep        = concreteRow[xstepidx];
      concrete                      = xstep.qname;
      sep                           = xstep.sep;

      // A descendant axis counts as a descendant separator, as in the rewrite pass.
      if (xstep.axistype == 5)
        sep = 6;

      // row_pos carries over between steps, so each step resumes where the previous one stopped
      // consuming.
      for (int rowidx = row_pos; rowidx < derivedRow.size(); rowidx += 1) {
        derived      = derivedRow.get(rowidx);
      
        switch(sep) {
        // Separator 3 consumes no row names; the inner loop runs on without moving row_pos.
        case 3:
          break;

        case 4:
          return null;

        case 5:
          // child step
          if (equal(derived, concrete)) {
            newrow.add(derived);

            // Break for-loop entirely
            row_pos = rowidx + 1;
            // Pushing rowidx past the end stops the inner loop after one match; slash_hits counts
            // consumed child steps for getRowsRemainingItems.
            rowidx = derivedRow.size();
            slash_hits++;
          } else {
            // MUST start from 1st postion
            return null;
          }
          break;

        case 6:
          // descendant step: record every derived node in segmentlist[seg_pos]
          if (equal(derived, concrete)) {       
            newrow.add(derived);    

            // Break for-loop entirely
            rowidx = derivedRow.size(); 
            // Example: step TITLE against /BOOK/COVER/TITLE puts BOOK and COVER in through the
            // else branch and TITLE here, so segmentlist[0] becomes [BOOK, COVER, TITLE] and
            // seg_pos becomes 1.
            segmentlist[seg_pos].add(derived);
            seg_pos++; // inc the segments idx
            row_pos++;       
          } else {
            // Non-equal names stay in the current segment; if the row runs out first, seg_pos is
            // not advanced and the final count check fails.
            newrow.add(derived);
            segmentlist[seg_pos].add(derived);
            row_pos++;
          }
          break;

        default:
          // other separators are not supported
          return null;
        } // switch
      } // for
          
    } // for (int xstepidx = 0; xstepidx < count; xstepidx+=1) 
    
    // Every descendant step must have closed its segment; e.g. //TITLE against /BOOK leaves
    // seg_pos at 0 and returns null.
    if (count_spaces == seg_pos) {    
      // sep still holds the last step's separator here.
      if (newrow.size() < derivedRow.size() && sep == 6) {
        // sep == descendant, newrow not consuming all nodes from derivedRow
        // try and see if the last element from both matched
        // e.g.: reference: //TITLE; user: //COVER/TITLE
        if (equal(newrow.get(newrow.size()-1),derivedRow.get(derivedRow.size()-1))) {
          // update the last column
          segmentlist[seg_pos-1]     = 
                getRowsRemainingItems(derivedRow, segmentlist, seg_pos, slash_hits);
          // Example: //TITLE against /A/TITLE/B/TITLE stops at the first TITLE with newrow [A,
          // TITLE]; both rows end in TITLE, so the last segment widens to [A, TITLE, B, TITLE] and
          // derivedRow itself is returned.
          return derivedRow;
        } else {
          return null;
        }
      }
      return newrow; // filled new row
    } else {
      return null; // not matching
    }

  }


  /**
   * Returns derivedRow from index sum+skipped to the end, where sum counts the names held by all
   * segments before the last one; derivedRow itself comes back when seg_pos is 0 or an argument is
   * null.
   */
  private ArrayList<QName> getRowsRemainingItems(ArrayList<QName> derivedRow, 
                                                 ArrayList<QName>[] segmentlist,
                                                 int seg_pos, int skipped) {

    if (seg_pos == 0 || segmentlist == null || derivedRow == null)  return derivedRow;
  
    int sum = 0;
    for (int i = 0; i < seg_pos - 1; i += 1 ) {
      sum += segmentlist[i].size();
    }

    int remains                               = derivedRow.size() - sum - skipped;
    ArrayList<QName> toBeAppended             = new ArrayList<QName>(remains);

    // @@@ make sure the first index is directly after all segments mapped to //
    for (int i = 0; i < remains; i += 1) {
      toBeAppended.add(derivedRow.get(i+sum+skipped));
    }

    return toBeAppended;

  }


  /**
   * A single returned vector replaces the steps of pathExpr itself; an array yields one
   * clone(false) copy of the expression per vector, and XSLNodeSetExpr.union joins the copies.
   */
  XSLExprBase getReplacePath(PathExpr pathExpr) throws XSLException {
    FastVector stepVector               = pathExpr.getStepVector();
    Object obj                          = replaceStepVector(stepVector);
    // the equality is tested based on address
    if (stepVector != obj) {
      if (obj instanceof FastVector) {
        pathExpr.setStepVector((FastVector)obj);
        return pathExpr;
      } else {
        FastVector[] ret                = (FastVector[])obj;
	int length                      = ret.length;
        PathExpr[] pcs                  = new PathExpr[length];
	for (int i = 0; i < length; i += 1) {
	  pcs[i] = pathExpr.clone(false);
	  pcs[i].setStepVector(ret[i]);
	}
	return XSLNodeSetExpr.union(pcs);
      }
    } else {
      return pathExpr;
    }
  }


  /**
   * Prints to standard output whether or not debug is set.
   */
  public void printXMLPathTable() {
    print(table, curpaths);
  }


  /**
   * Only PathExpr instances are candidates for rewriting; any other expression is returned as
   * given.
   */
  public XSLExprBase getReplacePath(XSLExprBase pathExpr) throws XSLException {
    if (pathExpr instanceof PathExpr) {
      return getReplacePath((PathExpr)pathExpr);
    } else {
      return pathExpr;
    }
  }


  /**
   * Summary of one concrete step: name, previous separator code, and axis type (-1 when the step
   * has no axis).
   */
  class QNamePlusSep {
    QName qname;
    int sep;
    int axistype;
  }


  /**
   * pos is the 1-based index of the step within its expanded segment.
   */
  class PredicatePlusPos {
    XPathPredicate pred;
    int pos;
    PredicatePlusPos(int pos, XPathPredicate pred) {
      this.pos = pos;
      this.pred = pred;
    }
  }

}
