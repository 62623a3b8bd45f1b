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
            sms.serialPort.close();
        } finally {
            System.setProperty("user.dir", userDir);
            System.clearProperty("javax.comm.serialports");
            socat.destroy();
            modem.close();
        }
    }
}
