package com.elviren.conf;

import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Wraps a properties file read through the class loader. One instance is cached per resource name.
 */
public class ResourceController {
   /**
    * The leading slash makes getResourceAsStream resolve from the classpath root rather than from
    * this package.
    */
   private static final String strFile = "/resource.properties";

   private static CategoryIntf log = Configure._mthif("com.elviren.conf.ResourceController");
   private static Hashtable cache = new Hashtable();
   private Properties prop = null;


   /** Creates an empty resource, used when loading fails. */
   private ResourceController() {
      prop = new Properties();
   }
   /**
   Load <code>Properties</code> file from <code>String</code> name.
   @param file The properties file to load.  This is a resource,
   not just a filesystem file, so it is looked up through the class loader.
   */
   public ResourceController(String file) throws FileNotFoundException, IOException {
      InputStream inputstream = getClass().getResourceAsStream(file);
      // getResourceAsStream returns null for a missing resource, so that case becomes a
      // FileNotFoundException here.
      if (inputstream == null) {
         String message = "Resource not found: " + file;
         log.setFatal(message);
         throw new FileNotFoundException(message);
      }
      prop = new Properties();

      try {
         prop.load(inputstream);
      } finally {
         inputstream.close();
      }
   }
   /**
     Get Resource controller based off the default file.
     Loads controller if it's not
     in the cache.
     @return the controller which represents the properties file.
     */
   public static synchronized ResourceController getResource() {
      return getResource(strFile);
   }
   /**
     Get Resource controller based off the specified file.  Loads controller if it's not
     in the cache.
     return the controller which represents the properties file.
     */
   public static synchronized ResourceController getResource(String resourceFile) {
      // A null name gets null, not an empty controller.
      if (resourceFile == null) return null;

      ResourceController controller = (ResourceController) cache.get(resourceFile);
      if (controller == null) {
         Exception e = null;
         try {
            controller = new ResourceController(resourceFile);

         } catch (Exception ex) {
            e = ex;
         }
         // A load failure caches an empty controller under this name. Later calls never retry
         // loading, and every lookup on it returns null.
         if (e != null) {
            log.setFatal("getHandler(): Unable to load Resources (" + resourceFile + "). returning empty resource.");
            controller = new ResourceController();
         }
         cache.put(resourceFile, controller);
      }
      return controller;
   }
   /**
   Get the property for supplied key value.
   @param key Properties key
   @return String the properties value at supplied key, or null
   */
   public String getProperty(String key) {
      // Properties.get ignores any defaults table and only sees entries loaded directly.
      return (String) prop.get(key);
   }
   /**
     Format the property for supplied key value.
     @param key Properties key
     @return String the formatted value, the key if there is no such property,
     or the unformatted value if formatting fails.
     */
   public String getFormatted(String key, int param) {
      String property = getProperty(key);
      if (property == null) {
         // A missing key yields the key text itself, so callers always get something printable.
         return key;
      }
      StringFormatter format = new StringFormatter(property);
      try {
         return format.format(param);
      } catch (Exception ex) {
         log.setFatal("sprintf() failed. " + ex);
      }
      // Reached only when formatting threw; the raw pattern is returned instead.
      return property;
   }
   /**
     Format the property for supplied key value.
     @param key Properties key
     @return String the formatted value, the key if there is no such property,
     or the unformatted value if formatting fails.
     */
   public String getFormatted(String key, Object param) {

      String property = getProperty(key);
      if (property == null) {
         return key;
      }

      StringFormatter format = new StringFormatter(property);
      try {
         return format.format(param);
      } catch (Exception ex) {
         log.setFatal("sprintf() failed. " + ex);
      }
      return property;
   }
   /**
     Format the property for supplied key value, with parameters filled in message
     @param key Properties key
     @return String the formatted value, the key if there is no such property,
     or the unformatted value if formatting fails.
     */
   public String getFormatted(String key, Object[] params) {

      String property = getProperty(key);
      if (property == null) return key;

      StringFormatter format = new StringFormatter(property);
      try {
         return format.format(params);
      } catch (Exception ex) {
         log.setFatal("sprintf() failed. " + ex);
      }
      return property;

   }




}
