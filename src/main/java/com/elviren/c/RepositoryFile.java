package com.elviren.c;

import com.elviren.conf.ConfigTable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 
 * This class is used to store the repository
 * <p>
 * 
 * 
 * example:
 * 
 * bundleId.sequence=0
 */
public class RepositoryFile
  extends Properties implements ConfigTable, Runnable
{

  private String filePath = null;

  /**
   * Start a daemon thread that waits on notify() to indicate things have
   * changed in the file, then explicitly store() using the saved filePath.
   */
  public RepositoryFile()
  {
    // The saver thread is a daemon, so a pending store may not happen before the JVM exits. It
    // starts before loadFrom has set filePath.
    Thread t = new Thread(this);
    t.setDaemon(true);
    t.start();
  }

  /**
   * Keep looping waiting on a notify, then saving things out
   */
  public void run()
  {
    while (true)
    {
      synchronized (this)
      {
        try
        {
          // Any wake-up, whether from reload(), an interrupt or a spurious one, leads to a full
          // store.
          wait();
        } 
        catch (InterruptedException ie)
        {
          //Ignore it
        }         
      }

      // Save the Properties
      try
      {
        // Each store overwrites the file given to loadFrom with the whole table.
        FileOutputStream outFile =  new FileOutputStream(filePath);
        try
        {
          store(outFile,"$Id: RepositoryFile.java,v 1.1 2005/06/12 10:27:01 devuser Exp $");
        }
        finally
        {
          outFile.close();
        }
      }
      catch (IOException ioex)
      {
        System.err.println("Error in store repository=" +ioex);
      }
    }
  }

  /**
   * get property names
   *
   */
  public Enumeration getPropertyNames()
  {
    return this.propertyNames();
  }

  /**
   * load properties from file
   * Also, save off the filePath for use in future stores
   * @param filePath - file to load from
   */
  public void loadFrom(String filePath)
  {
    try
    {
      // The path is saved before loading, so later stores target it even when the file is missing
      // or unreadable.
      this.filePath = filePath;
      super.load(new FileInputStream(filePath));
    }
    catch (Exception e)
    {
      //ignore
    }
  }

  /**
   * Generate the next bundle  id
   * @return the next bundle id
   */
  public long nextBundleId()
  {
    return nextSequence("bundleId");
  }

  /**
   * Force the properties file to be explicitly stored. This notifies
   * the worker thread to update the file.
   */
  public synchronized void reload() 
  {
    this.notify();
  }

  /**
   * Get the next sequence number for this name, appending ".sequence"
   * @param name of sequence, not including ".sequence"
   * @return an incremented sequence
   */
  public synchronized long nextSequence(String name) throws NumberFormatException
  {
    String key= name + ".sequence";
    
    // A missing key counts as 0, so the first value returned is 1. A value that is not a long
    // throws NumberFormatException. The new value stays in memory only until reload() triggers a
    // store.
    String sequenceStr = getProperty(key, "0");

    long nextValue = Long.parseLong(sequenceStr)+1;

    setProperty(key,nextValue+"");

    return nextValue;
  }
}
