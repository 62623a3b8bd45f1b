/*
 * Callback interface through which MessageEvents are handed to registered listeners.
 */
package com.elviren.sms;

import java.util.EventListener;

/**
 * EventListener for MessageEvents
 */
public interface MessageEventListener extends EventListener {
	public void handleMessageEvent(MessageEvent event);
}
