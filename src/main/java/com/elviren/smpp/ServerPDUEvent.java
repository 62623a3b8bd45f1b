package com.elviren.smpp;

import com.elviren.smpp.pdu.PDU;

/**
 * A PDU that a receiver passes on to a ServerPDUEventListener.
 */
public class ServerPDUEvent extends ReceivedPDUEvent {
    public ServerPDUEvent(Object source, Connection connection, PDU pdu) {
        super(source, connection, pdu);
    }
}
