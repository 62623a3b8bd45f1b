/*
 * Decodes the hex TPDU of an incoming SMS-DELIVER, reading each field in turn and cutting it off
 * the front of the string. The caller decodes the first octet beforehand and passes it in.
 * convertToMessage then maps the fields onto an SmsMessage, splitting off any user data header and
 * unpacking 7-bit text when the coding scheme is the default alphabet. getTPDU throws, so this
 * type is only parsed, never encoded.
 */
package com.elviren.sms;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

/**
 * This is an SMS-incoming message (SMS-DELIVER).
 */
class Deliver extends TPDU {
	private static CategoryIntf logger = Configure.getLogger("com.elviren.sms.Deliver");

	/** The storage position of the message; 0 until the service sets it. */
	long messageId = 0;

	public Deliver(
		int firstOctet,
		String tpdu
	) throws TPDU.ParseException {
		messageType		= DELIVER_TYPE;
		// Skips the first octet (two hex characters), which the caller has already decoded into
		// firstOctet.
		tpdu			= tpdu.substring(2);

		// The more-messages flag is inverted: a cleared 0x04 bit means more messages wait, so
		// firstOctet 0x44 gives moreMessages false and a user data header.
		moreMessages				= (firstOctet & 0x04) == 0;
		replyPath					= (firstOctet & 0x80) != 0;
		userDataHeaderIndicator		= (firstOctet & 0x40) != 0;
		statusReportIndication		= (firstOctet & 0x20) != 0;
		// Address.calcLength gives the number of hex characters in the originating address
		// field.
		int OALength				= Address.calcLength(tpdu);
		String OA					= tpdu.substring(0, OALength);
		tpdu						= tpdu.substring(OALength);
		originatingAddress			= Address.parse(OA);
		protocolIdentifier			= Short.parseShort(tpdu.substring(0, 2), 16);
		tpdu						= tpdu.substring(2);
		dataCodingScheme			= Short.parseShort(tpdu.substring(0, 2), 16);
		tpdu						= tpdu.substring(2);
		// The service centre timestamp is seven octets, so it takes 14 hex characters.
		String ts					= tpdu.substring(0, 14);
		serviceCentreTimestamp		= TPDU.parseServiceCentreTimestamp(ts);
		tpdu						= tpdu.substring(14);
		// The length counts septets for 7-bit text and octets otherwise; the remaining characters
		// are converted into userData.
		userDataLength				= Short.parseShort(tpdu.substring(0, 2), 16);
		userData					= ProtocolController.getBytes16Bit(tpdu.substring(2));
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer(1024);
		str.append("mti  message type indicator   : ").append(messageType).append("\n");
		str.append("mms  more messages to send    : ").append(moreMessages).append("\n");
		str.append("rpi  Reply path indication    : ").append(replyPath).append("\n");
		str.append("udhi user data header indicat.: ").append(userDataHeaderIndicator).append("\n");
		str.append("sri  Status report indication : ").append(statusReportIndication).append("\n");
		str.append("oa   Originating address      : ").append(originatingAddress).append("\n");
		str.append("pid  Protocol identifier      : ").append(protocolIdentifier).append("\n");
		str.append("dcs  data coding scheme       : ").append(dataCodingScheme).append("\n");
		str.append("scts Service Center time stamp: ").append(serviceCentreTimestamp).append("\n");
		str.append("udl  user data length         : ").append(userDataLength).append("\n");
		str.append("ud   User data                : ").append(ProtocolController.getHexBytes(userData));
		return str.toString();
	}

	public Message convertToMessage(
	) {
		SmsMessage message = new SmsMessage();
		message.setSender(originatingAddress.getAddress());
		message.setTimestamp(serviceCentreTimestamp);
		message.setMessageId(messageId);
		message.requestStatusReport(statusReportIndication);

		// The alphabet bits come from ALPHABET_MASK, the message class from the lowest two bits
		// and compression from COMPRESSION_BIT.
		message.setAlphabet((short)(dataCodingScheme & ALPHABET_MASK));
		message.setMessageClass((short)(dataCodingScheme & 0x03));
		message.setCompression((dataCodingScheme & COMPRESSION_BIT) != 0);

		message.setUserDataHeader(userDataHeaderIndicator);
		byte [] userData = this.userData;
		if (userDataHeaderIndicator) {
			int udhl = (userData.length > 0) ? userData[0] : 0;
			if (udhl > 0) {
				// The first byte gives the header length without itself, so adding one includes
				// the length byte: a value of 5 copies 6 header bytes.
				udhl++;
				if (udhl > userData.length) udhl = userData.length;
				byte[] udh = new byte[udhl];
				System.arraycopy(userData, 0, udh, 0, udhl);
				message.setUserDataHeader(udh);

				if (message.getAlphabet() == SmsMessage.DC_DEFAULT) {
					// From here userData holds one byte per septet, so start and bodyLength count
					// characters; the header copy above came from the packed octets.
					userData = GsmHelper.unpack7Bit(this.userData, userDataLength);
				}
				// The body starts after the header: after its octets for 8-bit data, after the
				// septets the header fills for 7-bit data. Its length is clamped to zero and to the
				// bytes available from there, so a short buffer never overruns.
				int start = (message.getAlphabet() == SmsMessage.DC_DEFAULT) ? (udhl * 8 + 6) / 7 : udhl;
				// With a 6-byte header in 7-bit text, start is (48 + 6) / 7 = 7, so a length of
				// 160 leaves a 153-character body.
				int bodyLength = Math.max(0, Math.min(userDataLength - start, userData.length - start));
				byte[] userDataWithoutHeader = new byte[bodyLength];
				if (bodyLength > 0) {
					System.arraycopy(userData, start, userDataWithoutHeader, 0, bodyLength);
				}

				if (message.getAlphabet() == SmsMessage.DC_DEFAULT) {
					userDataWithoutHeader = GsmHelper.gsm2iso(new String(userDataWithoutHeader)).getBytes();
				}
				message.setUserData(userDataWithoutHeader);
			}
		}
		else {
			if (message.getAlphabet() == SmsMessage.DC_DEFAULT) {
				byte[] unpacked = GsmHelper.unpack7Bit(userData, userDataLength);
				String content = GsmHelper.gsm2iso(new String(unpacked));
				message.setUserData(content.getBytes());
			}
			else {
				// Data that is not in the default alphabet is stored unchanged.
				message.setUserData(userData);
			}
		}
		return message;
	}

	public String getTPDU() {throw new UnsupportedOperationException(getClass().getName() + ": getTPDU() not supported!");}
}
