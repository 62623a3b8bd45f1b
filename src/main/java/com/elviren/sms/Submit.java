/*
 * Converts an SMS-SUBMIT TPDU between its hex string form and the protocol fields it inherits from
 * TPDU. The hex constructor cuts each field from the front of the string into those fields.
 * getTPDU writes the fields back out in the same order. fromMessage fills a new Submit from a
 * Message, working out the DCS with TPDU.getDCS and packing 7-bit text with GsmHelper. Instances
 * are not mutated once built, apart from by fromMessage while it sets one up, and convertToMessage
 * is not supported.
 */
package com.elviren.sms;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.ResourceController;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;
import com.elviren.license.LicenseVerify;

/**
 * All state lives in the protected TPDU fields, which the constructors and fromMessage set
 * directly.
 */
class Submit extends TPDU {
   /**
    * Used only for debug output in getTPDU and fromMessage.
    */
   private static CategoryIntf logger = Configure.getLogger("com.elviren.sms.Submit");

   private static ResourceController resources = GsmHelper.getResources();

   private static final boolean strictMode = false;

   /******************************************************************************************************************/
   public Submit() {
      super();
      // Sets messageType to SUBMIT_TYPE (1) so that getTPDU writes 01 into the MTI bits. Every
      // other field keeps its Java default (null, false or 0) until fromMessage or the caller sets
      // it.
      this.messageType = TPDU.SUBMIT_TYPE;
   }

   /******************************************************************************************************************/
   public Submit(String pdu) {
      // Each field is cut from the front of the hex string, so the reads must stay in this order:
      // service centre, first octet, message reference, destination address, PID, DCS, validity
      // period (when the first octet gives one), UDL and then user data. A string that ends inside
      // a field throws StringIndexOutOfBoundsException.
      int addrEnd;
      short firstOctet;

      // Get the service centre address/number
      addrEnd = Address.calcLength(pdu);
      // addrEnd counts hex characters, including the length octet. A value of 2 or less is treated
      // as having no address, so serviceCenter stays null. Those characters are still cut off
      // below.
      if (addrEnd > 2) {
         this.serviceCenter = Address.parse(pdu.substring(0, addrEnd));
      }

      // Chop off the service centre info
      pdu = pdu.substring(addrEnd);

      // Get the first TPDU octet
      firstOctet = Short.parseShort(pdu.substring(0, 2), 16);
      pdu = pdu.substring(2);

      // Parse the flags
      this.statusReportIndication = ((firstOctet & 0x80) != 0);
      this.userDataHeaderIndicator = ((firstOctet & 0x40) != 0);
      this.statusReportRequest = ((firstOctet & 0x20) != 0);
      // The mask leaves two bits, so VPF is always in the range 0..3. It decides how many
      // characters are skipped for the validity period below.
      this.validityPeriodFormat = (byte) ((firstOctet & 0x18) >> 3);
      this.rejectDuplicates = ((firstOctet & 0x04) != 0);
      // The MTI is taken from the PDU as it stands and is not forced to SUBMIT_TYPE, so a
      // non-submit octet is kept as read.
      this.messageType = (byte) (firstOctet & 0x03);

      // Get the message reference
      this.messageReference = Short.parseShort(pdu.substring(0, 2), 16);
      pdu = pdu.substring(2);

      // Get the destination address
      addrEnd = Address.calcLength(pdu);
      // As for the service centre, an encoded length of 2 or less leaves destinationAddress null.
      // getTPDU would then fail on it.
      if (addrEnd > 2) {
         this.destinationAddress = Address.parse(pdu.substring(0, addrEnd));
      }

      // chop off the destination address
      pdu = pdu.substring(addrEnd);

      // get the protocol identifier (PID)
      this.protocolIdentifier = Short.parseShort(pdu.substring(0, 2), 16);
      pdu = pdu.substring(2);

      // get the data coding scheme (DCS)
      this.dataCodingScheme = Short.parseShort(pdu.substring(0, 2), 16);
      pdu = pdu.substring(2);

      // skip the validity period: one octet when relative, seven when enhanced or absolute
      if (this.validityPeriodFormat == ValidityPeriod.FORMAT_RELATIVE) pdu = pdu.substring(2);
      else if (this.validityPeriodFormat != ValidityPeriod.FORMAT_NOT_PRESENT) pdu = pdu.substring(14);

      // fill the user data length (UDL)
      this.userDataLength = Short.parseShort(pdu.substring(0, 2), 16);
      // Everything left after the UDL octet is user data. It is converted from hex to bytes
      // without being checked against userDataLength.
      pdu = pdu.substring(2);

      // now chop off the latest pdu descriptors and isolate the binary content
      this.userData = ProtocolController.getBytes16Bit(pdu);
      // 7-bit alphabet: unpack the septets
      if ((this.dataCodingScheme & TPDU.ALPHABET_MASK) == TPDU.ALPHABET_7BIT) {
         // Under the 7-bit alphabet, UDL counts septets, so it is passed as the number of
         // characters to unpack. For DCS 0x04 (8-bit) or 0x08 (UCS2), the alphabet bits differ
         // from ALPHABET_7BIT and userData stays as raw octets.
         this.userData = GsmHelper.unpack7Bit(this.userData, this.userDataLength);
      }
   }

