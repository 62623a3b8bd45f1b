package com.elviren.smpp;

/**
 * The connection a PDU was received on. No transport is part of this fragment.
 */
public interface Connection {
}
