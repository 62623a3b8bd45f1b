package com.elviren.c;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * 
 * TimeoutInputStream provides a timeout for an InputStream. This is required
 * when reading data from a socket stream, since the InputStream read() function
 * blocks until data is available.
 *
 * <p>
 * 
 */
public class TimeoutInputStream
  extends InputStream
{
  /** underlying input stream **/
  private InputStream source = null;
  /** timeout value in milliseconds.  0 milliseconds indicates "no timeout" **/
  private long timeout = NO_TIMEOUT;
  /** interval between read attempts in milliseconds **/
  private long pollInterval = 0; 
  /** flag to indicate if polling is timed-out **/
  private boolean timedOut = false;

  /**
   * Default timeout value (indicates "no timeout").
   */
  private static final long NO_TIMEOUT = 0;

  /**
   * Constructor
   * @param source source stream.
   */
  public TimeoutInputStream( InputStream source )
  {
    this.source = source;
  }

  /**
   * Constructor
   * @param source source stream.
   * @param timeout timeout value in milliseconds.
   */
  public TimeoutInputStream( InputStream source, long timeout )
  {
    this(source);
    // Negative values become 0 (no timeout). The poll step is the smaller of the timeout and 100
    // ms: a 250 ms timeout polls every 100 ms, a 40 ms timeout every 40 ms.
    setTimeout(timeout);
  }
  
  /**
   * Set timeout value
   * @param timeout timeout value in milliseconds.
   */
  public void setTimeout( long timeout )
  {
    // Set the timeout value
    this.timeout = (timeout < 0) ? 0 : timeout;
    // Set the polling interval
    pollInterval = Math.min(this.timeout, 100);
  }

  /**
   * Get timeout value
   * @return timeout value in milliseconds.
   */
  public long getTimeout()
  {
    return timeout;
  } 

  /**
   * Has timeout?
   * @return true if timeout is set.
   */
  public boolean hasTimeout()
  {
    // If timeout is not zero then there is a timeout
    return (timeout > NO_TIMEOUT);
  }
  
  /**
   * Is timed-out?
   * @return true if polling is timed-out.
   */
  public boolean isTimedOut()
  {
    return timedOut;
  }

  /**
   * Reads the next byte of data for the stream
   * @return the next byte of data, or -1 if the end of the stream is detected.
   * @exception IOException is thrown on error.
   */
  public synchronized int read() throws IOException
  {
    // Cleared on every call, so isTimedOut reports only the most recent read.
    timedOut = false;
    
    // Without a timeout this blocks in the source's own read.
    if ( hasTimeout() == false )
    {
      // Return next byte from source stream
      return source.read();
    }
    else
    {
      // Initialise a target end-time
      long endTime = System.currentTimeMillis() + timeout;

      // Poll for data only if source has no data already waiting

      while  ( source.available() < 1 && (System.currentTimeMillis() < endTime) )
      {
        // Wait (sleep) for the source to have data
        try
        {
          // An interrupt ends the wait. The deadline is only checked between sleeps, so a 250 ms
          // timeout can take up to about 300 ms.
          Thread.sleep(pollInterval);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Interrupted while waiting for incoming data!");
        }
      }

      // One more check after the deadline, so data that arrived during the last sleep is still
      // returned. This relies on available(); a source that always reports 0 times out on every
      // read.
      if ( source.available() > 0 )
      {
        return source.read();
      }

      // A time-out occurred
      timedOut = true;
      // A timeout throws rather than returning -1, so timeout and end of stream stay distinct;
      // isTimedOut tells them apart after the catch.
      throw new IOException("Timeout (" + timeout +") reached while waiting for incoming data!");
    }
  }

  /**
   * Closes the source stream.
   * @exception IOException is thrown on error.
   */
  public void close() throws IOException
  {
    source.close();
  }
}
