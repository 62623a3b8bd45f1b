/*
 * Callback interface that receives OutbindEvent instances through handleOutbind.
 */
package com.elviren.smpp;

import java.util.EventListener;

/**
 * Outbind event listener
 */
public interface OutbindEventListener extends EventListener  {
    public void handleOutbind(OutbindEvent request);
}
