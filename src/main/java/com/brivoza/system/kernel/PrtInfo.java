package com.brivoza.system.kernel;

import com.brivoza.base.util.XmlDocument;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;

import javax.xml.shade.transform.TransformerException;

import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.NodeList;
import org.xml.shade.sax.InputSource;
import org.xml.shade.sax.SAXException;

/**
 * Printer information, written to the kernel stream format and exchanged as XML.
 */
public class PrtInfo implements DSInterface, Serializable
{
    //Begin definition for field: szPrinter - Printer 
    String szPrinter;

    //Begin definition for field: szPaperType - Paper Type 
    String szPaperType;

    //Begin definition for field: cPad - Padding 
    byte cPad;

    //Begin definition for field: szPDLProgram - PDL Program 
    String szPDLProgram;

    //Begin definition for field: szPad - Padding 
    String szPad;

    //Begin definition for field: zPrinterFlags - Printer Flags 
    int zPrinterFlags;

    //Begin definition for field: ulPageSize - Page Size 
    int ulPageSize;

    //Begin definition for field: ulPageWidth - Page Width 
    int ulPageWidth;

    //Begin definition for field: ulPageHeight - Page Height 
    int ulPageHeight;

    //Begin definition for field: ulCPI - Characters per Inch 
    int ulCPI;

    //Begin definition for field: ulLPI - Lines per Inch 
    int ulLPI;

    //Begin definition for field: ulCPP - Characters per Page 
    int ulCPP;

    //Begin definition for field: ulLPP - Lines per Page 
    int ulLPP;

    //Begin definition for field: ulNumberOfCopies - Number of Copies 
    int ulNumberOfCopies;

    //Begin definition for field: ulPaperSource - Paper Source 
    int ulPaperSource;

    //Begin definition for field: ulOrientation - Orientation 
    int ulOrientation;

    //Begin definition for field: ulPrintQuality - Print Quality 
    int ulPrintQuality;

    //Begin definition for field: ulDuplex - Duplex 
    int ulDuplex;

    //Begin definition for field: ulNumPages - Number of Pages 
    int ulNumPages;

    //Begin definition for field: szDelimitedExtension - Delimited Extension 
    String szDelimitedExtension;

    //Begin definition for field: szPhysical - Physical Function 
    String szPhysical;

    //Begin definition for field: szModel - Model Name 
    String szModel;

    //Begin definition for field: cPad1 - Padding 
    byte cPad1;

    //Begin definition for field: szLocation - Location 
    String szLocation;

    //Begin definition for field: cPad2 - Padding
    byte cPad2;

    //Begin definition for field: szPrinterPaperType - Windows Paper Type
    String szPrinterPaperType;

    //Begin definition for field: cPad3 - Padding
    byte cPad3;

    //Begin definition for field: szOSAInterfaceName - OSA Interface Name
    String szOSAInterfaceName;

    //Begin definition for field: szUnused
    String szUnused;

    //Variable length variable
    int ulVarLen;

    /**
     * These constants are not referenced anywhere in this file.
     */
    public static final String JDE_SPECIAL_FORM = "*JDE*CUSTOM";
    public static final int PF_CUSTOM_PGSZ = 255;
    public static final int DMPAPER_USER = 256;

    /**
     * The XML document is transient, so it is not carried across Java serialization. It is rebuilt
     * by toXML or filled by the stream constructor.
     */
    private transient Document m_xDoc = null;

    /**
     * Returns Printer Name
     * @return String
     */
    public String getPrinterName()
    {
        return szPrinter;
    }

    /**
     * Returns Number of Copies
     * @return int
     */
    public int getNumberOfCopies()
    {
        return ulNumberOfCopies;
    }

    /**
     * Returns Specifies orientation
     * @return int
     */
    public int getOrientation()
    {
        return ulOrientation; // Specifies orientation
    }

