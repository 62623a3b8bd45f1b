package com.elviren.sms;

import com.elviren.conf.StringFormatter;
import com.elviren.conf.TimeOutException;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;
import com.elviren.license.License;
import com.elviren.license.LicenseException;
import com.elviren.license.LicenseVerify;
import com.elviren.sms.smart.SmartMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * UCP SMS service for the jSMS API.
 */
public class UCPService extends AbstractSmsService implements SmsService {
	// config keys
	/** Key for SMSC Number configuration */
	public static final String CFG_SMSC = "ucp.smsc.number";
	/** Key for Port Name configuration */
	public static final String CFG_PORT = "ucp.port.name";
	/** Key for Port speed configuration */
	public static final String CFG_BPS = "ucp.port.bps";
	/** Key for port DataBits configuration */
	public static final String CFG_DATABITS = "ucp.port.databits";
	/** Key for port Parity configuration */
	public static final String CFG_PARITY = "ucp.port.parity";
	/** Key for port StopBits configuration */
	public static final String CFG_STOPBITS = "ucp.port.stopbits";
	/** Key for port Flow control configuration */
	public static final String CFG_FLOWCTRL = "ucp.port.flowcontrol";

	/** Key for default message sender configuration */
	public static final String CFG_SENDER = "ucp.sender";
	/** Key for international prefix configuration */
	public static final String CFG_INTPREFIX = "ucp.intprefix";

	/** Key for connector configuration value: SERIAL or TCP */
	public static final String CFG_CONNECTOR = "ucp.connector";
	/** Key for setting connector timeout */
	public static final String CFG_CONNECTOR_TIMEOUT = "ucp.connector.timeout";
	/** connector type value TCP */
	public static final String CONNECTOR_TCP = "TCP";
	/** connector type value SERIAL (default) */
	public static final String CONNECTOR_SERIAL = "SERIAL";
	/** Key for UCP type SMSC communications TCP Send host configuration */
	public static final String CFG_TCP_SEND_HOST = "ucp.tcp.send.host";
	/** Key for UCP type SMSC communications TCP Send port configuration */
	public static final String CFG_TCP_SEND_PORT = "ucp.tcp.send.port";
	/** Key for UCP type SMSC communications TCP Receive host configuration */
	public static final String CFG_TCP_RCV_HOST = "ucp.tcp.receive.host";
	/** Key for UCP type SMSC communications TCP Receive port configuration */
	public static final String CFG_TCP_RCV_PORT = "ucp.tcp.receive.port";
	/** Key for UCP type SMSC communications password configuration */
	public static final String CFG_PASSWORD = "ucp.password";
	/** Key for UCP type SMSC communications shortid configuration */
	public static final String CFG_SHORTID = "ucp.shortid";
	/** Key for UCP type SMSC communications TCP local address where sockets
	 * should bind.
	 */
	public static final String CFG_TCP_LOCALADDR = "ucp.tcp.localaddr";
	/** Key for UCP type SMSC communications TCP local port where sockets
	 * should bind.
	 */
	public static final String CFG_TCP_LOCALPORT = "ucp.tcp.localport";
	/** Key for UCP type SMSC, large volume application flag configuration */
	public static final String CFG_LVA = "ucp.lva";
	/** Key for setting submit operation */
	public static final String CFG_SUBMIT_OPERATION = "ucp.submit.operation";

	/**
	 * Operation codes chosen by createUcp: 1 selects the text submit builder, 30 the TPDU builder,
	 * and any other value falls back to 51.
	 */
	private static final int DEFAULT_OPERATION = 51;
	private static final int OPERATION_SUBMIT_SHORT = 1;
	private static final int OPERATION_SUBMIT_LONG = 30;

	private static final String DEFAULT_CONNECTOR = CONNECTOR_SERIAL;
	private static final String DEFAULT_BPS = "19200";
	private static final String DEFAULT_INTPREFIX = "00";

	private CategoryIntf log = Configure.getCategory("com.elviren.sms.UcpSmsService");
	private static final boolean DEBUG_ENABLED = false;
	/** international prefix replacing a leading + in outgoing numbers */
	private static String intPrefix;
	
	static final String MODULE_NAME = "cconnect-UCP";
	static final String VERSION = "1.2";
	
