package com.elviren.smpp.pdu;

/**
 * thrown during parsing a PDU from a stream. Indicates that
 * there was at least a header but no complete PDU.
 */
public class MessageIncompleteException extends PDUException {
}
