/*
 * Drives GSMService against a GsmModem started on a local port with PIN 1234, reached over TCP or
 * through a socat pty used as a serial port. The tests check the AT commands and PDUs the modem
 * records and the events the service dispatches. configure builds the properties for the IP
 * connector and lets each test add or override settings in key-value pairs, and connect also calls
 * connect. The service field holds the last service built, so stop can destroy it before closing
 * the modem. Incoming messages are injected with modem.receive and observed through the Events
 * queue.
 */
package com.elviren.sms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.GsmModem;

import java.util.Properties;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class GSMServiceTest {
    /**
     * The tests read DELIVER back as the text "test" from +41796589163; a copy with its last byte
     * changed reads back as "tesö".
     */
    static final String DELIVER = "07911497949900F0240B911497569861F300F11001801200540004F4F29C0E";
    /**
     * This is read back as a status report whose status is delivered.
     */
    static final String STATUS_REPORT = "0006010C91947111325476100180120054001001801200640000";

    private GsmModem modem;
    private GSMService service;
    private final Events events = new Events();

    @BeforeEach
    void start() throws Exception {
        // Port 0 with the PIN the modem expects; configure sets the same PIN, so a different
        // sms.pin makes connect fail.
        modem = new GsmModem(0, "1234");
    }

    @AfterEach
    void stop() throws Exception {
        // service is null when a test never configured one, or when it destroyed its service
        // itself and set the field back to null.
        if (service != null) service.destroy();
        modem.close();
    }

    /** The service behind the licence, for the stand-in over TCP, with further settings. */
    private GSMService configure(String... settings) throws Exception {
        Properties config = new Properties();
        config.setProperty("sms.gsm.connector", "IP");
        config.setProperty("connector.tcp.host", "127.0.0.1");
        config.setProperty("connector.tcp.port", "" + modem.getPort());
        config.setProperty("sms.pin", "1234");
        // Pairs are applied after the defaults, so "sms.pin", "9999" replaces 1234; an odd count
        // throws ArrayIndexOutOfBoundsException at settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) config.setProperty(settings[i], settings[i + 1]);
        service = Licensed.gsm(config);
        return service;
    }

    private GSMService connect(String... settings) throws Exception {
        configure(settings).connect();
        return service;
    }


    @Test
    void connectsOverTcpWithPinAndStorage() throws Exception {
        // The listener goes on before connect, so events dispatched while connecting, such as the
        // type 3 one waited for below, reach the queue.
        configure().addMessageEventListener(events);
        service.connect();
        assertEquals("StandIn", service.getManufacturer());
        assertEquals("GSM Modem", service.getModel());
        assertEquals("1.0", service.getRevision());
        Vector commands = modem.getCommands();
        // Vector.contains compares whole commands with equals, so each command must match exactly.
        assertTrue(commands.contains("AT+CPIN=1234"));
        assertTrue(commands.contains("AT+CPMS=\"SM\""));
        events.next(3);
        assertTrue(service.isAlive());
        assertArrayEquals(new int[] {17, 99}, service.getSignalQuality());
    }

    @Test
    void sendsPduAndTakesReferenceAsId() throws Exception {
        connect();
        SmsMessage msg = new SmsMessage(service);
        msg.setRecipient("+491711234567");
        msg.setMessage("hello");
        msg.requestStatusReport(true);
        service.sendMessage(msg);
        Vector commands = modem.getCommands();
        assertTrue(commands.contains("AT+CMGS=18"));
        assertTrue(commands.contains("0021000C9194711132547600F105E8329BFD06"));
        // The reference the modem returns for this send becomes the message id, here 1.
        assertEquals(1, msg.getMessageId());

        // Once the modem reports no network registration, the same send must fail.
        modem.setRegistered(false);
        assertThrows(MessageException.class, () -> service.sendMessage(msg));
    }

    @Test
    void sendsOperatorLogoAsTwoEightBitParts() throws Exception {
        connect();
        com.elviren.sms.smart.OperatorLogo logo = new com.elviren.sms.smart.OperatorLogo(service);
        logo.setOperatorLogo(new java.awt.image.BufferedImage(72, 14, java.awt.image.BufferedImage.TYPE_INT_RGB), "262", "01");
        logo.setRecipient("+491711234567");
        service.sendMessage(logo);
        Vector pdus = new Vector();
        // Keeps only the PDUs sent to the logo's recipient, picked out by their fixed 22-digit
        // prefix.
        for (Object c : modem.getCommands()) if (((String) c).startsWith("0041000C91947111325476")) pdus.add(c);
        assertEquals(2, pdus.size());
        // PID 00, then a data coding scheme with the 8-bit alphabet
        for (Object pdu : pdus) assertEquals(0x04, Integer.parseInt(((String) pdu).substring(24, 26), 16) & 0x0C);
        assertEquals(2, logo.getMessageId());
    }

    @Test
    void readsAndDeletesStoredMessages() throws Exception {
        // Both messages are stored before connect, so getMessages finds them already in storage.
        modem.receive(DELIVER);
        modem.receive(DELIVER.replace("F4F29C0E", "F4F29C0F"));
        connect();
        Vector messages = service.getMessages();
        assertEquals(2, messages.size());
        Message first = (Message) messages.elementAt(0);
        assertEquals("+41796589163", first.getSender());
        assertEquals("test", first.getMessage());
        assertNotNull(first.getTimestamp());
        // After index 1 is deleted, getMessage(1) gives null and only one stored message remains.
        service.deleteMessage(1);
        assertNull(service.getMessage(1));
        assertEquals(1, service.getMessages().size());
    }

    @Test
    void receivesThroughIndicationAndStatusReports() throws Exception {
        connect();
        service.addMessageEventListener(events);
        modem.receive(DELIVER);
        MessageEvent event = events.next(1);
        assertEquals("test", event.getMessage().getMessage());
        // With the default indication setting, the service reads the message with AT+CMGR=1 after
        // the modem signals it.
        assertTrue(modem.getCommands().contains("AT+CMGR=1"));

        modem.receive(STATUS_REPORT);
        event = events.next(5);
        assertTrue(((StatusReportMessage) event.getMessage()).getStatus().isDelivered());
    }

    @Test
    void receivesPushedMessages() throws Exception {
        // With this AT+CNMI setting the message arrives without a read, and the last assertion
        // shows that no AT+CMGR=1 follows.
        connect("sms.gsm.nmi", "AT+CNMI=1,2,0,1,0");
        service.addMessageEventListener(events);
        modem.receive(DELIVER);
        MessageEvent event = events.next(1);
        assertEquals("+41796589163", event.getMessage().getSender());
        assertFalse(modem.getCommands().contains("AT+CMGR=1"));
    }

    @Test
    void pollsForStoredMessages() throws Exception {
        // The poll interval is set in the configuration, and autoReceive is turned on after
        // connect.
        connect("sms.receive.poll_interval", "300");
        service.autoReceive(true);
        assertTrue(service.autoReceive());
        service.addMessageEventListener(events);
        modem.receive(DELIVER);
        MessageEvent event = events.next(1);
        assertEquals("test", event.getMessage().getMessage());

        // a message that cannot be parsed costs neither the message before it nor the one after
        modem.receive(DELIVER);
        modem.receive("0001000C919471113254760000056868");
        modem.receive(DELIVER.replace("F4F29C0E", "F4F29C0F"));
        // The unparseable PDU between the two produces no type 1 event, so the next two events are
        // the messages on either side of it.
        assertEquals("test", events.next(1).getMessage().getMessage());
        assertEquals("tes\u00f6", events.next(1).getMessage().getMessage());
    }

    @Test
    void failedConnectsLeaveNoConnectionOpen() throws Exception {
        // The wrong PIN 9999 overrides the default; the rejected attempt must still close its
        // socket, which the loop below waits up to 5 s to see.
        MessageException rejected = assertThrows(MessageException.class, () -> configure("sms.pin", "9999").connect());
        for (int i = 0; i < 100 && modem.getConnectionCount() > 0; i++) Thread.sleep(50);
        assertEquals(0, modem.getConnectionCount(), rejected.getMessage());

        modem.close();
        // With the modem closed, the same service cannot connect at all, and the exception message
        // says so.
        MessageException refused = assertThrows(MessageException.class, () -> service.connect());
        assertTrue(refused.getMessage().contains("Unable to connect to GSM device"), refused.getMessage());
    }

    /** Joins a pty to a TCP port with socat; the link path is returned once it exists. */
    static Process socat(java.io.File link, int port) throws Exception {
        // socat's raw,echo=0 options keep the pty from altering or echoing the bytes the service
        // writes.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + port)
                .redirectErrorStream(true).start();
        // Waits up to 100 × 50 ms = 5 s for socat to create the link.
        for (int i = 0; i < 100 && !link.exists(); i++) Thread.sleep(50);
        assertTrue(link.exists(), "socat made no pty");
        return socat;
    }

    @Test
    void connectsAndSendsOverSerialPort(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
        java.io.File link = new java.io.File(dir, "ttyGSM");
        Process socat = socat(link, modem.getPort());
        try {
            Properties config = new Properties();
            config.setProperty("sms.gsm.connector", "SERIAL");
            config.setProperty("connector.serial.port", link.getPath());
            config.setProperty("sms.pin", "1234");
            service = Licensed.gsm(config);
            service.connect();
            assertEquals("StandIn", service.getManufacturer());
            SmsMessage msg = new SmsMessage(service);
            msg.setRecipient("+491711234567");
            msg.setMessage("hello");
            msg.requestStatusReport(true);
            service.sendMessage(msg);
            assertTrue(modem.getCommands().contains("0021000C9194711132547600F105E8329BFD06"));
            assertEquals(1, msg.getMessageId());
            // Destroyed and set to null here, so stop does not destroy the service again after
            // socat is gone.
            service.destroy();
            service = null;
        } finally {
            socat.destroy();
        }
    }

    @Test
    void programStopsAtLicenceCheck(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
        java.io.File config = new java.io.File(dir, "gsm.conf");
        // The configuration has no sms.pin and no licence key; the child runs GSMService's main
        // with it, a recipient and a text.
        java.nio.file.Files.writeString(config.toPath(), "sms.gsm.connector=IP\nconnector.tcp.host=127.0.0.1\nconnector.tcp.port="
                + modem.getPort() + "\n");
        com.elviren.ChildJvm child = com.elviren.ChildJvm.run(dir, null, "com.elviren.sms.GSMService",
                "-c", config.getPath(), "-n", "+491711234567", "-m", "hello");
        // The child exits with status 2 at the licence check.
        assertEquals(2, child.status);
        assertTrue(child.err.contains("LICENSE ERROR: No valid key for using cconnect 1.2"), child.err);
        // Vector.contains matches whole commands, so this shows that the bare AT command never
        // reached the modem.
        assertFalse(modem.getCommands().contains("AT"));
    }

    @Test
    void deadModemIsFoundByKeepAlive() throws Exception {
        connect();
        modem.close();
        // isAlive must notice a modem that has already closed, without any pause first.
        assertFalse(service.isAlive());
    }
}
