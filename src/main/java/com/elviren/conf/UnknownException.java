/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.elviren.conf;

public class UnknownException extends Exception {
        public UnknownException(String str){
        super(str);
        }
}
