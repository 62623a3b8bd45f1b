/*
 * Carries an Outbind PDU received on a connection as an event whose source is the OutbindReceiver.
 * The getters cast the stored source and PDU back to these types.
 */
package com.elviren.smpp;

import com.elviren.smpp.pdu.Outbind;

/**
 * Outbind event
 */
public class OutbindEvent extends ReceivedPDUEvent {
	
	/**
 	 * Constructor
	 */
	public OutbindEvent(OutbindReceiver receiver, Connection connection, Outbind request) {
		super(receiver,connection, request);
	}
	
    public OutbindReceiver getReceiver() {
        return (OutbindReceiver)getSource();
    }
	
    public Outbind getOutbindPDU() {
    	return (Outbind)getPDU();
    }
}