	private SerialPortConnection serialPort;
	private String smscNumber;
	private String defaultSender;

	private String portName;
	private String parity;
	private String flowControl;
	private int dataBits;
	private int stopBits;
	private int bps;
	private boolean largeVolume = false;
	private boolean active = false;
	private String connectorType;
	/**
	 * Raised to at least 10 by init, then passed to each connector's setTimeout; a missing or
	 * unparsable config value keeps 5000.
	 */
	private long connectorTimeout = 5000;
	private String tcpSendHost;
	private int tcpSendPort;
	private String tcpReceiveHost;
	private int tcpReceivePort;
	private String password;
	private String shortId;
	private String localAddress;
	private int localPort;
	private int submitOperation = DEFAULT_OPERATION;

	private Socket sendSocket;
	private Socket receiveSocket;
	private UCPConnector sendConnector;
	private UCPConnector receiveConnector;
	private Vector listeners = new Vector();
	private long sequence = 1;

	/**
	 * Last sequence number handed out; starting at -1 makes the first nextSequence call return 0.
	 */
	int messageRef = -1;

	/** License information */
	private static License license;
	
	/** Sends a Message.
	* NOTE: This method will normalize the recipient and sender phone number
	* as defined of the interational prefix.<br>
	* @param message the Message to be sent.
	* @throws MessageException if the message is invalid or sending fails.
	*/
	public synchronized void sendMessage(Message message)
	throws MessageException {
		if (message == null) {
			throw new MessageException("Message to sent may not be null!");
		} // end of if ()
		checkInitialized();
		// Without auto-connect the caller must already be connected; with it, a missing link is
		// opened here and closed again in the finally block.
		if (!autoConnect()) checkConnected();
		boolean initiallyConnected = true;
		if (!isConnected()) {
			initiallyConnected = false;
			connect();
		}
		// A blank sender takes the configured default before normalization, so a default starting
		// with + is rewritten too.
		if (message.getSender() == null || message.getSender().trim().equals("")) {
			message.setSender(defaultSender);
		}
		// Normalization must run before validation, because the validator accepts digits only:
		// "+4917" becomes "004917" with the default prefix "00".
		message.setRecipient(normalizeNumber(message.getRecipient()));
		message.setSender(normalizeNumber(message.getSender()));
		validateMessage(message);
		try {
			DefaultIntf in = null;
			// A SmartMessage is sent as one request per part; only the response to the last part
			// is checked below.
			if (message instanceof SmartMessage) {
				SmartMessage sm = (SmartMessage)message;
				Enumeration msgs = sm.messages();
				while (msgs.hasMoreElements()) {
					SmartMessage smm = (SmartMessage) msgs.nextElement();
					UCP ucpRequest = createUcp(smm, license, connectorType.equals(CONNECTOR_TCP), nextSequence());
					ucpRequest.message = smm;
					in = sendConnector.send(ucpRequest);
				}
			} else {
				UCP ucpRequest = createUcp(message, license, connectorType.equals(CONNECTOR_TCP), nextSequence());
				// A null request is reported as a licensing limit, not as a send failure.
				if (ucpRequest == null) {
					throw new MessageException("not supported with this license ");
				}
				ucpRequest.message = message;
				in = sendConnector.send(ucpRequest);
			}

			// get response
			UCP ucpResponse = (UCP) in;

			// make sure the message reached SMSC
			if (! ucpResponse.isAccepted()) {
				throw new MessageException("send failed: " + ucpResponse.operation);
			}

			// Logged only after the SMSC response was a success; every failure throws before this
			// point.
			MessageEvent sendEvent = new MessageEvent(MessageEvent.MESSAGE_SENT, message, this);
			logEvent(sendEvent);
		} catch (MessageException e) {
			throw e;
		} catch (Exception e) {
			throw new MessageException(e.getMessage() != null ? e.getMessage(): e.getClass().getName(), e);
		} finally {
			// Only a link opened by this call is closed, so a caller's own connection stays up.
			if (!initiallyConnected) disconnect();
		}
	}

