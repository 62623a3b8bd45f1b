/*
 * Adapts a log4j Logger to CategoryIntf. Each of the three static factories builds a new wrapper
 * around the logger of the given name, with null mapped to "com.elviren". Each query or call then
 * forwards to the log4j level of the same meaning.
 */
package com.elviren.conf.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Hands out the loggers of the library. The factories run in static initialisers, so they never
 * return null and never throw.
 */
public class Configure implements CategoryIntf {
   private final Logger logger;

   private Configure(String name) {
      // Wrappers built for the same name share one log4j logger, since log4j hands back the same
      // instance for a name.
      logger = Logger.getLogger(name == null ? "com.elviren" : name);
   }

   public static CategoryIntf getCategory(String name) {
      return new Configure(name);
   }

   public static CategoryIntf getLogger(String name) {
      return new Configure(name);
   }

   public static CategoryIntf _mthif(String name) {
      return new Configure(name);
   }

   public boolean isDebug() {
      return logger.isDebugEnabled();
   }

   public boolean isInfo() {
      return logger.isInfoEnabled();
   }

   /**
    * log4j's Logger has no isWarnEnabled shortcut, so the warning check asks for Level.WARN
    * directly.
    */
   public boolean isWarning() {
      return logger.isEnabledFor(Level.WARN);
   }

   public void setDebug(String message) {
      logger.debug(message);
   }

   public void setDebug(String message, Throwable t) {
      logger.debug(message, t);
   }

   public void setInfo(String message) {
      logger.info(message);
   }

   public void setWarning(String message) {
      logger.warn(message);
   }

   public void setWarning(String message, Throwable t) {
      logger.warn(message, t);
   }

   public void setFatal(String message) {
      logger.fatal(message);
   }

   public void setFatal(String message, Throwable t) {
      logger.fatal(message, t);
   }
}
