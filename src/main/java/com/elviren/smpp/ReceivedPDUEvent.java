package com.elviren.smpp;

import com.elviren.smpp.pdu.PDU;

import java.util.EventObject;

/**
 * A PDU received on a connection, as handed to a listener.
 */
public class ReceivedPDUEvent extends EventObject {
    private transient Connection connection;
    private transient PDU pdu;

    public ReceivedPDUEvent(Object source, Connection connection, PDU pdu) {
        super(source);
        this.connection = connection;
        this.pdu = pdu;
    }

    public Connection getConnection() {
        return connection;
    }

    public PDU getPDU() {
        return pdu;
    }
}
