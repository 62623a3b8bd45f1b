package com.elviren.sms.smart;

import com.elviren.conf.ProtocolController;
import com.elviren.sms.SmsService;

import java.awt.Image;

/**
 * This class implements a message containing an operator logo in 72x14 pixels
 * format.
 * 
 * The logo is split into two messages; the second one is appended to this one.
 * 
 */

public class OperatorLogo extends ImageMessage {
  public static final int MAX_HEIGHT = 14;
  public static final int MAX_WIDTH = 72;
  private static final String SMS_PREFIX = "30";

  public OperatorLogo(SmsService smsService) throws IllegalArgumentException {
    super(smsService);
  }

  /**
   * Sets the operator logo as the contents of this message. The given image is
   * converted to gray shades.
   * 
   * @param logo
   *          - has to be a java.awt.Image
   * @param countryCode
   *          ITU-T Country Code.
   * @param operatorCode
   *          unique code for the operator, defined by ITU-T.
   */
  public void setOperatorLogo(Image logo, String countryCode, String operatorCode) throws IllegalArgumentException {
    // Each argument is checked up front: a null image would fail in getImageString and null codes
    // would fail in swapDigits.
    if (logo == null) {
      throw new IllegalArgumentException("image may not be null");
    }
    if (operatorCode == null) {
      throw new IllegalArgumentException("operator code may not be null");
    }
    if (countryCode == null) {
      throw new IllegalArgumentException("country code may not be null");
    }

    this.imageHeight = MAX_HEIGHT;
    this.imageWidth = MAX_WIDTH;
    // the parts of an earlier logo are dropped
    next = null;

    // Encoded after the size is set, because getImageString reads imageWidth and imageHeight.
    String imgStr = getImageString(logo);

    setAlphabet(DC_8BIT);

    // user data header: port 0x1582, part 1 of 2
    byte[] udh = {(byte) 0x0B, (byte) 0x05, (byte) 0x04, (byte) 0x15, (byte) 0x82, (byte) 0x00, (byte) 0x00, (byte) 0x00,
      (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x01};
    setUserDataHeader(udh);
    setAlphabet(DC_8BIT);

    StringBuffer bitmapStr = new StringBuffer();
    bitmapStr.append(SMS_PREFIX);
    // For example, country code "262" becomes "62F2" and operator code "01" becomes "10".
    bitmapStr.append(swapDigits(countryCode));
    bitmapStr.append(swapDigits(operatorCode));
    bitmapStr.append("0A");
    // The first 128 characters are the 8-character image header plus 120 bitmap characters. For
    // 72x14 the remaining 132 go into the second part.
    bitmapStr.append(imgStr.substring(0, 128));
    byte[] data = ProtocolController.getBytes16Bit(bitmapStr.toString());

    setUserData(data);

    // second part of the message
    OperatorLogo sms2 = new OperatorLogo(smsService);
    // user data header: port 0x1582, part 2 of 2
    byte[] udh2 = {(byte) 0x0b, (byte) 0x05, (byte) 0x04, (byte) 0x15, (byte) 0x82, (byte) 0x00, (byte) 0x00, (byte) 0x00,
      (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x02};
    sms2.setUserDataHeader(udh2);
    data = ProtocolController.getBytes16Bit(imgStr.substring(128));

    sms2.setUserData(data);

    this.appendSegment(sms2);
  }

  /**
   * Swaps the digits of each pair, padding a string of odd length with "F".
   * 
   * @param str
   *          the string that has to be encoded
   * @return the string with swapped digits
   */
  private String swapDigits(String str) {
    // Swaps each pair of digits, padding an odd-length string with "F". An empty string gives "".
    StringBuffer res = new StringBuffer();
    if ((str.length() % 2) > 0) {
      str = new StringBuffer(str).append("F").toString();
    }

    for (int i = 0; i < (str.length() - 1); i += 2) {
      res.append(str.charAt(i + 1));
      res.append(str.charAt(i));
    }
    return res.toString();
  }

}
