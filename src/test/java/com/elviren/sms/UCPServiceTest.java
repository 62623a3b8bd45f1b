package com.elviren.sms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.UcpSmsc;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class UCPServiceTest {
    private UcpSmsc smsc;
    private UCPService service;
    private final Events events = new Events();

    @BeforeEach
    void start() throws Exception {
        smsc = new UcpSmsc(0, "0700000001", "secret");
    }

    @AfterEach
    void stop() throws Exception {
        if (service != null) service.destroy();
        smsc.close();
    }


    private static Message hi() {
        Message m = new Message();
        m.setRecipient("0700000001");
        m.setSender("0700000002");
        m.setMessage("Hi there everyone");
        return m;
    }

    private String lastFrame() {
        Vector frames = smsc.getFrames();
        return (String) frames.lastElement();
    }

    private static String withoutHeader(String frame) {
        return frame.substring(frame.indexOf("/O/") + 1, frame.lastIndexOf('/') + 1);
    }

    @Test
    void sendsOperation51AndKeepsTheTimestampAsId() throws Exception {
        service = Licensed.ucp(smsc.getPort(), 0, false, null, null, 51, 5000);
        service.addMessageEventListener(events);
        service.connect();
        Message m = hi();
        service.sendMessage(m);
        String frame = lastFrame();
        assertEquals("O/51/0700000001/0700000002/////////////////3//48692074686572652065766572796F6E65//////////020111///",
                withoutHeader(frame));
        assertEquals(UCP.checksum(frame.substring(0, frame.lastIndexOf('/') + 1)), frame.substring(frame.lastIndexOf('/') + 1));
        assertTrue(m.getMessageIdAsString().matches("\\d{12}"), m.getMessageIdAsString());
        assertSame(m, events.next(2).getMessage());
    }

    @Test
    void sendsOperations01And30() throws Exception {
        service = Licensed.ucp(smsc.getPort(), 0, false, null, null, 1, 5000);
        service.connect();
        Message m = hi();
        service.sendMessage(m);
        assertTrue(withoutHeader(lastFrame()).startsWith("O/01/0700000001/0700000002//3/48692074686572652065766572796F6E65/"), lastFrame());
        assertTrue(m.getMessageIdAsString().matches("\\d{12}"));
        service.destroy();

        service = Licensed.ucp(smsc.getPort(), 0, false, null, null, 30, 5000);
        service.connect();
        m = hi();
        service.sendMessage(m);
        assertTrue(withoutHeader(lastFrame()).startsWith("O/30/0700000001/0700000002/"), lastFrame());
        assertTrue(lastFrame().contains("/48692074686572652065766572796F6E65/"));
        assertTrue(m.getMessageIdAsString().matches("\\d{12}"));
    }

    @Test
    void sendsLongVCardAsItsSegmentsInOrder() throws Exception {
        service = Licensed.ucp(smsc.getPort(), 0, false, null, null, 51, 5000);
        service.connect();
        com.elviren.sms.smart.VCard card = new com.elviren.sms.smart.VCard(service);
        card.setName("Doe;John");
        card.setAddress("Long Street 1, 10115 Berlin, Germany, with a long address line to pass the limit of one part");
        card.setRecipient("0700000001");
        card.setSender("0700000002");
        service.sendMessage(card);
        Vector frames = smsc.getFrames();
        StringBuffer joined = new StringBuffer();
        for (int i = frames.size() - 2; i < frames.size(); i++) {
            String[] fields = ((String) frames.get(i)).split("/", -1);
            assertEquals("0700000001", fields[4]);
            joined.append(new String(com.elviren.conf.ProtocolController.getBytes16Bit(fields[24])));
        }
        assertEquals("BEGIN:VCARD\r\nN:Doe;John\r\nORG:object XP trial version\r\nADR:Long Street 1, 10115 Berlin, Germany, "
                + "with a long address line to pass the limit of one part\r\nEND:VCARD\r\n", joined.toString());
    }

    @Test
    void refusedSubmitAndMissingReplyFail() throws Exception {
        service = Licensed.ucp(smsc.getPort(), 0, false, null, null, 51, 5000);
        service.connect();
        Message m = hi();
        m.setRecipient("");
        MessageException e = assertThrows(MessageException.class, () -> service.sendMessage(m));
        assertTrue(e.getMessage().startsWith("send failed: "), e.getMessage());
        service.destroy();

        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            service = Licensed.ucp(silent.getLocalPort(), 0, false, null, null, 51, 300);
            service.connect();
            e = assertThrows(MessageException.class, () -> service.sendMessage(hi()));
            assertTrue(e.getMessage().contains("Timeout"), e.getMessage());
        }
    }

    @Test
    void largeVolumeSessionChecksShortIdAndPassword() throws Exception {
        service = Licensed.ucp(smsc.getPort(), 0, true, "0700000001", "secret", 51, 5000);
        service.connect();
        assertTrue(lastFrame().contains("/O/60/0700000001/6/5/1/736563726574/"), lastFrame());
        service.destroy();

        service = Licensed.ucp(smsc.getPort(), 0, true, "0700000001", "wrong", 51, 5000);
        MessageException e = assertThrows(MessageException.class, service::connect);
        assertTrue(e.getMessage().contains("Authentication failure"), e.getMessage());
        assertFalse(service.isConnected());
    }

    @Test
    void receivesMessagesAndNotifications() throws Exception {
        service = Licensed.ucp(smsc.getPort(), smsc.getPort(), true, "0700000001", "secret", 51, 5000);
        service.addMessageEventListener(events);
        service.connect();
        service.startReceiving();

        Message back = new Message();
        back.setRecipient("0700000001");
        back.setSender("0700000002");
        back.setMessage("Hello back");
        service.sendMessage(back);
        MessageEvent event = events.next(1);
        assertEquals("Hello back", event.getMessage().getMessage());
        assertEquals("0700000002", event.getMessage().getSender());

        SmsMessage report = new SmsMessage(service);
        report.setRecipient("0700000001");
        report.setSender("0700000002");
        report.setMessage("Report this");
        report.requestStatusReport(true);
        service.sendMessage(report);
        StatusReportMessage status = (StatusReportMessage) events.next(5).getMessage();
        assertTrue(status.getStatus().isDelivered());
        // a permanent error without a description reads as not delivered
        UcpStatus failed = new UcpStatus();
        failed.setStatus("2");
        assertEquals("Message not delivered, Reason Code: -1", failed.toString());
        assertEquals(report.getMessageIdAsString(), status.getMessageIdAsString());
    }

    @Test
    void dialsAndSendsOverSerialPort(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
        java.io.File link = new java.io.File(dir, "ttyUCP");
        Process socat = GSMServiceTest.socat(link, smsc.getPort());
        try {
            service = Licensed.ucp(0, 0, false, null, null, 51, 5000);
            Licensed.set(service, "connectorType", UCPService.CONNECTOR_SERIAL);
            Licensed.set(service, "portName", link.getPath());
            Licensed.set(service, "smscNumber", "0612345");
            Licensed.set(service, "bps", 19200);
            Licensed.set(service, "dataBits", 8);
            Licensed.set(service, "stopBits", 1);
            Licensed.set(service, "parity", "NONE");
            Licensed.set(service, "flowControl", "NONE");
            for (int call = 1; call <= 2; call++) {
                service.connect();
                Message m = hi();
                service.sendMessage(m);
                assertEquals(call, smsc.getFrames().size());
                assertTrue(lastFrame().contains("/O/51/0700000001/0700000002/"), lastFrame());
                assertTrue(m.getMessageIdAsString().matches("\\d{12}"));
                service.disconnect();
            }
            assertTrue(smsc.getCommands().contains("ATH"), smsc.getCommands().toString());
            service.destroy();
            service = null;
        } finally {
            socat.destroy();
        }
    }

    @Test
    void pingAnswersWhileTheSmscIsThere() throws Exception {
        service = Licensed.ucp(smsc.getPort(), 0, false, null, null, 51, 1000);
        service.connect();
        assertTrue(service.isAlive());
        smsc.close();
        Thread.sleep(200);
        assertFalse(service.isAlive());
    }
}