	/**
	 * Selects the UCP submit builder from submitOperation, which init limits to 1, 30 or 51.
	 */
	private UCP createUcp(Message message, License license, boolean larger, int seq) throws MessageException{

		switch (submitOperation) {
			case OPERATION_SUBMIT_SHORT:
				return UCP.createTextSubmit(message, license, connectorType.equals(CONNECTOR_TCP), seq);
			case OPERATION_SUBMIT_LONG:
				return UCP.createTpduSubmit(message, license, connectorType.equals(CONNECTOR_TCP), seq);
			default:
				return UCP.createSubmit(message, license, connectorType.equals(CONNECTOR_TCP), seq);
		}
	}

	/**
	 * Sender must be non-blank, recipient non-null; both at most 16 characters and every byte a
	 * digit, so an empty recipient passes.
	 */
	private void validateMessage(Message message) throws MessageException{
		if (message == null) throw new MessageException("Message is null");
		if (message.getSender() == null || message.getSender().trim().equals("")) throw new MessageException("Message sender may not be empty!");
		if (message.getSender().length() > 16) throw new MessageException("Length of Message sender exceeds 16 characters!");
		if (message.getRecipient() == null) throw new MessageException("Message recipient may not be null!");
		if (message.getRecipient().length() > 16) throw new MessageException("Length of Message recipient exceeds 16 characters!");

		byte[] bbuf = message.getSender().getBytes();
		for (int i=0; i < bbuf.length; i++) {
			if (! Character.isDigit((char)bbuf[i])) throw new MessageException("Message sender may only consist of digits!");
		}

		bbuf = message.getRecipient().getBytes();
		for (int i=0; i < bbuf.length; i++) {
			if (! Character.isDigit((char)bbuf[i])) throw new MessageException("Message recipient may only consist of digits!");
		}
	}

	/** send an ping to SMSC to check communications.<br>
	 * Will return false if not connected
	 * or an exception is thrown during ping.
	 * @return true if ping gives an response in timely manner.
	 */
	protected boolean probeConnection() {
		// False when not connected; otherwise each existing connector must accept an empty frame,
		// and the receive link is pinged only if the send link succeeded.
		boolean success = false;
		if (isConnected()) {
			success = true;
			UCPConnector connector = sendConnector;
			if (success && connector != null) success = sendPing(connector);

			connector = receiveConnector;
			if (success && connector != null) success = sendPing(connector);
		}
		if (log.isDebug()) log.setDebug("UCP ping " + (isConnected() ? "CONNECTED" : "DISCONNECTED") + " --> "
			+ (success ? "OK" : "NOT OK"));
		return success;
	}

	private boolean sendPing(UCPConnector connector) {
		if (connector == null) return false;
		try {
			// An empty frame with a fresh sequence number serves as the probe; any Throwable
			// counts as a failed ping and is only logged.
			SmsFrame r = SmsFrame.createEmpty(nextSequence());
			connector.send(r);
			return true;
		} catch (Throwable t) {
			log.setWarning("UCP ping: " + t.getMessage() + " (" + t.getClass().getName() + ")");
			return false;
		}
	}



