/*
 * STAND-IN for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent event);
}
