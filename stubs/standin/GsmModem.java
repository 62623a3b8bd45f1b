/*
 * STAND-IN for a GSM modem (a device that can't be had here). It answers the AT commands the GSM
 * service sends on a loopback TCP port and keeps a real message store: SMS-SUBMIT PDUs are
 * answered with counting references, incoming PDUs (read from standard input, or handed to
 * receive()) are stored and announced as the CNMI settings ask. Every command is logged.
 *
 *     java -cp <classes> standin.GsmModem <port> [pin]
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class GsmModem extends LoopbackServer {
	private static final int CAPACITY = 10;
	private static final char CTRL_Z = 26;
	private static final char ESC = 27;

	private final String pin;
	private boolean simLocked;
	private boolean registered = true;
	private boolean echo = true;
	private boolean textMode = false;
	private int mt = 0;
	private int ds = 0;
	private int reference = 0;
	private final String[] store = new String[CAPACITY + 1];
	private final int[] status = new int[CAPACITY + 1];
	private final Vector commands = new Vector();
	private OutputStream out = null;

	/**
	 * @param port the loopback port, 0 for any free one
	 * @param pin the SIM pin asked for before use, null for a SIM without pin
	 */
	public GsmModem(int port, String pin) throws IOException {
		super(port);
		this.pin = pin;
		this.simLocked = pin != null;
	}

	/** Every command line, PDU and text received so far. */
	public synchronized Vector getCommands() {
		return new Vector(commands);
	}

	/** Whether the modem is registered with the network; unregistered, submissions fail. */
	public synchronized void setRegistered(boolean registered) {
		this.registered = registered;
	}

	protected void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		synchronized (this) {
			out = socket.getOutputStream();
		}
		StringBuffer line = new StringBuffer();
		String pendingSubmit = null;
		int c;
		int previous = 0;
		try {
			while ((c = in.read()) != -1) {
				synchronized (this) {
					if (pendingSubmit != null) {
						if (c == ESC) {
							pendingSubmit = null;
							line.setLength(0);
							write("\r\nOK\r\n");
						} else if (c == CTRL_Z) {
							submit(pendingSubmit, line.toString());
							pendingSubmit = null;
							line.setLength(0);
						} else if (!(c == '\n' && line.length() == 0)) {
							line.append((char) c);
						}
						continue;
					}
					// a LF right after the CR that ended a command is not echoed
					if (echo && !(c == '\n' && previous == '\r')) out.write(c);
					previous = c;
					if (c == '\r') {
						String command = line.toString().trim();
						line.setLength(0);
						if (command.length() == 0) continue;
						log(command);
						if (command.toUpperCase().startsWith("AT+CMGS=")) {
							pendingSubmit = command.substring(8);
							write("\r\n> ");
						} else {
							answer(command);
						}
					} else if (c != '\n') {
						line.append((char) c);
					}
				}
			}
		} finally {
			synchronized (this) {
				out = null;
			}
		}
	}

	private void log(String command) {
		commands.addElement(command);
		System.out.println("GsmModem <- " + command);
	}

	private void write(String s) throws IOException {
		if (out != null) {
			out.write(s.getBytes("ISO-8859-1"));
			out.flush();
		}
	}

	private void ok(String info) throws IOException {
		if (info != null) write("\r\n" + info + "\r\n");
		write("\r\nOK\r\n");
	}

	private void answer(String command) throws IOException {
		String cmd = command.toUpperCase();
		if (cmd.equals("AT") || cmd.equals("AT+CMMS=2") || cmd.startsWith("AT+CMGF=")) {
			if (cmd.startsWith("AT+CMGF=")) textMode = cmd.endsWith("1");
			ok(null);
		} else if (cmd.equals("ATZ")) {
			echo = true;
			textMode = false;
			ok(null);
		} else if (cmd.equals("ATE0") || cmd.equals("ATE1")) {
			echo = cmd.equals("ATE1");
			ok(null);
		} else if (cmd.equals("AT+CGMI")) {
			ok("StandIn");
		} else if (cmd.equals("AT+CGMM")) {
			ok("GSM Modem");
		} else if (cmd.equals("AT+CGMR")) {
			ok("1.0");
		} else if (cmd.equals("AT+CPIN?")) {
			ok(simLocked ? "+CPIN: SIM PIN" : "+CPIN: READY");
		} else if (cmd.startsWith("AT+CPIN=")) {
			if (simLocked && command.substring(8).replace("\"", "").equals(pin)) {
				simLocked = false;
				ok(null);
			} else {
				write("\r\nERROR\r\n");
			}
		} else if (simLocked) {
			write("\r\n+CMS ERROR: 311\r\n");
		} else if (cmd.equals("AT+CSMS?")) {
			ok("+CSMS: 0,1,1,1");
		} else if (cmd.equals("AT+CREG?")) {
			ok("+CREG: 0," + (registered ? 1 : 0));
		} else if (cmd.equals("AT+CPMS?")) {
			String mem = used() + "," + CAPACITY;
			ok("+CPMS: \"SM\"," + mem + ",\"SM\"," + mem + ",\"SM\"," + mem);
		} else if (cmd.startsWith("AT+CPMS=")) {
			String mem = used() + "," + CAPACITY;
			ok("+CPMS: " + mem + "," + mem + "," + mem);
		} else if (cmd.equals("AT+CNMI=?")) {
			ok("+CNMI: (0-2),(0-1),(0,2),(0-2),(0,1)");
		} else if (cmd.startsWith("AT+CNMI=")) {
			String[] values = cmd.substring(8).split(",");
			try {
				mt = (values.length > 1) ? Integer.parseInt(values[1].trim()) : 0;
				ds = (values.length > 3) ? Integer.parseInt(values[3].trim()) : 0;
				ok(null);
			} catch (NumberFormatException e) {
				write("\r\nERROR\r\n");
			}
		} else if (cmd.equals("AT+CSQ")) {
			ok("+CSQ: 17,99");
		} else if (cmd.startsWith("AT+CMGL=")) {
			list(Integer.parseInt(cmd.substring(8).trim()));
		} else if (cmd.startsWith("AT+CMGR=")) {
			int i = index(cmd.substring(8));
			if (i < 1 || store[i] == null) {
				write("\r\n+CMS ERROR: 321\r\n");
			} else {
				String info = "+CMGR: " + status[i] + ",," + tpduLength(store[i]) + "\r\n" + store[i];
				if (status[i] == 0) status[i] = 1;
				ok(info);
			}
		} else if (cmd.startsWith("AT+CMGD=")) {
			int i = index(cmd.substring(8));
			if (i < 1) {
				write("\r\n+CMS ERROR: 321\r\n");
			} else {
				store[i] = null;
				ok(null);
			}
		} else {
			write("\r\nERROR\r\n");
		}
	}

	private int index(String s) {
		try {
			int i = Integer.parseInt(s.trim());
			return (i >= 1 && i <= CAPACITY) ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private int used() {
		int n = 0;
		for (int i = 1; i <= CAPACITY; i++) {
			if (store[i] != null) n++;
		}
		return n;
	}

	/** AT+CMGL: the stored messages of that status (4 lists all); unread ones become read. */
	private void list(int stat) throws IOException {
		StringBuffer info = new StringBuffer();
		for (int i = 1; i <= CAPACITY; i++) {
			if (store[i] != null && (stat == 4 || status[i] == stat)) {
				if (info.length() > 0) info.append("\r\n");
				info.append("+CMGL: " + i + "," + status[i] + ",," + tpduLength(store[i]) + "\r\n" + store[i]);
				if (status[i] == 0) status[i] = 1;
			}
		}
		ok(info.length() > 0 ? info.toString() : null);
	}

	/** A message entered after AT+CMGS: a PDU in PDU mode, a text in text mode. */
	private void submit(String argument, String body) throws IOException {
		log(body);
		if (!registered) {
			write("\r\n+CMS ERROR: 331\r\n");
			return;
		}
		if (!textMode) {
			String pdu = body.trim();
			int length;
			try {
				length = Integer.parseInt(argument.trim());
			} catch (NumberFormatException e) {
				length = -1;
			}
			if (!pdu.matches("([0-9A-Fa-f]{2})+") || tpduLength(pdu) != length) {
				write("\r\n+CMS ERROR: 304\r\n");
				return;
			}
		}
		ok("+CMGS: " + (++reference));
	}

	/** The octets of a PDU after its service centre address. */
	private static int tpduLength(String pdu) {
		int scaOctets = Integer.parseInt(pdu.substring(0, 2), 16);
		return pdu.length() / 2 - 1 - scaOctets;
	}

	/**
	 * An SMS from the network, as a hex PDU with its service centre address: a deliver is stored
	 * and announced with +CMTI (mt 1) or pushed with +CMT (mt 2); a status report is pushed with
	 * +CDS (ds 1) or stored.
	 */
	public synchronized void receive(String pdu) throws IOException {
		pdu = pdu.trim().toUpperCase();
		int scaOctets = Integer.parseInt(pdu.substring(0, 2), 16);
		int firstOctet = Integer.parseInt(pdu.substring(2 + 2 * scaOctets, 4 + 2 * scaOctets), 16);
		boolean statusReport = (firstOctet & 0x03) == 2;
		if (statusReport && ds == 1) {
			write("\r\n+CDS: " + tpduLength(pdu) + "\r\n" + pdu + "\r\n\r\n");
		} else if (!statusReport && mt == 2) {
			write("\r\n+CMT: ," + tpduLength(pdu) + "\r\n" + pdu + "\r\n\r\n");
		} else {
			for (int i = 1; i <= CAPACITY; i++) {
				if (store[i] == null) {
					store[i] = pdu;
					status[i] = 0;
					if (!statusReport && mt == 1) write("\r\n+CMTI: \"SM\"," + i + "\r\n");
					return;
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: java standin.GsmModem <port> [pin]");
			System.exit(1);
		}
		GsmModem modem = new GsmModem(Integer.parseInt(args[0]), (args.length > 1) ? args[1] : null);
		System.out.println("GSM modem stand-in on 127.0.0.1:" + modem.getPort()
				+ "; type a hex PDU to receive it from the network");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (line.trim().length() > 0) modem.receive(line);
		}
		while (true) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
