package com.elviren.smpp.pdu;

/**
 * thrown during reading/parsing Date values
 * from String when the String is not a valid date.
 */
public class WrongDateFormatException extends PDUException {

	/**
	 * Creates a new instance of <code>WrongDateFormatException</code> with the default detail message.
	 */
    public WrongDateFormatException() {
        // The format is the SMPP absolute/relative time: tenths of a second, quarter-hour offset
        // from UTC, then the direction or relative flag.
        super("Date must be either null or of format YYMMDDhhmmsstnnp");
    }


	/**
	 * Constructs an instance of <code>WrongDateFormatException</code> for the given date string.
	 * @param dateStr the invalid date string.
	 */
    public WrongDateFormatException(String dateStr) {
        // A null dateStr appears as the text "null" in the message.
        super("Date must be either null or of format YYMMDDhhmmsstnnp and not "
                + dateStr + ".");
    }


	/**
	 * Constructs an instance of <code>WrongDateFormatException</code> for the given date string.
	 * @param dateStr the invalid date string.
	 * @param msg msg
	 */
    public WrongDateFormatException(String dateStr, String msg) {
        super("Invalid date " + dateStr + ": " + msg);
    }
}
