package com.elviren.smpp;

/**
 * TimeoutException signals that there was a timeout during reading from 
 * streams. The timeout, the number of expected bytes and the number of received
 * bytes are also present in the exception.
 */
public class TimeoutException extends SmppException {
	
	/**
	 * Milliseconds. The message shows whole seconds, so 2500 appears as 2.
	 */
	public long timeout = 0;
	public int expected = 0;
	public int received = 0;
	
	// avoid nullary constructor
	private TimeoutException() {
		super();
	}
	
	/**
	 * The TimeoutException constructor is called with all the relevant 
	 * information. The message in the exception is based on these parameters.
	 */
	public TimeoutException(long timeout, int expected, int received) {
		super("The rest of pdu not received for " + 
			(timeout / 1000) + " seconds. Expected " + expected + 
			" bytes, received " + received + " bytes.");
		this.timeout = timeout;
		this.expected = expected;
		this.received = received;
	}
}