    /**
     * Returns Paper source
     * @return int
     */
    public int getPaperSource()
    {
        return ulPaperSource; // Paper source
    }

    /**
     * Returns pageWidth
     * @return int
     */
    public int getPageWidth()
    {
        return ulPageWidth;
    }

    /**
     * Returns pageHeight
     * @return int
     */
    public int getPageHeight()
    {
        return ulPageHeight;
    }

    /**
     * Returns Printer Flags.
     * @return int
     */
    public int getPrinterFlags()
    {
        return zPrinterFlags;
    }

    /**
     * Returns the windows paper type
     * @return String
     */
    public String getPaperType()
    {
        return szPrinterPaperType;
    }

    /**
     * Returns the OSA interface name for the printer.
     * @return OSA interface name for the printer.
     */
    public String getOSAInterfaceName()
    {
        return szOSAInterfaceName;
    }

    /**
     * Sets the Printer Name
     * @param szPrinter
     */
    public void setPrinterName(String szPrinter)
    {
        this.szPrinter = szPrinter;
    }

    /**
     * Sets the Model Name
     * @param szModel
     */
    public void setModelName(String szModel)
    {
        this.szModel = szModel;
    }

    /**
     * Sets the Number of Copies
     * @param ulNumberOfCopies
     */
    public void setNumberOfCopies(int ulNumberOfCopies)
    {
        this.ulNumberOfCopies = ulNumberOfCopies;
    }

    /**
     * Sets the orientation
     * @param ulOrientation
     */
    public void setOrientation(int ulOrientation)
    {
        this.ulOrientation = ulOrientation;
    }

    /**
     * Sets the paper source
     * @param ulPaperSource
     */
    public void setPaperSource(int ulPaperSource)
    {
        this.ulPaperSource = ulPaperSource;
    }

    /**
     * Sets the Printer Flags
     * @param zPrinterFlags
     */
    public void setPrinterFlags(int zPrinterFlags)
    {
        this.zPrinterFlags = zPrinterFlags;
    }

    /**
     * Sets the pageWidth
     * @param ulPageWidth
     */
    public void setPageWidth(int ulPageWidth)
    {
        this.ulPageWidth = ulPageWidth;
    }

    /**
     * Sets the pageHeight
     * @param ulPageHeight
     */
    public void setPageHeight(int ulPageHeight)
    {
        this.ulPageHeight = ulPageHeight;
    }

    public void setPhysical(String szPhysical)
    {
        this.szPhysical = szPhysical;
    }

    public void setLocation(String szLocation)
    {
        this.szLocation = szLocation;
    }

    /**
     * Sets the OSA interface name for the printer.
     */
    public void setOSAInterfaceName(String szOSAInterfaceName)
    {
        this.szOSAInterfaceName = szOSAInterfaceName;
    }

    /**
     * Sets the paper type (i.e. bond, paper etc.)
     * @param szPaperType
     */
    public void setPaperType(String szPaperType)
    {
        this.szPaperType = szPaperType;
    }

    /**
     * Sets the windows paper type 
     * @param szPrinterPaperType
     */
    public void setPrinterPaperType(String szPrinterPaperType)
    {
        this.szPrinterPaperType = szPrinterPaperType;
    }

    /**
     * Sets the PDL program name
     * @param szPDLProgram
     */
    public void setProgramName(String szPDLProgram)
    {
        this.szPDLProgram = szPDLProgram;
    }

    public PrtInfo()
    {
        // Every string starts as "" rather than null, so flatten and toString never see null
        // values from a default object.
        szPrinter = "";
        szPaperType = "";
        cPad = 0;
        szPDLProgram = "";
        szPad = "";
        ulNumberOfCopies = 1;
        szDelimitedExtension = "";
        szPhysical = "";
        szModel = "";
        cPad1 = 0;
        szLocation = "";
        cPad2 = 0;
        szPrinterPaperType = "";
        cPad3 = 0;
        szOSAInterfaceName = "";
        szUnused = "";
        // The defaults are orientation 2 (landscape), paper source 1 and one copy. They match the
        // fallbacks in the detailed constructor.
        ulOrientation = 2;
        ulPaperSource = 1;
    }

