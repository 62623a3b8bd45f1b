package com.elviren.smpp.pdu;

/**
 * thrown during creating PDUs, indicating that the user tried
 * to add an address with an invalid dest_flag.
 */
public class WrongDestFlagException extends PDUException{
}
