package com.elviren.sms;

import com.elviren.sms.smart.SmartMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Enumeration;

import static org.junit.jupiter.api.Assertions.*;

class GsmHelperTest {
    @BeforeAll
    static void licence() {
        TPDU.license = Licensed.license("cconnect");
    }

    private static SmsMessage hello(SmsService service) {
        SmsMessage msg = new SmsMessage(service);
        msg.setRecipient("+491711234567");
        msg.setMessage("hello");
        return msg;
    }

    @Test
    void encodesSubmitWithStatusReportAndValidity() {
        SmsMessage msg = hello(new GSMService());
        msg.requestStatusReport(true);
        assertEquals("0021000C9194711132547600F105E8329BFD06", GsmHelper.messageToTpdu(msg));

        msg = hello(new GSMService());
        msg.setValidityPeriod(60);
        assertEquals("0011000C9194711132547600F10B05E8329BFD06", GsmHelper.messageToTpdu(msg));

        // a 30-day validity period lies 30 days ahead
        msg.setValidityPeriod(30 * 24 * 60);
        assertTrue(msg.getValidityPeriodAsDate().getTime() - System.currentTimeMillis() > 29L * 24 * 3600 * 1000);

        // a voicemail indication stored with UCS2 text takes the group 0xE0
        msg.setCodingGroup(SmsMessage.DC_GROUP_MSG_WAITING_STORE);
        msg.setAlphabet(SmsMessage.DC_UCS2);
        msg.setIndicationState(SmsMessage.INDICATION_ACTIVE);
        msg.setIndicationType(SmsMessage.INDICATION_TYPE_VOICEMAIL);
        assertEquals(0xE8, TPDU.getDCS(msg));
    }

    @Test
    void parsesSubmitWithHighReferenceValidityAndFullText() {
        SmsMessage msg = hello(new GSMService());
        String text = "x".repeat(160);
        msg.setMessage(text);
        msg.setMessageId(200);
        msg.setValidityPeriod(60);
        Submit submit = new Submit(GsmHelper.messageToTpdu(msg));
        assertEquals(200, submit.messageReference);
        assertEquals(160, submit.userDataLength);
        assertEquals(text, new String(submit.userData));
    }

    @Test
    void copiesBinaryMessageBytes() {
        Message msg = new Message();
        byte[] bytes = {(byte) 0xC3, 0x28, (byte) 0xFF};
        msg.setMessage(bytes);
        assertArrayEquals(bytes, ((Message) msg.clone()).getBytes());
    }

    @Test
    void decodesDeliverWithSenderTextAndTwentyFourHourTime() throws Exception {
        Message msg = GsmHelper.parseMessage("07911497949900F0240B911497569861F300F11001801200540004F4F29C0E");
        assertEquals("+41796589163", msg.getSender());
        assertEquals("test", msg.getMessage());
        assertEquals("2001-10-08 21:00:45", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(msg.getTimestamp()));

        msg = GsmHelper.parseMessage("07911497949900F0240B911497569861F300F11001801200540004F4F29C0E".replace("10018012005400", "10018021005400"));
        assertEquals("2001-10-08 12:00:45", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(msg.getTimestamp()));

        // a named sender is packed 7-bit text
        String sender = "0B" + "D0" + com.elviren.conf.ProtocolController.getHexBytes(GsmHelper.pack7Bit("Alerts".getBytes()));
        msg = GsmHelper.parseMessage("00" + "04" + sender + "0000" + "10018012005400" + "04F4F29C0E");
        assertEquals("Alerts", msg.getSender());
        assertEquals("test", msg.getMessage());
    }

    @Test
    void serviceCentreIsItsOwnField() throws Exception {
        TPDU tpdu = TPDU.parsePDU("07911497949900F0240B911497569861F300F11001801200540004F4F29C0E");
        assertEquals("+41794999000", tpdu.serviceCenter.getAddress());
    }

    @Test
    void decodesStatusReportAsDelivered() throws Exception {
        Message msg = GsmHelper.parseMessage("0006010C91947111325476100180120054001001801200640000");
        assertTrue(msg instanceof StatusReportMessage);
        assertEquals(3, msg.getType());
        assertTrue(((StatusReportMessage) msg).getStatus().isDelivered());
        assertEquals("+491711234567", msg.getSender());
    }

    @Test
    void decodesTextBehindUserDataHeader() throws Exception {
        String head = "00" + "44" + "0B911497569861F3" + "00";
        // 7-bit: the 6 octets of the header fill 7 septets, the text follows them
        byte[] septets = new byte[7 + 11];
        System.arraycopy("Hello world".getBytes(), 0, septets, 7, 11);
        byte[] packed = GsmHelper.pack7Bit(septets);
        System.arraycopy(new byte[] {5, 0, 3, 1, 2, 1}, 0, packed, 0, 6);
        String pdu = head + "00" + "10018012005400" + "12" + com.elviren.conf.ProtocolController.getHexBytes(packed);
        assertEquals("Hello world", GsmHelper.parseMessage(pdu).getMessage());

        // 8-bit: the text starts after the header's octets
        pdu = head + "04" + "10018012005400" + "09" + "050003010201" + "414243";
        assertEquals("ABC", new String(((SmsMessage) GsmHelper.parseMessage(pdu)).getUserData()));
    }

    @Test
    void refusesUnsupportedMessageType() {
        assertThrows(TPDU.ParseException.class, () -> GsmHelper.parseMessage("0001000C919471113254760000056868"));
    }

    @Test
    void smartMessageGivesEveryPartTheHeadsAddresses() {
        GSMService service = new GSMService();
        SmartMessage head = new SmartMessage(service);
        head.appendSegment(new SmartMessage(service));
        head.appendSegment(new SmartMessage(service));
        head.setRecipient("+491711234567");
        head.setSender("+41796589163");
        head.requestStatusReport(true);
        Enumeration parts = head.messages();
        int n = 0;
        while (parts.hasMoreElements()) {
            SmsMessage part = (SmsMessage) parts.nextElement();
            if (n == 0) assertSame(head, part);
            assertEquals("+491711234567", part.getRecipient());
            assertEquals("+41796589163", part.getSender());
            assertTrue(part.requestStatusReport());
            n++;
        }
        assertEquals(3, n);
    }
}