	/** Initializes the UcpSmsService from the given properties.
	 * @throws MessageException if a required key is missing or a value is illegal
	 */
	public void init(Properties cfg) throws MessageException {
		super.init(cfg);

		// A failed five-user check is not fatal: the product license is tried again on its own,
		// and the process exits only if that fails too.
		try {
			LicenseVerify.validateFiveUsers(cfg);
			license = LicenseVerify.validProductVersion(MODULE_NAME, VERSION);
		} catch (LicenseException e) {
			try {
				license = LicenseVerify.validProductVersion(MODULE_NAME, VERSION);
			} catch (LicenseException e1) {
				System.err.println("No Valid Key for using " + MODULE_NAME + " " + VERSION);
				System.exit(0);
			}
		}
		LicenseVerify.getTrial(license);
		portName = cfg.getProperty(CFG_PORT);
		String tmp = null;

		// Static, so the prefix is shared by all instances and the last init wins.
		intPrefix = cfg.getProperty(CFG_INTPREFIX, DEFAULT_INTPREFIX);

		smscNumber = cfg.getProperty(CFG_SMSC);
		defaultSender = cfg.getProperty(CFG_SENDER);
		// Upper-cased so parity and flow-control values are case-insensitive.
		parity = cfg.getProperty(CFG_PARITY, "NONE").toUpperCase();
		flowControl = cfg.getProperty(CFG_FLOWCTRL, "RTSCTS").toUpperCase();

		// Compared case-sensitively below; any value other than SERIAL or TCP makes init fail.
		connectorType = cfg.getProperty(CFG_CONNECTOR, DEFAULT_CONNECTOR);
		// Timeout values
		try {connectorTimeout = Long.parseLong(cfg.getProperty(CFG_CONNECTOR_TIMEOUT));} catch (Exception e) {}

		// submit operation
		try {submitOperation = Integer.parseInt(cfg.getProperty(CFG_SUBMIT_OPERATION));} catch (Exception e) {}
		// Missing, unparsable or unknown operations all end up as 51.
		if (submitOperation != OPERATION_SUBMIT_SHORT && submitOperation != OPERATION_SUBMIT_LONG) submitOperation = DEFAULT_OPERATION;

		if (connectorTimeout < 10L) connectorTimeout = 10L;

		if (connectorType.equals(CONNECTOR_SERIAL)) {
			// Serial mode needs both the port name and the SMSC number; data bits default to 8,
			// stop bits to 1, speed to 19200.
			if (portName == null) throw new MessageException("Key '" + CFG_PORT + "' not found in Properties");
			if (smscNumber == null) throw new MessageException("Key '" + CFG_SMSC + "' not found in Properties");
			try {tmp = cfg.getProperty(CFG_DATABITS, "8"); dataBits = Integer.parseInt(tmp);}
			catch (NumberFormatException e) { throw new MessageException("Illegal Data bit value: " + tmp);}
			try {tmp = cfg.getProperty(CFG_STOPBITS, "1"); stopBits = Integer.parseInt(tmp);}
			catch (NumberFormatException e) { throw new MessageException("Illegal stop bit value: " + tmp);}
			try { tmp = cfg.getProperty(CFG_BPS, DEFAULT_BPS); bps = Integer.parseInt(tmp);}
			catch (NumberFormatException e) { throw new MessageException("Illegal port speed: " + tmp);}
		} else if (connectorType.equals(CONNECTOR_TCP)) {
			String port = null;
			tcpSendHost = cfg.getProperty(CFG_TCP_SEND_HOST);
			if (tcpSendHost == null) throw new MessageException("ucp.tcp.send.host: value must be present!");

			// The send port is mandatory and must be positive.
			try {
				port = cfg.getProperty(CFG_TCP_SEND_PORT);
				tcpSendPort = Integer.parseInt(port);
				if (tcpSendPort <= 0) throw new Exception();
			}
			catch (Exception e) { throw new MessageException("Illegal value for ucp.tcp.send.port: " + port);}

			// The receive link is optional: unless both host and port are set, tcpReceivePort
			// stays 0 and connectReceiveConnector does nothing.
			tcpReceiveHost = cfg.getProperty(CFG_TCP_RCV_HOST);
			port = cfg.getProperty(CFG_TCP_RCV_PORT);
			tcpReceivePort = 0;
			if (tcpReceiveHost != null && port != null) {
				try {
					tcpReceivePort = Integer.parseInt(port);
					if (tcpReceivePort <= 0) throw new Exception();
				}
				catch (Exception e) { throw new MessageException("Illegal value for ucp.tcp.receive.port: " + port);}
			}

			// Any value other than "true", ignoring case, leaves large-volume mode off.
			largeVolume = Boolean.valueOf(cfg.getProperty(CFG_LVA, "false"));


			localAddress = cfg.getProperty(CFG_TCP_LOCALADDR);
			try {
				// Port 0 lets the system choose; the local port only applies when a local address
				// is also set.
				port = cfg.getProperty(CFG_TCP_LOCALPORT, "0");
				localPort = Integer.parseInt(port);
			}
			catch (Exception e) { throw new MessageException("Illegal value for ucp.tcp.localport: " + port);}

			// Not checked here; openSession cuts both to 16 characters.
			password = cfg.getProperty(CFG_PASSWORD);
			shortId = cfg.getProperty(CFG_SHORTID);
		} else throw new MessageException("ucp.connector: Illegal value: " + connectorType);

		startDispatcher();
		setInitialized(true);
		if (log.isInfo()) {
			log.setInfo(this.getClass().getName() + " is initialized");
		}

	}

