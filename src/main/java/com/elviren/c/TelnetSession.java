package com.elviren.c;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * 
 * TelnetSession encapsulates a minimal server side of the Telnet protocol.
 * <p>
 * Output is written with CR/LF handling; on input, IAC commands are skipped
 * and a CR is returned as a LF.
 *
 */
public class TelnetSession
{
  //Debugging flag
  private static final boolean DEBUG = false;

  /** IAC interprets as command **/
  protected static final int IAC = 255;
  /**
   * Telnet command bytes; each follows an IAC (255) on the wire.
   */
  protected static final int GO_AHEAD = 249;
  protected static final int WILL = 251;
  protected static final int WONT = 252;
  protected static final int DO = 253;
  protected static final int DONT = 254;
  protected static final int SB = 250;
  protected static final int SE = 240;
  protected static final int NOP = 241;
  protected static final int DATA_MARK = 242;
  protected static final int BREAK = 243;
  protected static final int INTERRUPT_PROCESS = 244;
  protected static final int ABORT_OUTPUT = 245;
  protected static final int ARE_YOU_THERE = 246;
  protected static final int ERASE_CHAR = 247;
  protected static final int ERASE_LINE = 248;
  /**
   * Telnet option codes. Only ECHO, SGA, NAWS and TERMINAL_TYPE are handled, as isSupportedOption
   * shows.
   */
  protected static final int OPTION_ECHO = 0x01;
  protected static final int OPTION_SGA = 0x03;
  protected static final int OPTION_NAWS = 0x1f;
  protected static final int OPTION_TERMINAL_TYPE = 0x18;
  protected static final int OPTION_BINARY = 0x0;
  /**
   * Sent after the option code in requestTerminalType's subnegotiation as the request for the
   * client to send its terminal type.
   */
  protected static final int TERMINAL_TYPE_SEND = 0x01;
  /**
   * Used by logout() in IAC DO LOGOUT.
   */
  protected static final int LOGOUT = 0x12;
  protected static final int EXTENDED_ASCII = 0x11;
  protected static final int DATA_ENTRY_TERMINAL = 0x17;
  protected static final int AUTHENTICATION = 0x25;
  protected static final int ENCRYPTION = 0x26;

  /**
   * setTerminalSize replaces reported sizes below these minimums with the defaults.
   */
  private static final int MIN_COLUMNS = 20;
  private static final int MIN_ROWS = 6;
  private static final int DEFAULT_COLUMNS = 80;
  private static final int DEFAULT_ROWS = 25;

  /**
  * Class to encapsulate all the handling of Telnet negotiation
  *
  */
  class OptionNegotiator
  {
    private int unusedCount = 0;
    private boolean unusedFlag = false;
    private boolean unusedEnabled = false;
    private String unusedLabel = null;

    private int[] pendingCommand = null;

    private boolean localEcho = false;
    private boolean suppressGoAhead = false;
    private boolean localWindowSize = false;
    private boolean localTerminalType = false;

    private boolean remoteSuppressGoAhead = false;

    private boolean remoteEcho = false;
    private boolean remoteWindowSize = false;
    private boolean remoteTerminalType = false;

    private boolean allowSuppressGoAhead = false;
    private boolean allowEcho = false;
    private boolean allowWindowSize = false;
    private boolean allowTerminalType = false;

    private int columns = 0;
    private int rows = 0;

    private String unusedText = null;
    private byte[] unusedBytes = null;

    /**
    * Constructor
    *
    */
    OptionNegotiator()
    {
      // Slot 0 holds the command byte and slot 1 the option byte; both are cleared after each
      // command.
      pendingCommand = new int[2];

      localEcho = false;
      suppressGoAhead = false;
      localWindowSize = false;
      localTerminalType = false;

      remoteSuppressGoAhead = false;

      remoteEcho = false;
      remoteWindowSize = false;
      remoteTerminalType = false;

      allowSuppressGoAhead = false;
      allowEcho = false;
      allowWindowSize = false;
      allowTerminalType = false;

      columns = 0;
      rows = 0;
    }

