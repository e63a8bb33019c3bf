/*
 * Resolves and calls Java extension functions from XPath by class name and function name, using
 * reflection. getMethod and getConstructor choose exactly one public member whose parameter count
 * and types fit the argument sequences in argsVect, with types tested by XPathSequence.checkType.
 * callMethod, callStaticMethod and callConstructor then convert each sequence with
 * XPathSequence.convertType, invoke the member and store its return value in the result sequence.
 * For instance methods the first entry of argsVect is the target object, so both lookup and call
 * shift argument indexes by one. Hyphenated names are turned into camel case before they are
 * compared, and classes load through the thread's context class loader when it is available.
 */
package oracle.xml.shade.xpath;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.xml.shade.util.FastVector;
import oracle.xml.shade.xqxp.XQException;
import oracle.xml.shade.xqxp.datamodel.OXMLSequence;

class XSLExtFunctions implements XSLExprConstants  {
  
  /**
   * argsVect must hold one more entry than the method has parameters, with entry 0 as the
   * receiver; for a two-parameter method, elements 0 to 2 are read. An exception thrown inside the
   * target becomes error 1044, carrying the method name and the target exception's text, and any
   * other reflection failure becomes 1900 wrapping the cause.
   */
  static void callMethod(Method meth, FastVector argsVect, OXMLSequence result)
    throws XPathException, XQException {

    Class c = meth.getDeclaringClass();
    Class[] paramTypes = meth.getParameterTypes();
    Object[] passedArgs = new Object[paramTypes.length];
    OXMLSequence arg = null;

    // the first argument is the instance the method is invoked on
    Object cObj = XPathSequence.convertType((OXMLSequence)argsVect.elementAt(0), c);

    for(int i=0; i< paramTypes.length; i++){
      passedArgs[i] = XPathSequence.convertType((OXMLSequence)argsVect.elementAt(i+1), paramTypes[i]);
    }
             
    Object retObj;
    try{
      retObj = meth.invoke(cObj, passedArgs);
    }
    catch(InvocationTargetException ite){
      throw new XPathException(1044, meth.getName(),
                               ite.getTargetException().toString());
    }
    catch(Exception e){
      XPathException xee = new XPathException(1900, e.getMessage());
      xee.setException(e);
      throw xee;
    }

    // A null return, which includes any void method, is stored as an empty string so that the
    // caller still receives a value.
    if (retObj != null)
    {   
        XPathSequence.setExtensionValue(result, retObj);
    }
    else
    {
        XPathSequence.setStringValue(result, "");
    }
  }

  /**
   * Static methods have no receiver, so element i of argsVect lines up directly with parameter i.
   */
  static void callStaticMethod(Method smeth, FastVector argsVect, OXMLSequence result)
    throws XPathException, XQException {
    Class[] paramTypes = smeth.getParameterTypes();
    Object[] passedArgs = new Object[paramTypes.length];
    OXMLSequence arg=null;

    for(int i=0; i< paramTypes.length; i++)
    {
      passedArgs[i] = XPathSequence.convertType((OXMLSequence)argsVect.elementAt(i), paramTypes[i]);
    }
   
    Object retObj;

    try{
      retObj = smeth.invoke(null, passedArgs);
    }
    catch(InvocationTargetException ite){
      throw new XPathException(1044, smeth.getName(),
                               ite.getTargetException().toString());
    }
    catch(Exception e){
      XPathException xee = new XPathException(1900, e.getMessage());
      xee.setException(e);
      throw xee;
    }
      
    // Unlike callMethod, a null return leaves result untouched instead of storing an empty string.
    if (retObj != null)
    {   
        XPathSequence.setExtensionValue(result, retObj);
    }
  }

