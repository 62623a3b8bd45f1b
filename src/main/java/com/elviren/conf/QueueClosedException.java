/*
 * Thrown by Queue.push when the queue no longer accepts items.
 */
package com.elviren.conf;

public class QueueClosedException extends Exception {

        public QueueClosedException() {
                super ("Queue has been closed!");
        }
}
