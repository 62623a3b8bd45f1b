package com.elviren.smpp.pdu;

/**
 * a bind_transceiver response.
 */
public class BindTranscieverResp extends BindResponse{

    /**
     * prepare a bind transceiver response PDU.
     */
    public BindTranscieverResp() {
        // Command id of bind_transceiver_resp: bind_transceiver (0x00000009) with the SMPP
        // response bit set.
        super(0x80000009);
    }
}
