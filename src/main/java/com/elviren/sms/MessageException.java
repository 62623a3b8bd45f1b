/*
 * Checked exception for message-service failures, which can also hold the Exception that caused
 * it.
 */
package com.elviren.sms;

/**
 * generic Exception for Message Services
 */
public class MessageException extends Exception {
//====================================================================
	/**
	 * causing exception
	 */
	private Exception cause = null;
//====================================================================
	public MessageException(String msg) {
		super(msg);
	}
//--------------------------------------------------------------------
	public MessageException(String msg, Exception cause) {
		super(msg);
		// Only this constructor sets the cause, so getException returns null for exceptions built
		// from a message alone.
		this.cause = cause;
	}
//--------------------------------------------------------------------
	public Exception getException() {
		return(cause);
	}
//--------------------------------------------------------------------
	public String getMessage() {
		// Returns the text given to the constructor unchanged.
		return(super.getMessage());
	}
}
