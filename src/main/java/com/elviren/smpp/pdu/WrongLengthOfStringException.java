package com.elviren.smpp.pdu;

/**
 * Thrown when a string is longer than its PDU field allows.
 */
public class WrongLengthOfStringException extends PDUException {
    public WrongLengthOfStringException(int max, int actual) {
        super("String length " + actual + " exceeds the maximum of " + max);
    }
}
