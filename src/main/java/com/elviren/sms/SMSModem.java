package com.elviren.sms;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;

public class SMSModem implements SMS {

	
	ParserIntf parser;
	InitializeIntf initializer;
    BufferedReader reader;
    
    InputStream input;
    PrintStream output;
    Hashtable ht=new Hashtable();
    String strSendMobile="";
    SerialPort serialPort;
    
    boolean bolStatus = false;
    String status;
    String text;
	volatile String strCheck="";
	 boolean check=false;
	    volatile boolean serialEventReceived;
	
	public SMSModem() {
		
		// Port, streams and listener are all set up at construction; a port that cannot be opened
		// or set up throws IllegalStateException, a failure registering the listener is only
		// printed.
		initializer = new InitializeImpl();

         reader=initializer.getBufferedReader();
		 output=initializer.getPrintstream();      
      serialPort = initializer.getSerialPort();
    try{
        serialPort.addEventListener(this);
        serialPort.notifyOnDataAvailable(true);
        serialPort.notifyOnBreakInterrupt(true);
        
     }        
     catch(Exception e)
     {
        System.out.println(e.getMessage());        
     }	 
    
    }
	/**
	 * Only stores the text; the port and streams are left unset.
	 */
	public SMSModem(String read) {
		
		this.text= read;
	}
	
    /**
     * Sends the text in text mode: AT+CMGF=1, AT+CMGS with the number, then the text ended by
     * Ctrl-Z.
     */
    public void sendSMS(String strMsg,String strMobile)
    {
     strSendMobile = strMobile;
     send("AT+CMGF=1", false);
     send("AT+CMGS=\"" + strMobile + "\"", false);
     send(strMsg, true);
     }
    
	
	public boolean connected(){
		// Relies on the sleep in send to give the port time to deliver the reply before expect
		// checks it. Earlier replies are forgotten first, so only the reply to this AT counts.
		serialEventReceived = false;
		strCheck = "";
		send("AT",false);
		return expect("OK");
	
	}	
	private void send(final String msg, boolean finish){
		
	output.print(msg);
	
	if(finish)
	{
		// Ctrl-Z terminates the message text
		char c =(char) 26;
		output.print(c);
		// With finish set, the total wait is 5.5 seconds: 3000 ms here plus the 2500 ms below.
		try { Thread.sleep(3000); }
		catch(InterruptedException exc){
		}
	}
	else
		output.print("\r\n");
	try { Thread.sleep(2500); }
		catch(InterruptedException exc){
		}
	  }
	public void serialEvent(SerialPortEvent ev) {
		
		serialEventReceived=true;
		try
		 {	
			 
		String line;
		while ((line = reader.readLine()) != null)
		{
			// Only the last line read is kept; earlier lines of the same event are overwritten.
			status=line;
			strCheck=status;
			
		}
			
	 
	}
	catch(Exception e)
	 {
	    System.out.println("Error in reading Stream: " + e);
	 }

}
	

	
	  public boolean expect(String strOK){	  
		  
		  // Compares against the last line received since connected() last cleared it.
		  if(serialEventReceived){
			  System.out.println("Serial Event Occured");
			  // The match ignores case and surrounding whitespace.
			  if(strCheck.trim().equalsIgnoreCase(strOK)){
				  return true;
			  }
				  else
					  return false;
			  
		  }  
		  
		
			  System.out.println("testing failed");
		  
			  return false;
	  }
	
}
