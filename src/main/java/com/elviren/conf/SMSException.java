/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package com.elviren.conf;

public class SMSException extends Exception {

public SMSException(String str){
super(str);
}

}
