/*
 * Stores a sequence of node references as packed byte records in pages written through a page
 * manager, and later turns them back into nodes. Each record is a length byte followed by the
 * bytes the reader makes from the node's offset. addNode fills the buffer, and flushPage writes it
 * as a page whose id is appended to pageIds. For sorted output, setSort must come before the keyed
 * addNode calls, which write sorted batches as pages; finishSort then merges those pages into one
 * run at the tail of pageIds. start and next walk the pages from startPage, rebuilding each node
 * under its recorded parent.
 */
package oracle.xml.shade.parser.v2;

import java.util.ArrayList;

import oracle.xml.shade.scalable.InfosetReader;
import oracle.xml.shade.scalable.InfosetReader2;
import oracle.xml.shade.scalable.PageManager;
import oracle.xml.shade.scalable.PageManager.PageId;
import oracle.xml.shade.util.ArrayPool;
import oracle.xml.shade.util.XMLUtil;
import oracle.xml.shade.xslt.XSLException;
import oracle.xml.shade.xslt.XSLSort;
import oracle.xml.shade.xslt.XSLTContext;

import org.w3c.shade.dom.Node;

/**
 * PagedNodeList is used to store references to a series of nodes.  A list
 * of nodes can be constructed using an addNode() method, and then accessed
 * later using the start(), next() and getNode() methods.  
 * <p>
 * Node references are stored in pages that are written to and read back
 * from the PageManager.
 * <p>
 * If sorting is enabled, nodeReferences are stored in order according to the 
 * specified sort rules.
 *
 */
public class PagedNodeList
{
  InfosetReader2 reader;
  PageManager pageMgr;
  /**
   * Parent of the most recently added node; the parents met before it are pushed onto parentList
   * in the order they were met.
   */
  XMLElement parent;
  ArrayList<XMLNode> parentList;
  /**
   * Page ids in write order. Merging only appends, so earlier runs stay listed and startPage marks
   * where the final list begins.
   */
  ArrayList pageIds;
  int pageNo;
  int startPage;
  int nodeListLen;
  /**
   * During finishSort, idxList[r] holds the exclusive end index in pageIds of run r, and idxLen
   * holds the number of runs.
   */
  int idxList[];
  int idxLen;
  XMLNode currentNode;
  byte buf[];
  /**
   * Write position in buf while adding and read position while iterating; bufsize is the byte
   * count of the page last read.
   */
  int bufindex;
  int bufsize;
  /**
   * The left and right pages being merged are read into these buffers, so buf stays free for
   * writing the merged output.
   */
  byte sortbuf1[];
  byte sortbuf2[];
  /**
   * Parallel arrays of pending keys and node offsets, kept in key order, with keyIndex of them in
   * use.
   */
  Object keyArray[];
  int keyIndex;
  XSLSort sort;
  XSLTContext context;
  Object keyOffset[];

  public PagedNodeList(PageManager pageMgr, InfosetReader2 reader, XMLElement parent)
  {
    this.pageMgr = pageMgr;
    this.reader = reader;
    pageIds = new ArrayList();
    buf = arrPool.allocByteArr();
    bufindex = 0;
    nodeListLen = 0;
    startPage = 0;
    this.parent = parent;
    parentList = null;
  }

  public void setSort(XSLTContext ctx, XSLSort sort)
  {
    this.sort = sort;
    this.context = ctx;
    keyIndex = 0;
    // A batch holds one eighth of buf.length entries; a 4096-byte buffer would give 512 keys. This
    // must run before any keyed addNode, which indexes these arrays.
    keyArray = new Object[buf.length/8];
    keyOffset = new Object[buf.length/8];
  }