    /**
    * Handle 2 character commands.
    * @param command the telnet command
    */
    public void handleCommand(int command)
    {
      pendingCommand[0] = command;

      // Simple commands take only the one byte after IAC; any other command reads one option byte
      // here. For SB, handleNegotiation then reads the subnegotiation body.
      if (!handleSimple(pendingCommand))
      {
        pendingCommand[1] = readRawByte();
        handleNegotiation(pendingCommand);
      }

      pendingCommand[0] = 0x0;
      pendingCommand[1] = 0x0;
    }

    /**
    * Used to "kick off" a negotiation.
    */
    public void requestOptions()
    {
      // sendOption records DO and WILL through the fall-through in setRemoteOption, so after these
      // calls every allow and remote flag is true for all four supported options. DONT is not
      // recorded.
      sendOption(WILL, OPTION_ECHO, true);
      sendOption(DONT, OPTION_ECHO, true);

      sendOption(DO, OPTION_NAWS, true);
      sendOption(WILL, OPTION_SGA, true);
      sendOption(DO, OPTION_SGA, true);
      // The closing requestTerminalType call sends nothing here, since the local terminal type
      // flag starts off; the request goes out once a WILL or DO from the client toggles it on.
      sendOption(DO, OPTION_TERMINAL_TYPE, true);

      // request the terminal type
      requestTerminalType();
    }

    /**
    * Handle the simple commands
    * @param  command an int[] that contains the pending command and next byte, if any
    * @return false if there is a complex command
    */
    private boolean handleSimple(int[] command)
    {
      switch(command[0])
      {
        case INTERRUPT_PROCESS:
          break;
        case ABORT_OUTPUT:
          break;
        case ARE_YOU_THERE:
          // Are-you-there is answered only by flushing pending output; no reply bytes are written.
          // The other simple commands are consumed and ignored.
          flushOutput();
          break;
        case ERASE_CHAR:
          break;
        case ERASE_LINE:
          break;
        // IAC IAC here is an escaped 255 data byte, and it is dropped.
        case IAC:
          break;
        default:
          return false;
      }
      return true;
    }

    /**
    * Negotiate the complex commands
    * @param command the two-part commmand to "fulfill" from the client
    */
    private void handleNegotiation(int[] command)
    {
      switch(command[0])
      {
        // DO: nothing if already on; if we offered it, turn it on and clear the offer; if
        // supported but not offered, agree with WILL; otherwise refuse with WONT. Clearing an
        // offer also clears the flags of the options below it through the fall-through in
        // setRemoteOption.
        case DO:
          //Remote asks us to enable the option
          if (isSupportedOption(command[1]) && isLocalEnabled(command[1]))
          {
            //Do nothing, it's already done
          }
          else
          if (isAllowed(command[1]) && isSupportedOption(command[1]))
          {
            //we offered it and we'll accept it
            toggleOption(command[1]);
            //We only accept ONE request
            setRemoteOption(WILL, command[1], false);
          }
          else
          if (isSupportedOption(command[1]))
          {
            //We'll accept it...
            sendOption(WILL, command[1], false);
            // WILL goes out before the toggle because switching TERMINAL_TYPE on sends the
            // subnegotiation request, which must follow the agreement.
            toggleOption(command[1]);
          }
          else
          {
            //Unsupported option, WONT it
            sendOption(WONT, command[1], false);
          }
          break;
        // DONT for an unsupported option, or for one neither offered nor on, gets no reply.
        case DONT:
          //Don't do this
          if (isAllowed(command[1]) && isSupportedOption(command[1]))
          {
            //Remote refuses our offer, clear it
            setRemoteOption(WILL, command[1], false);
          }
          else
          if (isSupportedOption(command[1]) && isLocalEnabled(command[1]))
          {
            //We don't like it... but we agreed to it now so inverse it
            toggleOption(command[1]);
          }
          break;
        // Local flags are shared by both directions. DO and WILL toggle the same flag, so an
        // option already agreed through DO counts as on here too.
        case WILL:
          if (isSupportedOption(command[1]) && isLocalEnabled(command[1]))
          {
            //Do nothing, we already did it.
          }
          else
          if (isRequested(command[1]) && isSupportedOption(command[1]))
          {
            //We asked for this option and we support it
            toggleOption(command[1]);
            // Clearing with DO and false also clears the remote flags of the options below it,
            // through the same fall-through.
            setRemoteOption(DO, command[1], false);
          }
          else
          if (isSupportedOption(command[1]))
          {
            //We support it, but didn't ask for it, so that is alright
            sendOption(DO, command[1], false);
            // DO is sent before the toggle for the same ordering reason as WILL above.
            toggleOption(command[1]);
          }
          else
          {
            //We don't support it!
            sendOption(DONT, command[1], false);
          }
          break;
        // WONT never gets a reply; it only clears our request or switches an enabled option off.
        case WONT:
          if (isRequested(command[1]) && isSupportedOption(command[1]))
          {
            //They are replying to our DO
            setRemoteOption(DO, command[1], false);
          }
          else
          if (isSupportedOption(command[1]) && isLocalEnabled(command[1]))
          {
            //The option was on, switch it off
            toggleOption(command[1]);
          }
          break;
        case SB:
          // The body is read only for an enabled option; otherwise the subnegotiation bytes are
          // not consumed here.
          if (isSupportedOption(command[1]) && isLocalEnabled(command[1]))
          {
            switch(command[1])
            {
              case OPTION_NAWS:
                readWindowSize();
                break;
              case OPTION_TERMINAL_TYPE:
                // The terminal type is read and then discarded.
                skipSubnegotiation();
                break;
              default:
                break;
            }
          }
          break;
        default:
          break;
      }
    }

