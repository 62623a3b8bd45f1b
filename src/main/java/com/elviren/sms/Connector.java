package com.elviren.sms;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.TimeOutException;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Writes requests to a stream and matches replies to them by key on a reader thread. Callers block
 * until the reply is stored or the timeout passes.
 */
abstract class Connector {
	private class PendingRequest {
		boolean retainResult;
		DefaultIntf request;
		long expiry;	//when expires or timeout

		boolean isNotExpired() {
			if (System.currentTimeMillis() < expiry) return true;
			return false;
		}

		DefaultIntf getRequest() {
			return request;
		}

		boolean isRetained() {
			return retainResult;
		}

		PendingRequest(
			DefaultIntf request,
			long timeout,
			boolean retainResult
		) {
			this.request = request;
			this.retainResult = retainResult;
			this.expiry = System.currentTimeMillis() + timeout;
		}
	}

	/**
	 * A daemon thread, so it does not keep the JVM alive. It starts itself in its constructor.
	 */
	private static class ReaderThread extends Thread {
		final Connector owner;
		private Connector connector;
		public void run() {connector.readLoop();}
		ReaderThread(
			Connector owner,
			Connector connector
		) {
			super();
			this.owner = owner;
			setDaemon(true);
			this.connector = connector;
			String name	= connector.getClass().getName();
			int idx		= name.lastIndexOf('.');
			if (idx > 0) name = name.substring(idx + 1);
			// The name is the simple class name plus the current active thread count.
			setName(name + "-reader-" + activeCount());
			this.start();
		}
	}

	private static final boolean VERBOSE = false;
	protected abstract InputStream getInputStream() throws java.io.IOException;
	protected abstract OutputStream getOutputStream() throws java.io.IOException;
	protected static CategoryIntf logger = Configure.getLogger("com.elviren.sms.i");
	private String logPrefix = "";

	/**
	 * Pending requests and retained results, both keyed by the request's key.
	 */
	private Hashtable pendingRequests = new Hashtable(), results = new Hashtable();

	private ReaderThread readerThread = null;
	protected boolean connected = true;
	private long timeout = 5000L;
	
    /**
     * Static, so every connector that sets a prefix gets its own number.
     */
    private static int nSequence=0;

	void setLogPrefix(
		String prefix
	) {
		// A null or empty prefix leaves log lines without a prefix.
		if ((prefix == null) || (prefix.length() == 0)) logPrefix = null;
		else {
			logPrefix = prefix + ++nSequence;
		}
	}
	
	protected String getLogPrefix() {
		if (logPrefix == null) return "";
		return logPrefix + "-";
	}

	/**
	 * Starts the reader thread that matches replies to requests and hands on unsolicited
	 * frames, after the onInitialize() hook has run.
	 */
	protected void startReader() {
		onInitialize();
		readerThread = new ReaderThread(this, this);
	}

	/**
	 * Called before the reader starts; does nothing unless a connector overrides it.
	 */
	protected void onInitialize() {
	}

	/**
	 * Send data to the connection.
	 *
	 * @param request Request to be sent
	 * @throws IOException On connection-problems
	 * @throws TimeOutException On Timeout
	 */
	public DefaultIntf send(
		DefaultIntf request
	) throws java.io.IOException, MessageException, TimeOutException {
		return sendRequest(request, true, getTimeout());
	}

	/**
	 * @throws TimeOutException if a result is expected but none arrives in time
	 */
	public DefaultIntf sendRequest(
		DefaultIntf request, boolean expectResult, long timeout
	) throws java.io.IOException, MessageException, TimeOutException {
		OutputStream os	= getOutputStream();
		// The request is registered before it is written, so a fast reply finds its pending entry.
		// The lock also keeps the bytes of concurrent senders from interleaving.
		synchronized (os) {
			// With expectResult false the reply still reaches handleResult but is not kept in
			// results.
			registerRequest(request, timeout, expectResult);
			if (logger.isDebug()) logger.setDebug(getLogPrefix() + "OUT - " + ProtocolController.getHexBytes(new String(request.getByteArray())));
			os.write(request.getByteArray());
		}
		if (expectResult) {
			DefaultIntf reply = waitForResponse(request, timeout);
			// A null reply means the timeout passed or the connection closed.
			if (reply == null) throw new TimeOutException("Timeout reached: " + timeout + " ms");
			return reply;
		}
		else return null;
	}
	
	public void write(
		DefaultIntf request
	) throws IOException {
		OutputStream os	= getOutputStream();
		synchronized (os) {
			if (logger.isDebug()) logger.setDebug(getLogPrefix() + "OUT - " + ProtocolController.getHexBytes(new String(request.getByteArray())));
			os.write(request.getByteArray());
		}
	}
	
