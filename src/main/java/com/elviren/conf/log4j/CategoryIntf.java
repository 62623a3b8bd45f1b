package com.elviren.conf.log4j;

/**
 * The logging calls the library makes; each level goes to the log4j logger of the same name.
 */
public interface CategoryIntf {
   public boolean isDebug();

   public boolean isInfo();

   public boolean isWarning();

   public void setDebug(String message);

   public void setDebug(String message, Throwable t);

   public void setInfo(String message);

   public void setWarning(String message);

   public void setWarning(String message, Throwable t);

   public void setFatal(String message);

   public void setFatal(String message, Throwable t);
}
