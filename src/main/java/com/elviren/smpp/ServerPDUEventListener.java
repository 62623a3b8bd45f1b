package com.elviren.smpp;

import java.util.EventListener;

/**
 * Listens for PDUs sent from a Receiver.
 */
public interface ServerPDUEventListener extends EventListener {
	/**
	 * Implementations get each PDU a Receiver passes on, wrapped in the event.
	 */
	public void handleEvent(ServerPDUEvent event);
}
