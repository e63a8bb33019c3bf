package com.brivoza.base.spec;

import org.w3c.shade.dom.Document;
import org.w3c.shade.dom.Element;

/**
 * Base of the data-structure objects: the members every kind shares, which are the type code of
 * the kind, the EVDT id of its value and the string it is displayed with. The base members are
 * written to XML as child elements of the subclass's element and read back by name.
 */
public abstract class CGenericDSObject
{
    /**
     * Element names of the base members; reading matches them ignoring case, writing always uses
     * this lower case.
     */
    private static final String BASE_TYPE = "type";
    private static final String BASE_IDEVDT = "idevdt";
    private static final String BASE_DISPLAYSTRING = "displaystring";

    private int mType;

    private int mIdEVDT;

    /**
     * Starts empty so toString and writeXMLCDANode have text before any is set; setDisplayString
     * can still store null.
     */
    private String mDisplayString = "";

    protected void setType (int type)
    {
        mType = type;
    }

    public int getIdEVDT ()
    {
        return mIdEVDT;
    }

    protected void setIdEVDT (int idEVDT)
    {
        mIdEVDT = idEVDT;
    }

    protected void setDisplayString (String displayString)
    {
        mDisplayString = displayString;
    }

    /**
     * Takes one base member from an XML child's name and text. Names are matched without regard
     * to case and any other name is ignored; a non-numeric type or EVDT id throws
     * NumberFormatException.
     */
    protected void readBaseMembers (String name, String value)
    {
        if (BASE_TYPE.equalsIgnoreCase (name))
        {
            // White space around the number is dropped before parsing, so " 12 " reads as 12; the
            // display string keeps its spaces.
            setType (Integer.parseInt (value.trim ()));
        }
        else if (BASE_IDEVDT.equalsIgnoreCase (name))
        {
            setIdEVDT (Integer.parseInt (value.trim ()));
        }
        else if (BASE_DISPLAYSTRING.equalsIgnoreCase (name))
        {
            setDisplayString (value);
        }
    }

    /**
     * Appends the base members to ioDOMElem as type, idevdt and displaystring children; a null
     * display string is written as an empty element.
     */
    public void writeXMLCDANode (Document ioDOMDoc, Element ioDOMElem)
    {
        // Written as type, idevdt, displaystring; reading goes by name, so this order does not
        // matter on the way back.
        appendChild (ioDOMDoc, ioDOMElem, BASE_TYPE, Integer.toString (mType));
        appendChild (ioDOMDoc, ioDOMElem, BASE_IDEVDT, Integer.toString (mIdEVDT));
        appendChild (ioDOMDoc, ioDOMElem, BASE_DISPLAYSTRING,
                     mDisplayString == null ? "" : mDisplayString);
    }

    private static void appendChild (Document ioDOMDoc, Element ioDOMElem, String name,
                                     String value)
    {
        Element child = ioDOMDoc.createElement (name);
        child.appendChild (ioDOMDoc.createTextNode (value));
        ioDOMElem.appendChild (child);
    }

    /**
     * Returns the display string.
     */
    public String toString ()
    {
        // Returns null if a null display string was set.
        return mDisplayString;
    }
}