    /**
     * Creates printer information for the given printer, optionally on a network share.
     */
    public PrtInfo
        (
        String inPrinter,
        int printerFlags,
        int pageSize,
        int pageWidth,
        int pageHeight,
        int numberOfCopies,
        int orientation,
        int paperSource,
        String shareName)
    {
        this();

        // A share is added only when both names are non-empty. For example, printer "srv" with
        // share "P1" produces \\srv\P1.
        if ((inPrinter != null) && (inPrinter.length() > 0) && (shareName != null) && (shareName.length() > 0))
        {
            //Add the "\\" to support networked access i.e. if system's printers are listed under share name like "\\XXXXXX\PrinterName"
            this.szPrinter = "\\\\" + inPrinter + "\\" + shareName;
        }
        else if ((inPrinter != null) && (inPrinter.length() > 0))
        {
            this.szPrinter = inPrinter;
        }
        else
        {
            this.szPrinter = "";
        }

        this.zPrinterFlags = printerFlags;
        this.ulPageSize = pageSize;
        this.ulPageWidth = pageWidth;
        this.ulPageHeight = pageHeight;
        this.ulNumberOfCopies = numberOfCopies;

        // Portrait (1) & Landscape (2) are the only supported orientations
        //   Set it to Landscape as default
        if ((orientation == 1) || (orientation == 2))
        {
            this.ulOrientation = orientation;
        }
        else
        {
            this.ulOrientation = 2;
        }

        // Set it to Only Tray (1) as default
        if ((paperSource == 0) || (paperSource < 0))
        {
            this.ulPaperSource = 1;
        }
        else
        {
            this.ulPaperSource = paperSource;
        }
    }

    /**
     * Creates printer information from its XML representation.
     */
    public PrtInfo(ByteArrayInputStream aStream)
    {
        this();

        InputSource is = null;

        // A null stream leaves the InputSource null. What createXmlDocument then does decides
        // whether the catch blocks are reached.
        if (aStream != null)
        {
            is = new InputSource(aStream);
            is.setEncoding("UTF-8");
        }

        try
        {
            m_xDoc = XmlDocument.createXmlDocument(is, false);
        }
        catch (IOException ioe)
        {
            // A read or parse failure is ignored, and the object keeps the defaults set by this().
            return;
        }
        catch (SAXException se)
        {
            return;
        }

        parseXML();
    }

    /**
     * Serialize method for the PrtInfo class.
     * 
     * Writes the PrtInfo to the JdeOutputStream
     * 
     * @see com.brivoza.system.lib.JdeOutputStream
     */
    public void flatten(JdeOutputStream outputStream) throws IOException
    {
        // Field order and pad widths must match getFormatString exactly. Reordering or resizing
        // any field breaks the stream layout. For example, "c256" corresponds to a string padded
        // to 256.
        outputStream.writeInt(ulVarLen);
        outputStream.writeUnicodeStringPad(szPrinter, 256);
        outputStream.writeUnicodeStringPad(szPaperType, 31);
        // Each pad byte is written twice, which gives the "cc" pairs in the format string.
        outputStream.writeByte(cPad);
        outputStream.writeByte(cPad);
        outputStream.writeUnicodeStringPad(szPDLProgram, 11);
        outputStream.writeUnicodeStringPad(szPad, 5);
        outputStream.writeInt(zPrinterFlags);
        outputStream.writeInt(ulPageSize);
        outputStream.writeInt(ulPageWidth);
        outputStream.writeInt(ulPageHeight);
        outputStream.writeInt(ulCPI);
        outputStream.writeInt(ulLPI);
        outputStream.writeInt(ulCPP);
        outputStream.writeInt(ulLPP);
        outputStream.writeInt(ulNumberOfCopies);
        outputStream.writeInt(ulPaperSource);
        outputStream.writeInt(ulOrientation);
        outputStream.writeInt(ulPrintQuality);
        outputStream.writeInt(ulDuplex);
        outputStream.writeInt(ulNumPages);

        outputStream.writeUnicodeStringPad(szDelimitedExtension, 8);
        outputStream.writeUnicodeStringPad(szPhysical, 256);
        outputStream.writeUnicodeStringPad(szModel, 31);
        outputStream.writeByte(cPad1);
        outputStream.writeByte(cPad1);
        outputStream.writeUnicodeStringPad(szLocation, 31);
        outputStream.writeByte(cPad2);
        outputStream.writeByte(cPad2);
        outputStream.writeUnicodeStringPad(szPrinterPaperType, 31);
        outputStream.writeByte(cPad3);
        outputStream.writeByte(cPad3);
        outputStream.writeUnicodeStringPad(szOSAInterfaceName, 11);
        outputStream.writeUnicodeStringPad(szUnused, 29);
    }


