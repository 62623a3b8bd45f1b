/*
 * Opens the modem's serial port when constructed and then hands out its streams. The constructor
 * reads baud rate, stop bits, parity, data bits, service-centre number and port name from the
 * XmlParser parameter vector. It then finds the serial port whose name equals that port name,
 * opens it, applies the settings and wraps its input and output streams. The getters only return
 * what the constructor stored, so if no serial port matches, the stream and port fields stay null.
 */
package com.elviren.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * class for connecting to gsm modem via suitable serial port 
 * & servicecentre
 * 
 */

public class InitializeImpl implements InitializeIntf 
{
    CommPortIdentifier portId;
    Enumeration portList;
    PrintStream printStream;
    InputStream inputStream;
    BufferedReader bufferReader;
    BufferedReader in;
    SerialPort serialPort;
    String strBaudRate, strStopBits, strParity, strDataBits, strSmsc, strPort;   
    int intBaudRate = 0, intStopBits = 0, intParity = 0, intDataBits = 0; 
   // getting ports values, smsc number etc from XmlParser class
    public InitializeImpl()
    {	
		XmlParser xml = new XmlParser();
		Vector vecParameter = xml.getParameter();
		Enumeration enumeration = vecParameter.elements();
		// Each pass reads six entries in a fixed order. If the vector holds several groups, the
		// last group wins. If the count is not a multiple of six, nextElement throws
		// NoSuchElementException, and a non-numeric entry makes Integer.parseInt throw
		// NumberFormatException.
		while(enumeration.hasMoreElements())
		{			
			strBaudRate = enumeration.nextElement().toString();
			intBaudRate = Integer.parseInt(strBaudRate);
			strStopBits = enumeration.nextElement().toString();
			intStopBits = Integer.parseInt(strStopBits);
			strParity = enumeration.nextElement().toString();
			intParity = Integer.parseInt(strParity);
			strDataBits = enumeration.nextElement().toString();
			intDataBits = Integer.parseInt(strDataBits);
			strSmsc = enumeration.nextElement().toString();
			strPort = enumeration.nextElement().toString();										
		}	
		// get all ports
		portList = CommPortIdentifier.getPortIdentifiers();
	
		// connecting to suitable serial port & servicecentre
		while(portList.hasMoreElements()) 
		{
			portId = (CommPortIdentifier)portList.nextElement();
			//compare whether port is serial port & port given in config xml
			if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL && portId.getName().equals(strPort))
			{
				//setting serial port parameters    	
		    	try 
				{
					// Opens the port under the owner name "SimpleReadApp" and waits up to 2000 ms
					// for another owner to release it before PortInUseException is thrown.
					serialPort = (SerialPort) portId.open("SimpleReadApp",2000);		                    	   
		                                          	           
		            // The setter takes baud, data bits, stop bits, parity, which is not the order
		            // in which the values are read from the vector.
		            serialPort.setSerialPortParams(intBaudRate, intDataBits, intStopBits,intParity);
                   
		    	}
                catch (PortInUseException pue) 
				{  
                    System.out.println("Port in Use :"+pue);						
                    throw new IllegalStateException("Port in use: " + strPort, pue);
                }	
				catch(UnsupportedCommOperationException ucoe)
				{
					System.out.println("UnSupportedCommOperation:"+ucoe);						
					// The port is already open here, so it is closed before the exception leaves
					// the constructor.
					serialPort.close();
					throw new IllegalStateException("Unsupported port settings: " + strPort, ucoe);
				}
				try
				{	
					inputStream = serialPort.getInputStream();
					// bufferReader and inputStream share one serial input. The reader buffers
					// ahead, so bytes it has taken are no longer available from getInputStream.
					bufferReader = new BufferedReader(new InputStreamReader(inputStream));    	    		    
	    		    printStream = new PrintStream(serialPort.getOutputStream());
				}
				catch(IOException e)
				{
					System.out.println("Error in getting data from port:"+e);						
					serialPort.close();
					throw new IllegalStateException("No data streams for port " + strPort, e);
				}
			}
		}    		  			
    }
	public BufferedReader getBufferedReader()
	{				
		return bufferReader;		
	}
	public InputStream getInputStream()
	{				
		return inputStream;	
	}	
	public PrintStream getPrintstream()
	{
		return printStream;
	}	
	public SerialPort getSerialPort()
	{		
		return serialPort;
	}
	public String getSmscNumber()
	{
		// Returns the service-centre number as read, without parsing, or null if the parameter
		// vector was empty.
		return strSmsc;
	}    
}
