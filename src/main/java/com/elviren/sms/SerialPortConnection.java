/*
 * Wraps a javax.comm serial port so that AT commands can be exchanged with a modem one line at a
 * time. The port is either opened and configured by name, in which case this object owns it and
 * close() releases it, or passed in already open. Both paths end in connect(SerialPort), which
 * sets the read timeout and builds the output stream and a buffered line reader. Commands go out
 * through sendPort/write, and replies come back through getString, which readLineContaining,
 * getResponse and expect all use. A static connected flag marks a dialled call:
 * connect(String,int) sets it and hangup clears it.
 */
package com.elviren.sms;

import com.elviren.conf.TimeOutException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

class SerialPortConnection {
    public static final int DATA_BITS_5 = 5;
    public static final int DATA_BITS_6 = 6;
    public static final int DATA_BITS_7 = 7;
    public static final int DATA_BITS_8 = 8;

    /**
     * STOP_BITS_1_5 uses 3, so it does not clash with the values 1 and 2; getConnection reaches it
     * from the input 15.
     */
    public static final int STOP_BITS_1 = 1;
    public static final int STOP_BITS_2 = 2;
    public static final int STOP_BITS_1_5 = 3;

    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    /**
     * These values are bit flags that can be ORed together, e.g. 1 | 8 for XON/XOFF in both
     * directions.
     */
    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_XONXOFF_IN = 1;
    public static final int FLOWCONTROL_RTSCTS_OUT = 2;
    public static final int FLOWCONTROL_RTSCTS_IN = 4;
    public static final int FLOWCONTROL_XONXOFF_OUT = 8;

    private SerialPort serial;

    private OutputStream output;
    /**
     * Set only in connect(SerialPort); it stays false when the driver refuses a receive timeout.
     */
    private boolean receiveTimeoutEnabled;
    private BufferedReader reader;
    private boolean debugEnabled = false;
    /**
     * True only for a connection that opened its port itself; close() releases the port only in
     * that case.
     */
    private boolean ownsPort = false;
    /**
     * Static, so one flag serves all instances: a call dialled through one connection blocks
     * dialling through any other.
     */
    private static boolean connected = false;
    /**
     * In milliseconds. It is both the port's read timeout and the pause after every command in
     * sendPort.
     */
    private int receiveTimeout = 1000;

    static class PortException extends Exception {
        public PortException(String str) {
            super(str);
        }
    }