    /**
     * Nothing is read back from the stream, so a flattened object cannot be restored through this
     * method.
     */
    public void inflate(JdeInputStream stream) throws IOException {/*nothing here*/}
        
        

    /**
     * Returns the flatten format string for this object
     *
     * @return the flatten format string for this object
     */
    public String getFormatString()
    {
        // The letters map to the writes in flatten: l is an int, cN is a padded string of N, and c
        // is one byte. The 14 l's after c5 are zPrinterFlags through ulNumPages.
        return "lc256c31cc11c5llllllllllllllc8c256c31cc31cc31cc11c29";
    }

    private void parseXML()
    {
        Element theElement = m_xDoc.getDocumentElement();

        if (theElement == null)
        {
            return;
        }

        NodeList entries = theElement.getChildNodes();

        if (entries != null)
        {
            // Every child node is visited, including whitespace text nodes. Those have no first
            // child and no matching name, so they are ignored.
            for (int i = 0; i < entries.getLength(); i++)
            {
                org.w3c.shade.dom.Node entry = entries.item(i);

                String lName = "";

                if (null != entry)
                {
                    readDataMembersfromXMLDoc(entry);
                }
            }
        }
    }

    /**
     * Only the value of the first child is read. An empty element therefore leaves its field
     * unchanged. Element names are matched without regard to case.
     */
    private void readDataMembersfromXMLDoc(Node node)
    {
        String nodeName = node.getNodeName();
        String nodeValue = node.getNodeValue();

        Node nameNode = node.getFirstChild();
        if(null != nameNode)
        {
            String pName = nameNode.getNodeValue();
            if("szPrinter".equalsIgnoreCase(nodeName))
            {
                szPrinter = pName;
            }
            else if("szPaperType".equalsIgnoreCase(nodeName))
            {
                szPaperType = pName;
            }
            else if("szPDLProgram".equalsIgnoreCase(nodeName))
            {
                szPDLProgram = pName;
            }
            else if("szPhysical".equalsIgnoreCase(nodeName))
            {
                szPhysical = pName;
            }
            else if("szLocation".equalsIgnoreCase(nodeName))
            {
                szLocation = pName;
            }
            else if("szPrinterPaperType".equalsIgnoreCase(nodeName))
            {
                szPrinterPaperType = pName;
            }
            else if("szOSAInterfaceName".equalsIgnoreCase(nodeName))
            {
                szOSAInterfaceName = pName;
            }
            else if("zPrinterFlags".equalsIgnoreCase(nodeName))
            {
                // A non-numeric value throws NumberFormatException, which is not caught here or in
                // the constructor.
                zPrinterFlags = new Integer(pName).intValue();
            }
            else if("ulPageSize".equalsIgnoreCase(nodeName))
            {
                ulPageSize = new Integer(pName).intValue();
            }
            else if("ulNumberOfCopies".equalsIgnoreCase(nodeName))
            {
                ulNumberOfCopies = new Integer(pName).intValue();
            }
            else if("ulPaperSource".equalsIgnoreCase(nodeName))
            {
                ulPaperSource = new Integer(pName).intValue();
            }
            else if("ulOrientation".equalsIgnoreCase(nodeName))
            {
                // Unlike the detailed constructor, this applies no range check, so any orientation
                // or paper source read from XML is accepted.
                ulOrientation = new Integer(pName).intValue();
            }
        }
    }

