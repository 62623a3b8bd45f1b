package com.elviren.sms.smart;

import com.elviren.conf.ProtocolController;
import com.elviren.sms.SmsMessage;
import com.elviren.sms.UCPService;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class SmartMessagesTest {
    /** White, with the first 8 pixels of the first row black. */
    static BufferedImage image(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 8, 1);
        g.dispose();
        return image;
    }

    static Vector<SmsMessage> parts(SmartMessage message) {
        Vector<SmsMessage> parts = new Vector<>();
        for (Enumeration e = message.messages(); e.hasMoreElements(); ) parts.add((SmsMessage) e.nextElement());
        return parts;
    }

    static String hex(byte[] b) {
        return ProtocolController.getHexBytes(b);
    }

    @Test
    void cliIconIsOnePartWithTheBitmap() {
        CLIIcon icon = new CLIIcon(new UCPService());
        icon.setCLIIcon(image(72, 14));
        Vector<SmsMessage> parts = parts(icon);
        assertEquals(1, parts.size());
        assertEquals("06050415830000", hex(icon.getUserDataHeader()));
        assertEquals(4, icon.getAlphabet());
        String data = hex(icon.getUserData());
        assertEquals(2 * (4 + 126), data.length());
        assertTrue(data.startsWith("00480E01FF00"), data);
    }

    @Test
    void operatorLogoIsTwoPartsAndASecondLogoReplacesTheFirst() {
        OperatorLogo logo = new OperatorLogo(new UCPService());
        logo.setOperatorLogo(image(72, 14), "262", "01");
        logo.setOperatorLogo(image(72, 14), "262", "01");
        Vector<SmsMessage> parts = parts(logo);
        assertEquals(2, parts.size());
        assertEquals("0B0504158200000003010201", hex(parts.get(0).getUserDataHeader()));
        assertEquals("0B0504158200000003010202", hex(parts.get(1).getUserDataHeader()));
        assertTrue(hex(parts.get(0).getUserData()).startsWith("3062F2100A00480E01FF00"), hex(parts.get(0).getUserData()));
        assertEquals(4, parts.get(1).getAlphabet());
    }

    @Test
    void pictureMessageIsThreePartsWithItsText() {
        PictureMessage picture = new PictureMessage(new UCPService());
        picture.setPictureMessage("Hi\u0001\u00e4", image(72, 28));
        picture.setPictureMessage("Hi", image(72, 28));
        Vector<SmsMessage> parts = parts(picture);
        assertEquals(3, parts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("0B0504158A000000030103" + "0" + (i + 1), hex(parts.get(i).getUserDataHeader()));
        }
        assertTrue(hex(parts.get(0).getUserData()).startsWith("3000" + "0002" + "4869" + "02" + "0100" + "00481C01"),
                hex(parts.get(0).getUserData()));

        PictureMessage controlText = new PictureMessage(new UCPService());
        controlText.setPictureMessage("A\u0001", image(72, 28));
        assertTrue(hex(controlText.getUserData()).startsWith("3000000241010201"), hex(controlText.getUserData()));

        // the first part fills its 140 octets, however long the text
        for (String text : new String[] {"Hi", "x".repeat(60)}) {
            PictureMessage message = new PictureMessage(new UCPService());
            message.setPictureMessage(text, image(72, 28));
            assertEquals(140 - 12, message.getUserData().length);
        }
    }

    @Test
    void vcardIsSplitIntoSegmentsThatEachCarryTheirText() {
        VCard card = new VCard(new UCPService());
        card.setName("Doe;John");
        card.setOrganisation("Example");
        card.addTel(VCard.WORK, VCard.VOICE, "+4930123456");
        card.addAddress(VCard.HOME, ";;Long Street 1;Berlin;;10115;Germany with a long address line to pass the limit");
        card.setBirthday("1970-01-01");
        // every key is refused here, so the card carries the trial ORG line
        String text = "BEGIN:VCARD\r\nN:Doe;John\r\nORG:object XP trial version\r\nTEL;WORK;VOICE:+4930123456\r\n"
                + "ADR;HOME:;;Long Street 1;Berlin;;10115;Germany with a long address line to pass the limit\r\n"
                + "BDAY:1970-01-01\r\nEND:VCARD\r\n";
        assertTrue(text.length() > 146);
        Vector<SmsMessage> parts = parts(card);
        assertEquals(2, parts.size());
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            assertEquals("0B050423F400000003010" + "2" + "0" + (i + 1), hex(parts.get(i).getUserDataHeader()));
            joined.append(parts.get(i).getMessage());
        }
        assertEquals(146, parts.get(0).getMessage().length());
        assertEquals(text, joined.toString());
    }
}
