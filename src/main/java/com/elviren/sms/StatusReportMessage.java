package com.elviren.sms;

/**
 * A status report for an SMS message that has been sent before.
 *
 */
public class StatusReportMessage extends SmsMessage {
    private SmsStatus status;

    /**
     * Built without an SmsService. Type 3 makes getType() report a status report.
     */
    StatusReportMessage() throws IllegalArgumentException {
        setType(MT_STATUS);
    }

    /**
     * Set the current status of this message.
     *
     * @param value the current status of this message.
     */
    void setStatus(SmsStatus value) {
        status = value;
    }

    /**
     * Return the status report. The returned String is only
     * meaningful to this providers messaging service and shouldn't be
     * parsed nor changed by you.
     */
    public String getMessage() {
        // Replaces the user-data text with the status text. Returns null when no status is set.
        return status != null ? status.toString() : null;
    }

    /**
     * Returns the status of this message.
     *
     * @return status as the SmsStatus interface.
     */
    public SmsStatus getStatus() {
        return status;
    }
}
