/*
 * Checked exception with either a default timeout message or a caller-supplied one.
 */
package com.elviren.conf;

public class TimeOutException extends Exception {

        public TimeOutException () {
        super("Timeout reached!");
        }

        public TimeOutException (String str) {
                super (str);
        }
}
