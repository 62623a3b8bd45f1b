package com.elviren.sms;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintStream;

import javax.comm.SerialPort;

/**
 * interface class for connecting to gsm modem via suitable serial port 
 * & servicecentre
 * 
 */

public interface InitializeIntf 
{
	/**
	 * Accessors for one opened serial port, its streams and the configured service centre number.
	 */
	public BufferedReader getBufferedReader();
	public InputStream getInputStream();
	public PrintStream getPrintstream();
	public SerialPort getSerialPort();
	public String getSmscNumber();
}