   /******************************************************************************************************************/
   public Message convertToMessage() {
      // Always throws, so a Submit cannot be turned back into a Message.
      throw new UnsupportedOperationException(getClass().getName() + ": convert2Message() not supported!");
   }

   /******************************************************************************************************************/
   public String getTPDU() {
      // The output order matches the parsing constructor: SC, first octet, MR, DA, PID, DCS,
      // optional VP, UDL and then user data as hex.
      StringBuffer tpdu = new StringBuffer(160);
      StringBuffer firstOctetBits;
      String specialFirstOctet;

      // service centre info
      if (this.serviceCenter == null) {
         // A zero length octet stands for an absent service centre.
         tpdu.append("00");
      } else {
         tpdu.append(this.serviceCenter.encode());
      }

      // The first octet is assembled as a string of eight '0'/'1' characters, most significant bit
      // first, and then converted to hex. For example, with only the status report request set, no
      // validity period and type 1, the string is 00100001, which is 0x21.
      firstOctetBits = new StringBuffer(8);
      firstOctetBits.append(this.statusReportIndication ? "1" : "0");
      firstOctetBits.append(this.userDataHeaderIndicator ? "1" : "0");
      firstOctetBits.append(this.statusReportRequest ? "1" : "0");
      if (this.validityPeriod == null) {
         // The VPF bits come from the validityPeriod object, not from the validityPeriodFormat
         // field, so they are 0 whenever no period is set.
         firstOctetBits.append(ProtocolController.formatString(0, 2));
      } else {
         firstOctetBits.append(ProtocolController.formatString(this.validityPeriod.getFormat(), 2));
      }

      firstOctetBits.append(this.rejectDuplicates ? "1" : "0");
      firstOctetBits.append(ProtocolController.formatString(this.messageType, 2));
      specialFirstOctet = firstOctetBits.toString();
      tpdu.append(ProtocolController.formatStringToString(specialFirstOctet));

      // Masking keeps one octet. A message ID of 300 becomes 44, and a negative reference such as
      // -1 becomes 255.
      tpdu.append(ProtocolController.formatString(this.messageReference & 0xFF));
      // Requires a non-null destinationAddress, or this throws NullPointerException.
      tpdu.append(this.destinationAddress.encode());

      tpdu.append(ProtocolController.formatString(this.protocolIdentifier));
      tpdu.append(ProtocolController.formatString(this.dataCodingScheme));

      // The VP is written only when it is set, which matches the zero VPF bits written above when
      // it is absent.
      if (this.validityPeriod != null) tpdu.append(this.validityPeriod);

      // UDL is one octet, so a length above 255 wraps in the same way as the message reference.
      tpdu.append(ProtocolController.formatString(this.userDataLength & 0xFF));

      tpdu.append(ProtocolController.getHexBytes(this.userData));

      String result = tpdu.toString();

      // The finished string is logged only when debug logging is on.
      if (logger.isDebug()) logger.setDebug("TPDU: " + result);

      return result;
   }

