/*
 * Stores two kinds of fixed-size pages, XTIN pages of 32-byte name entries and XTIC pages of
 * content with a 5-byte header, and moves them between memory and a backing BinaryStream. Page
 * access runs in one of three modes: scratch mode, where both page kinds are allocated as blocks
 * of this stream; two-file mode, where each kind lives in its own child XTIStream and file; and a
 * default mode, where pages sit in the xtin and xtic maps and are read from or flushed to this
 * stream. Write methods encode addresses into a page number plus an offset, fetch the page through
 * the mode dispatch, and write it back. Flushing and loading must agree on block layout, which
 * differs when interleaving is set.
 */
package oracle.xml.shade.xti;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.scalable.BinaryStream;
import oracle.xml.shade.util.QxName;

/**
 * @hidden
 *This is a wrapper class and is inherited from BinaryStream
*/
public class XTIStream extends BinaryStream implements XTIConstants{

    HashMap<QNameKey, byte[]> qnameHash = new HashMap<QNameKey, byte[]>(128);
    HashMap<Long,QxName> qnameCache = new HashMap<Long,QxName>(128);

    /**
     * In-memory XTIC and XTIN pages keyed by page number, used when neither scratch nor two-file
     * mode is active, and also as the read cache for pages loaded from this stream.
     */
    HashMap<Integer,byte[]>xtic = new HashMap<Integer,byte[]>();
    HashMap<Integer,byte[]> xtin = new HashMap<Integer,byte[]>();
	
	/**
	 * Map a page number to the block id where that page was placed in the backing stream; a 0
	 * entry means not yet placed, except for the page kinds whose page 0 is pinned to block 0.
	 */
	int[] xtinPages,xticPages;
    int xtinPagesSize,xticPagesSize;

	/**
	 * Next free block id in the backing stream; in scratch mode XTIN and XTIC allocation share
	 * this one counter, so their blocks interleave in the order pages are first requested.
	 */
	int maxPageId;
	
	boolean scratchMode;
    boolean twofilemode;
    /**
     * Select which in-memory map getMaxKey inspects.
     */
    static final int XTIN_STREAM = 0;
    static final int XTIC_STREAM = 1;
    /**
     * Child streams that own the XTIN and XTIC files in two-file mode; the parent only dispatches
     * to them.
     */
    XTIStream xtinstream,xticstream;
    private int totalXTINPages = 0;
	private boolean isInterleaving = false;
	
    XTIEncoder encoder = null;
	XTIDecoder decoder = null;
    XTIContentManager xticm = null;
    XMLError err = null;
	private int xticmode = -1;
	/**
	 * Pages in this inclusive range get a header marked full and are always treated as continued
	 * onto the next page when read.
	 */
	private int zeroAvailByteStartPageNum = -1;
	private int zeroAvailByteEndPageNum = -1;
	int textsize = 0;
	/**
	 * Free-byte counts passed as the used argument when a page header is written for the first
	 * item on a page; writeFirst5Bytes4XTICPages then stores capacity minus this value.
	 */
	private int freeBytesQname = 4091;
	private int freeBytesText = 4091;
    
    XTIStream(){
        err = new XMLError();
    }

	/**
	 * Prepares a child stream that holds only XTIN pages; it must already have its file set, as
	 * setXTINFile does.
	 */
	void initTwoFileMode4XTIN(){
        twofilemode = true;
		xtinPagesSize = 1024;
		xtinPages = new int[xtinPagesSize];
		resetBuffer();
		maxPageId = 0;
		readOnly = false;
	}

	void initTwoFileMode4XTIC(){
        twofilemode = true;
		xticPagesSize = 1024;
		xticPages = new int[xticPagesSize];
		resetBuffer();
		// This stream counts XTIC block ids from 0, and XTIC page 0 always keeps block 0.
		maxPageId = 0;// xticstream should start from 0
		readOnly = false;
	}

	/**
	 * Scratch mode cannot be combined with two-file mode; otherwise both page tables start with
	 * 1024 unassigned entries.
	 */
	void initScratchMode(){
		if(twofilemode){
		  err.error0(36003, 1);
          throw new XTIException(err.getMessage0(36003));
		}
		
		scratchMode = true;
		xtinPagesSize = 1024;
		xticPagesSize = 1024;
		xtinPages = new int[xtinPagesSize];
		xticPages = new int[xticPagesSize];
		resetBuffer();
		maxPageId = 0;
		readOnly = false;
	}
    