    /**
    * Simple reading of the simple ASCII characters.
    * @return the String just read
    */
    private String readText()
    {
      int c = 0;
      int i = 0;
      char next = (char)0x0;

      char[] buf = new char[40];

      boolean mode = true;

      do
      {
        //Read the character
        c = readRawByte();

        //Evaluate the character
        switch(c)
        {
          // -1 is a read error and -2 end of stream; either gives the text "default".
          case -1:
          case -2:
            //Could not read, return "default"
            return "default";
          // IAC SE ends the text. IAC followed by any other byte keeps that byte as text, so IAC
          // IAC yields a 255 character.
          case IAC:
            //Escaped
            c = readRawByte();
            switch(c)
            {
              case SE:
                mode = false;
                break;
            }
        }

        if (mode)
        {
          //Keep collecting the text
          next = (char)c;
          switch(next)
          {
            // CR or LF also ends the text, and the line end itself is not kept.
            case(13):
              mode = false;
              break;
            case(10):
              mode = false;
              break;
            default:
              // At most 40 characters are kept; the rest are read and dropped until the end
              // marker.
              if (i < buf.length)
              {
                buf[i++] = next;
              }
              break;
          }
        }
      }
      while (mode);
      return (new String(buf, 0, i));
    }

    /**
    * Read the height/width of the window
    * The value recorded for both height/width is an unsigned integer.
    */
    private void readWindowSize()
    {
      int c = 0x0;

      // Width then height, each two bytes with the high byte first: bytes 0, 80, 0, 24 give 80
      // columns and 24 rows. A read error stores -1 or -2.
      this.columns = readShort();
      if (this.columns == IAC)
      {
        //Escaped? skip it!
        this.columns = readShort();
      }
      this.rows = readShort();
      if (this.rows == IAC)
      {
        //Escaped? skip it!
        this.rows = readShort();
      }

      //Flush the remaining bits
      c = readRawByte();
      if (c == IAC)
      {
        //Great, do nothing
      }
      c = readRawByte();
      if (c == SE)
      {
        //Great, do nothing
      }

      //Set the new values!
      setTerminalSize(this.columns, this.rows);
    }

    /**
    * Ignore negotiation and store nothing.
    * (at the moment only TERMINAL_TYPE uses this)
    */
    private void skipSubnegotiation()
    {
      // The first byte after the option code is read and discarded before the text.

      //Ignore next 0x0
      readRawByte();

      //Read the text
      readText();
    }

    /**
    * Request the terminal type
    */
    public void requestTerminalType()
    {
      // Sends only once the terminal type option is on; otherwise nothing is written.
      if (isLocalEnabled(OPTION_TERMINAL_TYPE))
      {
        writeValue(IAC);
        writeValue(SB);
        writeValue(OPTION_TERMINAL_TYPE);
        writeValue(TERMINAL_TYPE_SEND);
        writeValue(IAC);
        writeValue(SE);
        flush();
      }
    }

