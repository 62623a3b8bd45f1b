/*
 * Parses an SMS-STATUS-REPORT from a hex string in this order: the first octet is skipped, then
 * come the message reference, the recipient address (whose hex length Address.calcLength works
 * out), the service-centre timestamp, the discharge time and the status octet. convertToMessage
 * copies the reference, the address as sender, the service-centre timestamp and the status into a
 * StatusReportMessage; the discharge time is not carried over.
 */
package com.elviren.sms;

/**
 * Parses an SMS-STATUS-REPORT TPDU.
 */
class StatusReport extends TPDU {
    public StatusReport(int firstByte, String header) throws TPDU.ParseException {
        messageType = STATUS_REPORT_TYPE;

        header = header.substring(2);

        moreMessages = (firstByte & 0b00000100) != 0;

        // One octet, so the reference is always in the range 0 to 255.
        messageReference = (short) Integer.parseInt(header.substring(0, 2), 16);
        header = header.substring(2);

        final int index = Address.calcLength(header);
        recipientAddress = Address.parse(header.substring(0, index));
        header = header.substring(index);

        // Each timestamp is seven octets, which is 14 hex characters.
        serviceCentreTimestamp = TPDU.parseServiceCentreTimestamp(header.substring(0, 14));
        header = header.substring(14);

        dischargeTime = TPDU.parseServiceCentreTimestamp(header.substring(0, 14));
        header = header.substring(14);

        status = new GsmStatus(Integer.parseInt(header.substring(0, 2), 16));
    }

    public Message convertToMessage() {
        StatusReportMessage message = new StatusReportMessage();
        message.setMessageId(messageReference);
        message.setSender(recipientAddress.getAddress());
        message.setTimestamp(serviceCentreTimestamp);
        message.setStatus(status);
        return message;
    }

    public String getTPDU() {
        throw new UnsupportedOperationException(getClass().getName() +
                ": getTPDU() not supported!");
    }
}
