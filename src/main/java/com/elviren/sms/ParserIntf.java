/*
 * Contract for turning a modem line into a sender number and message words.
 */
package com.elviren.sms;

import java.util.Vector;

public interface ParserIntf {
	
	public void  parseData(String strData);
	public String getMobileNumber();
	public Vector getMobileMessage();

}