    /**
     * This writes back "" into any string field that is null, so calling toXML changes the object
     * itself. Only a subset of fields is emitted: page width, height and duplex are left out.
     */
    private void createNewXMLDoc(String reportName, String version)
    {
        m_xDoc = XmlDocument.createXmlDocument();
        m_xDoc.appendChild(m_xDoc.createElement("prtinfo"));
        Element theElement = m_xDoc.getDocumentElement();

        // OWVersion
        Element host = m_xDoc.createElement("owversion");
        // This tag always carries the same fixed value, whatever the actual running system is.
        host.appendChild(m_xDoc.createTextNode("Xe_SP18"));
        theElement.appendChild(host);

        // report name
        host = m_xDoc.createElement("reportname");
        Node Name = m_xDoc.createTextNode(reportName);
        host.appendChild(Name);
        theElement.appendChild(host);

        // version name
        host = m_xDoc.createElement("versionname");
        Name = m_xDoc.createTextNode(version);
        host.appendChild(Name);
        theElement.appendChild(host);

        // szPrinter
        if (szPrinter == null)
        {
            szPrinter = "";
        }

        host = m_xDoc.createElement("szPrinter");
        Name = m_xDoc.createTextNode(szPrinter);
        host.appendChild(Name);
        theElement.appendChild(host);

        // szPaperType
        if (szPaperType == null)
        {
            szPaperType = "";
        }

        host = m_xDoc.createElement("szPaperType");
        Name = m_xDoc.createTextNode(szPaperType);
        host.appendChild(Name);
        theElement.appendChild(host);

        // szPDLProgram
        host = m_xDoc.createElement("szPDLProgram");
        if (szPDLProgram == null)
        {
            szPDLProgram = "";
        }

        Name = m_xDoc.createTextNode(szPDLProgram);
        host.appendChild(Name);
        theElement.appendChild(host);

        // szPhysical
        if (szPhysical == null)
        {
            szPhysical = "";
        }

        host = m_xDoc.createElement("szPhysical");
        Name = m_xDoc.createTextNode(szPhysical);
        host.appendChild(Name);
        theElement.appendChild(host);

        // szLocation
        if (szLocation == null)
        {
            szLocation = "";
        }

        host = m_xDoc.createElement("szLocation");
        Name = m_xDoc.createTextNode(szLocation);
        host.appendChild(Name);
        theElement.appendChild(host);

        // szPrinterPaperType
        if (szPrinterPaperType == null)
        {
            szPrinterPaperType = "";
        }

        host = m_xDoc.createElement("szPrinterPaperType");
        Name = m_xDoc.createTextNode(szPrinterPaperType);
        host.appendChild(Name);
        theElement.appendChild(host);

        // szOSAInterfaceName
        if (szOSAInterfaceName == null)
        {
            szOSAInterfaceName = "";
        }

        host = m_xDoc.createElement("szOSAInterfaceName");
        Name = m_xDoc.createTextNode(szOSAInterfaceName);
        host.appendChild(Name);
        theElement.appendChild(host);

        // zPrinterFlags
        host = m_xDoc.createElement("zPrinterFlags");
        String tempStr = "" + zPrinterFlags;
        Name = m_xDoc.createTextNode(tempStr);
        host.appendChild(Name);
        theElement.appendChild(host);

        // ulPageSize
        host = m_xDoc.createElement("ulPageSize");
        tempStr = "" + ulPageSize;
        Name = m_xDoc.createTextNode(tempStr);
        host.appendChild(Name);
        theElement.appendChild(host);

        // ulNumberOfCopies
        host = m_xDoc.createElement("ulNumberOfCopies");
        tempStr = Integer.toString(ulNumberOfCopies);
        Name = m_xDoc.createTextNode(tempStr);
        host.appendChild(Name);
        theElement.appendChild(host);

        // ulPaperSource
        host = m_xDoc.createElement("ulPaperSource");
        tempStr = "" + ulPaperSource;
        Name = m_xDoc.createTextNode(tempStr);
        host.appendChild(Name);
        theElement.appendChild(host);

        // ulOrientation
        host = m_xDoc.createElement("ulOrientation");
        tempStr = "" + ulOrientation;
        Name = m_xDoc.createTextNode(tempStr);
        host.appendChild(Name);
        theElement.appendChild(host);
    }