    /**
     * Refused when scratch mode already writes to a file-backed PagedIO, or when both child
     * streams already exist; after that this stream only dispatches page access to the two new
     * children.
     */
    public void setFiles(File xtinFile,File xticFile) throws IOException{
		if((scratchMode && pagedio != null &&
         pagedio instanceof FilePagedIO) ||
			( twofilemode && xtinstream != null && xticstream != null)){
          err.error0(36003, 1);
          throw new XTIException(err.getMessage0(36003));
		}
		scratchMode = false;
		twofilemode = true;
        setXTINFile(xtinFile);
        setXTICFile(xticFile);
    }
    
    
    private void setXTINFile(File xtinFile) throws IOException{
            xtinstream = new XTIStream();
            xtinstream.setFile(xtinFile);
            xtinstream.initTwoFileMode4XTIN();
    }
    
    private void setXTICFile(File xticFile) throws IOException{
            xticstream = new XTIStream();
            xticstream.setFile(xticFile);
            xticstream.initTwoFileMode4XTIC();
    }
    
    /**
     * Reuses one encoder and clears readOnly, so requesting the encoder after the decoder switches
     * the stream back to writable.
     */
    public XTIEncoder getEncoder(){
        if(encoder == null){
            encoder = new XTIEncoder(this);
        }
		readOnly = false;
        return encoder;
    }
	
	/**
	 * Reuses one decoder and sets readOnly, the counterpart of getEncoder.
	 */
	public XTIDecoder getDecoder(){
		if(decoder == null){
            decoder = new XTIDecoder(this);
        }
		readOnly = true;
		return decoder;
	}

	void setXMLError(XMLError err){
		this.err = err;
	}
    
    /**
     * @hidden
     *The getContentManager method returns an XTIContentManager
     *@return XTIContentManager
      */
    public XTIContentManager getContentManager(){
        // An encoder that already exists serves as the content manager; whichever object is cached
        // first is kept, even if an encoder is created later.
        if(xticm == null){
			if(encoder != null){
                xticm = encoder;
            }else{
                xticm = new XTIContentManager(this);
            }
        }
        return xticm;
    }
    
	/**
	 * The setters below fix the forced-full page range and the free-byte counts that
	 * writeFirst5Bytes4XTICPages uses.
	 */
	void setZeroAvailByteStartPageNum(int value){
		zeroAvailByteStartPageNum = value;
	}

	void setZeroAvailByteEndPageNum(int value){
		zeroAvailByteEndPageNum = value;
	}

	void setFreeBytesQname(int value){
		freeBytesQname = value;
	}
	
	void setFreeBytesText(int value){
		freeBytesText = value;
	}

    /**
     * Resolves an XTIN page number to its block in the given stream, placing the page on first
     * use, and loads it; each XTIN page takes two blocks, so block ids advance by 2.
     */
    private byte[] getXTINPageData(XTIStream xtinstream, int pageNumber, boolean isWrite){

       byte[] data;

       // The page table grows by one step of 1024 entries when the requested number reaches its
       // end.
       if(pageNumber >= xtinstream.xtinPagesSize){
           int[] temp = xtinstream.xtinPages;
           xtinstream.xtinPages = new int[xtinstream.xtinPagesSize + 1024];
           System.arraycopy(temp, 0, xtinstream.xtinPages, 0, xtinstream.xtinPagesSize);
           xtinstream.xtinPagesSize += 1024;
       }

       int tempAddress = xtinstream.xtinPages[pageNumber];

	   // Page 0 is pinned to block 0; when it is the first page used, the counter jumps to 2 so no
	   // later page is placed on block 0 or 1.
	   if(pageNumber == 0){ // for global page 0
		  if(xtinstream.maxPageId == 0){
			 xtinstream.maxPageId = xtinstream.maxPageId + 2;
		  }
		  data = xtinstream.load(0, XTIN_PAGE_SIZE, isWrite);
		  return data;
	   }

	   // First use of a page: it takes the next free block id. Example: after page 0, requesting
	   // page 5 then page 2 puts them at blocks 2 and 4.
	   if(tempAddress == 0){
          tempAddress = xtinstream.maxPageId;
          xtinstream.xtinPages[pageNumber] = tempAddress;
          xtinstream.maxPageId = xtinstream.maxPageId + 2;
       }

        data = xtinstream.load(tempAddress, XTIN_PAGE_SIZE, isWrite);
        return data;
    }

