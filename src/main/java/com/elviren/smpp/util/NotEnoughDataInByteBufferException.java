package com.elviren.smpp.util;

/**
 * Thrown when more bytes are removed from a ByteBuffer than it holds.
 */
public class NotEnoughDataInByteBufferException extends Exception {
    public NotEnoughDataInByteBufferException(String message) {
        super(message);
    }
}
