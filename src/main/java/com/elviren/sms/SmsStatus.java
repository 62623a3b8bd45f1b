package com.elviren.sms;

/**
 * Represents the status of a sent SMS message.
 *
 */
public interface SmsStatus {
    /**
     * Returns a value indicating whether the message was sent successfully.
     * @return boolean value indicating whether the message was successfully sent.
     */
    boolean isDelivered();

    /**
     * A value indicating if in spite of a retransmission the message couldn't
     * be sent. We shouldn't try again in any case.
     * @return boolean
     */
    boolean isPermanentError();
}
