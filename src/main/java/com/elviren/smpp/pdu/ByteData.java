package com.elviren.smpp.pdu;

/**
 * Base of the data that is put out as bytes, with the checks its fields need.
 */
public abstract class ByteData {
    /**
     * @throws WrongLengthOfStringException when the string is longer than max characters
     */
    public static void checkString(String string, int max) throws WrongLengthOfStringException {
        int length = (string == null) ? 0 : string.length();
        if (length > max) throw new WrongLengthOfStringException(max, length);
    }
}
