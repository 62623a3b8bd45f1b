package com.elviren.c;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Input stream which reads one line at one time. A line is read up to a LF;
 * a trailing CRLF or LF is removed from the returned line.
 *
 * <p>
 * 
 */
public class BufferedInputStream
{
  /** logger for this class **/
  private static CategoryIntf logger = Configure
      .getCategory("com.elviren.c.e");

  /** buffer size constant **/
  private static final int BUFFER_SIZE = 1024;
  /** source stream **/
  private InputStream source = null;
  /** buffer for storing line **/
  private byte lineBuffer[] = new byte[BUFFER_SIZE];
  /** buffer used to read data from source stream **/
  private byte buffer[] = new byte[BUFFER_SIZE];
  private int bufferPos = 0;
  private int bytesRead = 0;
  /** echo character **/
  private byte echoChar = 0;

  /**
   * Constructor
   *
   * @param source source stream.
   * @exception IOException is thrown on error.
   */
  public BufferedInputStream(InputStream source) throws IOException
  {
    this.source = source;
  }

  /**
   * Set the echo character. Pass <code>null</code> to disable echo checking.
   *
   * @param echo string whose first byte is the echo character.
   */
  public synchronized void setEchoChar(String echo)
  {
    if (echo != null)
    {
      byte b[] = echo.getBytes();
      // Only the first byte of the string in the platform default charset is kept. An empty string
      // has no first byte and fails here.
      this.echoChar = b[0];
    }
    else
    {
      // -1 is the 0xFF byte, which fillLine treats as a terminator before any echo test, so this
      // turns echo detection off. Until this method is called the echo character is 0, so a line
      // starting with a NUL byte is returned as that single byte.
      echoChar = -1;
    }
  }

  /**
   * Read line from source stream.
   *
   * @return line read from source stream.
   * @exception IOException is thrown on error.
   */
  public synchronized String readLine() throws IOException
  {
    StringBuffer lineBuf = new StringBuffer(200);
    int status;

    /*
     * Read and append full buffer lengths until end-of-line is reached.
     */
    do
    {
      // A chunk that fills all 1024 bytes without ending in a line feed means no terminator was
      // found yet, so reading goes on; a 2500-byte line arrives as chunks of 1024, 1024 and 452.
      status = fillLine(lineBuffer, 0, lineBuffer.length);
      if (status != -1)
      {
        // ISO-8859-1 maps each byte to exactly one char, so the length checks below count bytes.
        String str = new String(lineBuffer, 0, status, "ISO-8859-1");
        lineBuf.append(str);
      }
    }
    while (status == lineBuffer.length && lineBuffer[status - 1] != '\n');

    /*
     * Nothing was read before the end of the stream, therefore no
     * data is to be returned.
     */
    if (lineBuf.length() == 0)
    {
      // Also reached when the first byte read is 0xFF, so to the caller that byte looks the same
      // as end of stream.
      return null;
    }

    /*
     * Check out the last 2 characters of the line for terminator characters ( '\r' and '\n' chars ).
     */
    status = lineBuf.length();

    // A line of one character, even a lone LF, is returned unchanged. Otherwise a CR in the
    // second-to-last place drops the last two characters ("ab\r\n" becomes "ab"), and failing that
    // a trailing LF alone is dropped.
    if (status > 1)
    {
      if (lineBuf.charAt(status - 2) == '\r')
      {
        lineBuf.setLength(status - 2);
      }
      else
      {
        if (lineBuf.charAt(status - 1) == '\n')
        {
          lineBuf.setLength(status - 1);
        }
      }
    }

    return lineBuf.toString();
  }

  /**
   * Read line from source stream.
   *
   * @param buf buffer to store line.
   * @param offset offset of line.
   * @param length length of line.
   * @return number of bytes read by the call, or -1 at end of stream.
   * @exception IOException is thrown on error.
   */
  private int fillLine(byte buf[], int offset, int length) throws IOException
  {
    byte b = 0;
    int numBytes = 0;

    for (;;)
    {
      /*
       * Do we have to read a new buffer from source?
       */
      if (bufferPos >= bytesRead)
      {
        bytesRead = 0;

        try
        {
          // An IOException leaves bytesRead at 0, so a read error ends the line just like end of
          // stream.
          bytesRead = source.read(buffer);
        } 
        catch (IOException e)
        {
          // A read error is treated as end of stream
        }

        bufferPos = 0;

        if (bytesRead < 1)
        {
          return -1;
        }

        // Decoded with the default charset for logging only; the line itself is built from the raw
        // bytes.
        String str = new String(buffer, 0, bytesRead);


        if (logger.isDebug())
        {
          logger.setDebug("read: " + ProtocolController.formatString(str));
        }
      }

      // Get next byte from buffer. If it is a line feed then we're finished
      b = buffer[bufferPos];
      bufferPos++;

      // A 0xFF byte ends the read
      if (b == -1)
      {
        break;
      }
      else
      {
        // An echo character arriving as the first byte of a chunk is returned at once as a
        // one-byte line, without waiting for a LF.
        buf[offset + numBytes++] = b;
        // Continue while there is room and this is not the echo character alone
        if ((numBytes < length) && !((numBytes == 1) && (b == echoChar)))
        {
          // Normal read
          if (b == '\n')
          {
            break;
          }
        }
        else
        {
          // Buffer full, or the echo character on its own
          break;
        }
      }
    }

    return numBytes;
  }
}
