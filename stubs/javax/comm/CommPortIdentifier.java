/*
 * STAND-IN for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls. The ports are those jSerialComm finds, plus the device paths named
 * in the system property javax.comm.serialports (separated by the path separator), such as a pty
 * made by socat.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() {
		Vector ports = new Vector();
		com.fazecast.jSerialComm.SerialPort[] found = com.fazecast.jSerialComm.SerialPort.getCommPorts();
		for (int i = 0; i < found.length; i++) {
			ports.addElement(new CommPortIdentifier(found[i].getSystemPortPath()));
		}
		String extra = System.getProperty("javax.comm.serialports");
		if (extra != null) {
			String[] paths = extra.split(File.pathSeparator);
			for (int i = 0; i < paths.length; i++) {
				if (paths[i].length() > 0) ports.addElement(new CommPortIdentifier(paths[i]));
			}
		}
		return ports.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		Enumeration ports = getPortIdentifiers();
		while (ports.hasMoreElements()) {
			CommPortIdentifier id = (CommPortIdentifier) ports.nextElement();
			if (id.getName().equals(name)) return id;
		}
		if (name != null && new File(name).exists()) return new CommPortIdentifier(name);
		throw new NoSuchPortException("No such port: " + name);
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	/**
	 * Opens the port, trying until timeout milliseconds have passed.
	 */
	public CommPort open(String owner, int timeout) throws PortInUseException {
		// a link, such as the one socat makes, is opened at the device it points to
		String path = name;
		try {
			path = new File(name).getCanonicalPath();
		} catch (Exception e) {
			// keep the name as given
		}
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
		long end = System.currentTimeMillis() + timeout;
		while (!port.openPort()) {
			if (System.currentTimeMillis() >= end) {
				throw new PortInUseException("Unable to open " + name + " for " + owner);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new PortInUseException("Interrupted while opening " + name);
			}
		}
		return new SerialPort(name, port);
	}
}