  public void addNode(XMLNode node)
  {
    Object offset = node.xdkGetOffset();
    XMLElement newParent = (XMLElement)node.getParentNode();
    // Parents are compared by identity. getParent's binary search assumes that parentList ends up
    // ordered by document offset.
    if(newParent != parent)
    {
      if(parentList == null)
        parentList = new ArrayList<XMLNode>();
      parentList.add(parent);
      parent = newParent;
    }
    // The offset bytes go after a one-byte length slot. A result of -1 means they do not fit in
    // the rest of buf, so the page is written and the record is retried in the empty buffer.
    byte len = reader.offsetObjectToBytes(offset, buf, bufindex+1);
    
    if(len == -1)
    { 
      flushPage();
      len = reader.offsetObjectToBytes(offset, buf, bufindex+1);
    }
    buf[bufindex] = len;
    bufindex += (len + 1);
    
    nodeListLen++;
  }

  public void addNode(XMLNode node, Object key)
  {
    // A full batch is written in key order into the space left in buf and flushed as one page.
    // Entries that did not fit hold the largest keys; they move to the front and stay pending, so
    // the next page is also sorted on its own.
    if(keyIndex >= keyArray.length)
    {
      int nexti = 0;
      for(;nexti < keyIndex;nexti++)
      {
        byte len = reader.offsetObjectToBytes(keyOffset[nexti],buf, bufindex+1);
        if(len == -1) break;
        buf[bufindex]=len;
        bufindex += (len+1);
      }
      flushPage();
      if(nexti < keyIndex)
      {
        keyIndex -= nexti;
        System.arraycopy(keyArray, nexti, keyArray, 0, keyIndex);
        System.arraycopy(keyOffset, nexti, keyOffset, 0, keyIndex);
      }
      else
        keyIndex = 0;
    }

    // binary search for the insertion point that keeps keys sorted
    int l = 0;
    int h = keyIndex;
    int p= 0;
    while(l < h)
    {
      p = (l+h)/2;
      // Moving right on equal keys places a new key after its equals, so equal keys keep their
      // insertion order. Example: for keys [1,3,3,5] and key 3, p=2 gives l=3, then p=3 gives h=3.
      if(sort.compareObjects(keyArray[p], key) > 0)
        h = p;
      else
        l = p+1;
    }
    if(h < keyIndex)
    {
      System.arraycopy(keyArray, h, keyArray, h+1, keyIndex - h);
      System.arraycopy(keyOffset, h, keyOffset, h+1, keyIndex - h);
    }
    keyArray[h] = key;
    keyOffset[h] = node.xdkGetOffset();
    keyIndex++;
    nodeListLen++;
  }

  public void finishSort() throws XSLException
  {
    // Remaining batch entries are written the same way as in addNode, then flushed so that they
    // form their own sorted page.
    if(keyIndex > 0)
    {
      for(int i = 0;i < keyIndex;i++)
      {
        byte len = reader.offsetObjectToBytes(keyOffset[i], buf, bufindex+1);
        if(len == -1)
        {
          flushPage();
          len = reader.offsetObjectToBytes(keyOffset[i], buf, bufindex+1);
        }
        buf[bufindex] = len;
        bufindex += (len+1);
      }
      flushPage();
      keyIndex = 0;
    }

    sortbuf1 = arrPool.allocByteArr();
    sortbuf2 = arrPool.allocByteArr();

    // Each page is taken as a sorted run of one page, so idxList starts as 1,2,...,n.
    idxLen = pageIds.size();
    // The extra slot is there because pageSort reads idxList[l+1] even for the last, unpaired run.
    idxList = new int[idxLen+1];
    for(int i = 0; i< idxLen;i++) 
      idxList[i] = i+1;

    startPage = 0;
    // pageSort re-adds every node through addNode, which increments nodeListLen, so the count is
    // saved and restored.
    int len = nodeListLen;
    pageSort();
    nodeListLen = len;

    arrPool.freeByteArr(sortbuf1);
    arrPool.freeByteArr(sortbuf2);
  }

