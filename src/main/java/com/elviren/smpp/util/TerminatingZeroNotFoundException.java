package com.elviren.smpp.util;

/**
 * Thrown when a C-string is removed from a ByteBuffer that holds no terminating zero.
 */
public class TerminatingZeroNotFoundException extends Exception {
    public TerminatingZeroNotFoundException() {
        super("Terminating zero not found in buffer");
    }
}
