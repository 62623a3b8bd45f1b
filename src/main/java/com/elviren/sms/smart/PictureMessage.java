package com.elviren.sms.smart;

import com.elviren.conf.ProtocolController;
import com.elviren.sms.SmsService;

import java.awt.Image;

/**
 * This class implements a message containing a 72x28 picture.
 */

public class PictureMessage extends ImageMessage {
  public static final int MAX_HEIGHT = 28;
  public static final int MAX_WIDTH = 72;
  private static final String UDH_HEADER_PREFIX = "0B0504";
  private static final String PICTURE_IEI = "158A";
  private static final String ZERO_LENGTH = "0000";
  private static final String ZERO_BYTE = "00";
  private static final String THREE_HEX = "03";
  private static final String PART_COUNT_HEX = "03";
  private static final String SMS_PREFIX = "30";

  /**
   * Creates a new PictureMessage for the given service.
   *
   * @param smsService
   *      The service used to send the message.
   */
  public PictureMessage(SmsService smsService) throws IllegalArgumentException {
    super(smsService);
  }

  /**
   * Sets a picture with the given description as the contents of this
   * message. The data is split into three messages.
   */
  public void setPictureMessage(String description, Image image) {
        // Set before getImageString is called. At 72x28 the image string is 512 characters.
        this.imageHeight = MAX_HEIGHT;
        this.imageWidth = MAX_WIDTH;
        // the parts of an earlier picture are dropped
        next = null;
        byte[] udh1 ={(byte) 0x0B, //udh length
            (byte) 0x05, // port addressing iei
            (byte) 0x04, // ie length
            (byte) 0x15, // destination port
            (byte) 0x8A,
            (byte) 0x00, // source port
            (byte) 0x00,
            (byte) 0x00, // concatenation iei
            (byte) 0x03, // ie length
            (byte) 0x01, // reference number
            (byte) 0x03, // number of parts
            (byte) 0x01}; // first message part
        byte[] udh2 ={(byte) 0x0B,(byte) 0x05,(byte) 0x04,(byte) 0x15,(byte) 0x8A,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x03,(byte) 0x01,(byte) 0x03,(byte) 0x02}; // second message part
        byte[] udh3 ={(byte) 0x0B,(byte) 0x05,(byte) 0x04,(byte) 0x15,(byte) 0x8A,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x03,(byte) 0x01,(byte) 0x03,(byte) 0x03}; // third message part

        setUserDataHeader(udh1);
        setAlphabet(DC_8BIT);

        //last 2 messages
        PictureMessage sms2=new PictureMessage(smsService);
        sms2.setUserDataHeader(udh2);
        PictureMessage sms3=new PictureMessage(smsService);
        sms3.setUserDataHeader(udh3);

        StringBuffer bitmapStr=new StringBuffer();

        bitmapStr.append(SMS_PREFIX);
        bitmapStr.append(ZERO_BYTE);
        //Icon description
        bitmapStr.append(lengthHex(description));
        bitmapStr.append(toHex(description));
        bitmapStr.append("02");
        bitmapStr.append("0100");

        //adjust max length for first bitmapStr
        //(140 - bitmapStr bytes - udh.length ) * 2 hex signs
        int maxlen=2*(140-bitmapStr.length()/2-udh1.length);
        String imgStr=getImageString(image);
        bitmapStr.append(imgStr.substring(0,maxlen));

        byte data[]=ProtocolController.getBytes16Bit(bitmapStr.toString());
        setUserData(data);

        //2
        int startindex = maxlen;
        bitmapStr=new StringBuffer();
        // bitmapStr is empty at this point, so the second part always takes 2*(140-0-12) = 256
        // characters.
        maxlen=2*(140-bitmapStr.length()-udh1.length);
        bitmapStr.append(imgStr.substring(startindex,startindex+maxlen));
        data=ProtocolController.getBytes16Bit(bitmapStr.toString());
        sms2.setUserData(data);
        this.appendSegment(sms2);

        //3
        startindex +=maxlen;
        bitmapStr=new StringBuffer();
        bitmapStr.append(imgStr.substring(startindex));
        data=ProtocolController.getBytes16Bit(bitmapStr.toString());
        sms3.setUserData(data);
        this.appendSegment(sms3);
    }

    /**
     * Returns the length of the string as four hex digits
     * @param str source
     * @return hex length, "0000" for null
     */
    private String lengthHex(String str){
        // Counts characters rather than encoded bytes, zero-padded to four lowercase hex digits.
        // For example, "Hi" gives "0002".
        if(str==null) return ZERO_LENGTH;
        String result=Integer.toHexString(str.length());
        while(result.length()<4){
            result = new StringBuffer("0").append(result).toString();
        }
        return result;
    }

    /**
     * Returns the hex representation of the string's bytes in the default charset
     * @param str
     * @return hex string, empty for null
     */
    private String toHex(String str){
        if(str==null) return "";
        byte[] arr = str.getBytes();
        StringBuffer result = new StringBuffer();
        for(int i=0;i< arr.length;i++){
            // two hex digits for every byte, a sign-extended one included
            result.append(Integer.toHexString((arr[i] & 0xFF) | 0x100).substring(1));
        }
        return result.toString();
    }
}
