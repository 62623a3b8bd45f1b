/*
 * Abstract base for SMS TPDUs, holding the union of fields used by every TPDU type. parsePDU reads
 * the service centre and the first octet, chooses Deliver or StatusReport from the MTI bits and
 * hands the rest of the string to that subclass. The remaining static helpers parse service centre
 * timestamps, describe a DCS octet for logs and compute the DCS octet for an outgoing Message;
 * Submit.fromMessage relies on the last. Subclasses supply convertToMessage and getTPDU.
 */
package com.elviren.sms;

import com.elviren.conf.ResourceController;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;
import com.elviren.license.License;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The fields are protected so that subclass constructors and static factories can set them
 * directly.
 */
abstract class TPDU {
   private static CategoryIntf logger = Configure.getLogger("com.elviren.sms.TPDU");

   private static ResourceController resources = GsmHelper.getResources();
   protected final static boolean legacyMode = false;

   /**
    * MTI values sit in the low two bits of the first octet. Each _MTI constant has the same value
    * as its _TYPE partner.
    */
   public final static byte DELIVER_MTI = 0;
   public final static byte DELIVER_TYPE = 0;

   public final static byte STATUS_REPORT_MTI = 2;
   public final static byte STATUS_REPORT_TYPE = 2;

   public final static byte SUBMIT_MTI = 1;
   public final static byte SUBMIT_TYPE = 1;

   /**
    * The group constants are compared against the DCS upper nibble (dcs & 0xF0). GROUP_DATA and
    * GROUP_DATA_CODING are both 0xF0.
    */
   public final static short GROUP_DATA = 0xF0;
   public final static short GROUP_GENERAL = 0x00;
   public final static short GROUP_MW_DISCARD = 0xC0;
   public final static short GROUP_MW_STORE = 0xD0;
   public final static short GROUP_MW_STORE_UCS2 = 0xE0;
   public final static short GROUP_DATA_CODING = 0xF0;

   /**
    * The alphabet lives in bits 2–3 (ALPHABET_MASK 0x0C): 0x00 is 7-bit, 0x04 is 8-bit and 0x08 is
    * UCS2. The class lives in bits 0–1.
    */
   public final static short ALPHABET_7BIT = 0x00;
   public final static short CLASS_1 = 0x01;
   public final static short CLASS_2 = 0x02;
   public final static short CLASS_3 = 0x03;
   public final static short ALPHABET_UCS2 = 0x08;

   public final static short CLASS_0 = 0x00;

   public final static short COMPRESSION_BIT = 0x20;
   public final static short CLASS_INDICATION_FLAG = 0x10;                 // indicates if bit 0 and 1 of DCS byte carry class info or not
   public final static short ALPHABET_MASK_LOW = 0x03;

   public final static short UNKNOWN_VALUE = (short) -1;

   /**
    * Values 0..3. Submit also uses STATUS_OK as its protocol identifier value.
    */
   public final static short STATUS_OK = 0x00;
   public final static short STATUS_PENDING = 0x01;
   public final static short STATUS_FAILED = 0x02;
   public final static short STATUS_UNKNOWN = 0x03;

   public final static short ALPHABET_MASK = 0x0C;
   public final static short NO_CLASS = 0x00;
   public final static short ALPHABET_8BIT = 0x04;
   public final static short ALPHABET_UCS2_ALT = 0x08;
   public final static short ALPHABET_MASK_HIGH = 0x0C;

   /******************************************************************************************************************/
   // helper class
   static class ParseException extends Exception {
      public ParseException(String message) {
         super(message);
      }
   }

