/*
 * Parses an SMS-SUBMIT-REPORT from a hex string, taking fields from the front at two hex digits
 * per octet. The order is failure cause, parameter indicator, a seven-octet timestamp, and then
 * the optional protocol identifier, data coding scheme and user data, as the indicator bits
 * select. The result can only be read: getTPDU and convertToMessage throw
 * UnsupportedOperationException.
 */
package com.elviren.sms;

import com.elviren.conf.ProtocolController;

/**
 * Parses an SMS-SUBMIT-REPORT TPDU.
 */
class SmsSubmitReportType extends TPDU {
    public SmsSubmitReportType(int firstByte, String header)   {
        messageType = 1;

        // Drops the first octet (two hex characters); its value arrives separately as firstByte.
        header = header.substring(2);

        userDataHeaderIndicator = (firstByte & 0b01000000) != 0;

        failureCause = Short.parseShort(header.substring(0, 2), 16);
        header = header.substring(2);
        parameterIndicator = Short.parseShort(header.substring(0, 2), 16);
        header = header.substring(2);
        serviceCentreTimestamp = TPDU.parseServiceCentreTimestamp(header.substring(0, 14));
        header = header.substring(14);

        // Bit 0 selects the protocol identifier, bit 1 the coding scheme and bit 2 the user data.
        // For example, 0x06 yields the coding scheme and user data but no protocol identifier.
        if ((parameterIndicator & 0b000000001) != 0) {
            protocolIdentifier = Short.parseShort(header.substring(0, 2), 16);
            header = header.substring(2);
        }

        if ((parameterIndicator & 0b00000010) != 0) {
            dataCodingScheme = Short.parseShort(header.substring(0, 2), 16);
            header = header.substring(2);
        }

        if ((parameterIndicator & 0b00000100) != 0) {
            userDataLength = Short.parseShort(header.substring(0, 2), 16);
            if (userDataLength > 0) {
                // The user data is the rest of the string after the length octet, and it is
                // decoded only when the length is positive.
                userData = ProtocolController.getBytes16Bit(header.substring(2));
            }
        }
    }

    public String getTPDU() {
        throw new UnsupportedOperationException(
                "SmsSubmitReportType.getTPDU() not implemented!");
    }

    public Message convertToMessage() {
        throw new UnsupportedOperationException(
                "SmsSubmitReportType.convert2Message() not implemented!");
    }
}