    /**
     * Dispatches by mode; scratch mode uses this stream's own blocks and two-file mode uses the
     * XTIN child.
     */
    byte[] getXTINPageNumber(int pageNumber, boolean isWrite){
		byte[] data;
		if(scratchMode){
            data = getXTINPageData(this, pageNumber, isWrite);
		}else if(twofilemode){
            data = getXTINPageData(xtinstream, pageNumber, isWrite);
        }else{
            // Default mode creates a zeroed page on first access and returns the live map entry,
            // so writes into it need no write-back.
            data = xtin.get(pageNumber);
			if(data == null){
				data = new byte[XTIN_PAGE_SIZE];
    			xtin.put(pageNumber,data);
			}
        }
        return data;
    }
    
    /**
     * Only two-file mode writes the page back to its child; the other modes change the returned
     * buffer in place.
     */
    void setXTINPageNumber(int pageNumber, byte[] data){
        if(twofilemode){
           int offset = xtinstream.xtinPages[pageNumber];
           xtinstream.unload(offset, true, data);
       }
    }

	void setXTICPageNumber(int pageNumber, byte[] data){
        if(twofilemode){
           int offset = xticstream.xticPages[pageNumber];
           xticstream.unload(offset, true, data);
       }
    }

    /**
     * Like getXTINPageData, but each XTIC page takes one block, so the counter advances by 1.
     */
    private byte[] getXTICPageData(XTIStream xticstream, int pageNumber, boolean isWrite){
        byte[] data;

        if(pageNumber >= xticstream.xticPagesSize){
            int[] temp = xticstream.xticPages;
            xticstream.xticPages = new int[xticstream.xticPagesSize + 1024];
            System.arraycopy(temp, 0, xticstream.xticPages, 0, xticstream.xticPagesSize);
            xticstream.xticPagesSize += 1024;
        }

        int tempAddress = xticstream.xticPages[pageNumber];

        if(pageNumber == 0 && xticstream.twofilemode){
            // Reserves block 0 for page 0 so the first other page gets block 1 and not block 0.
            if(xticstream.maxPageId == 0){
                xticstream.maxPageId = 1;
            }
            return xticstream.load(0, XTIC_PAGE_SIZE, isWrite);
        }

        // In scratch mode XTIC page 0 is not pinned and is placed from the shared counter like any
        // other page.
        if(tempAddress == 0){
            tempAddress = xticstream.maxPageId;
            xticstream.xticPages[pageNumber] = tempAddress;
            xticstream.maxPageId++;
        }

        data = xticstream.load(tempAddress, XTIC_PAGE_SIZE, isWrite);
        return data;
    }
    
    byte[] getXTICPageNumber(int pageNumber, boolean isWrite){
		byte[] data;
		if(scratchMode){
            data = getXTICPageData(this, pageNumber, isWrite);
		}else if(twofilemode){
            data = getXTICPageData(xticstream, pageNumber, isWrite);
        }else{
            data = xtic.get(pageNumber);
			if(data == null){
                data = new byte[XTIC_PAGE_SIZE];    
                xtic.put(pageNumber,data);
            }
        }
        return data;
    }

	/**
	 * Address layout: high bits are the page number, low 8 bits pick one of 256 entries of 32
	 * bytes. Example: 0x0305 gives page 3, byte offset 5*32=160.
	 */
	void writeToXTINAddress(int address, byte[] qName, boolean markBOM){
           int pagenum = address >> 8;
           // each qname entry takes 32 bytes
           int offset = ((address & 0xFF)*32);
           byte[] page = getXTINPageNumber(pagenum, true);

           System.arraycopy(qName, 0, page, offset, qName.length);
           byte tmp = page[offset];
           if(markBOM){
               // The flag sets bit 0x10 of the entry's first byte, after the entry bytes have been
               // copied in.
               tmp = (byte)(tmp | 0x10);
               page[offset] = tmp;
           }
           setXTINPageNumber(pagenum, page);
    }