	/**
	 * Disconnects from the SMSC and marks the service as not initialized.
	 */
	public void destroy() {
		// Disconnect errors are swallowed so the service is always marked uninitialized.
		try {disconnect();} catch (Exception e) {}
		setInitialized(false);
	}

	/** Connects to the SMSC.
	* Must be called after UcpSmsService is initialized.
	* @throws MessageException if connecting to the SMSC fails
	*/
	public void connect() throws MessageException {
		checkInitialized();
		if (isConnected()) return;

		try {
			connectFirst();
			super.connect();
		} catch (MessageException e) {
			disconnect();
			throw e;
		}
	}

	private void connectFirst() throws MessageException {
		// A running send connector makes this a no-op, so repeated connects do not open a second
		// link.
		if (sendConnector != null && sendConnector.isRunning()) return;
		if (log.isDebug()) log.setDebug("Connecting first connector...");

		try {

			if (connectorType.equals(CONNECTOR_SERIAL)) {
				if (log.isDebug()) log.setDebug("Serial connection...");
				serialPort = SerialPortConnection.getConnection(portName, bps, dataBits, stopBits, parity, flowControl);
				// Hayes setup before dialing: reset, then echo off, result codes on, verbose
				// responses.
				serialPort.getResponse("ATZ");
				serialPort.getResponse("ATE0Q0V1");

				serialPort.setTimeOut(15000L);

				if (log.isDebug()) log.setDebug("Connecting to SMSC (" + smscNumber + ")");
				serialPort.connect(smscNumber,120);
				sendConnector = new UCPConnector(serialPort.getInputStream(), serialPort.getOutputStream(), this);
			} else {
				if (log.isDebug()) log.setDebug("Connecting to " + tcpSendHost + ":" + tcpSendPort);
				sendSocket = openSocket(tcpSendHost, tcpSendPort, localAddress, localPort);
				if (log.isDebug()) log.setDebug("Connecting to sendSock " +sendSocket + " - " );
				sendConnector = new UCPConnector(sendSocket.getInputStream(), sendSocket.getOutputStream(), this);
			}
			sendConnector.setLogPrefix("sendConnector");
			sendConnector.setTimeout(connectorTimeout);
			sendConnector.startReader();

			// In large-volume mode the send link opens a session (operation 60) before any submit.
			if (largeVolume) {
				if (log.isDebug()) log.setDebug("largeVolume enabled, opening session (Operation 60)");
				openSession(sendConnector);
			}
		} catch (Exception e) {
			log.setWarning("Connecting first connector FAILED: " + e);
			throw new MessageException("Error while connecting to SMSC: " + e.getMessage(), e);
		}
	}