	/**
	 * Reads incoming operations until the connection ends
	 */
	private void readLoop(
	) {
		while (connected) {
			InputStream is = null;
			try {is = getInputStream();}
			catch (IOException ioe) {break;}

			DefaultIntf inResult = getOperation(is);
			if (inResult == null) continue;	//null
			
			/**
			 * The result itself will be extracted from
			 * the connecting class, which knows the message's format!
			 */
			Object resultKey = inResult.getObject();
			// getBoolean() true marks a reply to a request; false marks an unsolicited
			// notification.
			if (inResult.getBoolean()) {
				dispatchResult(resultKey, inResult);
			}
			else {
				handleIncomming(inResult);
			}
		}	//while connected
		if (logger.isDebug()) logger.setDebug(getLogPrefix() + "readInputStream FINISHED");
		// After this, isRunning() returns false.
		readerThread = null;
	}

	/**
	 * Wait for the result
	 */
	private synchronized DefaultIntf waitForResponse(
		DefaultIntf request, long timeout
	) {
		long startTime	= System.currentTimeMillis();
		Object key		= request.getObject();
		// The reply may already have arrived before this thread started waiting.
		DefaultIntf ret	= (DefaultIntf)results.remove(key);
		long wait = timeout;
		// The notifyAll in disconnect wakes this loop, and connected false then ends it.
		while (connected && (ret == null) && (wait > 0)) {
			try {wait(wait);}
			catch (Exception e) {}
			ret = (DefaultIntf)results.remove(key);
			// The wait is measured from startTime so wakeups do not extend the total. For example,
			// with a timeout of 5000 and a wakeup after 1200 ms, the next wait is 3800.
			wait = (startTime - System.currentTimeMillis() + timeout);
		}
		return ret;
	}

	/**
	 * To be identified, a pendingRequest must return an object
	 * as private-key, as soon as currentResult is identified
	 */
	private void registerRequest(
		DefaultIntf request,
		long timeout,
		boolean keepResult
	) {
		Object key = request.getObject();
		// Requests without a key are never matched to a reply.
		if (key == null) return;	//do NOT register result with no key!
		PendingRequest pendingRequest = new PendingRequest(request, timeout, keepResult);
		// An earlier pending request with the same key is replaced.
		pendingRequests.put(key, pendingRequest);
	}

	/**
	 * Passes a result to the pending request it belongs to
	 */
	private synchronized void dispatchResult(
		Object reqKey,
		DefaultIntf result
	) {
		if (reqKey == null) return;
		/**
		 * Identify the pending request
		 */
		PendingRequest pendingRequest = (PendingRequest)pendingRequests.remove(reqKey);
		if (pendingRequest != null) {
			DefaultIntf oldRequest = pendingRequest.getRequest();
			handleResult(oldRequest, result);
			if (pendingRequest.isRetained()) {
				results.put(reqKey, result);
				// Wakes every waiting thread; each one checks results for its own key.
				notifyAll();
			}
			//found result
		}
		//no pendingRequests, may still come, so do NOT notifyAll
	}

	//pool the input-stream and create an operation
	public abstract DefaultIntf getOperation(InputStream is);

	/**
	 * To be implemented by sub-Connectors.
	 * Pass the result to the Connector, which can identify, which
	 * result to process, if needed by using a List of all pending operations.
	 * 
	 * As soon as this call returns,
	 * If there is a pending request, which needs this result, e.g. waitForResult,
	 * The waiting thread must be notified (notifyAll!)
	 */
	public abstract void handleResult(DefaultIntf request, DefaultIntf result);
	
	public abstract void handleIncomming(DefaultIntf notification);

	/**
	 * Disconnects and closes the streams.
	 */
	public synchronized void disconnect() {
		// Repeated calls do nothing once disconnected.
		if (!connected) return;
		if (logger.isDebug()) logger.setDebug(getLogPrefix() + "disconnecting...");
		connected = false;
		closeStreams();
		notifyAll();
		if (logger.isDebug()) logger.setDebug(getLogPrefix() + "disconnected");
	}

	/**
	 * May be overwritten to do nothing, as soon as the streams
	 * respond to close(), this has the desired effect!
	 */
	protected void closeStreams() {
		try {
			getInputStream().close();
			if (logger.isDebug()) logger.setDebug(getLogPrefix() + "InputStream closed");
		}
		catch (Throwable e) {
			if (logger.isDebug()) logger.setDebug(getLogPrefix() + "InputStream NOT closed: " + e);
		}
		try {
			getOutputStream().close();
			if (logger.isDebug()) logger.setDebug(getLogPrefix() + "OutputStream closed");
		}
		catch (Throwable e) {
			if (logger.isDebug()) logger.setDebug(getLogPrefix() + "OutputStream NOT closed: " + e);
		}
	}

	/**
	 * @return Whether there is an open connection. Does NOT mean, that
	 * data is being transferred!
	 */
	public boolean isRunning() {
		if (connected && (readerThread != null) && readerThread.isAlive()) return true;
		return false;
	}

	/**
	 * Timeout is specified in milliseconds.
	 */
	public long getTimeout() {return timeout;}
	/**
	 * The default is 5000 ms.
	 */
	public void setTimeout(long timeout) {this.timeout=timeout;}
}
