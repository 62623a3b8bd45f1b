package com.elviren.sms;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GsmModem;

import java.io.File;
import java.io.FileWriter;

import static org.junit.jupiter.api.Assertions.*;

class SMSModemTest {
    @Test
    void sendsTextModeSmsOverSerialPort(@TempDir File dir) throws Exception {
        GsmModem modem = new GsmModem(0, null);
        File link = new File(dir, "ttyGSM");
        Process socat = GSMServiceTest.socat(link, modem.getPort());
        String userDir = System.getProperty("user.dir");
        try (FileWriter xml = new FileWriter(new File(dir, "initialize.xml"))) {
            xml.write("<MODEM><BAUDRATE>9600</BAUDRATE><STOPBITS>1</STOPBITS><PARITY>0</PARITY>"
                    + "<DATABITS>8</DATABITS><SMSC>+491710760000</SMSC><PORT>" + link + "</PORT></MODEM>");
        }
        System.setProperty("javax.comm.serialports", link.getPath());
        System.setProperty("user.dir", dir.getPath());
        try {
            SMSModem sms = new SMSModem();
            System.setProperty("user.dir", userDir);
            assertTrue(sms.connected());
            sms.sendSMS("Hello from the modem", "+491711234567");
            assertTrue(modem.getCommands().contains("AT+CMGF=1"));
            assertTrue(modem.getCommands().contains("AT+CMGS=\"+491711234567\""));
            assertTrue(modem.getCommands().contains("Hello from the modem"));

            // a port another owner holds is reported as in use
            System.setProperty("user.dir", dir.getPath());
            IllegalStateException inUse = assertThrows(IllegalStateException.class, SMSModem::new);
            System.setProperty("user.dir", userDir);
            assertTrue(inUse.getMessage().contains("in use"), inUse.getMessage());

            // a modem that no longer answers is not connected, whatever it answered before
            modem.close();
            assertFalse(sms.connected());
            sms.serialPort.close();
        } finally {
            System.setProperty("user.dir", userDir);
            System.clearProperty("javax.comm.serialports");
            socat.destroy();
            modem.close();
        }
    }

    @Test
    void parserKeepsOnlyTheWordsOfTheLastMessage() {
        ParserImpl parser = new ParserImpl();
        parser.parseData("+CMT: \"+491711234567\",,\"01/10/08,21:00:45\" first words");
        parser.parseData("+CMT: \"+491719999999\",,\"01/10/08,21:00:46\" second");
        assertEquals("+491719999999", parser.getMobileNumber());
        assertEquals("[second]", parser.getMobileMessage().toString());
    }
}