   /******************************************************************************************************************/
   public static TPDU parsePDU(String pdu) throws ParseException {
      TPDU tpdu = null;
      Address serviceCenter = null;
      int firstOctet;
      byte mti;
      int addrEnd;

      if (logger.isDebug()) logger.setDebug("parsePDU(" + pdu + ")");

      // A null string returns null rather than throwing. Any other bad input surfaces as
      // ParseException.
      if (pdu == null) return null;

      // service centre
      addrEnd = PhoneAddress.encodedLength(pdu);                         // get the service centre address/number
      // As in Submit, an encoded length of 2 or less means no service centre. The characters are
      // still removed below.
      if (addrEnd > 2) {
         // The address is parsed from its own field, before the service centre is cut off.
         serviceCenter = PhoneAddress.parse(pdu.substring(0, addrEnd));
      }

      // The subclass receives the string starting at the first octet, together with the already
      // parsed octet value.
      pdu = pdu.substring(addrEnd);                                       // chop off the service center length

      try {
         // A short or non-hex string throws here as StringIndexOutOfBoundsException or
         // NumberFormatException. The generic catch below turns that into ParseException.
         firstOctet = Integer.parseInt(pdu.substring(0, 2), 16);             // get the first TPDU octet, radix 16
         mti = (byte) (firstOctet & 0x03);                                   // get the message type indicator (MTI)

         // Only MTI 0 and 2 are built. For example, first octet 0x24 gives MTI 0 (Deliver) and
         // 0x06 gives MTI 2 (StatusReport), while SUBMIT (1) and 3 are rejected.
         switch (mti) {                                                      // Build the correct TPDU type
            case DELIVER_MTI:
               tpdu = new Deliver(firstOctet, pdu);
               break;
            case STATUS_REPORT_MTI:
               tpdu = new StatusReport(firstOctet, pdu);
               break;
            default:
               logger.setFatal("Unsupported MTI: " + mti);
               throw new ParseException("Unsupported MTI: " + mti);
         }
         // Assigned after construction, so this value replaces anything the subclass constructor
         // put in serviceCenter.
         tpdu.serviceCenter = serviceCenter;

         if (logger.isDebug()) logger.setDebug("TPDU:\n" + tpdu);

         return tpdu;
      } catch (ParseException pex) {
         throw pex;
      } catch (Exception ex) {
         throw new ParseException("Unexpected exception while parsing: " + ex.toString());
      }
   }


   /******************************************************************************************************************/
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");

   /******************************************************************************************************************/
   public static Date parseServiceCentreTimestamp(String tsString) {
      Date ts = null;
      String tsfNotz;

      // Only a 14-character input is accepted, and any other length returns null. After
      // decodeDigits, the first 12 characters are parsed as yyMMddHHmmss and the last two are
      // ignored. A parse failure is swallowed and also returns null.
      if ((tsString == null) || (tsString.length() != 14)) return null;      // parameter is 14 chars length

      tsString = GsmHelper.decodeDigits(14, tsString);
      tsfNotz = tsString.substring(0, 12);

      try {
         ts = dateFormat.parse(tsfNotz);
      } catch (Exception ex) {
      }

      return ts;
   }

   /******************************************************************************************************************/
   protected String rawPdu;

   /**
    * Each subclass fills only the fields of its own TPDU type. The rest keep Java defaults, which
    * toString prints as they are.
    */
   protected Address serviceCenter;
   protected byte messageType;
   protected boolean moreMessages;
   protected byte validityPeriodFormat;
   protected boolean statusReportIndication;
   protected boolean statusReportRequest;
   protected short messageReference;
   protected Address originatingAddress;
   protected Address destinationAddress;
   protected short protocolIdentifier;
   protected ValidityPeriod validityPeriod;
   protected Address recipientAddress;
   protected GsmStatus status;
   protected short userDataLength;
   protected boolean replyPath;
   protected short messageNumber;
   protected short commandType;
   protected short commandDataLength;
   protected byte[] commandData;
   protected short failureCause;
   protected boolean userDataHeaderIndicator;
   protected byte[] userData;
   protected boolean rejectDuplicates;
   protected boolean statusReportQualifier;
   protected short parameterIndicator;
   protected Date serviceCentreTimestamp;
   protected Date dischargeTime;
   protected short dataCodingScheme;

   /**
    * A static shared by all instances, passed by Submit.fromMessage to LicenseVerify.getTrial.
    */
   static License license = null;

   public abstract Message convertToMessage();

   public abstract String getTPDU();

