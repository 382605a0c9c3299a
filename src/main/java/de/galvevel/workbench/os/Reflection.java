package de.galvevel.workbench.os;

import java.lang.reflect.Method;

/**
 * The class Reflection provides methods for using the java reflection features.
 *
 */
public class Reflection {

  /////////////////////////////////
  // static methods
  /////////////////////////////////

  /**
   * The method invokeMethodOnClassReturnString creates a new object of the given class name, then invokes the given method (parameter
   * free) on the object and returns the method return value.
   *
   * @param methodName
   *          The name of the method to invoke.
   * @param className
   *          The name of the class for which the method will be invoked.
   * @return The method return value.
   * @throws Exception
   *           Reflection related errors.
   */
  public static String invokeMethodOnClassReturnString (final String methodName, final String className) throws Exception {
    // get the class for the given name
    Class<?> c = Class.forName(className);
    // get the method for the method name (with no parameters)
    Method method = c.getDeclaredMethod(methodName);
    // create a new instance of the class
    Object o = c.getDeclaredConstructor().newInstance();
    // invoke the method on the object
    String returnValue = (String) method.invoke(o);
    // The class needs a no-argument constructor, and the method must be declared on that class
    // itself, because getDeclaredMethod skips inherited methods. A non-String result throws
    // ClassCastException. Exceptions from the method arrive wrapped in InvocationTargetException.
    return returnValue;
  }
}
