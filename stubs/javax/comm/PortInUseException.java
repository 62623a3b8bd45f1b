/*
 * STAND-IN for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls.
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
