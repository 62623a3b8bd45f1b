package com.elviren.smpp.pdu;

import com.elviren.smpp.SmppException;

/**
 * The superclass of the exceptions about building or parsing a PDU.
 */
public class PDUException extends SmppException {
    public PDUException() {
        super();
    }

    public PDUException(String message) {
        super(message);
    }
}