    /**
     * Writes a processing instruction's target at addresses[0] and its data at addresses[1]. XTIC
     * addresses keep the page number above bit 12 and the byte offset in the low 12 bits, so
     * 0x2005 is page 2, offset 5.
     */
    void writePIToAddress(int[] addresses, String target, String data)
     throws Exception {
		int offset = 0, pagenum = 0;
		byte[] page = null;
		xticmode = 1;
		byte[] target_base = getUTF8Bytes(target);
		int remainBytes = target_base.length;

		// A value that fits in one page's data area is written in place and ended by a 0 byte; a
		// longer one is spread over consecutive pages.
		if(remainBytes <= XTIUtil.getXTICSizePerPage(xticmode)){
		  pagenum = addresses[0] >> 12;
		  offset = addresses[0] & 0x0FFF;
		  page = getXTICPageNumber(pagenum, true);
		  // Offset 5 is the first byte after the header, so the item starts a page and the header
		  // must be written.
		  if(offset == 5){
             writeFirst5Bytes4XTICPages(page,freeBytesQname,pagenum, true);
		  }
		  System.arraycopy(target_base, 0, page, offset, remainBytes);
		  page[offset + remainBytes] = (byte)0;
		  setXTICPageNumber(pagenum, page);
		}else{
			writeMoreThanOnePage(addresses,target_base,remainBytes,offset,0, 0);
		}

		byte[] data_base = getUTF8Bytes(data);
        remainBytes = data_base.length;
        if(remainBytes <= XTIUtil.getXTICSizePerPage(xticmode)){
          pagenum = addresses[1] >> 12;
          offset = addresses[1] & 0x0FFF;
          page = getXTICPageNumber(pagenum, true);
          if(offset == 5){
		      writeFirst5Bytes4XTICPages(page,freeBytesQname,pagenum, true);
          }
          System.arraycopy(data_base, 0, page, offset, remainBytes);
          page[offset + remainBytes] = (byte)0;
          setXTICPageNumber(pagenum, page);
        }else{
            writeMoreThanOnePage(addresses,data_base,remainBytes,offset,1, 0);
        }
    }

    /**
     * Writes a value that is longer than one page onto consecutive page numbers starting at the
     * page from addresses[postionCount]; a positive length is written as a leading byte, so the
     * first page holds one byte less of the value.
     */
    private void writeMoreThanOnePage(int[] addresses, byte[] base, int remainBytes,
     int offset,int postionCount, int length) throws XTIException{
        int pagenum = 0;
        int count = 0;
        int sizePerPage = XTIUtil.getXTICSizePerPage(xticmode);
        int freeBytes = 4096;
        boolean first5Bytes = false;
        switch(xticmode){
            case 1:
                freeBytes = freeBytesQname;
                break;
            case 0: case 2:
                freeBytes = freeBytesText;
                break;
        }
        pagenum = addresses[postionCount] >> 12;
        offset = addresses[postionCount] & 0x0FFF;
        // Integer division before adding 0.5 makes this floor(remainBytes/sizePerPage)+1. Example:
        // remainBytes = 2*sizePerPage+10 gives 2, then 2.5 rounds to 3 pages.
        count = (int)Math.round(remainBytes/sizePerPage + 0.5);
        byte[] page = getXTICPageNumber(pagenum, true);
        // used 0 with filled true stores the full capacity, marking the page as continued.
        if(offset == 5){
	     writeFirst5Bytes4XTICPages(page,0,pagenum, true);
        }
        if(length > 0){
            page[offset] = (byte)length;
            System.arraycopy(base, 0, page, offset + 1, sizePerPage - 1);
            first5Bytes = true;
        }else{
            System.arraycopy(base,0,page,offset,sizePerPage);
        }

        setXTICPageNumber(pagenum, page);

        for(int counter = 1; counter < count; counter++){
            pagenum++;
            page = getXTICPageNumber(pagenum, true);
            int per = sizePerPage*counter;
			// The last page gets the remaining byte count and filled=false, so its header stores
			// that count and ends the chain; with a leading length byte the copy starts one byte
			// earlier and is one byte longer.
			if(counter + 1 == count){
		      int lastBytes = remainBytes - per;
              if(first5Bytes){
                  System.arraycopy(base,per-1,page,offset,lastBytes+1);
                  writeFirst5Bytes4XTICPages(page,lastBytes+1,pagenum, false);
              }else{
                  System.arraycopy(base,per,page,offset,lastBytes);
                  writeFirst5Bytes4XTICPages(page,lastBytes,pagenum, false);
              }
            }else{
                System.arraycopy(base, per, page, offset, sizePerPage);
                // Every page between the first and the last is marked full so readers keep going.
                writeFirst5Bytes4XTICPages(page,0,pagenum, true);
            }
            setXTICPageNumber(pagenum, page);
        }
    }