    /**
    * Helper method, indicates if a subnegotiation can proceed.
    * @param  option the telnet character sub-negotiation
    * @return true is the next byte may be read, false otherwise
    */
    private boolean isSupportedOption(int option)
    {
      switch(option)
      {
        case OPTION_ECHO:
          return true;

        case OPTION_SGA:
          return true;

        case OPTION_NAWS:
          return true;

        case OPTION_TERMINAL_TYPE:
          return true;

        default:
          return false;
      }
    }

    /**
    * Send the negotiation string for this character
    * This simply sends the negotiation string and does not use the
    * reflexive requirement of telnet.
    * @param command protocol token IAC, DO, etc.
    * @param option the negotiation option
    * @param mirror flag used to indicate if our side should mirror commands
    */
    private void sendOption(int command, int option, boolean mirror)
    {
      // Protocol bytes go through writeByte, so a 10 or 13 here would get an extra CR or LF, and
      // an IAC written right after a data CR is preceded by an inserted LF. None of the option
      // codes sent are 10 or 13.
      writeValue(IAC);
      writeValue(command);
      writeValue(option);

      // Only DO and WILL with the mirror flag are recorded as our requests or offers. DONT, WONT
      // and replies with the flag false are only written.
      if (command == DO && mirror)
      {
        setRemoteOption(command, option, true);
      }
      if (command == WILL && mirror)
      {
        setRemoteOption(command, option, true);
      }
      flush();
    }

    /**
    * Helper method, indicates if a the current value of the
    * option should be inversed.
    * @param  option the telnet character sub-negotiation
    */

    private void toggleOption(int option)
    {
      // Each call flips the option. Turning TERMINAL_TYPE on also sends the request for the type
      // right away.
      switch(option)
      {
        case OPTION_ECHO:
          if (localEcho)
            localEcho = false;
        else
          localEcho = true;
          break;
        case OPTION_SGA:
          if (suppressGoAhead)
            suppressGoAhead = false;
        else
          suppressGoAhead = true;
          break;
        case OPTION_NAWS:
          if (localWindowSize)
            localWindowSize = false;
        else
          localWindowSize = true;
          break;
        case OPTION_TERMINAL_TYPE:
          if (localTerminalType)
            localTerminalType = false;
        else
        {
          //set the value
          localTerminalType = true;

          //Ask for the value
          requestTerminalType();
        }
        break;
        default:
          break;
      }
    }

    /**
    * Helper method, returns the state of the option.
    * Returns the value, NOT the STATE of the option
    * @param  option the telnet character sub-negotiation
    * @return true is the option is currently enabled
    */
    private boolean isLocalEnabled(int option)
    {
      // One flag per option covers both directions, as in handleNegotiation.
      switch(option)
      {
        case(OPTION_ECHO):
          return localEcho;
        case(OPTION_SGA):
          return suppressGoAhead;
        case(OPTION_NAWS):
          return localWindowSize;
        case(OPTION_TERMINAL_TYPE):
          return localTerminalType;
        default:
          return false;
      }
    }

    /**
    * Helper method, returns the state of the option.
    * Determined by us sending a WILL to the client.
    * @param  option the telnet character sub-negotiation
    * @return true is the option is currently enabled
    */
    private boolean isAllowed(int option)
    {
      switch(option)
      {
        case(OPTION_ECHO):
          return allowEcho;
        case(OPTION_SGA):
          return allowSuppressGoAhead;
        case(OPTION_NAWS):
          return allowWindowSize;
        case(OPTION_TERMINAL_TYPE):
          return allowTerminalType;
        default:
          return false;
      }
    }

    /**
    * Helper method, returns the state of the option.
    * Determined by us sending a DO to the client.
    * @param  option the telnet character sub-negotiation
    * @return true is the option is currently enabled
    */
    private boolean isRequested(int option)
    {
      switch(option)
      {
        case(OPTION_ECHO):
          return remoteEcho;
        case(OPTION_SGA):
          return remoteSuppressGoAhead;
        case(OPTION_NAWS):
          return remoteWindowSize;
        case(OPTION_TERMINAL_TYPE):
          return remoteTerminalType;
        default:
          return false;
      }
    }