   /******************************************************************************************************************/
   public String toString() {
      // The arrays userData and commandData are appended with the array's own toString, so they
      // print as a type and hash, not as bytes.
      StringBuffer sb = new StringBuffer(300);

      sb.append("mti  message type indicator   : ").append(this.messageType).append("\n");
      sb.append("mms  more messages to send    : ").append(this.moreMessages).append("\n");
      sb.append("vpf  validity period format   : ").append(this.validityPeriodFormat).append("\n");
      sb.append("sri  Status report indication : ").append(this.statusReportIndication).append("\n");
      sb.append("srr  status report request    : ").append(this.statusReportRequest).append("\n");
      sb.append("mr   message reference (0-255): ").append(this.messageReference).append("\n");
      sb.append("oa   Originating address      : ").append(this.originatingAddress).append("\n");
      sb.append("da   destination address      : ").append(this.destinationAddress).append("\n");
      sb.append("pid  Protocol identifier      : ").append(this.protocolIdentifier).append("\n");
      sb.append("vp   Validity period          : ").append(this.validityPeriod).append("\n");
      sb.append("ra   Recipient address        : ").append(this.recipientAddress).append("\n");
      sb.append("st   status                   : ").append(this.status).append("\n");
      sb.append("udl  user data length         : ").append(this.userDataLength).append("\n");
      sb.append("rpi  Reply path indication    : ").append(this.replyPath).append("\n");
      sb.append("mn   message number           : ").append(this.messageNumber).append("\n");
      sb.append("ct   Command type             : ").append(this.commandType).append("\n");
      sb.append("cdl  command data length      : ").append(this.commandDataLength).append("\n");
      sb.append("cd   command data             : ").append(this.commandData).append("\n");
      sb.append("fcs  Failure cause            : ").append(this.failureCause).append("\n");
      sb.append("udhi user data header indicat.: ").append(this.userDataHeaderIndicator).append("\n");
      sb.append("ud   User data                : ").append(this.userData).append("\n");
      sb.append("rd   reject Duplicates        : ").append(this.rejectDuplicates).append("\n");
      sb.append("srq  status report qualifier  : ").append(this.statusReportQualifier).append("\n");
      sb.append("pi   Parameter Indicator      : ").append(this.parameterIndicator).append("\n");
      sb.append("scts Service Center time stamp: ").append(this.serviceCentreTimestamp).append("\n");
      sb.append("dt   Discharce time           : ").append(this.dischargeTime).append("\n");
      sb.append("dcs  data coding scheme       : ").append(this.dataCodingScheme);

      return sb.toString();
   }

   /******************************************************************************************************************/
   static String describeDcs(short dcs) {
      short group = (short) (dcs & 0xF0);                                                          // get the Bits 4 to 7
      // Any DCS with bits 6 and 7 clear (0x00–0x3F) counts as the general group. For example, 0x11
      // has group 0x10, which becomes GENERAL, and produces
      // [CLASS_INDICATION][GROUP_GENERAL][CLASS_1][7BIT_ALPHABET].
      if ((group & 0xC0) == 0) group = GROUP_GENERAL;                                              // bits 6 and 7 clear: general coding group
      StringBuffer description = new StringBuffer();
      boolean classIndication = false;

      if ((group == TPDU.GROUP_GENERAL) && ((dcs & CLASS_INDICATION_FLAG) != 0)) {
         classIndication = true;
         description.append("[CLASS_INDICATION]");
      }

      // Upper nibbles 0x40–0xB0 fall to the default and get only [GROUP UNKNOWN], with no class or
      // alphabet.
      switch (group) {
         case GROUP_GENERAL:
            description.append("[GROUP_GENERAL]");
            break;
         case GROUP_MW_STORE:
            description.append("[GROUP_MW_STORE]");
            break;
         case GROUP_MW_DISCARD:
            description.append("[DCS_GROUP_MW_DISCARD]");
            break;
         case GROUP_MW_STORE_UCS2:
            description.append("[GROUP_MW_STORE_UCS2]");
            break;
         case GROUP_DATA:
            description.append("[GROUP_DATA]");
            break;
         default:
            description.append("[GROUP UNKNOWN]");
            break;
      }


      // Class and alphabet are decoded only for the data and general groups. classIndication can
      // be true only for GENERAL, so a data-group DCS such as 0xF5 gives just
      // [GROUP_DATA][8BIT_ALPHABET].
      if ((group == GROUP_DATA) || (group == GROUP_GENERAL)) {
         if (classIndication) {
            short msgClass = (short) (dcs & 0x03);                                             // take just bit 0 and 1
            switch (msgClass) {
               case CLASS_0:
                  description.append("[CLASS_0]");
                  break;
               case CLASS_1:
                  description.append("[CLASS_1]");
                  break;
               case CLASS_2:
                  description.append("[CLASS_2]");
                  break;
               case CLASS_3:
                  description.append("[CLASS_3]");
                  break;

               default:
                  description.append("[CLASS_UNKNOWN]");
            }
         }

         short alphaBet = (short) (dcs & ALPHABET_MASK);                                             // take bits 2 and 3 for the alphabet
         switch (alphaBet) {
            case ALPHABET_7BIT:
               description.append("[7BIT_ALPHABET]");
               break;
            case ALPHABET_8BIT:
               description.append("[8BIT_ALPHABET]");
               break;
            case ALPHABET_UCS2:
               description.append("[UCS2_ALPHABET]");
               break;

            // Alphabet bits 0x0C have no named value and land here.
            default:
               description.append("[UNKNOWN_ALPHABET]");
         }

         if (group == GROUP_GENERAL) {
            if ((dcs & COMPRESSION_BIT) != 0) description.append("[COMPRESSED]");
         }

         return description.toString();
      } else {
         return description.toString();
      }
   }

