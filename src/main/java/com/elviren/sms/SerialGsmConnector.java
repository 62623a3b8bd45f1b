/*
 * Connects a GSM module over a serial line. init reads the port name, speed, data bits, parity,
 * stop bits and flow control from Properties, and newInstance wraps construction plus init.
 * connect then opens the configured port, or, when autoDetect is set, the first serial port that
 * opens. It applies those settings and a receive timeout, then calls startReader. getInputStream
 * and getOutputStream hand out the open SerialPort's streams, so they need a successful connect
 * first, and disconnect runs the parent's disconnect before closing the streams and the port.
 */
package com.elviren.sms;

import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
* GSM connector talking to the module over a serial port.
*/
class SerialGsmConnector extends GsmConnector implements SerialPortEventListener
{
   private static CategoryIntf log  = Configure.getLogger("com.elviren.sms.SerialGsmConnector");
 	
 	/** Default configuration settings */
 	private static final String defaultBps 		= "9600";
 	private static final String defaultDataBits = "8";
 	/**
 	 * The default "0" matches none of the letters init checks, so it leaves parity at PARITY_NONE.
 	 */
 	private static final String defaultParity 	= "0";
 	private static final String defaultStopBits = "1";
 	/**
 	 * openPort maps this default to RTS/CTS on the input side only.
 	 */
 	private static final String defaultFlowControl = "RTSCTS";

 	/** Serial Port Configuration Keys */
 	public static final String CFG_PORT = "connector.serial.port";
    public static final String CFG_BPS = "connector.serial.bps";
    public static final String CFG_DATABITS = "connector.serial.databits";
    public static final String CFG_PARITY = "connector.serial.parity";
    public static final String CFG_STOPBITS = "connector.serial.stopbits";
    public static final String CFG_FLOWCTRL = "connector.serial.flowctrl";

 	private final static boolean debugEnabled = false;
 	
	/** Configuration for the serial line, used to init comPort */
	private String portName;
	private int bps; 		
	private int dataBits; 	
	private int parity;
	private int stopBits;        
	private String flowControl;
		
	/** enables auto detection of the serial port in connect() */	
	private boolean autoDetect = false;

	/** The required Connection Objects */
	private SerialPort serialPort;
	private byte[] 		buffer;	
		
	/** Convert all settings into correct class members */
	public void init(Properties props )
		throws InstantiationException
	{
		// parse port and fail, if noone present
		String serialPort = props.getProperty(CFG_PORT);
		// The port name is the one required key; without it init throws before any other setting
		// is read.
		if ( serialPort == null)
			throw new InstantiationException("Key '" + CFG_PORT + "' not found in Properties");
			
		// now comport parameters , with proper defaults
		String key = null;
		// key keeps the last raw value read, so each exception message shows the text that failed
		// to parse, e.g. "Illegal serial port bps settings, value: fast".
		int bps = 0;

		// extract proper stuff
		try { bps = Integer.parseInt(key = props.getProperty(CFG_BPS, defaultBps)); }
		catch (NumberFormatException ex)
		{
			throw new InstantiationException("Illegal serial port bps settings, value: " + key);
		}
		
		try { dataBits = Integer.parseInt(key = props.getProperty(CFG_DATABITS, defaultDataBits)); }
		catch (NumberFormatException ex)
		{
			throw new InstantiationException("Illegal serial port databits settings, value: " + key);
		}
		
		try {  
			// Letters match case-insensitively, so "e" gives PARITY_EVEN; any other value,
			// including the default "0", leaves PARITY_NONE.
			key = props.getProperty(CFG_PARITY, defaultParity);
			parity=SerialPort.PARITY_NONE;
			if ("N".equals( key.toUpperCase())) parity = SerialPort.PARITY_NONE;
			else if ("E".equals( key.toUpperCase())) parity = SerialPort.PARITY_EVEN;
			else if ("M".equals( key.toUpperCase())) parity = SerialPort.PARITY_MARK;
			else if ("O".equals( key.toUpperCase())) parity = SerialPort.PARITY_ODD;
			else if ("S".equals( key.toUpperCase())) parity = SerialPort.PARITY_SPACE;
		} 
		catch (NumberFormatException ex)
		{
			throw new InstantiationException("Illegal serial port parity settings, value: " + key);
		}

		// Stop bits are parsed as a plain integer and passed unchanged to setSerialPortParams.
		try { stopBits = Integer.parseInt(key = props.getProperty(CFG_STOPBITS, defaultStopBits)); }
		catch (NumberFormatException ex)
		{
			throw new InstantiationException("Illegal serial port stopbit settings, value: " + key);
		}
			
		// attach local members now
		this.portName 	= serialPort;
		this.bps 		= bps;
		this.dataBits 	= dataBits;
		this.parity  	= parity;
		this.stopBits  	= stopBits;
		// Flow control is stored raw; openPort compares it case-insensitively and falls back to no
		// flow control for unknown names.
		this.flowControl = props.getProperty(CFG_FLOWCTRL, defaultFlowControl);
	}

	/**
	 * Any parsing failure in init reaches the caller as InstantiationException, so no
	 * half-configured connector is returned.
	 */
	public static GsmConnector newInstance(Properties props) throws InstantiationException
	{
		SerialGsmConnector object = new SerialGsmConnector();
			
		// parse port and fail, if noone present
		object.init(props);
			
		return object;
	}