    public ByteArrayOutputStream toXML(String reportName, String version)
    {
        BufferedWriter bw = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // This replaces any document read by the stream constructor.
        createNewXMLDoc(reportName, version);

        if(null != m_xDoc)
        {
            try
            {
                bw = new BufferedWriter(new OutputStreamWriter(bos, "UTF-8"));
                // The BufferedWriter is never flushed or closed here. Whether bos receives
                // everything depends on XmlDocument.write.
                XmlDocument.write(m_xDoc, bw);
            }
            catch(IOException ioe)
            {
                // On a write error the stream is still returned, possibly empty or partially
                // written.
                System.err.println(ioe);
            }
            catch(TransformerException te)
            {
                System.err.println(te);
            }
        }

        return bos;
    }

    public String toString()
    {
        StringBuffer theString = new StringBuffer(200);

        theString.append(szPrinter);
        theString.append(" | ");
        theString.append(szPaperType);
        theString.append(" | ");
        theString.append(szPDLProgram);
        theString.append(" | ");
        theString.append(zPrinterFlags);
        theString.append(" | ");
        theString.append(ulPageSize);
        theString.append(" | ");
        theString.append(ulPageWidth);
        theString.append(" | ");
        theString.append(ulPageHeight);
        theString.append(" | ");
        theString.append(ulCPI);
        theString.append(" | ");
        theString.append(ulLPI);
        theString.append(" | ");
        theString.append(ulCPP);
        theString.append(" | ");
        theString.append(ulLPP);
        theString.append(" | ");
        theString.append(ulNumberOfCopies);
        theString.append(" | ");
        theString.append(ulPaperSource);
        theString.append(" | ");
        theString.append(ulOrientation);
        theString.append(" | ");
        theString.append(ulPrintQuality);
        theString.append(" | ");
        theString.append(ulDuplex);
        theString.append(" | ");
        theString.append(ulNumPages);
        theString.append(" | ");
        theString.append(szDelimitedExtension);
        theString.append(" | ");
        theString.append(szPhysical);
        theString.append(" | ");
        theString.append(szModel);
        theString.append(" | ");
        theString.append(szLocation);
        theString.append(" | ");
        theString.append(szPrinterPaperType);
        theString.append(" | ");
        theString.append(szOSAInterfaceName);

        return theString.toString();
    }

    /**
     * setItem
     */
    public void setItem(int i, Object obj)
    {/*nothing here*/
    }
        
        

    /**
     * getItem
     */
    public Object getItem(int i)
    {
        return null;
    }

    /**
     * setItemWithID
     */

    public void setItemWithID(int i, Object obj)
    {
        // Do nothing
    }

    /**
     * getItemWithID
     */
    public Object getItemWithID(int i)
    {
        return null;
    }

    public int getDuplex()
    {
        return ulDuplex;
    }

    public void setDuplex(int newDuplex)
    {
        ulDuplex = newDuplex;
    }
    
}
