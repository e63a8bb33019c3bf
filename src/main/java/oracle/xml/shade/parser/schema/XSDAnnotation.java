/*
 * Collects the parts of a schema annotation: XMLElement entries added as application or user
 * information, and XMLAttr attributes. Each list is created on its first add, and one free Object
 * slot is kept for callers; isNodeType answers true only for code 8.
 */
package oracle.xml.shade.parser.schema;

import java.util.ArrayList;
import java.util.Vector;

import oracle.xml.shade.parser.v2.XMLAttr;
import oracle.xml.shade.parser.v2.XMLElement;

public class XSDAnnotation implements XSDComponent
{
    ArrayList appInfo;
    ArrayList userInfo;
    ArrayList attributes;

    Object obj; // Variable which user can use to store whatever he wants

    public void setObject(Object anObj) {
        obj = anObj;
    }

    public Object getObject() {
        return obj;
    }

    /**
     * Each getter returns a new Vector copy of its list, or null rather than an empty Vector when
     * nothing was added.
     */
    public Vector getApplicationInformation() {
        if (appInfo == null) return null;
        return new Vector(appInfo);
    }

    public Vector getUserInformation() {
        if (userInfo == null) return null;
        return new Vector(userInfo);
    }

    public Vector getAttributes() {
        if (attributes == null) return null;
        return new Vector(attributes);
    }

    @Override
    public boolean isNodeType(int type) {
        if (type == 8) return true;
        return false;
    }

    void addUserInfo(XMLElement elem) {
       if (userInfo == null) userInfo = new ArrayList(4);
       userInfo.add(elem);
    }

    public void addAppInfo(XMLElement elem) {
       if (appInfo == null) appInfo = new ArrayList(4);
       appInfo.add(elem);
    }

    void addAttribute(XMLAttr attr) {
        if (attributes == null) attributes = new ArrayList(4);
        attributes.add(attr);
    }

}