  static void callConstructor(Constructor cons, FastVector argsVect, OXMLSequence result)
    throws XPathException, XQException {
    Class[] paramTypes = cons.getParameterTypes();
    Object[] passedArgs = new Object[paramTypes.length];
    OXMLSequence arg = null;

    for(int i=0; i<paramTypes.length; i++){    
       passedArgs[i] = XPathSequence.convertType((OXMLSequence)argsVect.elementAt(i), paramTypes[i]);
      
    }

    Object retObj;
 
    try{
      retObj = cons.newInstance(passedArgs);
    }
    catch(InvocationTargetException ite){
      // Only the constructor name is reported here; the target exception's text is not carried
      // into the error.
      throw new XPathException(1039, cons.getName());
    }
    catch(Exception e){
      XPathException xee = new XPathException(1900, e.getMessage());
      xee.setException(e);
      throw xee;
    }
     XPathSequence.setExtensionValue(result, retObj);
  }


  /**
   * The class must be public, and 1045 is also raised when it cannot be found. Only public
   * constructors whose arity equals argsVect.size() are candidates, and each argument must pass
   * checkType. A second match throws 1040 at once rather than choosing one, and no match throws
   * 1041.
   */
  static Constructor getConstructor(String cname, FastVector argsVect)
    throws XPathException{
    Class c = null;

    try{
      c = getClass(cname);
      if(!Modifier.isPublic(c.getModifiers())){
       throw new XPathException(1045, cname);
      }
    }
    catch(ClassNotFoundException e){
       throw new XPathException(1045, e.getMessage());
    }  

    try{
      Constructor constList[] = c.getConstructors();
      // Although the array is sized for every constructor, at most one slot is ever filled,
      // because a second match throws.
      Constructor matchCons[] = new Constructor[constList.length];
      int constCount=0;

      for(int i=0; i<constList.length; i++){
        Class[] constParams = constList[i].getParameterTypes();
        if(!Modifier.isPublic(constList[i].getModifiers()))
          continue;
        if(argsVect.size() != constParams.length)
          continue;
 
        boolean passedParams = true;

        for(int j=0; j<constParams.length; j++){
          if(!XPathSequence.checkType((OXMLSequence)argsVect.elementAt(j),constParams[j])){
             passedParams = false;
             break;   
          }
        }

        // more than one matching constructor is ambiguous
        if(passedParams){
          if(constCount==0){
             matchCons[constCount] = constList[i];
             constCount++;
          }
          else{
           throw new XPathException(1040, constList[i].getName());
          }
        }
      }
      
      if(constCount ==0){
        throw new XPathException(1041, cname); 
      }

      return matchCons[0]; 
      
    }
    catch(XPathException xe){
      // Rethrowing here stops the 1040 and 1041 errors from being rewrapped as 1900 by the generic
      // catch below.
      throw xe;
    }
    catch(Exception e){
      XPathException xee = new XPathException(1900, e.getMessage());
      xee.setException(e);
      throw xee;
    }
  }


  /**
   * Candidates are compared against the camel-cased name. For an instance method foo(String),
   * argsVect must hold 2 entries: element 0, the receiver, is not type-checked here, and element 1
   * is checked against String.
   */
  static Method getMethod(String cName, String mName, FastVector argsVect)
    throws XPathException{
    
    Class c=null;
    try{
      c = getClass(cName);
      if(!Modifier.isPublic(c.getModifiers())){
       throw new XPathException(1045, cName);
      }
    }
    catch(ClassNotFoundException e){
       throw new XPathException(1045, e.getMessage());
    }  

    try{
      Method methodList[] = c.getMethods();
      Method matchMethod[] = new Method[methodList.length];
      int methodCount=0;
      
      String javaName = getJavaMethodName(mName);
      
     for(int i=0; i<methodList.length; i++){
        Class[] methodParams;
        int modf;
        modf = methodList[i].getModifiers();
        if(!Modifier.isPublic(modf))
          continue;
 
        if(!methodList[i].getName().equals(javaName))
          continue;

        boolean isStatic;
        isStatic = Modifier.isStatic(modf);
        methodParams = methodList[i].getParameterTypes();
        int len = methodParams.length;
        int j;

        // instance methods take the target object as an extra first argument
        if( ( isStatic && ( argsVect.size() != len ) )
            ||
            ( ! isStatic && ( argsVect.size() != (len + 1 ) ) )
          )
           continue;

        // The offset skips the receiver slot, so parameter j is checked against argsVect element
        // j+1 for instance methods.
        int argsOffset;
        if(isStatic)
          argsOffset = 0;
        else
          argsOffset = 1;
                          

        boolean passedParams = true;
        for(j=0; j<methodParams.length; j++){
          if(!XPathSequence.checkType((OXMLSequence)argsVect.elementAt(j
                                                                  +argsOffset),
                                     methodParams[j])){
             passedParams = false;
             break;   
          }
        }

        // If checkType accepts the same arguments for two overloads, the lookup fails with 1042
        // instead of picking one.
        if(passedParams){
          if(methodCount==0){
             matchMethod[methodCount] = methodList[i];
             methodCount++;
          }
          else{
             throw new XPathException(1042, 
                                      methodList[i].getName());
          }
        }
      }
      
      if(methodCount ==0){
        throw new XPathException(1043, mName); 
      }

      return matchMethod[0]; 
      
    }
    catch(XPathException xe){
      throw xe;
    }
    catch(Exception e){
      XPathException xee = new XPathException(1900, e.getMessage());
      xee.setException(e);
      throw xee;
    }

  }

