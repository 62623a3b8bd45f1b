package com.elviren.sms.smart;

import com.elviren.conf.ProtocolController;
import com.elviren.sms.SmsService;

import java.awt.Image;

/**
 * This class implements a message containing a 72x14 pixels CLI icon.
 */

public class CLIIcon extends ImageMessage {
  public static final int MAX_HEIGTH = 14;
  public static final int MAX_WIDTH = 72;

  public CLIIcon(SmsService smsService) throws IllegalArgumentException {
    super(smsService);
  }

  /**
   * Sets the CLI icon as the contents of this message. The given image is
   * converted to gray shades.
   * 
   * @param logo
   *          - has to be a java.awt.Image
   */
  public void setCLIIcon(Image logo) {
    // Rejected here because a null image would make getImageString fail with a
    // NullPointerException.
    if (logo == null) {
      throw new IllegalArgumentException("image may not be null");
    }

    // The size is fixed at 72x14 whatever the image's own size, and only that top-left area is
    // encoded.
    this.imageHeight = MAX_HEIGTH;
    this.imageWidth = MAX_WIDTH;

    {
      // user data header: port 0x1583
      byte[] udh = {(byte) 0x06, (byte) 0x05, (byte) 0x04, (byte) 0x15, (byte) 0x83, (byte) 0x00, (byte) 0x00};
      setUserDataHeader(udh);
    }
    setAlphabet(DC_8BIT);
    byte[] data = ProtocolController.getBytes16Bit(getImageString(logo));

    setUserData(data);
  }
}
