/*
 * STAND-IN for a CIMD2 SMSC (a server that can't be had here). It speaks CIMD2 on a loopback TCP
 * port: each operation gets the operation code + 50 with the same sequence number. It logs users
 * in (01) against the users it was started with, accepts submits (03) with a time stamp as message
 * id, keeps each message for the user whose login equals the recipient and hands it over as
 * operation 20 (pushed at once to a user logged in in receive mode, or on a 05 query), sends a
 * status report (23) to the sender when one was asked for, answers alive (40), message queries
 * (05) and status enquiries (04), and refuses unknown operations with 98.
 *
 *     java -cp <classes> standin.Cimd2Smsc <port> user:password [user:password ...]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Cimd2Smsc extends LoopbackServer {
	private static final char STX = 2;
	private static final char ETX = 3;
	private static final char TAB = '\t';

	private final Hashtable users = new Hashtable();
	private final Vector operations = new Vector();
	private final Vector messages = new Vector();
	private final Vector connections = new Vector();
	private int pushSequence = 0;

	/** A submitted message. */
	private static class Stored {
		String recipient, sender, text, dcs, id;
		boolean delivered, report;
		Connection from;
	}

	/**
	 * @param port the loopback port, 0 for any free one
	 * @param logins user and password pairs as "user:password"
	 */
	public Cimd2Smsc(int port, String... logins) throws IOException {
		super(port);
		for (int i = 0; i < logins.length; i++) {
			int colon = logins[i].indexOf(':');
			users.put(logins[i].substring(0, colon), logins[i].substring(colon + 1));
		}
	}

	/** Every operation received so far, as "OO:SSS" and its "CCC:value" parameters, space separated. */
	public synchronized Vector getOperations() {
		return new Vector(operations);
	}

	protected void serve(Socket socket) throws IOException {
		Connection c = new Connection(socket);
		synchronized (this) {
			connections.addElement(c);
		}
		c.run();
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyMMddHHmmss").format(new Date());
	}

	/** STX, "OO:SSS" TAB, each "CCC:value" TAB, the checksum and ETX. */
	static String frame(int operation, int sequence, String[] parameters) {
		StringBuffer sb = new StringBuffer();
		sb.append(STX).append(String.format("%02d:%03d", operation, sequence)).append(TAB);
		for (int i = 0; i < parameters.length; i++) sb.append(parameters[i]).append(TAB);
		int sum = 0;
		byte[] b = sb.toString().getBytes();
		for (int i = 0; i < b.length; i++) sum += b[i] & 0xFF;
		return sb.append(String.format("%02X", sum & 0xFF)).append(ETX).toString();
	}

	private class Connection extends Peer {
		String user = null;
		boolean querying = false;

		Connection(Socket socket) throws IOException {
			super(socket);
		}

		void run() throws IOException {
			try {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) != -1) {
					if (c == STX) buf.reset();
					else if (c == ETX) handle(buf.toString("ISO-8859-1"));
					else buf.write(c);
				}
			} finally {
				synchronized (Cimd2Smsc.this) {
					connections.removeElement(this);
				}
			}
		}

		void handle(String text) throws IOException {
			String[] parts = text.split("\t", -1);
			System.out.println("Cimd2Smsc <- " + String.join(" ", parts));
			synchronized (Cimd2Smsc.this) {
				StringBuffer logged = new StringBuffer(parts[0]);
				for (int i = 1; i < parts.length - 1; i++) logged.append(' ').append(parts[i]);
				operations.addElement(logged.toString());
			}
			int operation, sequence;
			try {
				operation = Integer.parseInt(parts[0].substring(0, 2));
				sequence = Integer.parseInt(parts[0].substring(3, 6));
			} catch (RuntimeException e) {
				return;
			}
			Hashtable p = new Hashtable();
			for (int i = 1; i < parts.length - 1; i++) {
				if (parts[i].length() > 4) p.put(parts[i].substring(0, 3), parts[i].substring(4));
				else if (parts[i].length() == 4) p.put(parts[i].substring(0, 3), "");
			}
			int reply = operation + 50;
			switch (operation) {
				case 1:
					String user = (String) p.get("010");
					if (user != null && users.containsKey(user) && users.get(user).equals(p.get("011"))) {
						this.user = user;
						send(frame(reply, sequence, new String[0]));
					} else {
						send(frame(reply, sequence, new String[] {"900:100", "901:Invalid login"}));
					}
					break;
				case 2:
					this.user = null;
					send(frame(reply, sequence, new String[0]));
					break;
				case 40:
					send(frame(90, sequence, new String[0]));
					break;
				case 3:
					submit(sequence, p);
					break;
				case 4:
					enquire(sequence, p);
					break;
				case 5:
					query(sequence, p);
					break;
				default:
					if (operation >= 50 && operation < 100) break; // acks of pushed operations
					send(frame(98, sequence, new String[] {"900:1", "901:Unexpected operation"}));
			}
		}

		void submit(int sequence, Hashtable p) throws IOException {
			if (user == null) {
				send(frame(53, sequence, new String[] {"900:2", "901:Not logged in"}));
				return;
			}
			String recipient = (String) p.get("021");
			if (recipient == null || !recipient.matches("\\+?[0-9]+")) {
				send(frame(53, sequence, new String[] {"900:300", "901:Incorrect destination address"}));
				return;
			}
			Stored m = new Stored();
			m.recipient = recipient;
			m.sender = (p.get("023") != null) ? (String) p.get("023") : user;
			m.text = (String) p.get("033");
			m.dcs = (String) p.get("030");
			m.id = timestamp();
			m.report = p.get("056") != null;
			m.from = this;
			synchronized (Cimd2Smsc.this) {
				messages.addElement(m);
			}
			send(frame(53, sequence, new String[] {"021:" + recipient, "060:" + m.id}));
			Connection to = null;
			synchronized (Cimd2Smsc.this) {
				for (int i = 0; i < connections.size(); i++) {
					Connection c = (Connection) connections.elementAt(i);
					if (recipient.equals(c.user) && !c.querying) to = c;
				}
			}
			if (to != null) to.deliver(m);
		}

		/** Operation 20 to this connection, then the status report to the sender if asked for. */
		void deliver(Stored m) throws IOException {
			m.delivered = true;
			Vector parameters = new Vector();
			parameters.addElement("021:" + m.recipient);
			parameters.addElement("023:" + m.sender);
			if (m.dcs != null) parameters.addElement("030:" + m.dcs);
			parameters.addElement("033:" + (m.text == null ? "" : m.text));
			parameters.addElement("060:" + m.id);
			send(frame(20, nextPush(), (String[]) parameters.toArray(new String[0])));
			if (m.report) {
				m.from.send(frame(23, nextPush(), new String[] {"021:" + m.recipient, "060:" + m.id, "061:4",
						"063:" + timestamp()}));
			}
		}

		void enquire(int sequence, Hashtable p) throws IOException {
			Stored found = null;
			synchronized (Cimd2Smsc.this) {
				for (int i = 0; i < messages.size(); i++) {
					Stored m = (Stored) messages.elementAt(i);
					if (m.recipient.equals(p.get("021")) && m.id.equals(p.get("060"))) found = m;
				}
			}
			if (found == null) {
				send(frame(54, sequence, new String[] {"900:400", "901:Message not found"}));
			} else {
				send(frame(54, sequence, new String[] {"021:" + found.recipient, "060:" + found.id,
						"061:" + (found.delivered ? 4 : 1), "063:" + timestamp()}));
			}
		}

		void query(int sequence, Hashtable p) throws IOException {
			querying = true;
			Vector waiting = new Vector();
			synchronized (Cimd2Smsc.this) {
				for (int i = 0; i < messages.size(); i++) {
					Stored m = (Stored) messages.elementAt(i);
					if (!m.delivered && m.recipient.equals(user)) waiting.addElement(m);
				}
			}
			if ("1".equals(p.get("068")) && !waiting.isEmpty()) {
				deliver((Stored) waiting.elementAt(0));
				waiting.removeElementAt(0);
			}
			send(frame(55, sequence, new String[] {"066:" + waiting.size()}));
		}
	}

	private synchronized int nextPush() {
		pushSequence = (pushSequence + 2) % 256;
		return pushSequence;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length < 2) {
			System.err.println("Usage: java standin.Cimd2Smsc <port> user:password [user:password ...]");
			System.exit(1);
		}
		String[] logins = new String[args.length - 1];
		System.arraycopy(args, 1, logins, 0, logins.length);
		Cimd2Smsc smsc = new Cimd2Smsc(Integer.parseInt(args[0]), logins);
		System.out.println("CIMD2 SMSC stand-in on 127.0.0.1:" + smsc.getPort());
		while (true) Thread.sleep(60000);
	}
}