  /**
   * This is a name-only test that ignores arity and argument types, and "new" is accepted without
   * loading the class at all.
   */
  static boolean checkMethod(String cName, String mName)
    throws XPathException{
    
    // Check for constructor name
    if(mName.equals("new"))
        return true;
        
    Class c=null;
    try{
      c = getClass(cName);
      if(!Modifier.isPublic(c.getModifiers())){
       throw new XPathException(1045, cName);
      }
    }
    catch(ClassNotFoundException e){
       throw new XPathException(1045, e.getMessage());
    }

    try{
      Method methodList[] = c.getMethods();
      mName = getJavaMethodName(mName);
      for(int i=0; i<methodList.length; i++){
        int modf;
        modf = methodList[i].getModifiers();
        if(!Modifier.isPublic(modf))
          continue;
        if(methodList[i].getName().equals(mName)){
          return true;
        }
      }
    }catch(Exception e){
      XPathException xee = new XPathException(1900, e.getMessage());
      xee.setException(e);
      throw xee;
    }
	return false;
  }
    
  // XQuery external method names are separated by '-'
  // For Java methods it should be a camel-case name with
  // the first lowercase letter of each following part capitalised.
  
static String getJavaMethodName(String XQMethodName) 
  {
    
    if (XQMethodName.indexOf('-') == -1) 
    {
       return XQMethodName;
    }

    char[] mNameArray = XQMethodName.toCharArray();
    int length = mNameArray.length;
    int oIndex = 0;
    
    // Copying happens in place, which works because oIndex never passes index. For
    // "get-node-value", each hyphen is dropped and the letter after it is uppercased, giving
    // "getNodeValue". A trailing hyphen is copied as is, so "foo-" stays "foo-". In "a--b" the
    // second hyphen is the character after the first and is not a lowercase letter, so the result
    // is "a-b".
    for(int index = 0; index < length; index++)
    {
       if ((mNameArray[index]=='-') && (index < (length -1)))
       {
         index++;
         if (mNameArray[index] >= 'a' && mNameArray[index] <= 'z')
           mNameArray[oIndex++] = (char)(mNameArray[index] - 'a' + 'A');
         else
           mNameArray[oIndex++] = mNameArray[index];
       }
       else mNameArray[oIndex++] = mNameArray[index];
    }

    return new String(mNameArray, 0, oIndex);
  }

 /**
  * A null context loader shows up as a NullPointerException, and both caught errors fall back to
  * Class.forName, which uses this class's own loader.
  */
 static Class getClass(String className) throws ClassNotFoundException
 {
    Class retClass;
   
    try 
    {
        retClass = Thread.currentThread().getContextClassLoader().loadClass(className);
    }
    catch(NoSuchMethodError  e) 
    {
        retClass = Class.forName(className);
    }
    catch(NullPointerException  e)
    {
        retClass = Class.forName(className);
    }

    return retClass;
 }

}
