package com.elviren.sms;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

/**
 * Sends and receives CIMD2 operations over a pair of streams.
 */
class CIMD2Connector extends Connector {

	private boolean debug = false;
	private static CategoryIntf log = Configure.getCategory("com.elviren.sms.CIMD2Connector");
	private AbstractSmsService service;
	private InputStream is = null;
	private OutputStream os = null;

	private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss");

	public CIMD2Connector(AbstractSmsService service, InputStream is, OutputStream os) {
		this.is = is;
		this.os = os;
		this.service = service;
		startReader();
	}

	public InputStream getInputStream() {
		return is;
	}

	public OutputStream getOutputStream() {
		return os;
	}

	/**
	 * Results need no handling here; the call is only traced when debugging.
	 */
	public void handleResult(DefaultIntf requestOperation, DefaultIntf resultOperation) {
		if (debug) {
			System.out.println("handleResult()");
		}

	}

	/**
	 * Read one operation object from the InputStream. If reading fails, the
	 * failure is logged, the service may be disconnected and null is returned.
	 */
	public DefaultIntf getOperation(InputStream is) {
		DefaultIntf result = null;
		if (debug) {
			System.out.println("...getOperation()");
		}
		try {

			result = receiveOperation(is);

			if (log.isDebug()) {
				log.setDebug("getOperation() returns " + result);
			}

		} 
		catch (IOException ex) {
			if (log.isDebug()) {
				log.setDebug("getOperation() receiveOperation failed", ex);
			}
			
			try {
				// Disconnect only while connected; a failure while disconnecting is logged, and
				// null is still returned.
				if (connected) {
					service.disconnect();
				}
			} catch (Exception e) {
				// don't care
				if (log.isWarning()) {
					log.setWarning("getOperation(): exception while disconnecting", e);
				}
			}
		}
		return result;
	}

	/**
	 * Acknowledges the received operation, then hands delivered messages and
	 * status reports to the service.
	 */
	public void handleIncomming(DefaultIntf message) {
		CIMD2 cmd = (CIMD2) message;
		if (log.isDebug()) {
			log.setDebug("handleIncomming() "+cmd);
		}
		
		// always send reply first
		CIMD2 result = new CIMD2();
		// The reply carries the request's sequence number so the peer can pair it with its
		// request.
		result.header.sequence = cmd.header.sequence;
		// The reply code is the request code plus 50, for example 20 becomes 70 and 23 becomes 73.
		result.header.operation = cmd.header.operation + 50;
		// acknowledge the message
		if (log.isDebug()) {
			log.setDebug("Acknowledge Msg delivery (" + ProtocolController.formatString(result) + ")");
		}
		try {
			// A failed acknowledge is only logged; the message is still passed on to the service
			// below.
			write(result);
		} catch (Exception e) {
			if (log.isWarning()) {
				log.setWarning("handleIncomming(): submitResult failed" + e);
			}
		}

		// must be done after acknowledge
		switch (cmd.header.operation) {
		case 20:
			// got a new mo (incoming short message)
			// so create new Message object
			Message m = cmd.toMessage(service);
			service.logEvent(new MessageEvent(MessageEvent.MESSAGE_RECEIVED,
					m, this));
			break;
		case 23:
			// got a new status report
			// so create new StatusReport object
			StatusReportMessage sr = CIMD2Service.toStatusReport(cmd);
			service.logEvent(new MessageEvent(MessageEvent.STATUS_RECEIVED, sr,
					this));
			break;
		default:
			if (log.isWarning()) {
				log.setFatal("handleIncomming(): Ignoring unknown operation " + cmd.header.operation);
			}
		}
	}

	/**
	 * Called by getOperation(InputStream) to read and parse one incoming
	 * operation.
	 * <br/>
	 * Throws IOException if reading or parsing fails.
	 */
	private static CIMD2 receiveOperation(InputStream in) throws IOException {
		// read from the inputstream until next ETX
		String data = readUntil(in, CIMD2.ETX, 4096);
		if (log.isDebug()) {
			log.setDebug("receiveOperation(): data from InputStream="+ProtocolController.formatString(data));
		}
		if (data == null) {
			return null;
		}
		// skip anything before STX
		int stx = data.indexOf(CIMD2.STX);
		// If there is no STX at all, the data is kept as is and parse rejects it for not starting
		// with STX.
		if (stx > 0) {
			data = data.substring(stx);
		}
		
		CIMD2 result;
		try {
			result = CIMD2.parse(data);
		} catch (IllegalArgumentException ex) {
			// Parse errors become IOException, so getOperation treats them like read failures and
			// may disconnect.
			throw new IOException("Error while parsing received data: "+ex);
		}
		return result;
	}

	/**
	 * Read characters from the InputStream till and including the received
	 * terminator or maxLength is reached. If maxLength is reached a IOException
	 * is thrown.
	 *
	 * @param terminator
	 *            the terminator to read till
	 * @param maxLength
	 *            the maximum number of characters to read
	 */
	private static String readUntil(InputStream in, int terminator, int maxLength)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int ch = 0;
		int chars = 0;
		do {
			ch = in.read();
			if (ch == -1) {
				// EOFException is an IOException, so a closed stream makes getOperation disconnect
				// and return null.
				throw new EOFException("End of Stream reached while reading data");
			}
			baos.write(ch);
			chars++;
		} while (ch != terminator && chars < maxLength);

		// The limit stops a peer that never sends ETX from growing the buffer without bound.
		if (chars >= maxLength) {
			throw new IOException("Expected character not within " + maxLength
					+ " bytes!");
		}

		// Bytes are turned into a String with the platform default charset.
		return baos.toString();
	}

	
	
}
