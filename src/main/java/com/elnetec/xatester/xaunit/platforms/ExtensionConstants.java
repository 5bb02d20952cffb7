/*
 * Names two unit-test setting keys and tells, ignoring case, whether a given key is one of them; a
 * null key throws NullPointerException.
 */
package com.elnetec.xatester.xaunit.platforms;

public class ExtensionConstants
{
   public static final String UNITTEST_LOADLIBRARIES = "unittest.loadlibraries";
   public static final String UNITTEST_STATICJCL = "unittest.staticjcl";
   
   public static boolean isExtensionConstant(String key)
   {
      if(key.equalsIgnoreCase(UNITTEST_LOADLIBRARIES) 
            || key.equalsIgnoreCase(UNITTEST_STATICJCL))
      {
         return true;
      }
      return false;
   }
}
