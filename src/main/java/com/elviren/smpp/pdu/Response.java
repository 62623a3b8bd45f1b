package com.elviren.smpp.pdu;

/**
 * A response PDU, built from its command id.
 */
public abstract class Response extends PDU {
    public Response(int commandId) {
        super(commandId);
    }
}
