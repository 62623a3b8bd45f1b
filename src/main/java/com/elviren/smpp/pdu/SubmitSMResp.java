/*
 * Carries a submit_sm response body made of a single message id stored as a C string. setBody
 * reads the id from received bytes, getBody writes it back out, and debugString adds it to the
 * inherited header text.
 */
package com.elviren.smpp.pdu;

import com.elviren.smpp.util.ByteBuffer;
import com.elviren.smpp.util.NotEnoughDataInByteBufferException;
import com.elviren.smpp.util.TerminatingZeroNotFoundException;

public class SubmitSMResp extends Response {
    private String messageId = "";

    public SubmitSMResp() {
        super(0x80000004);
    }

    public void setBody(ByteBuffer data) throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException, WrongLengthOfStringException {
        // An empty body leaves messageId as its initial empty string, so a response without a body
        // still parses.
        if (data.length() > 0) {
            setMessageId(data.removeCString());
        }
    }

    public ByteBuffer getBody() {
        ByteBuffer body = new ByteBuffer();
        body.appendCString(messageId);
        return body;
    }

    public void setMessageId(String id) throws WrongLengthOfStringException {
        // The id is checked against the limit of 64 before it is stored, so a rejected id leaves
        // the previous value unchanged.
        ByteData.checkString(id, 64);
        this.messageId = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public String debugString() {
        String dbgs = "(submit_resp: ";
        dbgs += super.debugString();
        dbgs += getMessageId();
        dbgs += " ";
        dbgs += debugStringOptional();
        dbgs += ") ";
        return dbgs;
    }


}
