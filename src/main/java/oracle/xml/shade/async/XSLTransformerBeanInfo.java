/*
 * Supplies JavaBeans introspection data for XSLTransformer: three property descriptors and the
 * bean's icons, each icon loaded by file name when asked for.
 */
package oracle.xml.shade.async;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class XSLTransformerBeanInfo extends SimpleBeanInfo
{
  Class beanClass = XSLTransformer.class;
  String iconColor16x16Filename = "xmltrans16c.gif";
  String iconColor32x32Filename = "xmltrans32c.gif";
  String iconMono16x16Filename  = "xmltrans16m.gif";
  String iconMono32x32Filename  = "xmltrans32m.gif";

  public XSLTransformerBeanInfo()
  {
  }

  @Override
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    try
    {
      // errorStream has only a setter, while id and result have only getters, so a bean tool sees
      // one write-only and two read-only properties.
      PropertyDescriptor prop1    = new PropertyDescriptor("errorStream",  beanClass, null,        "setErrorStream" );
      PropertyDescriptor prop2    = new PropertyDescriptor("id",           beanClass, "getId",     null             );
      PropertyDescriptor prop3    = new PropertyDescriptor("result",       beanClass, "getResult", null             );

      PropertyDescriptor rv[] = { prop1, prop2, prop3 };
      return rv;
    }
    catch (IntrospectionException e){}
    // Reached when any descriptor throws IntrospectionException, for example when a named method
    // is absent; a null array tells the Introspector to fall back to reflection.
    return null;
  }

  @Override
  public Image getIcon(int iconType)
  {
    switch (iconType)
    {
      case BeanInfo.ICON_COLOR_16x16:
        return loadImage( iconColor16x16Filename );
      case BeanInfo.ICON_COLOR_32x32:
        return loadImage( iconColor32x32Filename );
      case BeanInfo.ICON_MONO_16x16:
        return loadImage( iconMono16x16Filename );
      case BeanInfo.ICON_MONO_32x32:
        return loadImage( iconMono32x32Filename );
    }
    // Any other icon type gets no image.
    return null;
  }
}
