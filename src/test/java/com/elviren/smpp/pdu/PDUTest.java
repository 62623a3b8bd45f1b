/*
 * Round-trips SMPP response PDUs through their byte form. Each test builds a response, compares
 * getData with an expected hex string, then feeds bytes back through setData and reads the fields.
 * The hex and bytes helpers convert between ByteBuffer and upper-case hex, so expected data can be
 * written as text.
 */
package com.elviren.smpp.pdu;

import com.elviren.smpp.util.ByteBuffer;
import com.elviren.smpp.util.TerminatingZeroNotFoundException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PDUTest {
    private static String hex(ByteBuffer data) {
        StringBuffer sb = new StringBuffer();
        for (byte b : data.getBuffer()) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private static ByteBuffer bytes(String hex) {
        // Takes two hex digits per byte; an odd-length string loses its last digit, since length /
        // 2 rounds down.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new ByteBuffer(b);
    }

    @Test
    void submitSmRespPutsOutAndReadsBackItsBody() throws Exception {
        SubmitSMResp resp = new SubmitSMResp();
        resp.setMessageId("abc123");
        resp.setSequenceNumber(7);
        // The first word is the length: 0x17 = 23 is 16 header bytes plus six id characters and
        // their terminating zero.
        assertEquals("00000017" + "80000004" + "00000000" + "00000007" + "61626331323300", hex(resp.getData()));

        SubmitSMResp read = new SubmitSMResp();
        read.setData(bytes("000000178000000400000000000000076162633132330" + "0"));
        assertEquals("abc123", read.getMessageId());
        assertEquals(7, read.getSequenceNumber());
        assertTrue(read.debugString().contains("abc123"));

        // A 65-character id is refused, and the next line shows the earlier id is kept.
        assertThrows(WrongLengthOfStringException.class, () -> resp.setMessageId("x".repeat(65)));
        assertEquals("abc123", resp.getMessageId());
        assertThrows(TerminatingZeroNotFoundException.class, () -> new SubmitSMResp().setBody(bytes("616263")));
    }

    @Test
    void bindTransmitterRespRoundTrips() throws Exception {
        BindTransmitterResp resp = new BindTransmitterResp();
        resp.setSystemId("SMSC");
        resp.setSequenceNumber(1);
        String data = hex(resp.getData());
        // Length 0x15 = 21 is 16 header bytes plus "SMSC" and its terminating zero.
        assertEquals("00000015" + "80000002" + "00000000" + "00000001" + "534D534300", data);
        BindTransmitterResp read = new BindTransmitterResp();
        read.setData(bytes(data));
        assertEquals("SMSC", read.getSystemId());
        assertEquals(0x80000002, read.getCommandId());
        // The same bytes are refused by the receiver response, whose command id differs.
        assertThrows(PDUException.class, () -> new BindReceiverResp().setData(bytes(data)));
    }
}
