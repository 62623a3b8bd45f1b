/*
 * Reads and writes the bind response body, one system id C-string of at most 16 characters, on top
 * of the header handling in PDU.
 */
package com.elviren.smpp.pdu;

import com.elviren.smpp.util.ByteBuffer;
import com.elviren.smpp.util.NotEnoughDataInByteBufferException;
import com.elviren.smpp.util.TerminatingZeroNotFoundException;

/**
 * A bind response; its body is the system id of the SMSC.
 */
public abstract class BindResponse extends Response {
    private String systemId = "";

    public BindResponse(int commandId) {
        super(commandId);
    }

    public void setBody(ByteBuffer data) throws NotEnoughDataInByteBufferException,
            TerminatingZeroNotFoundException, WrongLengthOfStringException {
        // An empty body leaves systemId as it was ("" for a new object) instead of failing in
        // removeCString.
        if (data.length() > 0) {
            setSystemId(data.removeCString());
        }
    }

    public ByteBuffer getBody() {
        ByteBuffer body = new ByteBuffer();
        // An empty system id still puts out its zero byte, so the body is one byte long.
        body.appendCString(systemId);
        return body;
    }

    public void setSystemId(String systemId) throws WrongLengthOfStringException {
        checkString(systemId, 16);
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String debugString() {
        return "(bindresp: " + super.debugString() + getSystemId() + " " + debugStringOptional() + ") ";
    }
}
