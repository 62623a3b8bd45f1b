/*
 * Drives CIMD2Service against an SMSC that each test starts on a local port with one plain account
 * and two numbered accounts. The tests check the operations the SMSC records and the events the
 * service dispatches. Services made through connect are kept in a list that stop destroys before
 * closing the SMSC; tests that build a service directly add it themselves when it may stay open.
 * One Events queue collects events from every service a test registers it on, so sender and
 * receiver events arrive in a single stream.
 */
package com.elviren.sms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Cimd2Smsc;

import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class CIMD2ServiceTest {
    private Cimd2Smsc smsc;
    private final Vector<CIMD2Service> services = new Vector<>();
    private final Events events = new Events();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server pick a port, which getPort reports; each following string is a
        // login and password joined by a colon.
        smsc = new Cimd2Smsc(0, "user:secret", "0401111111:pw1", "0402222222:pw2");
    }

    @AfterEach
    void stop() throws Exception {
        for (CIMD2Service s : services) s.destroy();
        smsc.close();
    }

    private CIMD2Service connect(String login, String password, int smeType) throws Exception {
        CIMD2Service service = Licensed.cimd2(smsc.getPort(), login, password, smeType);
        services.add(service);
        service.connect();
        return service;
    }


    private static Message text(String to, String text) {
        Message m = new Message();
        m.setRecipient(to);
        m.setMessage(text);
        return m;
    }

    @Test
    void logsInSendsAndLogsOut() throws Exception {
        // This service is not added to services, since the test disconnects it itself.
        CIMD2Service service = Licensed.cimd2(smsc.getPort(), "user", "secret", 0);
        service.addMessageEventListener(events);
        service.connect();
        Message m = text("+358401234567", "Hello");
        service.sendMessage(m);
        service.disconnect();
        Vector ops = smsc.getOperations();
        // The SMSC records login, submit and logout, in that order, with the login and password as
        // given.
        assertEquals("01:001 010:user 011:secret", ops.get(0));
        assertEquals("03:003 021:+358401234567 030:17 033:Hello", ops.get(1));
        assertEquals("02:005", ops.get(2));
        assertTrue(m.getMessageIdAsString().matches("\\d{12}"));
        // The type 2 event carries the very message object that was sent.
        assertSame(m, events.next(2).getMessage());
    }

    @Test
    void loginAndSubmitErrorsNameTheSmscError() throws Exception {
        CIMD2Service service = Licensed.cimd2(smsc.getPort(), "user", "wrong", 0);
        services.add(service);
        MessageException e = assertThrows(MessageException.class, service::connect);
        assertTrue(e.getMessage().contains("ERRNO=100"), e.getMessage());
        assertFalse(service.isConnected());
        // the refused login closed its connection
        for (int i = 0; i < 100 && smsc.getConnectionCount() > 0; i++) Thread.sleep(50);
        assertEquals(0, smsc.getConnectionCount());

        CIMD2Service sender = connect("user", "secret", 0);
        e = assertThrows(MessageException.class, () -> sender.sendMessage(text("nobody", "Hi")));
        // The unknown recipient "nobody" is reported with the SMSC's error code at the start of
        // the exception message.
        assertTrue(e.getMessage().startsWith("sendMessage() failed: 300"), e.getMessage());
    }

    @Test
    void encodesTextAndBinaryForTheSmsc() throws Exception {
        CIMD2Service service = connect("user", "secret", 0);
        service.sendMessage(text("+358401234567", "Pay $5 to a@b"));
        // The @ in the text reaches the SMSC as _Oa, while $ passes unchanged.
        assertTrue(((String) smsc.getOperations().lastElement()).endsWith("033:Pay $5 to a_Oab"), (String) smsc.getOperations().lastElement());
        Message binary = new Message();
        binary.setRecipient("+358401234567");
        binary.setMessage(new byte[] {(byte) 0xFF, 1});
        service.sendMessage(binary);
        // Bytes go into parameter 034 as hex digits, so 0xFF and 1 become FF01.
        assertTrue(((String) smsc.getOperations().lastElement()).endsWith("034:FF01"), (String) smsc.getOperations().lastElement());
    }

    @Test
    void receivesMessagesAndStatusReports() throws Exception {
        CIMD2Service receiver = Licensed.cimd2(smsc.getPort(), "0401111111", "pw1", 2);
        services.add(receiver);
        receiver.addMessageEventListener(events);
        receiver.connect();
        receiver.startReceiving();

        CIMD2Service sender = connect("0402222222", "pw2", 0);
        sender.addMessageEventListener(events);
        sender.startReceiving();
        SmsMessage m = new SmsMessage(sender);
        m.setRecipient("0401111111");
        m.setMessage("Re: a@b $5 £3");
        m.requestStatusReport(true);
        sender.sendMessage(m);
        MessageEvent event = events.next(1);
        assertEquals("Re: a@b $5 £3", event.getMessage().getMessage());
        assertEquals("0402222222", event.getMessage().getSender());
        // next(5) discards any events of other types it meets on the way; the report's id must
        // match the id that the send gave m.
        StatusReportMessage report = (StatusReportMessage) events.next(5).getMessage();
        assertTrue(report.getStatus().isDelivered());
        assertEquals(m.getMessageIdAsString(), report.getMessageIdAsString());
    }

    @Test
    void queryModeCountsFetchesAndEnquires() throws Exception {
        CIMD2Service sender = connect("0402222222", "pw2", 0);
        Message m = text("0401111111", "Waiting for you");
        sender.sendMessage(m);

        // This receiver uses type 1: the message stays on the SMSC until it is fetched, so the
        // count before fetching is 1.
        CIMD2Service receiver = Licensed.cimd2(smsc.getPort(), "0401111111", "pw1", 1);
        services.add(receiver);
        receiver.addMessageEventListener(events);
        receiver.connect();
        assertEquals(1, receiver.getNumberOfMessagesWaiting());
        assertFalse(sender.getStatusReport(m).getStatus().isDelivered());

        // Adds the module's licence through the private static addLicense by reflection before
        // startReceiving runs in this mode; removeAll in finally drops it even if the assertion
        // fails.
        java.lang.reflect.Method add = com.elviren.license.LicenseVerify.class.getDeclaredMethod("addLicense", com.elviren.license.License.class);
        add.setAccessible(true);
        add.invoke(null, Licensed.license(CIMD2Service.MODULE_NAME));
        try {
            receiver.startReceiving();
            assertEquals("Waiting for you", events.next(1).getMessage().getMessage());
        } finally {
            com.elviren.license.LicenseVerify.removeAll();
        }
        assertEquals(0, receiver.getNumberOfMessagesWaiting());
        // Fetching the message is what turns the sender's status report to delivered.
        assertTrue(sender.getStatusReport(m).getStatus().isDelivered());
    }

    @Test
    void aliveAnswersWhileTheSmscIsThere() throws Exception {
        CIMD2Service service = connect("user", "secret", 0);
        assertTrue(service.isAlive());
        smsc.close();
        // Gives the service time to see the closed SMSC before isAlive is asked.
        Thread.sleep(200);
        assertFalse(service.isAlive());
    }
}