  // merges adjacent runs of pages pairwise until a single run is left
  void pageSort() throws XSLException
  {
    int i = 0;
    int j = startPage;
    int k = 0;
    // This pass's output is appended past the current end of pageIds. startPage moves there, so
    // after the last pass start() reads only the fully merged run.
    startPage = pageIds.size();
    // Example with idxList [1,2,3]: pages 0 and 1 merge into new pages, say 3 and 4, and
    // idxList[0] becomes 5. Page 2 has no partner and is copied as page 5, and idxList[1] becomes
    // 6. The next pass merges pages 3..4 with page 5.
    for(int l = 0;l < idxLen; l += 2)
    {
      k = idxList[l];
      int m = k-j;
      if(l < idxLen-1)
        sortPages(j, k, m, idxList[l+1] - k);
      else
        while(j < k)
          pageIds.add(pageIds.get(j++));
      // The slot written is l/2, which is below l+1, so the end of the next run is still intact
      // when it is read.
      idxList[i++] = pageIds.size();  
      j = idxList[l+1];
    }
    idxLen = i;
    if(idxLen > 1)
      pageSort();
  }

  /**
   * Merges two runs of consecutive pages, each in key order. One page of each run is held at a
   * time, and the node with the smaller key is appended through addNode; keys are recomputed from
   * each node.
   */
  void sortPages(int leftpageidx, int rightpageidx, int leftnopages, int rightnopages) 
    throws XSLException
  {
    int i = 0;
    int j = 0;
    int n = 0;
    int o = 0;
    int p = 0;
    int q = 0;
    XMLNode obj1 = null, obj2 = null;
    Object obj3 = null, obj4 = null;

    InfosetReader.Offset offset1=null, offset2=null;
    PageId pid;
    pid = (PageId)pageIds.get(leftpageidx++);
    n = pageMgr.readPage(pid, sortbuf1, 0);
    int l1 = sortbuf1[p];
    offset1 = reader.offsetFromBytes(sortbuf1, p+1);
    obj1 = parent.createChildFromOffset(offset1);
    obj3 = sort.getKeyValue(context, obj1);
    leftnopages--;

    pid = (PageId)pageIds.get(rightpageidx++);
    o = pageMgr.readPage(pid,sortbuf2,0);
    int l2 = sortbuf2[q];
    offset2 = reader.offsetFromBytes(sortbuf2, q+1);
    obj2 = parent.createChildFromOffset(offset2);
    obj4 = sort.getKeyValue(context, obj2);
    rightnopages--;

    do
    {
      // On equal keys the left node is taken, so the merge is stable.
      if(sort.compareObjects(obj3, obj4) <= 0)
      {
        addNode(obj1);
        p += (l1 + 1);
        if(p < n)
        {
          l1 = sortbuf1[p];
          offset1 = reader.offsetFromBytes(sortbuf1,p+1);
          obj1 = parent.createChildFromOffset(offset1);
          obj3 = sort.getKeyValue(context, obj1);
        }  
        else
        {
          if(leftnopages <= 0)
          {
            // Setting i or j to -1 marks the run that ran out; the other run's current page is
            // then drained.
            i = -1;
            break;
          }
          pid = (PageId)pageIds.get(leftpageidx++);
          n = pageMgr.readPage(pid, sortbuf1, 0);
          p = 0;
          l1 = sortbuf1[0];
          offset1 = reader.offsetFromBytes(sortbuf1,p+1);
          obj1 = parent.createChildFromOffset(offset1);
          obj3 = sort.getKeyValue(context, obj1);
          leftnopages--;
        }
      }
      else
      {
        addNode(obj2);
        q += (l2 + 1);
        if(q < o)
        {
          l2 = sortbuf2[q];
          offset2 = reader.offsetFromBytes(sortbuf2, q+1);
          obj2 = parent.createChildFromOffset(offset2);
          obj4 = sort.getKeyValue(context, obj2);
        }  
        else
        {
          if(rightnopages <= 0)
          {
            j = -1;
            break;
          }
          pid = (PageId)pageIds.get(rightpageidx++);
          o = pageMgr.readPage(pid, sortbuf2, 0);
          q = 0;
          l2 = sortbuf2[0];
          offset2 = reader.offsetFromBytes(sortbuf2, q+1);
          obj2 = parent.createChildFromOffset(offset2);
          obj4 = sort.getKeyValue(context, obj2);
          rightnopages--;
        }
      }  
    }while(true);    
    if(i == -1)
    {
      // Keys are no longer computed, because everything left in this run sorts after what has been
      // written.
      do
      {
        addNode(obj2);
        q += (l2 + 1);
        if(q < o)
        {
          l2 = sortbuf2[q];
          offset2 = reader.offsetFromBytes(sortbuf2, q+1);
          obj2 = parent.createChildFromOffset(offset2);
        }
        else
          break;  
      }while(true);
      // The partial output page is written before the remaining pages of the other run are
      // appended by id unchanged, so page order follows key order.
      flushPage();
      for(;rightnopages > 0; rightnopages--)
      {
        pageIds.add(pageIds.get(rightpageidx));
        rightpageidx++;
      }
    }
    else if(j == -1)
    {
      do
      {
        addNode(obj1);
        p += (l1 + 1);
        if(p < n)
        {
          l1 = sortbuf1[p];
          offset1 = reader.offsetFromBytes(sortbuf1, p+1);
          obj1 = parent.createChildFromOffset(offset1);
        }
        else
          break;  
      }while(true);
      flushPage();
      for(;leftnopages > 0; leftnopages--)
      {
        pageIds.add(pageIds.get(leftpageidx));
        leftpageidx++;
      }
    }
  }