    /**
     * @hidden
     * This method writes text on the page at the given address
     * @param addresses
     * @param textContent
      */
    void writeTextToAddress(int[] addresses, String textContent)
     throws XTIException{
		// Mode 2 writes text headers with type byte 2; the layout otherwise matches the PI target
		// write.
		int offset = 0, pagenum = 0;
		byte[] page = null;
		xticmode = 2;
        byte[] data = getUTF8Bytes(textContent);
        int remainBytes = data.length;
		if(remainBytes <= XTIUtil.getXTICSizePerPage(xticmode)){
          pagenum = addresses[0] >> 12;
          offset = addresses[0] & 0x0FFF;
          page = getXTICPageNumber(pagenum, true);
          if(offset == 5){
              writeFirst5Bytes4XTICPages(page,freeBytesText,pagenum, true);
          }
          System.arraycopy(data, 0, page, offset, remainBytes);
          page[offset + remainBytes] = (byte)0;
          setXTICPageNumber(pagenum, page);
        }else{
            writeMoreThanOnePage(addresses,data,remainBytes,offset,0, 0);
        }
    }

    /**
     * Writes the namespace URI at addresses[0] and "prefix:localName" at addresses[1], preceded by
     * one byte that holds the prefix length plus the colon.
     */
    void writeQnameTOAddress(int[] addresses, String uriName, String prefixName,
	 String localName) throws XTIException{
		int offset = 0, pagenum = 0;
		byte[] page = null;
		xticmode = 1;
        byte[] uri_base = getUTF8Bytes(uriName);
        int remainBytes = uri_base.length;

		if(remainBytes <= XTIUtil.getXTICSizePerPage(xticmode)){
		  pagenum = addresses[0] >> 12;
		  page = getXTICPageNumber(pagenum, true);
		  offset = addresses[0] & 0x0FFF;
		  System.arraycopy(uri_base, 0, page, offset, uri_base.length);;
		  if(offset == 5){
              writeFirst5Bytes4XTICPages(page,freeBytesQname,pagenum, true);
		  }
		  page[offset + uri_base.length] = (byte)0;
		  setXTICPageNumber(pagenum, page);
		}else{
			writeMoreThanOnePage(addresses,uri_base,remainBytes,offset,0, 0);
		}

		// This limit counts the UTF-8 bytes of the prefix, as stored in the page.
		int prefix_length = getUTF8Bytes(prefixName).length;
		// the prefix length is stored in a single byte
		if(prefix_length > 255){
			 // Longer prefixes raise error 36001 with the length as the message argument.
			 String prefix_length_str = Integer.toString(prefix_length);
			 err.error1(36001, 1, prefix_length_str);
          	 throw new XTIException(err.getMessage1(36001, prefix_length_str));
		}

        byte[] prefix_base = getUTF8Bytes(prefixName + ":" + localName);
        remainBytes = prefix_base.length;
        
        if(remainBytes <= XTIUtil.getXTICSizePerPage(xticmode)){
          pagenum = addresses[1] >> 12;
          offset = addresses[1] & 0x0FFF;
          page = getXTICPageNumber(pagenum, true);
          // Example: prefix "ns" and local name "a" store byte 3, then "ns:a", then a 0 byte.
          page[offset] = (byte)(prefix_length + 1);
          
		  System.arraycopy(prefix_base, 0, page, offset + 1, prefix_base.length);
          page[offset + 1 + prefix_base.length] = (byte)0;
          setXTICPageNumber(pagenum, page);
        }else{
             writeMoreThanOnePage(addresses, prefix_base,remainBytes,offset,1,
                                                  prefix_length + 1);
        }
    }

