package com.elviren.smpp.pdu;

import com.elviren.smpp.util.ByteBuffer;
import com.elviren.smpp.util.NotEnoughDataInByteBufferException;
import com.elviren.smpp.util.TerminatingZeroNotFoundException;

/**
 * The outbind PDU an SMSC sends to ask the ESME to bind; its body is the system id and password.
 */
public class Outbind extends PDU {
    private String systemId = "";
    private String password = "";

    public Outbind() {
        super(0x0000000B);
    }

    public void setBody(ByteBuffer data) throws NotEnoughDataInByteBufferException,
            TerminatingZeroNotFoundException, WrongLengthOfStringException {
        String id = data.removeCString();
        String pw = data.removeCString();
        checkString(id, 16);
        checkString(pw, 9);
        systemId = id;
        password = pw;
    }

    public ByteBuffer getBody() {
        ByteBuffer body = new ByteBuffer();
        body.appendCString(systemId);
        body.appendCString(password);
        return body;
    }
}
