package com.elviren.license;

/**
 * Unchecked, so validation methods can throw it without declaring it.
 */
public class LicenseException extends RuntimeException {

	/**
	 * Creates a license exception.
	 */
	public LicenseException() {
	}

	/**
	 * Creates a license exception with the specified message.
	 * 
	 * @param message
	 *            the message
	 */
	public LicenseException(String message) {
		super(message);
	}
}
