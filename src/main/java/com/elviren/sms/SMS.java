/*
 * Combines serial port event handling with sending a text to a mobile number.
 */
package com.elviren.sms;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public interface SMS extends SerialPortEventListener {

	
	public void serialEvent(SerialPortEvent ev);
	
	 public void sendSMS(String strMsg,String strMobile);
	
	
	
}
