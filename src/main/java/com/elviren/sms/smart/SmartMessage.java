package com.elviren.sms.smart;

import com.elviren.sms.SmsMessage;
import com.elviren.sms.SmsService;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A smart message made of one or more SMS parts. This message is the first part; each further
 * part is appended to the chain and sent as its own SMS.
 */
public class SmartMessage extends SmsMessage {
    /** The next part of the chain, null for the last one. */
    protected SmartMessage next = null;

    public SmartMessage(SmsService smsService) throws IllegalArgumentException {
        super(smsService);
    }

    /**
     * Appends a part at the end of the chain.
     */
    public void appendSegment(SmartMessage part) {
        SmartMessage last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = part;
    }

    /**
     * Gives this message first, then each appended part. The parts are built with their header
     * and data only, so each takes the recipient, sender, alphabet, message class, status report
     * request and validity period of this message.
     */
    public Enumeration messages() {
        Vector parts = new Vector();
        parts.addElement(this);
        for (SmartMessage part = next; part != null; part = part.next) {
            part.setRecipient(getRecipient());
            part.setSender(getSender());
            part.setAlphabet(getAlphabet());
            part.setMessageClass(getMessageClass());
            part.requestStatusReport(requestStatusReport());
            part.setValidityPeriod(Math.max(0, getValidityPeriodInMinutes()));
            parts.addElement(part);
        }
        return parts.elements();
    }
}
