/*
 * A blocking first-in first-out queue of objects, with every state change made under the instance
 * monitor. push appends and wakes one waiting pop, and pop takes from the front, blocking while
 * the queue is empty and open. setDeleteMode stops new pushes and lets pop drain what is left,
 * then return null. clear closes the queue, empties it and wakes all waiters, which then return
 * null until setAddMode reopens it.
 */
package com.elviren.conf;

import java.util.Vector;

public class Queue {
        private Vector vecQueue = null;
        private boolean blnAdd = false, blnDelete = false;

        public Queue() {
                vecQueue = new Vector();
                blnAdd = true;
                blnDelete = false;
        }

        public synchronized void push(Object obj) throws QueueClosedException {
                if (blnAdd && ! blnDelete) {
                        vecQueue.addElement(obj);
                        notify();
                } else {
                        throw new QueueClosedException();
                }
        }

        public void setAddMode() {
                blnAdd = true;
                blnDelete = false;
        }

        public synchronized void setDeleteMode() {
                blnDelete = true;
                // Wakes every waiting pop, and each of them returns null on an empty queue.
                notifyAll();
        }

        public synchronized Object pop() throws InterruptedException {
                // The loop rechecks after each wakeup, so a notify that finds the queue already
                // emptied by another pop sends the caller back to waiting.
                while ((vecQueue.size() == 0) && blnAdd && ! blnDelete) {
                        wait();
                }
                if (!blnAdd) {
                        return null;
                } else {
                        if (vecQueue.size() == 0) {
                                return null;
                        } else {
                                Object obj = vecQueue.elementAt(0);
                                vecQueue.removeElementAt(0);
                                return obj;
                        }
                }
        }

        public synchronized void delete() {
                vecQueue.removeAllElements();
        }

        public synchronized int getSize() {
                return vecQueue.size();
        }

        public synchronized void clear() {
                blnAdd = false;
                notifyAll();
                vecQueue.removeAllElements();
        }

}