    /**
     * @hidden
     * @param page 
     * This method writes the required info in the first five bytes of 
	 * an XTIC page
     * @return byte[]
      */
	private byte[] writeFirst5Bytes4XTICPages(byte[] page, int used,
		 int blockid, boolean filled){
		// Header layout: bytes 0-3 hold an int from XTIUtil.intToByteArray and byte 4 the page
		// type; mode 0 lowers capacity to 4089 and gives type 2, mode 1 gives type 1, mode 2 gives
		// type 2.
		byte xticType = 0;
		int capacity = 4091;
		switch(xticmode){
		    case 0:
			 xticType = 2;
			 capacity = 4089;
		     break;
		    case 1:
             xticType = 1;
		     break;
		    case 2:
			 xticType = 2;
		     break;
		}
        
        
		// Forced-full pages ignore the arguments and store the full capacity.
		if(blockid >= zeroAvailByteStartPageNum &&
		 blockid <= zeroAvailByteEndPageNum){
            used = 0;
            filled = true;
        }

		// The stored int is capacity minus avail. With filled set, used is a free count, so
		// capacity 4091 and used 4091 store 0; without it, used is a byte count stored as is, so
		// 100 stores 100.
		int avail;
		if(filled){
			avail = used;
        }else{
        	avail = capacity - used;
        }
		
		byte[] bv = XTIUtil.intToByteArray(capacity - avail);
		for(int i = 0; i < 4; i++){
			page[i] = bv[i];
		}
		page[4] = xticType;
		return page;
	}

	/**
	 * Every Java platform supports UTF-8, so the default-charset fallback below does not run in
	 * practice.
	 */
	private byte[] getUTF8Bytes(String string){
        byte[] base = null;
        try{
            base = string.getBytes("UTF-8");
        }catch(UnsupportedEncodingException e){
            // The fallback switches later headers to mode 0 capacity and type.
            base = string.getBytes();
            xticmode = 0;
        }
        return base;
    }

	/**
	 * Writes page k of each kind as a pair of blocks, compressed XTIN page at block 2k and XTIC
	 * page at block 2k+1, which is the layout loadXTINPage and loadXTICPage read when interleaving
	 * is set.
	 */
	void flushInterleavingToStream() throws IOException {
		byte[] page = null;
		byte[] block = null;
		byte[] emptyPage = new byte[BUFSIZE];
		int maxKey4XTIN = getMaxKey(XTIN_STREAM);
		int maxKey4XTIC = getMaxKey(XTIC_STREAM);

		// Missing page numbers become zero-filled blocks so the pairs stay aligned.
		for(int pageid = 0; ;pageid++){
			page = xtin.get(pageid);
			if(page == null){
                page = emptyPage;
            }else{
				page = XTICompressor.compressXTINPage(page, pageid);
			}
			flushBuffer(page, BUFSIZE);

			block = xtic.get(pageid);
			if(block == null){
				block = emptyPage;
			}
			flushBuffer(block, BUFSIZE);

			// The loop ends after both kinds have reached their highest page number; an empty map
			// makes getMaxKey throw before the loop starts.
			if(pageid >= maxKey4XTIN && pageid >= maxKey4XTIC){
				break;
			}
		}
	}
    /**
     *The flushToStream method transfers the xtin and xtic pages from memory
     *to the stream.
     *
     *@exception IOException
      */

	void flushToStream() throws IOException{
		// Interleaving takes priority over the mode flags.
		if(isInterleaving){
			flushInterleavingToStream();
			return;
		}
        
        if(twofilemode){
            flushToStreamInTwoFileMode();
        }else{
            flushToStreamInOtherMode();
        }
    }
    
    private void flushToStreamInTwoFileMode()throws IOException{
        xtinstream.flushAllPagesInMemory();

        xticstream.flushAllPagesInMemory();
    }

	/**
	 * Child streams are closed before this stream's own resources.
	 */
	public void close(){
		if(twofilemode){
		  if(xtinstream != null){
		      xtinstream.close();
          }
          if(xticstream != null){
              xticstream.close();
          }
        }
        super.close();
	}
    
    /**
     * Writes every XTIN page from 0 to the highest key as two blocks, then every XTIC page as one
     * block; loadXTICPage finds XTIC page n at block totalXTINPages*2+n.
     */
    private void flushToStreamInOtherMode()throws IOException{
        byte[] buffer = new byte[BUFSIZE];
        byte[] page = null;
        byte[] emptyPage = new byte[8192];
        
        int maxKey = getMaxKey(XTIN_STREAM);
        
        for(int i = 0; i <= maxKey; i++){
            page = xtin.get(i);
            if(page == null){
                page = emptyPage;
            }

            flushBuffer(page, BUFSIZE);
            
            // The second block of an XTIN page is its upper half, starting BUFSIZE bytes into the
            // page.
            System.arraycopy(page, BUFSIZE, buffer, 0, BUFSIZE);
            flushBuffer(buffer, BUFSIZE);
        }
        
        maxKey = getMaxKey(XTIC_STREAM);
        
        for(int i = 0; i <= maxKey; i++){
            page = xtic.get(i);
            if(page == null){
                page = emptyPage;
            }
            flushBuffer(page, BUFSIZE);
        }
    }

