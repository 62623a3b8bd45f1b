/*
 * Puts out and reads back the 16-byte SMPP header around a body that each subclass supplies.
 * getData asks for the body first and derives the length from it. setData reads the four header
 * integers and hands exactly the body bytes to setBody. The command id is fixed by the subclass
 * constructor and is only checked, never taken, when reading.
 */
package com.elviren.smpp.pdu;

import com.elviren.smpp.util.ByteBuffer;
import com.elviren.smpp.util.NotEnoughDataInByteBufferException;
import com.elviren.smpp.util.TerminatingZeroNotFoundException;

/**
 * An SMPP PDU: the header (command length, command id, command status, sequence number) followed
 * by the body that each subclass puts out and reads back.
 */
public abstract class PDU extends ByteData {
    private int commandLength = 0;
    private int commandId = 0;
    private int commandStatus = 0;
    private int sequenceNumber = 0;

    protected PDU(int commandId) {
        this.commandId = commandId;
    }

    public abstract ByteBuffer getBody();

    public abstract void setBody(ByteBuffer body) throws NotEnoughDataInByteBufferException,
            TerminatingZeroNotFoundException, PDUException;

    /** The whole PDU, header and body. */
    public ByteBuffer getData() {
        ByteBuffer body = getBody();
        // The length covers header and body: a 6-byte body gives 16 + 6 = 22.
        commandLength = 16 + body.length();
        ByteBuffer data = new ByteBuffer();
        data.appendInt(commandLength);
        data.appendInt(commandId);
        data.appendInt(commandStatus);
        data.appendInt(sequenceNumber);
        data.appendBuffer(body);
        return data;
    }

    /** Reads the header and then the body from the buffer. */
    public void setData(ByteBuffer data) throws NotEnoughDataInByteBufferException,
            TerminatingZeroNotFoundException, PDUException {
        commandLength = data.removeInt();
        int id = data.removeInt();
        // A buffer holding another kind of PDU is rejected here, after commandLength has already
        // been taken from it.
        if (id != commandId) throw new PDUException("Unexpected command id " + Integer.toHexString(id));
        commandStatus = data.removeInt();
        sequenceNumber = data.removeInt();
        // Only commandLength - 16 bytes go to setBody, so the body parser cannot read past this
        // PDU and any later bytes stay in data. Too few bytes left raise
        // NotEnoughDataInByteBufferException.
        setBody(new ByteBuffer(data.removeBytes(commandLength - 16)));
    }

    public int getCommandLength() {
        return commandLength;
    }

    public int getCommandId() {
        return commandId;
    }

    public int getCommandStatus() {
        return commandStatus;
    }

    public void setCommandStatus(int commandStatus) {
        this.commandStatus = commandStatus;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String debugString() {
        return "(pdu: " + commandLength + " " + Integer.toHexString(commandId) + " "
                + Integer.toHexString(commandStatus) + " " + sequenceNumber + ") ";
    }

    /** These PDUs carry no optional parameters. */
    public String debugStringOptional() {
        return "";
    }
}
