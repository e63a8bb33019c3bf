/*
 * Describes DOMBuilder to JavaBeans tools: which properties it exposes, which accessor methods
 * back them, and which icons represent it. getPropertyDescriptors builds one descriptor per
 * property by looking up the named getter and setter on the bean class. A null method name leaves
 * that side absent, so the property is read-only or write-only. getIcon maps each of the four
 * standard icon kinds to an image file that loadImage reads relative to this class.
 */
package oracle.xml.shade.async;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class DOMBuilderBeanInfo extends SimpleBeanInfo
{
    // The Bean's class
    Class beanClass = DOMBuilder.class;

    // The icon file names
    String iconColor16x16Filename = "dombld16c.gif";
    String iconColor32x32Filename = "dombld32c.gif";
    String iconMono16x16Filename  = "dombld16m.gif";
    String iconMono32x32Filename  = "dombld32m.gif";

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    // Each PropertyDescriptor constructor throws IntrospectionException when a named method cannot
    // be found on DOMBuilder. Then no array is built and null is returned, which tells the
    // Introspector to fall back to plain reflection for this bean's properties.
    try
    {
      // baseURL has only a setter, so tools see it as write-only; errorStream, nodeFactory and
      // preserveWhitespace follow the same pattern, while document, id, releaseVersion and result
      // have only getters and are read-only.
      PropertyDescriptor baseURL =new PropertyDescriptor("baseURL",
							      beanClass,
							       null,
							       "setBaseURL" );

      PropertyDescriptor doctype =new PropertyDescriptor("doctype",
							       beanClass,
							       "getDoctype",
							       "setDoctype" );


      PropertyDescriptor document =new PropertyDescriptor("document",
							       beanClass,
							       "getDocument",
							       null );

      PropertyDescriptor errorStream =new PropertyDescriptor("errorStream",
							       beanClass,
							       null,
							       "setErrorStream" );

      PropertyDescriptor id =new PropertyDescriptor("id",
							       beanClass,
							       "getId",
							       null );


      PropertyDescriptor nodeFactory =new PropertyDescriptor("nodeFactory",
							       beanClass,
							       null,
							       "setNodeFactory" );


      PropertyDescriptor preserveWhitespace =new PropertyDescriptor("preserveWhitespace",
							       beanClass,
							       null,
							       "setPreserveWhitespace" );

      PropertyDescriptor releaseVersion =new PropertyDescriptor("releaseVersion",
							       beanClass,
							       "getReleaseVersion",
							       null );


      PropertyDescriptor result =new PropertyDescriptor("result",
							       beanClass,
							       "getResult",
							       null );

      PropertyDescriptor validationMode =new PropertyDescriptor("validationMode",
							       beanClass,
							       "getValidationMode",
							       "setValidationMode" );




	PropertyDescriptor[] pds = new PropertyDescriptor[] {
	baseURL,
	doctype,
	document,
	errorStream,
	errorStream,
	id,
	nodeFactory,
	preserveWhitespace,
	releaseVersion,
	result,
	validationMode
	};

      return pds;
    }
    catch (IntrospectionException ex)
    {
      // should not happen
      return null;
    }
  }

    public Image getIcon(int iconType) {
        switch (iconType) {
        case BeanInfo.ICON_COLOR_16x16:
            return loadImage(iconColor16x16Filename);
        case BeanInfo.ICON_COLOR_32x32:
            return loadImage(iconColor32x32Filename);
        case BeanInfo.ICON_MONO_16x16:
            return loadImage(iconMono16x16Filename);
        case BeanInfo.ICON_MONO_32x32:
            return loadImage(iconMono32x32Filename);
        }
        // Any iconType other than the four constants yields null, meaning no icon; loadImage also
        // returns null when the named file cannot be read.
        return null;
    }

}