   /******************************************************************************************************************/
   static Submit fromMessage(Message message) {
      // Builds a Submit from a Message. In trial mode text is shortened and a footer is appended,
      // and a binary message makes this return null, so callers must handle null.
      Submit submit;
      // Trial mode is decided by LicenseVerify from the static license shared through TPDU. It
      // changes the text and binary branches below.
      boolean trial = true;
      trial = LicenseVerify.getTrial(license);
      submit = new Submit();
      submit.destinationAddress = new Address(message.getRecipient());
      // The message ID is narrowed to short here, and getTPDU later keeps only its low 8 bits.
      submit.messageReference = (short) message.getMessageId();
      // STATUS_OK is 0x00, so the protocol identifier is always written as 00.
      submit.protocolIdentifier = TPDU.STATUS_OK;
      submit.dataCodingScheme = getDCS(message);

      if (message instanceof SmsMessage) {
         SmsMessage smsMessage = (SmsMessage) message;
         byte userData[];
         int headerLength;

         submit.userDataHeaderIndicator = smsMessage.containsUserDataHeader();

         if (smsMessage.requestStatusReport()) submit.statusReportRequest = true;

         // The validity period is built from minutes. getTPDU derives the VPF bits from it.
         if (smsMessage.hasValidityPeriod()) submit.validityPeriod = new ValidityPeriod(smsMessage.getValidityPeriodInMinutes());

         userData = smsMessage.getUserData();
         // Null user data is treated as empty, which gives a UDL of 0.
         if (userData == null) userData = new byte[0];
         submit.userDataLength = (short) userData.length;

         if (smsMessage.getAlphabet() == SmsMessage.DC_DEFAULT) {
            if (trial) {
               String text = smsMessage.getMessage();
               // In trial mode, the original user data is replaced by at most 130 characters of
               // message text followed by the footer.
               if (text.length() > 130) text = text.substring(0, 130);
               text += GsmHelper.getFooter();
               userData = text.getBytes();
               submit.userDataLength = (short) userData.length;
            }

            // After conversion to the GSM character set, UDL is the character count, which is the
            // number of septets before packing.
            userData = GsmHelper.iso2gsm(new String(userData)).getBytes();
            submit.userDataLength = (short) userData.length;

            // may need to pack the bytes!
            if (submit.userDataHeaderIndicator) {
               byte headerbytes[] = smsMessage.getUserDataHeader();
               // Converts the header size from octets to septets, rounding up. For example, a
               // 6-byte header is 48 bits, which is 6 septets with a remainder of 6, so 7. UDL
               // then grows by 7.
               headerLength = (headerbytes.length * 8) / 7;
               if ((headerbytes.length * 8) % 7 != 0) headerLength++;               // total length in septets
               submit.userDataLength += headerLength;                               // increase final size by header size in SEPTETS

               // The buffer holds exactly headerLength + userData.length slots. The header goes
               // first and the text starts at septet headerLength, with the gap zero-filled.
               // Assumes the header array is non-null whenever UDHI is set.
               byte unpackedAll[] = new byte[submit.userDataLength];                // total size in septets
               System.arraycopy(headerbytes, 0, unpackedAll, 0, headerbytes.length);
               System.arraycopy(userData, 0, unpackedAll, headerLength, userData.length);
               userData = GsmHelper.pack7Bit(unpackedAll);
               // The whole buffer is packed, and then the first octets are overwritten with the
               // raw header. The header therefore stays byte-aligned while the text still starts
               // on a septet boundary.
               System.arraycopy(headerbytes, 0, userData, 0, headerbytes.length);      // header should not be packed, so over write
            } else {
               userData = GsmHelper.pack7Bit(userData);
            }
         } else {
            // For 8-bit and UCS2 data, nothing is packed. The header octets are simply prepended,
            // and UDL counts octets.
            if (smsMessage.containsUserDataHeader()) {
               byte headerbytes[] = smsMessage.getUserDataHeader();
               headerLength = headerbytes.length;
               submit.userDataLength += headerLength;
               byte unpackedAll[] = new byte[submit.userDataLength];
               System.arraycopy(headerbytes, 0, unpackedAll, 0, headerbytes.length);
               System.arraycopy(userData, 0, unpackedAll, headerLength, userData.length);
               userData = unpackedAll;
            }
         }
         submit.userData = userData;
      } else if (message instanceof Message) {
         // In trial mode a binary message yields null. Otherwise its bytes are sent as they are,
         // with UDL as the octet count.
         if (message.getType() == Message.MT_BINARY) {
            if (trial) return null;

            byte bytes[] = message.getBytes();
            submit.userDataLength = (short) bytes.length;
            submit.userData = bytes;
         } else {
            // A null text becomes a single space. In trial mode only the first 15 characters are
            // kept before the footer is added.
            String name = message.getMessage();
            if (name == null) name = " ";

            if (trial) {
               if (name.length() > 15) name = name.substring(0, 15);
               name += GsmHelper.getFooter();
            }

            name = GsmHelper.iso2gsm(name);
            // UDL is the GSM character count taken before packing, as the 7-bit UDL counts
            // septets.
            submit.userDataLength = (short) name.length();
            submit.userData = GsmHelper.pack7Bit(name.getBytes());
         }
      }

      if (logger.isDebug()) logger.setDebug("convert2TPDU():\n" + submit);

      return submit;
   }

