/*
 * STAND-IN for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
	public NoSuchPortException(String message) {
		super(message);
	}
}
