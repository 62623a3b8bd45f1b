/*
 * STAND-IN for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls, handing on to jSerialComm for the real port. With the receive
 * timeout enabled a read returns when it expires: read() gives -1 and read(byte[]) gives 0.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort {
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;

	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_IN = 4;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;

	private final String name;
	private final com.fazecast.jSerialComm.SerialPort port;
	private int receiveTimeout = 0;
	private boolean closed = false;
	private SerialPortEventListener listener = null;
	private boolean notifyOnData = false;

	private final InputStream in = new InputStream() {
		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return (n == 1) ? (b[0] & 0xFF) : -1;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			while (true) {
				if (closed) return -1;
				int n = port.readBytes(b, len, off);
				// EAGAIN: nothing there yet (the port is non-blocking while a listener waits)
				if (n < 0 && port.getLastErrorCode() == 11) n = 0;
				if (n < 0) {
					if (closed) return -1;
					throw new IOException("Error reading from " + name + " (" + port.getLastErrorCode() + ")");
				}
				if (n > 0 || receiveTimeout > 0) return n;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new java.io.InterruptedIOException();
				}
			}
		}

		public int available() {
			return Math.max(0, port.bytesAvailable());
		}
	};

	private final OutputStream out = new OutputStream() {
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int n = port.writeBytes(b, len, off);
				if (n < 0) throw new IOException("Error writing to " + name);
				off += n;
				len -= n;
			}
		}
	};

	SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
		this.name = name;
		this.port = port;
		applyTimeout();
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		int jStopBits = (stopBits == 2) ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: (stopBits == 3) ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
				: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		if (!port.setComPortParameters(baudRate, dataBits, jStopBits, parity)) {
			throw new UnsupportedCommOperationException("Unsupported port parameters");
		}
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
		int flow = 0;
		if ((mode & FLOWCONTROL_RTSCTS_IN) != 0) flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if ((mode & FLOWCONTROL_RTSCTS_OUT) != 0) flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
		if ((mode & FLOWCONTROL_XONXOFF_IN) != 0) flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
		if ((mode & FLOWCONTROL_XONXOFF_OUT) != 0) flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		if (!port.setFlowControl(flow)) {
			throw new UnsupportedCommOperationException("Unsupported flow control: " + mode);
		}
	}

	public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
		receiveTimeout = Math.max(ms, 1);
		applyTimeout();
	}

	public boolean isReceiveTimeoutEnabled() {
		return receiveTimeout > 0;
	}

	private void applyTimeout() {
		// A read waits for at least one byte, at most receiveTimeout ms; without a receive
		// timeout the input stream waits on in rounds of a second.
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
				(receiveTimeout > 0) ? receiveTimeout : 1000, 0);
	}

	public InputStream getInputStream() throws IOException {
		return in;
	}

	public OutputStream getOutputStream() throws IOException {
		return out;
	}

	public boolean isCD() {
		return port.getDCD();
	}

	public synchronized void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
		if (listener != null) throw new TooManyListenersException();
		listener = l;
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				if (notifyOnData && listener != null) {
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
				}
			}
		});
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOnData = enable;
	}

	/** Break interrupts are not reported by this stand-in. */
	public void notifyOnBreakInterrupt(boolean enable) {
	}

	public synchronized void close() {
		if (closed) return;
		closed = true;
		port.removeDataListener();
		port.closePort();
	}
}