    /**
    * Helper method, used to mark that a DO or WILL determination has been made.
    * The option cases fall through, so an option also sets the flags of the
    * options below it; the terminal type flag is set for every supported option.
    * @param command - either DO or WILL
    * @param option - the option to set
    * @param value - the value to set (TRUE or FALSE)
    */
    private void setRemoteOption(int command, int option, boolean value)
    {
      // Fall-through for WILL: SGA sets all four allow flags; ECHO sets echo, window size and
      // terminal type; NAWS sets window size and terminal type; TERMINAL_TYPE sets only terminal
      // type; an unsupported option changes nothing. DO works the same way on the remote flags.
      switch(command)
      {
        case(WILL):
          switch(option)
          {
            case OPTION_SGA:
              allowSuppressGoAhead = value;
              // falls through
            case OPTION_ECHO:
              allowEcho = value;
              // falls through
            case OPTION_NAWS:
              allowWindowSize = value;
              break;
            case OPTION_TERMINAL_TYPE:
              break;
            default:
              return;
          }
          allowTerminalType = value;
          break;
        case (DO):
          switch(option)
          {
            case OPTION_SGA:
              remoteSuppressGoAhead = value;
              // falls through
            case OPTION_ECHO:
              remoteEcho = value;
              // falls through
            case OPTION_NAWS:
              remoteWindowSize = value;
              break;
            case OPTION_TERMINAL_TYPE:
              break;
            default:
              return;
          }
          remoteTerminalType = value;
          break;
        default:
          break;
      }
    }
  }

  //Socket objects
  private Socket socket = null;
  private DataOutputStream out = null;
  private DataInputStream input = null;

  //local objects
  private RepositoryFile repository = null;

  /** set when an escaped IAC (IAC IAC) has been read **/
  private boolean escaped = false;
  private boolean probing = false;
  private boolean closed = false;
  private boolean lastWasCr = false;
  private boolean reserved = false;

  /**
   * Create a limited telnet encapsulation, mimicing a simple put text socket.
   * @param socket the client connection
   */
  public TelnetSession(Socket socket) throws IOException
  {
    this.socket = socket;

    DataInputStream dataIn = new DataInputStream(socket.getInputStream());
    DataOutputStream dataOut = new DataOutputStream(socket.getOutputStream());
    // Each session creates its own RepositoryFile, which starts a daemon saver thread.
    this.repository = new RepositoryFile();

    this.input = dataIn;
    this.out = dataOut;

    this.closed = false;
    this.lastWasCr = false;

    //Probe the client for a return.  This eats the IAC response
    probeClient();
  }

  /* ---------- Write Methods ---------- */

  /**
   * Write a single byte, turning a lone CR or LF into CRLF.
   * @param character - the byte to write
   */
  public void writeByte(byte character)
  {
    try
    {
      // Line ends go out as CRLF. A LF not after a CR gets a CR first, and a CR followed by
      // anything but LF gets a LF inserted: "a\nb" and "a\rb" both go out as a CR LF b, while CR
      // LF passes unchanged. Write errors are dropped.
      if (!lastWasCr && character == 10)
      {
        //previous is not CR and this is a LF
        //this should be a CRLF
        out.write(13);
      }
      if (lastWasCr && character != 10)
      {
        //previous is CR and this is not a LF
        //this should be a LF
        out.write(10);
      }
      // The CR state persists across calls, so a CR written at the end of one call is completed by
      // the next write.
      out.write(character);
      if (character == (byte)10)
      {
        lastWasCr = false;
      }
      else if (character == (byte)13)
      {
        lastWasCr = true;
      }
      else
      {
        lastWasCr = false;
      }
    }
    catch (IOException ioex)
    { }
  }

  /**
   * Write a single value as a byte.
   * @param value - the int
   */
  public void writeValue(int value)
  {
    // Only the low 8 bits are kept, so 255 becomes the byte 0xFF.
    writeByte((byte)value);
  }

  /**
   * Write a character stream to the writter.
   * @param bytesToWrite[] - the characters to write, as a byte[]
   */
  public void writeBytes(byte[] bytesToWrite)
  {
    for (int i=0; i< bytesToWrite.length; i++)
    {
      //treat each as a char
      writeByte(bytesToWrite[i]);
    }
  }

  public void writeInts(int[] valuesToWrite)
  {
    for (int i=0; i< valuesToWrite.length; i++)
    {
      writeByte((byte)valuesToWrite[i]);
    }
  }

  public void writeChar(char value)
  {
    writeByte((byte)value);
  }

  /**
   * Write a character stream to the writter.
   * @param string - the String to write
   */
  public void writeString(String string)
  {
    // Encoded with the platform default charset.
    writeBytes(string.getBytes());
  }