	/**
	 * Returns the highest page number present; an empty map makes keys.get(-1) throw
	 * IndexOutOfBoundsException.
	 */
	private int getMaxKey(int streamid){
		int max = 0;
		Set<Integer> ks = null;
		if(streamid == XTIN_STREAM){
		   ks = xtin.keySet();
        }else{
            ks = xtic.keySet();
        }
		ArrayList<Integer> keys = new ArrayList<Integer>(ks);
		Collections.sort(keys);
		max = keys.get(keys.size() - 1);
		return max;
	}

    /**
     * @hidden
     *The readXTINPageData method reads the block of memory allocated from the
     * specified address and return the contents of the memory
     *@param xtinstream,pageNumber,isWrite
     *@return  byte[]
     */

    private byte[] readXTINPageData(XTIStream xtinstream, int pageNumber, boolean isWrite){

       // Same placement and growth steps as getXTINPageData, used on the read path.
       byte[] data;

       if(pageNumber >= xtinstream.xtinPagesSize){
           int[] temp = xtinstream.xtinPages;
           xtinstream.xtinPages = new int[xtinstream.xtinPagesSize + 1024];
           System.arraycopy(temp, 0, xtinstream.xtinPages, 0, xtinstream.xtinPagesSize);
           xtinstream.xtinPagesSize += 1024;
       }
       
       int tempAddress = xtinstream.xtinPages[pageNumber];

	   if(pageNumber == 0){ // for global page 0
		  if(xtinstream.maxPageId == 0){
			 xtinstream.maxPageId = xtinstream.maxPageId + 2;
		  }
		  data = xtinstream.load(0, XTIN_PAGE_SIZE, isWrite);
		  return data;
	   }
	
	   if(tempAddress == 0){
          tempAddress = xtinstream.maxPageId;
          xtinstream.xtinPages[pageNumber] = tempAddress;
          xtinstream.maxPageId = xtinstream.maxPageId + 2;
       }
    
        data = xtinstream.load(tempAddress, XTIN_PAGE_SIZE, isWrite);
        return data;
    }

    /**
     * readXTINPage method gets the contents of a specified page
     * @param pageNumber,isWrite
     *@return byte[]
      */
    byte[] readXTINPage(int pageNumber, boolean isWrite){
		// Default mode loads a missing page from this stream into the map, always passing true as
		// the write flag.
		byte[] data;
		if(scratchMode){
            data = readXTINPageData(this, pageNumber, isWrite);
		}else
		if(twofilemode){
           data = readXTINPageData(xtinstream, pageNumber, isWrite);
        }else{
        	if(!xtin.containsKey(pageNumber)){
				loadXTINPage(pageNumber, true);
		   	}
		   data = xtin.get(pageNumber);
		}
		return data;
    }

    /**
     * @hidden
     *The readXTICPage method reads the content starting at the page with
     * the specified number
     *@param pageNumber,isWrite
     *@return byte[]
      */
    byte[] readXTICPage(int pageNumber , boolean isWrite){
		return getAllBytesFromStartPageNum(pageNumber, isWrite);
    }

    /**
     * A value may span several XTIC pages: pages are read while the one before is marked full,
     * then joined as the whole first page, header included, followed by each later page's data
     * area without its 5-byte header.
     */
    private byte[] getAllBytesFromStartPageNum(int pageNumber, boolean isWrite){
		int page_count = 0;
		byte[] base4page = getXTICBytes(pageNumber, isWrite);// the first page!

		// A page that is not full is returned as is, not copied.
		if(!needReadNextXTICPage(base4page, pageNumber)){
          return base4page;
        }
        
		byte[][] base4pages = addByteArray2Bytes(base4page, null);
		page_count = 1;

		while(needReadNextXTICPage(base4pages[page_count-1], pageNumber)){
            pageNumber++;
            base4page = getXTICBytes(pageNumber,isWrite);
            base4pages = addByteArray2Bytes(base4page, base4pages);
            page_count++;
        }

		// The buffer is 4096 bytes per page read; later pages are packed right after the first
		// page's 4096 bytes.
		byte[] pagebuf = new byte[page_count * 4096];
				
		for(int i = 0; i < page_count; i++){
            if(i == 0){
                System.arraycopy(base4pages[i], 0, pagebuf, 0, 4096);
            }else{
                System.arraycopy(base4pages[i], 5, pagebuf, 4096 + 
					(i - 1) * XTIUtil.getXTICSizePerPage(xticmode), 
                                XTIUtil.getXTICSizePerPage(xticmode));
            }
        }
		return pagebuf;
    }

