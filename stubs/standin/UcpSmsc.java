/*
 * STAND-IN for a UCP/EMI SMSC (a server that can't be had here). It speaks UCP on a loopback TCP
 * port: it checks each frame's checksum, answers submits (01, 30, 51) with the SMSC time stamp
 * that the client keeps as message id, opens sessions (60) for the short id and password it was
 * started with, stores each submitted message and delivers it as operation 52 to the connection
 * whose session belongs to the recipient, and sends a delivery notification (53) back when one
 * was asked for. Before its frames a connection may dial up with Hayes commands (AT..., ATDT...),
 * and after them hang up with the escape +++ and ATH, as the serial connector does through a
 * socat pty.
 *
 *     java -cp <classes> standin.UcpSmsc <port> [shortId password]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class UcpSmsc extends LoopbackServer {
	private static final int STX = 2;
	private static final int ETX = 3;
	private static final int DATA_FIELDS = 33;

	private final String shortId;
	private final String password;
	private final Vector frames = new Vector();
	private final Vector commands = new Vector();
	private final Vector waiting = new Vector();
	private final Vector sessions = new Vector();
	private int outgoing = 0;

	/** A submitted message waiting for its recipient. */
	private static class Stored {
		String recipient, sender, text, id;
		Connection notify;
	}

	/**
	 * @param port the loopback port, 0 for any free one
	 * @param shortId the short id (OAdC) a session (60) must give, null for none
	 * @param password the password a session must give
	 */
	public UcpSmsc(int port, String shortId, String password) throws IOException {
		super(port);
		this.shortId = shortId;
		this.password = password;
	}

	/** Every Hayes command received so far. */
	public synchronized Vector getCommands() {
		return new Vector(commands);
	}

	/** Every frame received so far, without STX and ETX. */
	public synchronized Vector getFrames() {
		return new Vector(frames);
	}

	protected void serve(Socket socket) throws IOException {
		new Connection(socket).run();
	}

	static String checksum(String s) {
		int sum = 0;
		byte[] b = s.getBytes();
		for (int i = 0; i < b.length; i++) sum += b[i] & 0xFF;
		return String.format("%02X", sum % 256);
	}

	static String frame(int trn, char direction, String ot, String data) {
		String body = String.format("%02d/%05d/%c/%s/%s/", trn, 17 + data.length(), direction, ot, data);
		return (char) STX + body + checksum(body) + (char) ETX;
	}

	private static String timestamp() {
		return new SimpleDateFormat("ddMMyyHHmmss").format(new Date());
	}

	private static String hex(String s) {
		StringBuffer sb = new StringBuffer();
		byte[] b = s.getBytes();
		for (int i = 0; i < b.length; i++) sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	private static String join(String[] fields) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append('/');
			sb.append(fields[i] == null ? "" : fields[i]);
		}
		return sb.toString();
	}

	private class Connection extends Peer {
		String address = null;

		Connection(Socket socket) throws IOException {
			super(socket);
		}

		void run() throws IOException {
			try {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				boolean inFrame = false;
				int c;
				while ((c = in.read()) != -1) {
					if (c == STX) {
						inFrame = true;
						buf.reset();
					} else if (inFrame && c == ETX) {
						inFrame = false;
						handle(buf.toString("ISO-8859-1"));
						buf.reset();
					} else if (inFrame) {
						buf.write(c);
					} else if (c == '\r') {
						dial(buf.toString("ISO-8859-1").trim());
						buf.reset();
					} else if (c != '\n') {
						buf.write(c);
						// the escape ends without a carriage return
						if (buf.toString("ISO-8859-1").equals("+++")) {
							dial("+++");
							buf.reset();
						}
					}
				}
			} finally {
				synchronized (UcpSmsc.this) {
					sessions.removeElement(this);
				}
			}
		}

		/** Hayes commands: ATDT answers CONNECT, the escape +++ and any other AT command OK. */
		void dial(String command) throws IOException {
			if (command.length() == 0) return;
			System.out.println("UcpSmsc <- " + command);
			synchronized (UcpSmsc.this) {
				commands.addElement(command);
			}
			if (command.toUpperCase().startsWith("ATD")) send("\r\nCONNECT 9600\r\n");
			else if (command.toUpperCase().startsWith("AT") || command.equals("+++")) send("\r\nOK\r\n");
			else send("\r\nERROR\r\n");
		}

		void handle(String text) throws IOException {
			System.out.println("UcpSmsc <- " + text);
			synchronized (UcpSmsc.this) {
				frames.addElement(text);
			}
			String[] t = text.split("/", -1);
			if (t.length < 5) return;
			int trn;
			try {
				trn = Integer.parseInt(t[0]);
			} catch (NumberFormatException e) {
				return;
			}
			String direction = t[2];
			String ot = t[3];
			if (direction.equals("R")) return; // the client's ack of a 52 or 53
			int lastSlash = text.lastIndexOf('/');
			boolean checksumOk = checksum(text.substring(0, lastSlash + 1)).equals(text.substring(lastSlash + 1));
			String[] fields = new String[t.length - 5];
			System.arraycopy(t, 4, fields, 0, fields.length);
			if (!checksumOk) {
				send(frame(trn, 'R', ot, "N/01/Checksum error"));
			} else if (ot.equals("60")) {
				openSession(trn, fields);
			} else if (ot.equals("51") || ot.equals("30") || ot.equals("01")) {
				submit(trn, ot, fields);
			} else {
				send(frame(trn, 'R', ot, "N/03/Operation not supported"));
			}
		}

		void openSession(int trn, String[] f) throws IOException {
			String pwd = (f.length > 4) ? f[4] : "";
			boolean ok = shortId != null && shortId.equals(f[0]) && hex(password == null ? "" : password).equalsIgnoreCase(pwd);
			if (!ok) {
				send(frame(trn, 'R', "60", "N/07/Authentication failure"));
				return;
			}
			address = f[0];
			send(frame(trn, 'R', "60", "A//"));
			synchronized (UcpSmsc.this) {
				sessions.removeElement(this);
				sessions.addElement(this);
			}
			deliverWaiting();
		}

		/** 51 and 52 share their layout: AdC, OAdC, ..., NRq at 3, MT at 18, Msg at 20. */
		void submit(int trn, String ot, String[] f) throws IOException {
			Stored m = new Stored();
			m.id = timestamp();
			try {
				if (ot.equals("51")) {
					m.recipient = f[0];
					m.sender = f[1];
					m.text = f[20];
					if ("1".equals(f[3])) m.notify = this;
				} else if (ot.equals("30")) {
					m.recipient = f[0];
					m.sender = f[1];
					m.text = f[9];
					if ("1".equals(f[3])) m.notify = this;
				} else {
					m.recipient = f[0];
					m.sender = f[1];
					m.text = f[4];
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				send(frame(trn, 'R', ot, "N/02/Syntax error"));
				return;
			}
			if (m.recipient.length() == 0 || !m.recipient.matches("[0-9]+")) {
				send(frame(trn, 'R', ot, "N/02/Syntax error"));
				return;
			}
			String stamp = m.recipient + ":" + m.id;
			send(frame(trn, 'R', ot, ot.equals("01") ? "A/" + stamp : "A//" + stamp));
			synchronized (UcpSmsc.this) {
				waiting.addElement(m);
			}
			deliverWaiting();
		}
	}

	/** Delivers each waiting message whose recipient has an open session (the latest one). */
	private void deliverWaiting() throws IOException {
		Vector ready = new Vector();
		synchronized (this) {
			for (int i = 0; i < waiting.size(); i++) {
				Stored m = (Stored) waiting.elementAt(i);
				for (int j = sessions.size() - 1; j >= 0; j--) {
					Connection c = (Connection) sessions.elementAt(j);
					if (m.recipient.equals(c.address)) {
						ready.addElement(new Object[] {m, c});
						break;
					}
				}
			}
			for (int i = 0; i < ready.size(); i++) waiting.removeElement(((Object[]) ready.elementAt(i))[0]);
		}
		for (int i = 0; i < ready.size(); i++) {
			Stored m = (Stored) ((Object[]) ready.elementAt(i))[0];
			Connection c = (Connection) ((Object[]) ready.elementAt(i))[1];
			String[] f = new String[DATA_FIELDS];
			f[0] = m.recipient;
			f[1] = m.sender;
			f[14] = m.id;
			f[18] = "3";
			f[20] = (m.text == null || m.text.matches("([0-9A-Fa-f]{2})*")) ? m.text : hex(m.text);
			c.send(frame(nextTrn(), 'O', "52", join(f)));
			if (m.notify != null) {
				String[] n = new String[DATA_FIELDS];
				n[0] = m.recipient;
				n[1] = m.sender;
				n[14] = m.id;
				n[15] = "0";
				n[16] = "000";
				n[17] = timestamp();
				n[18] = "3";
				n[20] = hex("Message for " + m.recipient + ", with identification " + m.id + " has been delivered");
				m.notify.send(frame(nextTrn(), 'O', "53", join(n)));
			}
		}
	}

	private synchronized int nextTrn() {
		outgoing = (outgoing + 1) % 100;
		return outgoing;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length < 1) {
			System.err.println("Usage: java standin.UcpSmsc <port> [shortId password]");
			System.exit(1);
		}
		UcpSmsc smsc = new UcpSmsc(Integer.parseInt(args[0]), (args.length > 2) ? args[1] : null,
				(args.length > 2) ? args[2] : null);
		System.out.println("UCP SMSC stand-in on 127.0.0.1:" + smsc.getPort());
		while (true) Thread.sleep(60000);
	}
}
