package com.elviren.smpp;

/**
 * The receiver that reports an outbind to its OutbindEventListener.
 */
public interface OutbindReceiver {
}