    /**
     * Scratch and two-file modes go through page placement; default mode loads from this stream on
     * first access.
     */
    private byte[] getXTICBytes(int key, boolean isWrite){
        byte[] base4page = null;
        if(scratchMode || twofilemode){
            base4page = getXTICPageNumber(key, isWrite);
        }else{
            if(!xtic.containsKey(key)){
                loadXTICPage(key,isWrite);
            }
            base4page = xtic.get(key);
        }
        return base4page;
    }

	/**
	 * A page counts as continued if it lies in the forced-full range, or if its stored header int
	 * equals the per-page data size for the current mode.
	 */
	private boolean needReadNextXTICPage(byte[] base4page, int pageNumber){
		if(pageNumber >= zeroAvailByteStartPageNum &&
		 pageNumber <= zeroAvailByteEndPageNum){
			return true;
		}
		int availSize = XTIUtil.byteArrayToInt(base4page, 0);
		if(XTIUtil.getXTICSizePerPage(xticmode) - availSize == 0){
            return true;
        }
		return false;
	}

	/**
	 * Returns a new array with each page copied into a 4096-byte row and the new page appended
	 * last, so callers must replace their reference.
	 */
	private byte[][] addByteArray2Bytes(byte[] base4page, byte[][] base4pages){
		byte[][] container = null;
		if(base4pages != null){
           int size = base4pages.length;
		
		   container = new byte[size+1][4096];
		
		   for(int i = 0; i < size+1-1; i++){
              System.arraycopy(base4pages[i], 0, container[i], 0, 4096);
		   }
	       System.arraycopy(base4page, 0, container[size+1-1], 0, 4096);
		   return container;
        }else{
            container = new byte[1][4096];
            System.arraycopy(base4page, 0, container[0], 0, 4096);
            return container;
        }
	}

    /**
     * @hidden
     *The loadXTINPage method loads the page at specified position and
     * stores it in xtin
     *@param page
     *@return byte[]
      */
    private byte[] loadXTINPage(int page, boolean isWrite){
		// XTIN page n comes from block 2n, and in the non-interleaved layout also from block 2n+1.
		byte[] pagebuf = null, base00 = null, base01 = null;
		if(isInterleaving){
			// Interleaved layout holds one compressed block per XTIN page, which is expanded here.
			pagebuf = XTIDecompressor.uncompressXTINPage(
			  load(page * 2, isWrite), page);
		}else{
			// Non-interleaved layout joins two consecutive blocks into one 8192-byte page.
			base00 = load(page * 2, isWrite);
			base01 = load(page * 2 + 1, isWrite);
			pagebuf = new byte[8192];
			System.arraycopy(base00, 0, pagebuf, 0, BUFSIZE);
			System.arraycopy(base01, 0, pagebuf, BUFSIZE, BUFSIZE);
		}
		xtin.put(page, pagebuf);
		return pagebuf;
    }
		
	/**
	 * Must equal the number of XTIN pages written before XTIC pages are read in the
	 * non-interleaved layout, since it sets where XTIC blocks begin.
	 */
	void setTotalXTINPages(int i){
		totalXTINPages = i;
	}

	boolean isInterleaving(){
		return isInterleaving;
	}

	/**
	 * Changes the block layout used by flushToStream, loadXTINPage and loadXTICPage, so it has to
	 * match the layout the data was written with.
	 */
	void setInterleaving(boolean is){
		isInterleaving = is;
	}

    /**
     * The loaded block is cached in xtic, so later reads of the page skip the stream.
     */
    private byte[] loadXTICPage(int pageNumber, boolean isWrite){
		byte[] base;
		if(isInterleaving){
			base = load(pageNumber * 2 + 1, isWrite);// xtic pages interleaved with xtin pages
		}else{
			base = load(totalXTINPages * 2 + pageNumber, isWrite);// xtic pages follow all xtin pages
		}
		xtic.put(pageNumber, base);
		return base;
	}
	
}