   /******************************************************************************************************************/
   static short getDCS(Message message) {
      // A null message yields DCS 0x00 without any logging.
      if (message == null) return 0x00;

      short dcs = 0x00;
      SmsMessage smessage = null;

      if (message instanceof SmsMessage) smessage = (SmsMessage) message;

      if (smessage != null) {                     // determine the state from the user set state
         boolean hasClass = smessage.hasMessageClass();

         // For an SmsMessage, the coding group chosen by the user sets the upper bits first. Each
         // case then ORs in its own lower bits.
         dcs = (short) (dcs | smessage.getCodingGroup());

         switch (smessage.getCodingGroup()) {
            case GROUP_MW_STORE:
               // The message-waiting store group adds the indication state and type.
               dcs |= smessage.getIndicationState();
               dcs |= smessage.getIndicationType();

               // UCS2 text takes the group 0xE0 in place of 0xD0.
               if (smessage.getAlphabet() == SmsMessage.DC_UCS2)
                  dcs = (short) ((dcs & 0x0F) | GROUP_MW_STORE_UCS2);
               else
                  dcs |= GROUP_MW_STORE;

               break;
            // The discard group needs no alphabet and no group rewrite. The group bits are already
            // set at the top.
            case GROUP_MW_DISCARD:
               dcs |= smessage.getIndicationState();
               dcs |= smessage.getIndicationType();
               break;
            case GROUP_DATA:
               // Only the data group maps UCS2 onto the 8-bit bit, because the data group has a
               // single alphabet bit.
               short alphabet = smessage.getAlphabet();
               // The UCS2 alphabet (8) is mapped to the 8-bit bit, and other values are ORed in
               // unchanged. For example, alphabet 8 with class 1 gives 0xF0|0x04|0x01 = 0xF5.
               if (alphabet == SmsMessage.DC_UCS2) dcs |= ALPHABET_8BIT;
               else dcs |= alphabet;
               if (hasClass) dcs |= smessage.getMessageClass();        // message class
               break;

            // The general group and any other group value land here. For example, alphabet 0x08
            // with class 2 and no compression gives 0x08|0x10|0x02 = 0x1A.
            default:
               dcs |= smessage.getAlphabet();

               // The class flag 0x10 is set only together with a class, so without a class bits 0,
               // 1 and 4 all stay clear.
               if (hasClass) {
                  dcs |= TPDU.CLASS_INDICATION_FLAG;
                  dcs |= smessage.getMessageClass();
               } else {
                  logger.setInfo("getDCS(): Will NOT set CLASS and CLASS_INDICATION_FLAG since NO_CLASS && DC_GROUP_GENERAL");
               }
               dcs |= smessage.isCompressed() ? TPDU.COMPRESSION_BIT : 0;
         }
      } else {
         // A plain Message always gets class 1. A binary message gives 0xF5 (data group, 8-bit),
         // and anything else gives 0x11 (class flag, 7-bit).
         dcs |= CLASS_1;
         if (message.getType() == Message.MT_BINARY) {
            dcs |= GROUP_DATA;                                 // bits 4 to 7 set to 1
            dcs |= ALPHABET_8BIT;                              // bit 2 set to 1
         } else {
            dcs |= CLASS_INDICATION_FLAG;
            dcs |= NO_CLASS;
            dcs |= ALPHABET_7BIT;
         }
      }

      return dcs;
   }

   /******************************************************************************************************************/
   static void main(String argv[]) throws Exception {
      // Debug entry point that prints a parsed sample PDU and then ends the JVM with System.exit.
      System.out.println(parsePDU("018011000B911497260880F90000A703C16310"));

      System.exit(0);

      SmsMessage smessage = new SmsMessage();
      smessage.setAlphabet(ALPHABET_8BIT);
      smessage.setCodingGroup(GROUP_DATA);
      smessage.setMessageClass(CLASS_1);
      System.out.println("DCS: " + TPDU.getDCS(smessage));
      System.exit(0);

      String sms = "07911497949900F0240B911497569861F300F11001801200540004F4F29C0E";

      System.out.println(TPDU.parsePDU(sms));
      System.exit(0);

      sms = "0006910B911487575115F3100150414460001001504144010000";
      System.out.println(TPDU.parsePDU(sms));
   }
}
