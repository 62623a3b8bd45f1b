package com.elviren.smpp.pdu.tlv;

import com.elviren.smpp.pdu.PDUException;

/**
 * Super class of PDUExceptions introduced by the usage of the TLV fields.
 */
public class TLVException extends PDUException{

	/**
	 * Creates a new instance of <code>TLVException</code> without detail message.
	 */
    public TLVException() {
    }


	/**
	 * Constructs an instance of <code>TLVException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
    public TLVException(String msg) {
        // Passes the message up, so TLV errors can be caught as any PDUException.
        super(msg);
    }
}
