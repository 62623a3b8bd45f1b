package com.elviren.smpp;

/**
 * The superclass of all SMPP based exceptions
 */
public class SmppException extends java.lang.Exception {
	/**
	 * Constructs SMPP exception.
	 */
	public SmppException() {
		super();
	}

	/**
	 * Constructs SMPP Exception with specified message.
	 */
	public SmppException(String message) {
		super(message);
	}
}