   /******************************************************************************************************************/
   static void main(String argv[]) throws Exception {
      // Debug entry point that parses a fixed sample PDU and prints its fields.
      Submit submit = new Submit("0021000A818042788312001104F4F29C0E");
      System.out.println(submit);
   }

   /******************************************************************************************************************/
   public String toString() {
      // Prints only the fields a submit uses, adding the readable DCS text from describeDcs.
      StringBuffer sb = new StringBuffer(1024);

      sb.append("sc   Service Center           : ").append(this.serviceCenter).append("\n");
      sb.append("sri  Status report indication : ").append(this.statusReportIndication).append("\n");
      sb.append("udhi user data header indicat.: ").append(this.userDataHeaderIndicator).append("\n");
      sb.append("srr  status report request    : ").append(this.statusReportRequest).append("\n");
      sb.append("vpf  validity period format   : ").append(this.validityPeriodFormat).append("\n");
      sb.append("rd   reject Duplicates        : ").append(this.rejectDuplicates).append("\n");
      sb.append("mti  message type indicator   : ").append(this.messageType).append("\n");
      sb.append("mr   message reference (0-255): ").append(this.messageReference).append("\n");
      sb.append("da   destination address      : ").append(this.destinationAddress).append("\n");
      sb.append("pid  Protocol identifier      : ").append(this.protocolIdentifier).append("\n");
      sb.append("dcs  data coding scheme       : ").append(this.dataCodingScheme);
      sb.append(" ").append(TPDU.describeDcs(this.dataCodingScheme)).append("\n");
      sb.append("vp   Validity period          : ").append(this.validityPeriod).append("\n");
      sb.append("udl  user data length         : ").append(this.userDataLength).append("\n");
      sb.append("ud   User data                : ").append(ProtocolController.getHexBytes(this.userData)).append("\n");
      return sb.toString();
   }
}