	public InputStream getInputStream() throws IOException 
	{
		return serialPort.getInputStream();
	}
	
	public OutputStream getOutputStream() throws IOException 
	{
		return serialPort.getOutputStream();
	}

	public void connect() throws IOException
	{
		String port = portName;
		// Auto detection walks all port identifiers and skips non-serial ones. It tries to open
		// each remaining port, and the first one that opens replaces portName. Any Throwable from
		// a port just moves on to the next, and IOException is thrown only when none opens.
		if (autoDetect)
		{
			log.setInfo("connect(): auto detection on");
			boolean successfulOpen=false;
			Enumeration com_list = CommPortIdentifier.getPortIdentifiers();
			while (com_list.hasMoreElements()) 
			{
				CommPortIdentifier port_id = (CommPortIdentifier) com_list.nextElement();
				if (port_id.getPortType() != CommPortIdentifier.PORT_SERIAL) 
				{
					continue;
				}
				try 
				{	
					openPort(port_id.getName());	
					portName=port_id.getName();
					successfulOpen=true;
					break;
				}
				catch(Throwable e)
				{
					continue;
				}
			}
			if(!successfulOpen)
			{
				throw new IOException("auto detecting failed. Couldn't find a gsm module");
			}		
		}
		else openPort(port);		
		
		// startReader is reached only after a port opened, since every failed open path above
		// throws.
		startReader();
	}
	
	/** 
	 * Open the given serial port and apply the configured port settings
	 *
	 * @param 		port			name of the serial port
	 */
	 
	private void openPort(String port) throws IOException
	{
		log.setInfo("init(" + port + "," + bps + "," + dataBits + "," + parity + "," + stopBits+ ")");

		try {
			// get the id and open if
			CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(port);
			log.setInfo("init(): Opening Serial port '" + port + "'");
			// The class name is given as owner, and open waits up to 10000 ms for the port to
			// become free before throwing PortInUseException.
			this.serialPort = (SerialPort) id.open(this.getClass().getName(),10000);
							
					
						
			// set the params
			log.setInfo("init(): Opening Setting port parameters");
			// The javax.comm argument order is speed, data bits, stop bits, parity, which differs
			// from the order the fields are parsed in.
			serialPort.setSerialPortParams(bps, dataBits, stopBits, parity);
			// RTSCTS sets input only, XONXOFF sets input and output, and RTSCTSXONXOFF sets all
			// four flags; e.g. "xonxoff" still matches because of toUpperCase.
			if("RTSCTS".equals(this.flowControl.toUpperCase()))
			{
				log.setInfo("set flow control rts/cts");
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
			}
			else if("XONXOFF".equals(this.flowControl.toUpperCase()))
			{	
				log.setInfo("set flow control xon/xoff");
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN |SerialPort.FLOWCONTROL_XONXOFF_OUT);
			}
			else if("RTSCTSXONXOFF".equals(this.flowControl.toUpperCase()))
			{
				log.setInfo("set flow control rts/cts and xon/xoff");
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN |SerialPort.FLOWCONTROL_RTSCTS_OUT|SerialPort.FLOWCONTROL_XONXOFF_IN |SerialPort.FLOWCONTROL_XONXOFF_OUT);
			}
			else
			{
				log.setInfo("set none flow control");
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			}
			log.setInfo("Enabling receive timeout");
			// With a 3000 ms receive timeout, a read on the input stream returns after that time
			// instead of blocking forever.
			serialPort.enableReceiveTimeout(3000);
		}
		catch(NoSuchPortException e)
		{
			// Each javax.comm failure is logged as fatal and rethrown as IOException with a
			// readable message, so callers handle just one exception type.
			String msg = "Serial Port '" + port + "' does not exist!";
			log.setFatal(msg);
			throw new IOException(msg);
		}
		catch(PortInUseException e)
		{
			String msg = "Serial Port '" + port + "' is already in use!";
			log.setFatal(msg);
			throw new IOException(msg);
		}
		catch(UnsupportedCommOperationException e)
		{
			String msg = "Unsupported Operation: " + e.getMessage();
			log.setFatal(msg);
			// the opened port is given back
			serialPort.close();
			serialPort = null;
			throw new IOException(msg);
		}
		catch(Exception E)
		{
			// Other failures are only logged as warnings and rethrown with their message, dropping
			// the original exception type.
			log.setWarning("init(): Unhandled exception", E);
			throw new IOException(E.getMessage());
		}
	}
	
	public void disconnect()
	{
		// The parent's disconnect runs first, while the serial streams are still open.
		super.disconnect();
		
		// close serial port
		try {
			log.setInfo("disconnect(): closing serial port");
			// When no port is open, serialPort is null and this call throws; the catch below logs
			// it, so disconnect never throws to its caller.
			getInputStream().close();
			getOutputStream().close();
			serialPort.close();
			this.serialPort = null;
		}
		catch(Exception E) 
		{
			log.setWarning("disconnect() failed:", E);
		}
	}

	public synchronized void serialEvent(SerialPortEvent event)
	{
		// Every event type falls to the default branch, so serial events cause no action.
		switch (event.getEventType())
		{			
			default: break; // all events are ignored
		}
	}
	
}
