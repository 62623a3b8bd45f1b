package com.elviren.smpp.pdu;

/**
 * a bind_receiver response.
 */
public class BindReceiverResp extends BindResponse {

    /**
     * prepare a bind receiver response PDU.
     */
    public BindReceiverResp() {
        // Command id of bind_receiver_resp: bind_receiver (0x00000001) with the SMPP response bit
        // set.
        super(0x80000001);
    }
}
