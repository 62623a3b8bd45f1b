package com.elviren.sms;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.StringFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/* 
 * Connector implementation for UCP operations
 */

class UCPConnector extends Connector {

	private AbstractSmsService smsService;
	
	private static final char STX = 2;
	private static final char ETX = 3;
	private static final char SLASH = '/';

	private static StringFormatter hexFormat = new StringFormatter("%02X");
	
	private static final boolean logEnabled = false;

	/**
	 * Creates a connector on the given streams for the given service.
	 */
	public UCPConnector(InputStream in, OutputStream out, AbstractSmsService svc) {
		inputStream = in;
		outputStream = out;
		smsService = svc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elviren.sms.Connector#getInputStream()
	 */
	
	public InputStream getInputStream() {
		return inputStream;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elviren.sms.Connector#getOutputStream()
	 */
	
	public OutputStream getOutputStream() {
		return outputStream;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elviren.sms.Connector#getOperation(java.io.InputStream)
	 */
	public DefaultIntf getOperation(InputStream in) {
		try {

			// Everything up to and including ETX is one UCP frame; any bytes before it, such as
			// STX, stay in the string passed to the parser.
			String read = readExpecting(in, ETX);
			if (logger.isDebug()) {
				logger.setDebug(getLogPrefix() + "IN - "
						+ ProtocolController.formatString(read));
			}

			// now parse it.
			UCP ucp = null;
			try {
				ucp = new UCP(read);
			} catch (UCP.UcpException e) {
				// A malformed frame returns null but keeps the connection open; only stream errors
				// below trigger a disconnect.
				if (logger.isDebug()) {
					logger.setDebug(getLogPrefix()
							+ "ERROR in getOperation(): " + e);
				}
				// UCP layer error
				return null;
			}
			return ucp;
		} catch (Exception e) {
			// connection problem, try to disconnect
			logger.setFatal(getLogPrefix() + "ERROR in getOperation() "
					+ (isRunning() ? "CONNECTED" : "DISCONNECTED") + ": " + e);
			// Disconnects only while running, so a read failing during shutdown does not
			// disconnect a second time.
			if (isRunning()) {
				try {
					smsService.disconnect();
				} catch (Exception e1) {
					logger.setWarning("getOperation() disconnect failed", e1);
				}
			}
			return null;
		}
	}
    
	/* (non-Javadoc)
	 * @see com.elviren.sms.Connector#handleResult(com.elviren.sms.DefaultIntf, com.elviren.sms.DefaultIntf)
	 */
	
	public void handleResult(DefaultIntf op, DefaultIntf result) {
		if (logger.isDebug()) {
			logger.setDebug(getLogPrefix() + "handleResult - op: "
					+ ProtocolController.formatString("" + op));
			logger.setDebug(getLogPrefix() + "handleResult - re: "
					+ ProtocolController.formatString("" + result));
		}

		UCP ucpOp = (UCP) op;
		UCP ucpRes = (UCP) result;

		// Any result code starting with "5" is read as a Response5x. Codes "01" and "30" have
		// their own response types, and all other codes leave the message untouched.
		if (ucpRes.header.operationType.startsWith(UCP.prefixResponse)) {
			
			UCP.Response5x res = (UCP.Response5x) ucpRes.operation;
			if (smsService != null) {
				Message msg = ucpOp.message;
				if (msg != null) {
					// check if message was acknowledged
					boolean ack = ucpRes.isAccepted();

					if (ack) {
						String msgid = res.formatTimestamp();
						msg.setMessageId(msgid);
						msg.setTimestamp(new java.util.Date());
					}
				}
			}
		} else if(ucpRes.header.operationType.equals("01")){
			
			UCP.Response01 res = (UCP.Response01) ucpRes.operation;
			if (smsService != null) {
				Message msg = ucpOp.message;
				if (msg != null) {
					// check if message was acknowledged
					boolean ack = ucpRes.isAccepted();

					if (ack) {
						// For "01" results the formatted timestamp serves as the message id.
						String msgid = res.formatTimestamp();
						msg.setMessageId(msgid);
						msg.setTimestamp(new java.util.Date());
					}
				}
			}
		} else if(ucpRes.header.operationType.equals("30")){
			
			UCP.Response30 res = (UCP.Response30) ucpRes.operation;
			if (smsService != null) {
				Message msg = ucpOp.message;
				if (msg != null) {
					// check if message was acknowledged
					boolean ack = ucpRes.isAccepted();

					if (ack) {
						String msgid = res.formatTimestamp();
						msg.setMessageId(msgid);
						msg.setTimestamp(new java.util.Date());
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elviren.sms.Connector#handleIncomming(com.elviren.sms.DefaultIntf)
	 */
	
	public void handleIncomming(DefaultIntf op) {
		UCP ucpOp = (UCP) op;
		if (logger.isDebug()) {
			logger.setDebug(getLogPrefix() + "handleIncomming: "
					+ ProtocolController.formatString("" + op));
		}
		// ack is cleared when writing the reply fails, so no event is logged for it.
		boolean ack = true;
		try {
			DefaultIntf result = ucpOp.copyWithFlag(ack);
			// send result (operation result)
			write(result);
		} catch (Exception e) {
			if (logger.isDebug()) {
				logger.setDebug(getLogPrefix() + "handleIncomming ERROR: " + e);
			}
			e.printStackTrace();
			ack = false;
		}
		if (ack) {
			// only on ack
			MessageEvent ev = null;
			// Only codes 01, 52 and 53 raise an event; other incoming operations are acknowledged
			// without one.
			if (ucpOp.header.operationType.equals("01")|| ucpOp.header.operationType.equals("52")) {
				ev = new MessageEvent(MessageEvent.MESSAGE_RECEIVED, ucpOp.message, this);
			} 
			else if (ucpOp.header.operationType.equals("53")) {
				ev = new MessageEvent(MessageEvent.STATUS_RECEIVED, ucpOp.message, this);
			}
			if (ev != null) {
				smsService.logEvent(ev);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elviren.sms.Connector#onInitialize()
	 */
	
	protected void onInitialize() {
	}

	/**
	 * Utility method for expecting read
	 */
	
	private String readUntil(InputStream in, int terminator, int maxBytes)
			throws IOException {
		// Collects the raw bytes of one frame. The terminator byte is kept at the end of the
		// returned string, and the bytes are decoded with the platform default charset.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b = 0, n = 0;
		do {
			b = in.read();
			// End of stream in the middle of a frame is reported as an IOException, so
			// getOperation treats it as a lost connection.
			if (b == -1) {
				// inputstream closed, raise exception
				throw new IOException("InputStream closed!");
			}
			// append byte to buffer
			buf.write(b);
			n++;
			// Once disconnected it takes no more bytes, so a serial hang-up reads the modem's answers.
		} while (b != terminator && n < maxBytes && connected);
		// check if we've reached the maximum
		if (b != terminator && n >= maxBytes) {
			throw new IOException("Expected character not within " + maxBytes
					+ " bytes!");
		}

		if (logger.isDebug()) {
			logger.setDebug(getLogPrefix() + "expecting...DONE");
		}
		return buf.toString();
	}

	/**
	 * Reads until the expected character is read. reads at most 4K bytes.
	 * 
	 * @param in
	 * @param expecting
	 * @throws IOException
	 *             thrown if the stream is closed or the character is not
	 *             read within 4096 bytes
	 */
	
	private String readExpecting(InputStream in, int expecting)
			throws IOException {
		if (logger.isDebug()) {
			logger.setDebug(getLogPrefix() + "expecting...");
		}
		return readUntil(in, expecting, 4096);
	}

	private InputStream inputStream;
	private OutputStream outputStream;

}
