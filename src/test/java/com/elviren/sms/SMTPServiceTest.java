package com.elviren.sms;

import com.elviren.ChildJvm;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class SMTPServiceTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp"));

    static int port() {
        return mail.getSmtp().getPort();
    }

    static SMTPService service() {
        Properties config = new Properties();
        config.setProperty("smtp.host", "127.0.0.1");
        config.setProperty("smtp.domain", "example.org");
        config.setProperty("smtp.sender", "alice@example.org");
        SMTPService service = new SMTPService(config);
        service.setMailport(port());
        return service;
    }

    @Test
    void sendsMailWithHeadersRecipientsAndBody() throws Exception {
        SmtpMessage message = new SmtpMessage("bob@example.org", "alice@example.org", "Greetings", "Hello\n.hidden dot\nbye\n");
        message.addRecipient("carol@example.org");
        message.addRecipient("dave@example.org", 2);
        service().sendMessage(message);
        assertTrue(mail.waitForIncomingEmail(5000, 3));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(3, received.length);
        MimeMessage m = received[0];
        assertEquals("Greetings", m.getSubject());
        assertEquals("alice@example.org", m.getFrom()[0].toString());
        assertEquals(2, m.getRecipients(RecipientType.TO).length);
        assertEquals("dave@example.org", m.getRecipients(RecipientType.CC)[0].toString());
        assertEquals("Hello\r\n.hidden dot\r\nbye", GreenMailUtil.getBody(m).trim());

        // a service built from host and domain sends; a blind copy arrives, and no header names it
        SMTPService service = new SMTPService("127.0.0.1", "example.org");
        service.setMailport(port());
        SmtpMessage blind = new SmtpMessage("bob@example.org", "alice@example.org", "Blind", "b");
        blind.addRecipient("erin@example.org", 3);
        service.sendMessage(blind);
        assertTrue(mail.waitForIncomingEmail(5000, 5));
        for (MimeMessage r : mail.getReceivedMessages()) {
            assertNull(r.getHeader("BCC"));
        }
    }

    @Test
    void reportsConnectionRefusalAndUnconfiguredService() throws Exception {
        SMTPService service = service();
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            service.setMailport(closed.getLocalPort());
        }
        SmtpMessage message = new SmtpMessage("bob@example.org", "alice@example.org", "s", "b");
        MessageException e = assertThrows(MessageException.class, () -> service.sendMessage(message));
        assertEquals("Unable to connect to mailhost '127.0.0.1'!", e.getMessage());
        MessageException e2 = assertThrows(MessageException.class, () -> new SMTPService().sendMessage(message));
        assertTrue(e2.getMessage().contains("not initialized"));
    }

    @Test
    void reportsRefusedRecipient() throws Exception {
        // GreenMail accepts every recipient; this peer refuses them as a relay-denying server does
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (java.net.Socket c = server.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream()));
                    java.io.OutputStream out = c.getOutputStream();
                    out.write("220-mx ready\r\n220 ESMTP\r\n".getBytes());
                    for (String line; (line = in.readLine()) != null; ) {
                        String reply = line.startsWith("RCPT") ? "550 5.7.1 " + line.substring(8) + ": Relay access denied"
                                : line.equals("HELO") ? "501 Syntax: HELO hostname" : "250 OK";
                        out.write((reply + "\r\n").getBytes());
                    }
                } catch (Exception e) {
                }
            });
            peer.start();
            SMTPService service = service();
            service.setMailport(server.getLocalPort());
            SmtpMessage message = new SmtpMessage("bob@elsewhere.org", "alice@example.org", "s", "b");
            MessageException e = assertThrows(MessageException.class, () -> service.sendMessage(message));
            assertEquals("Wrong Reply from Smtp Server: '550 5.7.1 <bob@elsewhere.org>: Relay access denied'", e.getMessage());
        }
    }

    @Test
    void programSendsFromFileAndFromStandardInput(@TempDir File dir) throws Exception {
        File config = new File(dir, "smtp.conf");
        Files.writeString(config.toPath(), "smtp.domain=example.org\n");
        File body = new File(dir, "body.txt");
        Files.writeString(body.toPath(), "From a file\n");
        String[] common = {"-c", config.getPath(), "-h", "127.0.0.1", "-d", "example.org", "-f", "alice@example.org"};
        // the program connects to the SMTP port 25; a SOCKS redirect takes it to GreenMail
        try (com.elviren.SocksRedirect socks = new com.elviren.SocksRedirect(port())) {
            ChildJvm child = ChildJvm.run(dir, null, socks.jvmOptions(), SMTPService.class.getName(), concat(common,
                    new String[] {"-s", "Subject", "-m", body.getPath(), "bob@example.org", "carol@example.org"}));
            assertEquals(0, child.status, child.err);
            assertTrue(mail.waitForIncomingEmail(5000, 2), child.out + child.err);
            assertEquals("Subject", mail.getReceivedMessages()[0].getSubject());
            assertEquals("From a file", GreenMailUtil.getBody(mail.getReceivedMessages()[1]).trim());

            // without a config file the options alone configure the service
            child = ChildJvm.run(dir, "Piped subject\nline one\nline two\n.\n", socks.jvmOptions(),
                    SMTPService.class.getName(), concat(java.util.Arrays.copyOfRange(common, 2, common.length), new String[] {"dave@example.org"}));
            assertEquals(0, child.status, child.err);
            assertTrue(mail.waitForIncomingEmail(5000, 3));
            MimeMessage piped = mail.getReceivedMessages()[2];
            assertEquals("Piped subject", piped.getSubject());
            assertEquals("line one\r\nline two", GreenMailUtil.getBody(piped).trim());
        }

        ChildJvm child = ChildJvm.run(dir, null, SMTPService.class.getName(), common);
        assertEquals(1, child.status);
        assertTrue(child.err.contains("No recipients specified"));
    }

    private static String[] concat(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

}
