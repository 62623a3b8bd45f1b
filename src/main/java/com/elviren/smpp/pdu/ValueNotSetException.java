package com.elviren.smpp.pdu;

/**
 * thrown during creating PDUs, indicating that the user tried
 * to access an unset value.
 */
public class ValueNotSetException extends PDUException{
}
