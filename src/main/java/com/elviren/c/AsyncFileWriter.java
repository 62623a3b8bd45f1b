package com.elviren.c;

import com.elviren.conf.Queue;
import com.elviren.conf.QueueClosedException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 
 * This class writes Strings asynchronously to a file, stdout or stderr
 *
 * <p>
 */
public class AsyncFileWriter
{

  /** Targets **/
  public static String STDERR_TARGET = "stderr";
  public static String STDOUT_TARGET = "stdout";

  /** Initial retry wait milliseconds **/

  private static final int RETRY_INITIAL_MS = 10000;

  /** Maximum time between retries milliseconds */
  private static final int RETRY_MAX_MS = 300000;

  private static final long ERROR_REPORT_INTERVAL_MS = 60000;

  private String target = null;
  private Queue queue = null;
  private Thread writerThread = null;

  /**
   * Create a new writer instance. The writer thread is started immediately.
   */
  public AsyncFileWriter()
  {
    // A null target sends every entry to stderr, as emit shows.
    this(null);
  }

  /**
   * Create a new writer instance for a specific target. The writer thread is
   * started immediately.
   * @param target The name of the file, or stdout / stderr
   */
  public AsyncFileWriter(String target)
  {
    this.queue = new Queue();
    this.target = target;

    if (writerThread == null)
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
          writerLoop();
        }
      };
      writerThread = new Thread(r);
      // The prefix is the active thread count at creation time, so two writers can end up with the
      // same name.
      writerThread.setName(Thread.activeCount() + "-AsyncFileWriter");

      try
      {
        // As a daemon the writer never keeps the JVM alive, and entries still queued at exit are
        // not written. A failure to set the flag is ignored and the thread starts anyway.
        writerThread.setDaemon(true);
      }
      catch (Throwable t)
      {}
      writerThread.start();
    }
  }

  /**
   * Stop the cache
   */
  public void stop()
  {
    if (writerThread != null && writerThread.isAlive())
    {
      int i = 0;

      try
      {
        // clear the cache, in case for some reason this might take a while
        queue.clear();

        // remove the writerThread handle
        Thread t = writerThread;
        // Clearing the handle is what ends writerLoop, which runs only while writerThread is its
        // own thread; from here on enqueue throws. The join waits at most 20 x 200 ms = 4 s, so a
        // writer sleeping in a retry wait can outlast it.
        writerThread = null;

        // wait for writerThread to die
        while (t.isAlive() && (i++ < 20))
        {
          // Wait up to 4 seconds in the worst case
          t.join(200);
        }
      }
      catch (InterruptedException e)
      {
        // Ignore it
      }
    }
  }

  /**
   * Add a String to the local cache, to be written out asynchronously.
   * @param message the line to write
   */
  public void enqueue(String message) throws IOException
  {
    if (writerThread == null || writerThread.isAlive() == false)
    {
      throw new IOException("AsyncFileWriter not initialized (no writerThread)");
    }

    if (queue == null)
    {
      throw new IOException("Cache is not initialized");
    }

    try
    {
      queue.push(message);
    }
    catch (Throwable t)
    {
      throw new IOException("Could not add entry" + t);
    }
  }

  public void setTarget(String f)
  {
    target = f;
  }

  public String getTarget()
  {
    return target;
  }

  /**
   * 
   * Main loop for writing out to file Delay it using exponential retry if there
   * is an exception
   *
   */
  public void writerLoop()
  {
    int delay = 0;
    long lastDelayReport = 0;
    String entry = null;

    // Only stop() ends this loop, by replacing writerThread; a failure never does.
    while (writerThread == Thread.currentThread())
    {
      try
      {
        entry = (String) queue.pop();
        if (entry != null)
        {
          emit(entry);
        }
        // Any pass that does not throw, even an empty pop, resets the wait and the error
        // reporting.
        delay = 0;
        lastDelayReport = 0;
      }

      catch (Throwable t)
      {
        try
        {
          if (entry != null)
          {
            // The failed entry is put back so it is retried after the wait. If the queue is closed
            // the entry is dropped.
            queue.push(entry);
          }
        }
        catch (QueueClosedException cle)
        {
          // We may have shut down the link, ignore it
        }

        // At most one error line per minute: the first failure prints and stamps the time, and the
        // stamp is cleared once 60 s have passed, so the next failure prints again.
        if (lastDelayReport == 0)
        {
          System.err.println(
              "Error in async writing. " + "Exception=" + t);
          lastDelayReport = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - lastDelayReport
            > ERROR_REPORT_INTERVAL_MS)
        {
          lastDelayReport = 0;
        }

        // The wait before the next attempt is at least 10 s and never more than 300 s.
        if (delay < RETRY_INITIAL_MS)
        {
          delay = RETRY_INITIAL_MS;
        }
        else
        {
          delay += delay; //exponentially increase wait time
        }
        if (delay >= RETRY_MAX_MS)
        {
          delay = RETRY_MAX_MS;
        }

        if (delay > 0)
        {
          try
          {
            // Waiting on this object requires its monitor. Errors and interrupts during the wait
            // are ignored.
            synchronized (this)
            {
              wait(delay);
            }
          }
          catch (Throwable t2)
          {}
        }
      }
    } //While
  }

  //Actually emit this
  private synchronized void emit(String entry) throws IOException
  {
    if (target == null || target.equals(STDERR_TARGET))
    {
      System.err.println(entry);
    }
    else if (target.equals(STDOUT_TARGET))
    {
      System.out.println(entry);
    }
    else
    {
      // The file is opened in append mode and closed for every entry, so each line reaches the
      // file before the next is taken and no handle is kept between entries.
      PrintWriter printWriter =
        new PrintWriter(new FileWriter(target, true));
      printWriter.println(entry);
      printWriter.flush();
      printWriter.close();
    }

  }
}
