package com.elviren.sms;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** A listener that keeps the events a service dispatches, for the tests to wait on. */
final class Events extends LinkedBlockingQueue<MessageEvent> implements MessageEventListener {
    public void handleMessageEvent(MessageEvent event) {
        add(event);
    }

    /** The next event of that type; events of other types are passed over. */
    MessageEvent next(int type) throws InterruptedException {
        while (true) {
            MessageEvent event = poll(10, TimeUnit.SECONDS);
            assertNotNull(event, "no event of type " + type);
            if (event.getType() == type) return event;
        }
    }
}