  public void flushPage()
  {
    // An empty buffer is skipped, so pageIds never gets an empty page.
    if(bufindex != 0)
    {
      PageId id = pageMgr.writePage(buf, 0, bufindex);
      pageIds.add(id);
      bufindex = 0;
    }
  }

  public void start()
  {
    // startPage is 0 unless finishSort ran. Records still unflushed in buf are overwritten by this
    // read.
    pageNo = startPage;
    readPage();
  }
    
  public void reset()
  {
    // The list can no longer be iterated after this, and buf is back in the pool.
    pageIds = null;
    arrPool.freeByteArr(buf);
  }

  void readPage()
  {
    PageId id = (PageId)pageIds.get(pageNo);
    bufsize = pageMgr.readPage(id, buf, 0);
    bufindex = 0;
  }

  private XMLNode getParent(Object key)
  {
    if(parentList == null) return parent;
    int count = parentList.size();
    int off = 0;
    int exp = count/2;
    Object obj = null;

    // Binary search for the last parent whose offset is below the key, falling back to the first.
    // Example with four parents and a key between the third and fourth: exp is 2 and the key is
    // greater, so off becomes 2 and exp 3; at exp 3 the key is not greater, so count becomes 3 and
    // exp 2, which equals off.
    while( exp != off )
    {
      XMLNode node = (XMLNode)parentList.get(exp);
      obj = node.xdkGetOffset();
      int val=0;

      // A key that is neither an Offset nor a Node compares as 0, which moves the search left.
      if( key instanceof InfosetReader.Offset )
        val = ((InfosetReader.Offset)key).compareTo( (InfosetReader.Offset)obj );
      else if( key instanceof Node )
        val = XMLUtil.compareDocOrder( (Node)key, (Node)obj);

      if( val > 0 )
      {
        off = exp;
        exp += (count - off)/2;
      }
      else
      {
        count = exp;
        exp = off + (count - off)/2;
      }
    }

    XMLNode node = (XMLNode)parentList.get(exp);
    return node;
  }


  public boolean next()
  {
    // When the page is used up, iteration moves to the next page; past the last page it clears
    // currentNode and returns false.
    if(bufindex >= bufsize)
    {
      pageNo++;
      if(pageNo >= pageIds.size())
      {
        currentNode = null;
        return false;
      }

      readPage();
    }

    byte len = buf[bufindex++];
    InfosetReader.Offset offset = reader.offsetFromBytes(buf, bufindex);
    bufindex += len;
    
    XMLNode parentNode = getParent( offset );
    currentNode = parentNode.createChildFromOffset( offset );
    return true;
  }

  public XMLNode getNode()
  {
    return currentNode;
  }

  public int getLength()
  {
    return nodeListLen;
  }

  // shared pool of page buffers
  private static final ArrayPool arrPool = new ArrayPool(65536);

}