    public SerialPortConnection(String szPortName, int intBaudRate) throws
            NoSuchPortException, PortInUseException,
            UnsupportedCommOperationException, IOException {
        // The defaults are 8 data bits, 1 stop bit, no parity, and RTS/CTS flow control in both
        // directions.
        this(szPortName, intBaudRate, DATA_BITS_8, STOP_BITS_1, PARITY_NONE,
                SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
    }

    SerialPortConnection(String szPortName, int intBaudRate, int intDataBits,
                         int intStopBits, int intParity, int intFlowControl) throws
            NoSuchPortException, PortInUseException,
            UnsupportedCommOperationException, IOException {
        // Set before the port is opened, so close() will release the port this constructor
        // acquires.
        ownsPort = true;

        CommPortIdentifier ident =
                CommPortIdentifier.getPortIdentifier(szPortName);
        // Opens the port under the owner name "Modem" and waits up to 100 ms; if another owner
        // still holds the port, PortInUseException is thrown.
        SerialPort serial = (SerialPort) ident.open("Modem", 100);
        try {
            serial.setSerialPortParams(intBaudRate, intDataBits, intStopBits,
                    intParity);
            serial.setFlowControlMode(intFlowControl);
        } catch (UnsupportedCommOperationException e) {
            // a port whose settings are refused is given back
            serial.close();
            throw e;
        }

        connect(serial);
    }

    static SerialPortConnection getConnection(String port, int baudRate,
                                              int dataBits, int stopBits,
                                              String szParity, String szFlowControl) throws
            PortInUseException, IOException, UnsupportedCommOperationException, NoSuchPortException {
        int intParity;
        int intFlowControl;

        // Matching is exact and case-sensitive, so null or unknown text such as "odd" gives no
        // parity.
        if ("ODD".equals(szParity)) {
            intParity = PARITY_ODD;
        } else if ("EVEN".equals(szParity)) {
            intParity = PARITY_EVEN;
        } else if ("MARK".equals(szParity)) {
            intParity = SerialPort.PARITY_MARK;
        } else if ("SPACE".equals(szParity)) {
            intParity = SerialPort.PARITY_SPACE;
        } else {
            intParity = PARITY_NONE;
        }

        // Null or any other text falls through to RTS/CTS flow control.
        if ("NONE".equals(szFlowControl)) {
            intFlowControl = FLOWCONTROL_NONE;
        } else if ("XONXOFF".equals(szFlowControl)) {
            intFlowControl = SerialPort.FLOWCONTROL_XONXOFF_IN |
                    SerialPort.FLOWCONTROL_XONXOFF_OUT;
        } else {
            // default to RTS/CTS
            intFlowControl = SerialPort.FLOWCONTROL_RTSCTS_IN |
                    SerialPort.FLOWCONTROL_RTSCTS_OUT;
        }

        int intDataBits;
        // Any other value, such as 9 or 0, becomes 8 data bits.
        switch (dataBits) {
            case 5:
                intDataBits = DATA_BITS_5;
                break;
            case 6:
                intDataBits = DATA_BITS_6;
                break;
            case 7:
                intDataBits = DATA_BITS_7;
                break;
            default:
                intDataBits = DATA_BITS_8;
        }

        int intStopBits;
        switch (stopBits) {
            // Because the parameter is an int, 1.5 stop bits is requested with 15; any value other
            // than 15 or 2 gives 1 stop bit.
            case 15:
                intStopBits = STOP_BITS_1_5;
                break;
            case 2:
                intStopBits = STOP_BITS_2;
                break;
            default:
                intStopBits = STOP_BITS_1;
        }

        return new SerialPortConnection(port, baudRate, intDataBits,
                intStopBits, intParity, intFlowControl);
    }

    /**
     * Creates a connection on an already opened serial port.
     *
     * @param serialinstance the serial port
     */
    SerialPortConnection(SerialPort serialinstance) throws IOException {
        // ownsPort stays false here, so close() leaves this port open for whoever opened it.
        connect(serialinstance);
    }

    private void connect(SerialPort serialinstance) throws IOException {
        serial = serialinstance;

        try {
            // Enables a short 10 ms timeout to test whether the driver supports timeouts, records
            // the answer, and then applies the real receiveTimeout; if the driver refuses, the
            // streams are still set up.
            serialinstance.enableReceiveTimeout(10);
            receiveTimeoutEnabled = serialinstance.isReceiveTimeoutEnabled();
            serialinstance.enableReceiveTimeout(receiveTimeout);
        } catch (UnsupportedCommOperationException e) {
            // ignore
        }

        output = serialinstance.getOutputStream();

        // Decodes with the platform default charset, the same charset that write encodes with.
        reader = new BufferedReader(new InputStreamReader(serialinstance.
                getInputStream()));
    }

    InputStream getInputStream() throws IOException {
        // Returns the raw port stream; bytes the BufferedReader has already pulled in are not
        // visible through it.
        return serial.getInputStream();
    }

    OutputStream getOutputStream() throws IOException {
        return serial.getOutputStream();
    }

    /**
     * Closes the serial port, but only if this connection opened it itself.
     */
    void close() {
        if (ownsPort) {
            serial.close();
        }
    }

    /**
     * Sends the command, then returns the first line containing OK or ERR. Throws IOException when
     * the Response has blnError set.
     */
    Response getResponse(String s) throws IOException, TimeOutException {
        // sendPort pauses for receiveTimeout ms before the reply is read.
        sendPort(s);

        Response response = getResponse();

        // A null response means the stream ended before any OK or ERR line arrived.
        if (response == null || response.blnError == true) {
            throw new IOException(s + " failed!");
        }

        return response;
    }


    void setTimeOut(long milis) throws UnsupportedCommOperationException {

        // The field is stored before the port call, so if enableReceiveTimeout throws, the new
        // value still sets sendPort's pause. The cast to int truncates values above
        // Integer.MAX_VALUE.
        receiveTimeout = (int) milis;

        serial.enableReceiveTimeout((int) milis);
    }

    void sendPort(String s) throws IOException {
        write(s + "\r");

        try {
            // Waits a fixed receiveTimeout ms after every command, 1000 by default; an interrupt
            // cuts the wait short and is swallowed.
            Thread.sleep(receiveTimeout);
        } catch (InterruptedException e) {
        }
    }

    synchronized void write(String aText) throws IOException {
        // Synchronized so that text from concurrent callers is not interleaved; encodes with the
        // platform default charset.
        output.write(aText.getBytes());
    }

    Response getResponse() throws IOException, TimeOutException {

        // Matching is by substring, so "ERROR" also counts as ERR. Earlier lines without either
        // token are read and dropped.
        String line = readLineContaining(new String[]{"OK", "ERR"});
        // The stream ended before a line with OK or ERR arrived.
        if (line == null) {
            return null;
        }
        return new Response(line.getBytes());
    }

    synchronized String getString()
            throws IOException, TimeOutException {

        // Synchronized with the other readers so that each line goes to exactly one caller;
        // returns null at end of stream.
        return reader.readLine();

    }

    /**
     * Sends nothing unless a call was dialled: escape, "ATH", then the port closed. The shared flag
     * is cleared only when this returns normally.
     */
    void hangup() throws IOException, TimeOutException {
        if (connected) {
            write("+++");
            getResponse("ATH");
            close();
        }
        connected = false;
    }

    void connect(String aDialNumber, int aTimeout) throws
            IOException, PortException, TimeOutException {
        String s = null;

        // Because the flag is static, this check also rejects dialling while another instance
        // holds a call.
        if (connected) {
            throw new PortException("Already connected!");
        }

        /**
         * Remember the current timeout to restore it afterwards.
         */
        long timeOut = receiveTimeout;

        try {
            try {
                /**
                 * Wait up to the given number of seconds for the answer.
                 */
                setTimeOut(aTimeout * 1000);
            } catch (Exception e) {
                // ignores this exception
            }

            // The number is appended directly after ATDT and ended with a carriage return; unlike
            // sendPort, no pause follows.
            write("ATDT" + aDialNumber + "\r");

            /**
             * The first line is skipped, the second one must contain "CONNECT".
             */
            s = getString();
            s = getString();

            // s is null when the stream ended before a second line arrived.
            if (s == null || s.indexOf("CONNECT") < 0) {
                throw new PortException("Error while connecting to " +
                        aDialNumber + ": " + s);
            }

            // Set only after a line containing CONNECT has been seen.
            connected = true;
        } finally {
            try {
                // Restores the earlier timeout whether the dial succeeded or threw.
                setTimeOut(timeOut);
            } catch (Exception e) {
                // just ignore this exception
            }
        }
    }

    /**
     * Returns every byte read, including the stop byte, decoded with the default charset; end of
     * stream raises an IOException with no message.
     */
    private String readUntilByte(int aStopByte) throws IOException, TimeOutException {
        int i = 0;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        do {
            // Reads the raw port stream one byte at a time, not through the BufferedReader.
            i = serial.getInputStream().read();
            if (i != -1) {
                os.write(i);
            } else {
                throw new IOException();
            }

        } while (i != aStopByte);
        return os.toString();
    }

    private String expectAny(String[] aTokens) throws IOException {
        int intCount = 0;
        // Writes a diagnostic line to standard error on every call.
        System.err.println("expect('" + aTokens + "')");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        boolean checkAgain = false;
        // Decodes the whole buffer again after each byte, so a token that arrives spread over
        // several reads is still found. The returned text includes everything read before the
        // token.
        do {
            intCount = serial.getInputStream().read();
            os.write(intCount);

            String str = os.toString();

            // check for all possible tokens

            checkAgain = true;

            for (int i = 0; i < aTokens.length; i++) {
                String szToken = aTokens[i];
                if (str.indexOf(szToken) >= 0) {
                    checkAgain = false;
                    break;
                }
            }
        } while (checkAgain);
        System.err.println("expect() returns '" + os + "'");
        return os.toString();
    }

    private String expectOne(String aToken) throws IOException {
        // Byte-level matching for a single token.
        return expectAny(new String[]{aToken});
    }

    String expect(String aToken) throws IOException, TimeOutException {
        // Line-level: returns the whole line that contains the token, unlike expectOne.
        return readLineContaining(new String[]{aToken});
    }

    /**
     * Reads lines until one is encountered that contains
     * any of the passed in tokens. Return that line.
     *
     * @param aTokens list of associated tokens.
     * @return read line that contains one of the passed tokens, or null at the
     * end of the stream.
     */
    String readLineContaining(String[] aTokens) throws IOException,
            TimeOutException {
        String s = null;
        boolean bContinue = true;

        // With an empty token array nothing ever matches, so lines are read until end of stream
        // and null is returned.
        do {
            s = getString();

            if (null == s) {
                return null;
            }

            bContinue = true;

            for (int i = 0; i < aTokens.length; i++) {
                String szToken = aTokens[i];

                if (s.indexOf(szToken) >= 0) {
                    bContinue = false;
                    break;
                }
            }
        } while (bContinue == true);
        return s;
    }

    public boolean isCD() {
        // Returns false before any port has been assigned.
        if (serial == null) {
            return false;
        }
        return serial.isCD();
    }
}
