package com.elviren.sms;

import com.elviren.ChildJvm;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import standin.UcpSmsc;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class MessageServiceTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp"));

    private UcpSmsc smsc;

    /** The UCP service as a successful init would leave it, named in sms.service. */
    public static class LicensedUcpService extends UCPService {
        public void init(Properties cfg) throws MessageException {
            try {
                Licensed.ucp(this, Integer.parseInt(cfg.getProperty(CFG_TCP_SEND_PORT)), 0, false, null, null, 51, 5000);
            } catch (Exception e) {
                throw new MessageException(e.getMessage());
            }
        }
    }

    @BeforeEach
    void start() throws Exception {
        smsc = new UcpSmsc(0, null, null);
    }

    @AfterEach
    void stop() throws Exception {
        smsc.close();
    }

    private MessageService service() throws Exception {
        Properties config = new Properties();
        config.setProperty(MessageService.CONFIG_SMS_SERVICE, LicensedUcpService.class.getName());
        config.setProperty(UCPService.CFG_TCP_SEND_PORT, "" + smsc.getPort());
        config.setProperty("smtp.host", "127.0.0.1");
        config.setProperty("smtp.sender", "alice@example.org");
        MessageService service = new MessageService(config);
        Field f = MessageService.class.getDeclaredField("smtpService");
        f.setAccessible(true);
        ((SMTPService) f.get(service)).setMailport(mail.getSmtp().getPort());
        return service;
    }

    @Test
    void routesMailAndSms() throws Exception {
        MessageService service = service();
        Message toMail = new Message();
        toMail.setRecipient("bob@example.org");
        toMail.setMessage("By mail");
        service.sendMessage(toMail);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("message", m.getSubject());
        assertEquals("alice@example.org", m.getFrom()[0].toString());

        service.sendMessage(new SmtpMessage("carol@example.org", "alice@example.org", "Direct", "As SmtpMessage"));
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        assertEquals("Direct", mail.getReceivedMessages()[1].getSubject());

        Message sms = new Message();
        sms.setRecipient("0700000001");
        sms.setSender("0700000002");
        sms.setMessage("By SMS");
        service.sendMessage(sms);
        assertTrue(((String) smsc.getFrames().lastElement()).contains("/O/51/0700000001/0700000002/"));
        assertTrue(sms.getMessageIdAsString().matches("\\d{12}"));

        Message empty = new Message();
        empty.setMessage("text");
        assertThrows(MessageException.class, () -> service.sendMessage(empty));
        Message noText = new Message();
        noText.setRecipient("0700000001");
        assertThrows(MessageException.class, () -> service.sendMessage(noText));
        service.destroy();
    }

    @Test
    void programChecksItsArgumentsAndStopsAtTheLicence(@TempDir File dir) throws Exception {
        String main = MessageService.class.getName();
        ChildJvm child = ChildJvm.run(dir, null, main, "-v");
        assertEquals(0, child.status);
        assertTrue(child.out.contains("Version"));

        child = ChildJvm.run(dir, null, main, "-r", "0700000001");
        assertEquals(1, child.status);
        assertTrue(child.err.contains("No message body!"));

        child = ChildJvm.run(dir, null, main, "-r", "0700000001", "-m", "Hi", "-c", "missing.conf");
        assertEquals(1, child.status);
        assertTrue(child.err.contains("configuration file 'missing.conf' not found!"));

        File ucp = new File(dir, "ucp.conf");
        Files.writeString(ucp.toPath(), "sms.service=UCP\nucp.connector=TCP\nucp.tcp.send.host=127.0.0.1\nucp.tcp.send.port="
                + smsc.getPort() + "\n");
        child = ChildJvm.run(dir, null, main, "-r", "bob@example.org", "-m", "Hi", "-c", ucp.getPath());
        assertEquals(0, child.status);
        assertTrue(child.err.contains("No Valid Key for using cconnect-UCP 1.2"), child.err);

        File cimd2 = new File(dir, "cimd2.conf");
        Files.writeString(cimd2.toPath(), "sms.service=com.elviren.sms.CIMD2Service\ncimd2.host.address=127.0.0.1\n");
        child = ChildJvm.run(dir, null, main, "-r", "0700000001", "-m", "Hi", "-c", cimd2.getPath());
        assertEquals(0, child.status);
        assertTrue(child.err.contains("No Valid Key for using CustomerConnect-CIMD2 1.2"), child.err);
        assertTrue(smsc.getFrames().isEmpty());
    }
}
