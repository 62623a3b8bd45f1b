package com.elviren.sms;

import java.util.Date;

/**
 * Delivery Status Implementation
 */
class SMSStatusImpl implements SmsStatus {
//====================================================================
	/**
	 * status code
	 */
	private int intStatusCode= -1;
	/**
	 * timestamp of status information
	 */
	private Date dtTimeStamp = null;
//====================================================================
	/**
	 * CTOR
	 * @param statusCode
	 * @param timeStamp 
	 */
	public SMSStatusImpl(String statusCode, String timeStamp) {
		// extract status code
		try {this.intStatusCode = Integer.parseInt(statusCode);}catch(Exception ignore){}
		// parse timestamp
		try {
			// Parse failures are ignored: a bad code leaves -1, which is reported as an unknown
			// status reply, and a bad timestamp leaves null, so no suffix is added.
			synchronized(CIMD2Service.timestampFormat) { this.dtTimeStamp = CIMD2Service.timestampFormat.parse(timeStamp); }
		}catch(Exception ignore){}
	}
//--------------------------------------------------------------------
	/* ------Javadoc inherited------ */
	public boolean isDelivered() {
		// 4: delivery successful
		if(intStatusCode==4) return(true);
		// Only code 4 counts as delivered.
		return(false);
	}
//--------------------------------------------------------------------
	/* ------Javadoc inherited------ */
	public boolean isPermanentError() {
		// 5: no response, 6: last no response
		if(intStatusCode==5|| intStatusCode == 6)
			return(true);
		// Only codes 5 and 6 count as permanent; 2 (expired) and 3 (failed) return false here.
		return(false);
	}
//--------------------------------------------------------------------
	/* ------Javadoc inherited------ */
	public int getStatusCode() {
		return(intStatusCode);
	}
//--------------------------------------------------------------------
	/* ------Javadoc inherited------ */
	public String toString() {
		String status = "unknown status reply";
		// Codes 0 to 9 have fixed texts; anything else, including the -1 default, keeps the
		// unknown text.
		switch(intStatusCode) {
			case 0: status = "no status available";break;
			case 1: status = "in Process";break;
			case 2: status = "validity period expired";break;
			case 3: status = "delivery failed";break;
			case 4: status = "delivery successful";break;
			case 5: status = "no response";break;
			case 6: status = "last no response";break;
			case 7: status = "message cancelled";break;
			case 8: status = "message deleted";break;
			case 9: status = "message deleted by cancel";break;
			default:
			// if no other states finally return an unknown state
			break;
		}
		// For example, code 4 with a timestamp gives "delivery successful (last delivery attempt:
		// ...)", formatted by Date.toString rather than the input format.
		if(dtTimeStamp!=null) {
			// add timestamp
			status += " (last delivery attempt: "+dtTimeStamp.toString()+")";
		}
		return(status);
	}
}