  /**
   * Flush all output waiting to be written
   */
  public void flush()
  {
    try
    {
      out.flush();
    }
    catch (IOException ioex)
    {
      //Ignore I/O errors
    }
  }

  /**
   * Notify the writer that it will not receive any more data.
   * Flushes the output.
   */
  public void logout()
  {
    // Output is closed after the logout request. DataOutputStream flushes before closing, and
    // closing a socket's output stream also closes the socket.
    closed = true;
    writeValue(IAC);
    writeValue(DO);
    writeValue(LOGOUT);

    try
    {
      out.close();
    }
    catch (IOException e)
    {
      //ignore
    }
  }

  /* ---------- Read Methods ---------- */

  /**
   * Read a single data byte
   * @return the byte as integer
   * @return -2 for end of stream or -1 for other read errors
   */
  public int readCommand()
  {
    //First read the character as a raw byte
    int i = readRawByte();

    // IAC IAC stops the loop with 255 returned as a data byte.
    escaped = false;
    //If we are dealing with escaped telnet IAC commands, process them now.
    while ((i == IAC) && (escaped == false))
    {
      i = readRawByte();

      if (i == IAC)
      {
        escaped = true;
      }
      else
      {
        //Command byte read, skip its option byte and read the next byte
        readRawByte();
        i = readRawByte();
      }
    }
    // A CR is returned as LF after the next byte has been consumed.
    i = normalizeCr(i);
    return i;
  }

  /**
   * Closes the input stream.
   * No errors are thrown if the stream fails to close
   */
  public void closeInput()
  {
    try
    {
      input.close();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Read the next 16bit value from the stream.
   * @return int the next 16bit value from the stream, as an integer
   * @return -2 for end of stream
   * @return -1 for other read errors
   */
  private int readShort()
  {
    try
    {
      // Two bytes, high byte first, as an unsigned value from 0 to 65535.
      return input.readUnsignedShort();
    }
    catch (EOFException eof)
    {
      // -2 marks end of stream and -1 any other error; callers get these among real values.
      return -2;
    }
    catch (IOException ioex)
    {
      return -1;
    }
  }

  /**
   * Read the next byte from the stream.
   * @return int the next byte from the stream, as an integer
   * @return -2 for end of stream
   * @return -1 for other read errors
   */
  private int readRawByte()
  {
    try
    {
      return input.readUnsignedByte();
    }
    catch (EOFException eof)
    {
      //End of stream reached
      return -2;
    }
    catch (IOException ioex)
    {
      // A socket read timeout is an IOException, so it also comes back as -1 rather than being
      // thrown.
      return -1;
    }
  }

  /**
   * Helper method that can "fix" the CR to spit out a linefeed, etc.
   * Primarially to convert the Windows "CR" into an associated linefeed.
   * @param  i the byte to normalize
   * @return LF for a CR, otherwise the byte itself
   */
  private int normalizeCr(int i)
  {
    // The byte after a CR is always consumed and discarded. A Telnet client sends CR as CR LF or
    // CR NUL, and both come back as a single LF. A read error on that byte is ignored.
    if (i == 13)
    {
      //This should be a CR.
      //Gobble the next linefeed, return LF
      readRawByte();
      return 10;
    }
    else
    {
      return i;
    }
  }

  /**
   * Read and discard the client's first input, waiting at most one second.
   */
  private void probeClient()
  {
    probing = true;

    //Swallow the response, or just timeout.
    try
    {
      // Waits at most one second for the first input. A timeout shows up as -1 from readCommand,
      // not as an exception. The timeout is then reset to 0, so later reads block indefinitely.
      socket.setSoTimeout(1000);
      readCommand();
      socket.setSoTimeout(0);
    }
    catch (Exception e)
    { }

    probing = false;
  }

  /**
   * Flush the output.
   */
  private void flushOutput()
  {
    flush();
  }

  /**
   * Check the reported width/height against the minimums; the values are not stored.
   */
  private void setTerminalSize(int columns, int rows)
  {
    if (columns < MIN_COLUMNS)
    {
      columns = DEFAULT_COLUMNS;
    }
    if (rows < MIN_ROWS)
    {
      rows = DEFAULT_ROWS;
    }
  }
}
