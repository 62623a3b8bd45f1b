package com.elviren.smpp.pdu;

/**
 * thrown during parsing a PDU from a stream. Indicates that
 * the PDU header was not complete.
 */
public class HeaderIncompleteException extends PDUException {
}
