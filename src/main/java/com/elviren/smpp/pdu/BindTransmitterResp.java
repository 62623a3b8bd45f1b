package com.elviren.smpp.pdu;

/**
 * a bind_transmitter response.
 */
public class BindTransmitterResp extends BindResponse{

    /**
     * prepare a bind transmitter response PDU.
     */
    public BindTransmitterResp() {
        // Command id of bind_transmitter_resp: bind_transmitter (0x00000002) with the SMPP
        // response bit set.
        super(0x80000002);
    }
}
