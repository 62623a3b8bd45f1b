package com.elviren.smpp.pdu;

/**
 * thrown during creating PDUs, indicating that the user tried
 * to add more values than allowed.
 */
public class TooManyValuesException extends PDUException{
}