	/**
	 * Second link for incoming traffic; opened only for TCP in large-volume mode with a receive
	 * host and a positive port, otherwise it returns silently.
	 */
	private void connectReceiveConnector() throws MessageException {

		if (receiveConnector != null && receiveConnector.isRunning()) return;
		if (connectorType.equals(CONNECTOR_SERIAL)) return;
		if (!largeVolume) return;
		if (tcpReceiveHost == null || tcpReceivePort <= 0) return;

		if (log.isDebug()) log.setDebug("Connecting second connector...");

		try {
			if (log.isDebug()) log.setDebug("Connecting to " + tcpReceiveHost + ":" + tcpReceivePort);
			receiveSocket = openSocket(tcpReceiveHost, tcpReceivePort, localAddress, localPort);
			receiveConnector = new UCPConnector(receiveSocket.getInputStream(), receiveSocket.getOutputStream(), this);
			receiveConnector.setLogPrefix("rcvConnector");
			receiveConnector.setTimeout(connectorTimeout);
			receiveConnector.startReader();
			// The receive link always opens its own session, since it exists only in large-volume
			// mode.
			openSession(receiveConnector);
		} catch (Exception e) {
			log.setWarning("Connecting second connector FAILED: " + e);
			throw new MessageException("Error while connecting to SMSC: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds operation 60 with fields set by index; a negative response is thrown as a
	 * MessageException carrying the SMSC error text.
	 */
	private void openSession(UCPConnector connector) throws java.io.IOException,MessageException,TimeOutException {

		if (!isInitialized()) {
			throw new MessageException("Service not initialized!");
		}

		if (log.isDebug()) log.setDebug("opening session...");
		// open session (operation 60)
		UCP ucpRequest = new UCP("60", nextSequence());
		ucpRequest.operation.setField(UCP.Data6x.originatorAddressIndex, truncate(shortId, 16));
		ucpRequest.operation.setField(UCP.Data6x.typeIndex, "1");
		ucpRequest.operation.setField(UCP.Data6x.originatorNpiIndex, "5");
		ucpRequest.operation.setField(UCP.Data6x.originatorTonIndex, "6");
		ucpRequest.operation.setField(UCP.Data6x.pwdIndex, truncate(password, 16));
		ucpRequest.operation.setField(UCP.Data6x.versionIndex, "0100");
		ucpRequest.operation.setField(UCP.Data6x.originatorPidIndex, "");

		// send data
		UCP ucpResponse = (UCP) connector.send(ucpRequest);

		if (!ucpResponse.isAccepted()) {
			if (log.isDebug()) log.setDebug("open session failed: " + ucpResponse.getErrorText());
			throw new MessageException("open session failed: " + ucpResponse.getErrorText());
		}
		if (log.isDebug()) log.setDebug("session opened");
	}

	private static String encodeAddress(String host, int port) throws UnknownHostException {

		if (host == null) return null;

		InetAddress ia = InetAddress.getByName(host);
		String s = ia.getHostAddress();

		StringBuffer sb = new StringBuffer();
		StringTokenizer tk = new StringTokenizer(s, ".");
		while (tk.hasMoreTokens()) {
			String p = tk.nextToken();
			sb.append(threeDigitFormat.format(Integer.parseInt(p)));
		}
		if (port > 0) {
			sb.append(port);
		}
		return sb.toString();
	}

	/**
	 * Null and short values are returned unchanged.
	 */
	private static String truncate(String value, int length) {
		if (value == null || value.length() <= length) return value;
		return value.substring(0, length);
	}

	/** Disconnects from the SMSC
	* @throws MessageException if disconnecting fails
	*/
	public void disconnect() throws MessageException {
		if (log.isDebug()) log.setDebug("disconnecting...");

		// The send link is closed before the receive link; neither close step throws.
		closeSendConnector();
		closeReceiveConnector();

		if (log.isDebug()) log.setDebug("disconnected");
		super.disconnect();
	}

	/**
	 * Tolerates a partly opened link: each resource is closed only if present, and socket errors
	 * are logged, never thrown.
	 */
	private void closeSendConnector() {
		if (sendConnector != null) sendConnector.disconnect();
		if (serialPort != null) {
			if (log.isDebug()) log.setDebug("disconnecting modem...");
			try {
				serialPort.hangup();
			} catch (Throwable t) {
				if (log.isDebug()) log.setDebug("modem NOT hung up: " + t);
			}
			serialPort.close();
		}
		if (sendSocket != null) {
			try {
				sendSocket.shutdownInput();
				if (log.isDebug()) log.setDebug("sendSock shutdownInput");
				sendSocket.shutdownOutput();
				if (log.isDebug()) log.setDebug("sendSock shutdownOutput");
				sendSocket.close();
				sendSocket = null;
				if (log.isDebug()) log.setDebug("sendSock CLOSED");
			} catch (Throwable t) {
				if (log.isDebug()) log.setDebug("sendSock NOT CLOSED: " + t);
			}
		}
		// Cleared so connectFirst builds a new connector next time instead of returning early.
		sendConnector = null;

	}

	private void closeReceiveConnector() {
		if (receiveConnector != null) receiveConnector.disconnect();
		if (receiveSocket != null) {
			try {
				receiveSocket.shutdownInput();
				if (log.isDebug()) log.setDebug("rcvSock shutdownInput");
				receiveSocket.shutdownOutput();
				if (log.isDebug()) log.setDebug("rcvSock shutdownOutput");
				receiveSocket.close();
				receiveSocket = null;
				if (log.isDebug()) log.setDebug("rcvSock CLOSED");
			} catch (Throwable t) {
				if (log.isDebug()) log.setDebug("rcvSock NOT CLOSED: " + t);
			}
		}
		receiveConnector = null;

	}

	/**
	 * Starts continous receiving.<br>
	 * Incoming Message are dispacthed to listeners.
	 * @throws IllegalStateException if the service is not ready or there are no listeners
	 * @throws IOException if connecting fails
	 */
	public void startReceiving() throws IllegalStateException,IOException {
		if (isReceiving()) return;
		// Receiving needs a license for exactly this module; without one it prints to stderr and
		// returns without throwing.
		if (!MODULE_NAME.equals(license.getProduct())) {
			System.err.println("No Valid Key for using jSMS-UCP in receiving mode");
			return;
		}
		// Initialization or connection-state problems become IllegalStateException; connect
		// failures below become IOException.
		try {
			checkInitialized();
			if (!autoConnect()) checkConnected();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
		if (!isConnected()) {
			try {
				connect();
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}


		// Checked after connecting, so with auto-connect a missing listener still leaves the new
		// connection open.
		if (eventListeners.size() == 0) {
			throw new IllegalStateException("No listeners");
		}


		try {
			// A no-op for serial links or when large-volume mode is off.
			connectReceiveConnector();
		} catch (Exception e) {
			if (log.isDebug()) log.setDebug("connectReceiveConnector ERROR: " + e);
			throw new IOException(e.getMessage());
		}

		super.startReceiving();
	}

	/** Stops receiving and closes the receive connector.
	*/
	public void stopReceiving() {
		if (!isReceiving()) return;
		// Base receiving stops before the receive link is closed.
		super.stopReceiving();
		closeReceiveConnector();
	}

	/**
	 * returns false.
	 * @return false.
	 */
	public boolean supportDeleteMessage() {
		return false;
	}

	/**
	 * true if UCPService is in Large Volume Application
	 * @return true if UCPService is in Large Volume Application
	 */
	public boolean supportReadMessage() {
		// Reading is tied to large-volume mode, which the receive connector also requires.
		return largeVolume;
	}

	/**
	 * Returns the serice name "jSMS-UCP".
	 * @return the serice name "jSMS-UCP".
	 */
	public final String getServiceName()  {
		return "jSMS-UCP";
	}

	/** open a Socket connection to the server
	 * @param host the host to connect to
	 * @param port the port to connect to
	 */
	private Socket openSocket(String host, int port, String localHost, int localPort) throws UnknownHostException, IOException {
		if (log.isDebug()) log.setDebug("Socket connection to host " + host + ":" + port);

		Socket s = null;
		// Binds locally only with a local address and a non-negative port; otherwise the system
		// picks both.
		if (localHost != null && localPort >= 0) {
			if (log.isDebug()) log.setDebug("Binding socket on " + localHost + ":" + localPort);
			InetAddress localAddress = InetAddress.getByName(localHost);
			s = new Socket(host, port, localAddress, localPort);
		} else {
			s = new Socket(host, port);
		}
		return s;
	}

	/** get next sequence number.
	 * Increments the message refernce and performs wraparound at 100
	 * @return the next sequence number
	 */
	int nextSequence() {
		// Runs 0..99 and wraps, so 99 is followed by 0; submits, pings and session opens all draw
		// from it.
		messageRef++;
		if (messageRef > 99) messageRef = 0;
		return messageRef;
	}

	// Replaces a leading + of an international number with the international prefix
	private String normalizeNumber(String number) {
		// A lone "+" is left unchanged; "+4917" with prefix "00" becomes "004917".
		if (number != null && number.length() > 1 && number.startsWith("+")) {
			number = intPrefix + number.substring(1);
		}
		return number;
	}

	static void demo(String[] arg) throws Exception {
		UCPService ucpsms = new UCPService();
		ucpsms.init();
		ucpsms.connect();

		Message m = new Message();
		m.setRecipient("0700000001");
		m.setSender("0700000002");
		m.setMessage("Hi there everyone");
		ucpsms.sendMessage(m);
	}

	/**
	 * Pads each address part in encodeAddress to three digits, so 7 becomes "007".
	 */
	private static final StringFormatter threeDigitFormat = new StringFormatter("%03d");

}
