/*
 * STAND-IN for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls. The one kind of port is SerialPort.
 */
package javax.comm;

public abstract class CommPort {
}
