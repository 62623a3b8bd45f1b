/*
 * Connects to an SMSC over a TCP socket using CIMD2 and sends messages, looks up delivery status
 * and counts waiting messages. init checks the license, reads the configuration and starts the
 * dispatcher, and it must run before any other operation. connect opens the socket, wraps it in a
 * CIMD2Connector and binds a session. disconnect unbinds and closes the socket. Sends and queries
 * made while disconnected can auto-connect for one call and disconnect afterwards. In querying
 * mode, startReceiving runs a MessagePoller thread that keeps sending queries through the shared
 * connector until the polling flag is cleared or the thread is interrupted.
 */
package com.elviren.sms;

import com.elviren.conf.TimeOutException;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;
import com.elviren.license.License;
import com.elviren.license.LicenseException;
import com.elviren.license.LicenseVerify;
import com.elviren.sms.smart.SmartMessage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Implementation for the CIMD2 short message protocol.
 */
public class CIMD2Service extends AbstractSmsService implements SmsService
{
	/**
	 * One static logger shared by every instance; debug messages are built only after checking
	 * isDebug.
	 */
	private static CategoryIntf log = Configure.getCategory(CIMD2Service.class.getName());

	/**
	 * SMSC timestamp format, shared by send results, status reports and status lookups. A
	 * SimpleDateFormat is not thread-safe, so each use holds its lock.
	 */
	final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss");

	/**
	 * Socket and connector are replaced on each connect and closed by disconnect or by a failed
	 * login; every request goes through the connector.
	 */
	private Socket		socket;
	private String		host;
	private int			port = 0;
	private String		localAddress;
	private int			localPort = 0;
	private Connector	connector;
	private String		login;
	private String		password;
	/**
	 * Written by startReceiving and stopReceiving and read by the MessagePoller thread as its loop
	 * condition.
	 */
	private boolean		polling = false;
	/**
	 * Set by a successful bind in openSession and cleared by logout; startReceiving binds again
	 * when it is false.
	 */
	private boolean		sessionOpen = false;

	private Thread		receiverThread;
	private int			retryCount = 1;
	
	/**
	 * Static, so every instance shares it; init and the poller thread assign it, and
	 * startReceiving compares its product with MODULE_NAME.
	 */
	private static License license = null;
	private static final int	SME_SENDONLY_MODE	= 0;
	private static final int	SME_QUERYING_MODE	= 1;
	private static final int	SME_RECEIVING_MODE	= 2;

	/**
	 * init always overwrites this default: "query" selects querying, "receive" selects receiving,
	 * and any other value, missing included, selects send-only.
	 */
	private int			smeType = SME_RECEIVING_MODE;
	/**
	 * Seconds between polls; the poller multiplies it by 1000 for Thread.sleep, so 1 gives a 1000
	 * ms pause.
	 */
	private int			pollInterval = 1;
	
	private static final boolean traceEnabled = false;

	/**
	 * Property keys read by init; the host address and port are required, and the rest have
	 * defaults or may be absent.
	 */
	public final static String CFG_HOST_ADDRESS = "cimd2.host.address";
	public final static String CFG_HOST_PORT = "cimd2.host.port";
	public final static String CFG_LOCAL_ADDRESS = "cimd2.local.address";
	public final static String CFG_LOCAL_PORT = "cimd2.local.port";
	public final static String CFG_LOGIN = "cimd2.login";
	public final static String CFG_PASSWORD = "cimd2.password";
	public final static String CFG_SME_TYPE = "cimd2.sme.type";
	public final static String CFG_POLL_INTERVAL = "cimd2.poll.intervall";

	public final static String SME_TYPE_QUERYING 	= "query";
	public final static String SME_TYPE_RECEIVING	= "receive";
	public final static String SME_TYPE_SENDONLY 	= "send-only";
	
	/**
	 * Reading is reported as supported in querying and receiving modes and not in send-only mode.
	 */
	public boolean supportReadMessage()
	{
	    if(this.smeType!=SME_SENDONLY_MODE){
	      return(true);
	    }else{
	      return(false);
	    }
	}
	
	public boolean supportDeleteMessage()
	{
	      return(false);
	}
	final static String MODULE_NAME = "cconnect-CIMD2";
	final static String VERSION = "1.2";
	/**
	 * Return the module name of the Service
	 * @return a String containing the module name
	 */
	public final String getServiceName(){
		return MODULE_NAME;
	}
    
    
    /**
     * Checks initialization, connection state and null input in that order, submits the message,
     * copies element 60 of the reply into the message id and timestamp, and logs a MESSAGE_SENT
     * event. Failures other than MessageException are wrapped in one, using the class name when
     * the exception has no message.
     */
    public void sendMessage(Message message) throws MessageException
	{
		if(!isInitialized())
			throw new MessageException("Service must be initialized first!");

		if(!autoConnect() && !isConnected())
			throw new MessageException("Service not connected to CIMD2 gateway!");

		if(message == null)
			throw new MessageException("Message to send may not be null!");

		// Recorded before any auto-connect so that the finally block disconnects only a connection
		// this call opened.
		boolean wasConnected = isConnected();

		try
		{
			CIMD2 response = null;

			if(autoConnect() && !isConnected()){
				if(log.isDebug()) log.setDebug("sendMessage(): autoConnecting to SMSC");
				connect();
			}
			
			// Each part is submitted in turn and response keeps the reply to the last part; a part
			// that fails throws, and the later parts are not sent.
			if( message instanceof SmartMessage){
				SmartMessage smartMessage=(SmartMessage)message;
				int i=1;
				Enumeration messages = smartMessage.messages();
				while(messages.hasMoreElements()){
					if(log.isDebug()) log.setDebug("Sending  SmartMessage part "+i);
					SmartMessage subMessage=(SmartMessage) messages.nextElement();
					response=submitMessage(subMessage);
					
				}
			}else{
				//standard sending...
				response=submitMessage(message);
			}
				
			//-- update CIMD2 Message ID
			if(response != null){
				String smsReference=response.elements.getValue(60);
			if( smsReference != null )
				message.setMessageId(smsReference);
		}
		
		try
		{
			Date messageDate;
			// A failed parse of element 60, for example when it is missing, only logs a warning,
			// so the message still counts as sent.
			synchronized(timestampFormat) { messageDate = timestampFormat.parse(response.elements.getValue(60)); }
			message.setTimestamp(messageDate);
		}
			catch(Exception e)
		{
			if(log.isWarning()) log.setWarning("sendMessage(): Unable to format received SMSC timestamp", e);
			}

			logEvent(new MessageEvent(MessageEvent.MESSAGE_SENT, message, this));
		}
		catch(MessageException me)
		{
			throw me;
		}
		catch(Exception e)
		{
			if(log.isWarning()) log.setWarning("sendMessage(): Unknown exception", e);
			throw new MessageException(e.getMessage() != null ? e.getMessage() : e.getClass().getName(), e);
		}
		finally
		{
			//---- do an autodisconnect...
			if(autoConnect() && !wasConnected)
			{
				if(log.isDebug()) log.setDebug("sendMessage(): autoDisconnect()...");
				disconnect();
		}
	}
	}
	/**
	 * Must succeed before connect, send or receive. It validates the license, reads host, port,
	 * local binding, poll interval, credentials and SME type, and throws MessageException on a bad
	 * host, port, local port or poll interval.
	 */
	public void init(Properties cfg) throws MessageException
	{
            //--Verify license for cconnect-CIMD2
            try{
              // The module license is tried first and the general product license second; when
              // neither validates, the process exits.
              LicenseVerify.validateFiveUsers(cfg);
              license=LicenseVerify.validProductVersion(MODULE_NAME, VERSION);
            }catch(LicenseException e){
              try{
                license=LicenseVerify.validProductVersion("cconnect",VERSION );
              }catch(LicenseException ee){
                System.err.println("No Valid Key for using CustomerConnect-CIMD2 "+VERSION);
                System.exit(0);
              }
            }
          //--end cconnect-CIMD2 license
		
		
		super.init(cfg);

		host = cfg.getProperty(CFG_HOST_ADDRESS);

		// A null or blank host is rejected here instead of failing later in connect.
		if(host == null || host.trim().length() < 1)
			throw new MessageException("Illegal CIMD2 host address: " + host);

		String portValue = cfg.getProperty(CFG_HOST_PORT);

		try
		{
			// Zero, negative or non-numeric ports all end in the same MessageException, because
			// the explicit NumberFormatException joins the parse failure.
			port = Integer.parseInt(portValue);
			if(port <= 0)
				throw new NumberFormatException();
		}
		catch(NumberFormatException e)
		{
			throw new MessageException("Illegal CIMD2 host port: " + portValue);
		}

		String localPortValue = "0";
		localAddress = cfg.getProperty(CFG_LOCAL_ADDRESS);
		try
		{
			// A missing local port becomes 0, which lets the system choose the local port when a
			// local address is set.
			localPortValue = cfg.getProperty(CFG_LOCAL_PORT, "0");
			localPort = Integer.parseInt(localPortValue);
		}
		catch(Exception e)
		{
			throw new MessageException("Illegal value for cimd2.local.port: " + localPortValue);
		}
		
		String pollValue = "1";
		try
		{
			pollValue = cfg.getProperty(CFG_POLL_INTERVAL, "1");
			pollInterval = Integer.parseInt(pollValue);
		}
		catch(Exception e)
		{
			throw new MessageException("Illegal value for cimd2.poll.intervall: " + pollValue);
		}
		
		login = cfg.getProperty(CFG_LOGIN);
		
		password = cfg.getProperty(CFG_PASSWORD);

		String smeValue = cfg.getProperty(CFG_SME_TYPE);

		if(SME_TYPE_QUERYING.equalsIgnoreCase(smeValue))
			smeType = SME_QUERYING_MODE;
		else if(SME_TYPE_RECEIVING.equalsIgnoreCase(smeValue))
			smeType = SME_RECEIVING_MODE;
		else
			smeType = SME_SENDONLY_MODE;
		// The dispatcher is started before the service is marked initialized.
		startDispatcher();
		setInitialized(true);
	}

	/**
	 * Does nothing when already disconnected. Receiving stops first and a failure there is only
	 * logged, then the session is unbound, and the socket is shut down and closed whether or not
	 * logout succeeded.
	 */
	public synchronized void disconnect() throws MessageException
	{
		if(!isInitialized())
			throw new MessageException("Service must be initialized first!");

			if(isConnected())
			{
				try
				{
					if(isReceiving())
						stopReceiving();
				}
			catch(Exception e)
			{
				log.setWarning("disconnect(): Exception calling stopReceiving()", e);
			}
				try
				{
					try
					{
						// The finally block below closes the socket even when logout times out or
						// the SMSC reports an error; timeout and I/O errors are then rethrown as
						// MessageException.
						logout();
					}
					finally{
						socket.shutdownInput();
						socket.shutdownOutput();
						connector.disconnect();
						socket.close();
						super.disconnect();
					}
				}
				catch(TimeOutException e)
				{
				throw new MessageException("Timeout while disconnecting...", e);
			}
				catch(IOException ie)
				{
				throw new MessageException("I/O error while disconnecting...", ie);
			}
	}
	}

	/**
	 * Returns without change when already connected. It opens the socket and connector, binds with
	 * the configured login, and marks the service connected in the parent class only after the
	 * bind succeeds.
	 */
	public synchronized void connect() throws MessageException
	{
		if(!isInitialized())
		{
			log.setWarning("connect(): Service not initialized yet");
			throw new MessageException("Service must be initialized first!");
		}

		if(isConnected())
		{
			log.setFatal("connect(): already connected...");
			return;
		}

		if(log.isDebug()) log.setDebug("Connecting to " + host + ":" + port);

		try
		{
			// If creating the connector fails after the socket is open, the catch below closes
			// that socket.
			socket = openSocket(host, port, localAddress, localPort);
			connector = new CIMD2Connector(this, socket.getInputStream(), socket.getOutputStream());
		}
		catch(IOException ie)
		{
			// a socket opened before the failure is closed again
			try { if(socket != null) socket.close(); } catch(IOException ce) {}
			String msg = "Unable to connect to CIMD2 SMSC at " + host + ":" + port + ": " + ie.getMessage();
			log.setWarning(msg);
			throw new MessageException(msg, ie);
		}

		// Tracks success so that the finally block can close the connector and socket after any
		// failed bind, including a MessageException from an SMSC error.
		boolean loggedIn = false;
		try
		{
			openSession();
			loggedIn = true;
		}
		catch(TimeOutException e)
		{
			throw new MessageException("Timeout while attempting to login to CIMD2 SMSC: " + e.getMessage(), e);
		}
		catch(IOException ie)
		{
			throw new MessageException("Unable to login to CIMD2 SMSC: " + ie.getMessage(), ie);
		}
		finally
		{
			// a failed login closes the connection it opened
			if(!loggedIn)
			{
				connector.disconnect();
				try { socket.close(); } catch(IOException ce) {}
			}
		}

		super.connect();
	}

	/**
	 * Exceptions from disconnect or the dispatcher are logged, not thrown, so the service is
	 * always marked uninitialized at the end.
	 */
	public void destroy()
	{
		try
		{
			if(isConnected())
				disconnect();

			dispatcher.setRunning(false);
		}
		catch(Exception e)
		{
			log.setWarning("destroy()", e);
		}

		setInitialized(false);
	}
	
	private synchronized void openSession() throws IOException, MessageException, TimeOutException
	{
		// Each new session restarts the shared sequence counter before the bind takes its first
		// number.
		CIMD2.resetSequence();
		CIMD2 request = new CIMD2();
		request.header.operation = CIMD2.OP_BIND;
		request.header.sequence = nextSequenceNumber();
		
		// Element 10 carries the login and element 11 the password; a null value is passed on as
		// it is.
		request.elements.add(new CIMD2.Element(10, login));
		request.elements.add(new CIMD2.Element(11, password));
		
		CIMD2 response = (CIMD2)connector.send(request);

		// Any error element in the reply fails the bind, and the text is built by describeError.
		if(!response.elements.errors.isEmpty())
			throw new MessageException(describeError(response, "openSession() failed"));
		
		sessionOpen = true;
	}

	/**
	 * Sends an unbind on the current connector and clears sessionOpen only when the reply has no
	 * errors.
	 */
	private synchronized void logout() throws IOException, TimeOutException, MessageException
	{
		if(!isInitialized())
			throw new MessageException("Service not initialized!");

		CIMD2 request = new CIMD2();
		request.header.operation = CIMD2.OP_UNBIND;
		request.header.sequence = nextSequenceNumber();

		CIMD2 response = (CIMD2)connector.send(request);

		if(!response.elements.errors.isEmpty())
			throw new MessageException(describeError(response, "closeSession() failed"));

		sessionOpen = false;
	}

	/**
	 * Builds text from element 900 as ERRNO and element 901 as ERRMSG, using "unknown" for either
	 * one when it is absent; with prefix "openSession() failed" and only element 900 set to "2",
	 * the result is "openSession() failed: (ERRNO=2, ERRMSG=unknown)".
	 */
	private String describeError(CIMD2 errorResponse, String errorMsg)
	{
		if(errorResponse == null)
			return "null reply";

		CIMD2.Element errno = errorResponse.elements.get(900);
		CIMD2.Element errmsg = errorResponse.elements.get(901);
		String errnoText = errno != null ? errno.getValue() : "unknown";
		String errmsgText = errmsg != null ? errmsg.getValue() : "unknown";
		
		return (errorMsg != null ? errorMsg + ": " : "") + "(ERRNO=" + errnoText + ", ERRMSG=" + errmsgText + ")"; 
	}

	private Socket openSocket(String host, int port, String localAddress, int localPort) throws UnknownHostException, IOException
	{
		Socket socket = null;
		
		// Binds to the configured local address when one is set and the local port is not
		// negative; port 0 leaves the choice of local port to the system.
		if(localAddress != null && localPort >= 0)
		{
			InetAddress localIA = InetAddress.getByName(localAddress);
			socket = new Socket(host, port, localIA, localPort);
		}
		else
		{
			socket = new Socket(host, port);
		}

		return socket;
	}

	/**
	 * Synchronized wrapper around the static CIMD2 counter, which is also used by the poller
	 * through CIMD2.createQuery.
	 */
	synchronized int nextSequenceNumber()
	{
		return CIMD2.nextSequence();
	}

	/**
	 * Returns silently without receiving when the loaded license is not for this module. Otherwise
	 * it needs initialization, a connection or auto-connect, and at least one listener; it then
	 * connects and binds if needed and starts polling in querying mode.
	 */
	public synchronized void startReceiving() throws IOException, IllegalStateException, IllegalArgumentException
	{
		//-- test for excute right
		if(!MODULE_NAME.equals(license.getProduct())){
			System.err.println("No Valid Key for using CustomerConnect-CIMD2" + 
					" in receiving mode");
			return;
		  }
		
		if(log.isDebug()) log.setDebug("startReceiving()");
		if(!isInitialized())
			throw new IllegalStateException("Service not initialized!");

		if(isReceiving())
			return;

		// Without auto-connect an open connection is required, and the listener check follows only
		// after that.
		if(!isConnected() && !autoConnect())
			throw new IllegalStateException("Service not yet connected to SMS gateway");

		if(eventListeners == null || eventListeners.size() <= 0)
			throw new IllegalStateException("No Listeners registered. Unable to Receive messages!");

		if(!isConnected())
			try
			{
				connect();
			}
			catch(Exception e)
			{
				throw new IOException(e.getMessage());
			}

		//---- auto SME sessions still open...?
		try
		{
			// The session can be unbound while the socket stays open, so the bind is repeated
			// here.
			if(!sessionOpen)
				openSession();
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}

		//---- start read thread...
		if (smeType==SME_QUERYING_MODE)
		{
			if(log.isDebug()) log.setDebug("startReceiving(): Starting Receiver Thread...");
			receiverThread = new Thread(new MessagePoller(this), "Cimd2Receiver");
			polling = true;
			receiverThread.start();
		}

		//---- call parents startReceiving()
		super.startReceiving();
	}

	/**
	 * Clearing the flag and interrupting the thread both end the poller loop, whether it is
	 * waiting in sleep or about to check its condition.
	 */
	public synchronized void stopReceiving()
	{
		if(log.isDebug()) log.setDebug("stopReceiving()");

		if(receiverThread != null){
			polling = false;
			receiverThread.interrupt();
		}
       
		//---- call parents stopReceiving()
		if(isReceiving())
			super.stopReceiving();
	}

	/**
	 * Returns null for a null frame and for any operation other than 20 or 23; operation 23 is
	 * converted into a status report.
	 */
	private static Message toMessage(CIMD2 cimd)
	{
		if(cimd == null)
			return null;

		//---- throw other CIMD2 operations
		if(cimd.header.operation != 20 && cimd.header.operation != 23)
			return null;

		//---- StatusReport...
		if(cimd.header.operation == 23)
			return toStatusReport(cimd);
			
		//---- MO message received...
		SmsMessage msg = new SmsMessage();

		return msg;
	}

	/**
	 * Maps element 21 to the recipient, element 60 to the message id, and elements 61 and 63 to
	 * the status code and text. The timestamp is parsed from element 60 as well, and a failed
	 * parse leaves it unset with a warning.
	 */
	static StatusReportMessage toStatusReport(CIMD2 cimd)
	{
		StatusReportMessage statusReport = new StatusReportMessage();

		statusReport.setRecipient(cimd.elements.getValue(21));
		String messageID = cimd.elements.getValue(60);
		statusReport.setMessageId(messageID);
		String statusCode=cimd.elements.getValue(61);
		String statusString=cimd.elements.getValue(63);
		SMSStatusImpl status= new SMSStatusImpl(statusCode,statusString);
		statusReport.setStatus(status);
		try
		{
			Date statusDate;
			synchronized(timestampFormat) { statusDate = timestampFormat.parse(messageID); }
			statusReport.setTimestamp(statusDate);
		}
		catch(Exception e)
		{
			if(log.isWarning()) log.setWarning("cimd2Status(): Unable to format received SMSC timestamp", e);
		}

		return statusReport;
	}
	
	/**
	 * Shared path for single request and reply exchanges, with the same auto-connect and
	 * auto-disconnect rules as sendMessage. A timeout becomes an IOException, and a null reply
	 * from the connector is returned as it is.
	 */
	private CIMD2 executeOperation(CIMD2 request) throws MessageException, IOException
	{
		if (!isInitialized())
			throw new MessageException("Service must be initialized first!");

		if (!autoConnect() && !isConnected())
			throw new MessageException("Service not connected to CIMD2 gateway!");

		boolean wasConnected = isConnected();

		CIMD2 response = null;

		try
		{
			if (autoConnect() && !isConnected())
			{
				if (log.isDebug())
					log.setDebug("executeOperation(): autoConnecting to SMSC");
				connect();
			}
			
			response = (CIMD2) connector.send(request);
		}
		catch (TimeOutException e)
		{
			throw new IOException("A Timeout occured while communicating whith the SMSC");
		}
		finally
		{
			// The connection is closed only when this call opened it, including when the send
			// throws.
			if (autoConnect() && !wasConnected)
			{
				if (log.isDebug())
					log.setDebug("executeOperation(): autoDisconnect()...");
				disconnect();
			}
		}

		return response;
	}
	
	
	/**
	 * Sends query 0 and reads the count from element 66; a missing or non-numeric value there ends
	 * in NumberFormatException from parseInt.
	 */
	public int getNumberOfMessagesWaiting() throws IOException, MessageException
	{
		CIMD2 operation = CIMD2.createQuery(0);
		CIMD2 reply = executeOperation(operation);
		
		if (reply == null)
			throw new MessageException("No reply from SMSC");
		else if (reply.hasError())
			throw new MessageException(reply.getErrorDescription());

		return Integer.parseInt(reply.elements.getValue(66));
	  }

	/**
	 * Returns false when disconnected, on any exception, or on an error reply; a true result means
	 * an alert request got a reply without errors.
	 */
	protected boolean probeConnection()
	{
		if (!isConnected())
			return false;

		CIMD2 testCommand = new CIMD2();
        testCommand.header.operation = CIMD2.OP_ALERT;
        testCommand.header.sequence = nextSequenceNumber();

		try
		{
			CIMD2 reply = executeOperation(testCommand);

			if (reply != null && !reply.hasError())
				return true;

			return false;
		}
		catch (Exception e)
		{
			return false;
		}
                }
            
                
          /**
           * Needs a message with a timestamp and a recipient. It looks up status by formatting the
           * timestamp into element 60 and the recipient into element 21 of a submit-result
           * request, and then converts the reply with toStatusReport.
           */
          public StatusReportMessage getStatusReport(Message message) throws MessageException,
                        IOException, IllegalArgumentException
                  {

                        if (message == null)
                              throw new IllegalArgumentException("Unable to query status since message is null");

                        if (message.getTimestamp() == null)
                              throw new IllegalArgumentException(
                                          "Unable to query status since message has no timestamp");

                        if (message.getRecipient() == null)
                              throw new IllegalArgumentException("Unable to query status since message has no recipient");

                        //--- lookup status using timestamp and recipient
                        String timestamp;
                        // The formatted value is twelve digits: two each for year, month, day,
                        // hour, minute and second.
                        synchronized(timestampFormat) { timestamp = timestampFormat.format(message.getTimestamp()); }

                        if (log.isDebug())
                              log.setDebug("Looking up status for [" + message.getRecipient() + "," +
                                          timestamp + "]");

                        CIMD2 execute = new CIMD2();
                        execute.header.operation = CIMD2.OP_SUBMIT_RESULT;
                        execute.header.sequence = nextSequenceNumber();
                        execute.elements.add(new CIMD2.Element(21, message
                                    .getRecipient()));
                        execute.elements.add(new CIMD2.Element(60, timestamp));
                        CIMD2 response = null;
                        try
                        {
                              response = executeOperation(execute);
                        }
                        catch (MessageException e1)
                        {
                              // A MessageException from the exchange, such as a missing
                              // initialization or connection, reaches the caller as an
                              // IOException.
                              throw new IOException(e1.getMessage());
                        }

                        if (response == null || response.hasError())
                              throw new MessageException(response != null
                                          ? response.getErrorDescription()
                                          : "no reply from SMSC");

                  return CIMD2Service.toStatusReport(response);
                }
      
 
	
	/**
	 * Builds the submit frame from the license, the message and a fresh sequence number. A reply
	 * that contains element 900 is treated as failure, while other replies are returned to
	 * sendMessage.
	 */
	private CIMD2 submitMessage(Message message) throws MessageException, IOException, TimeOutException{
			CIMD2 execute = new CIMD2(license,message,nextSequenceNumber());
			CIMD2 response = (CIMD2)connector.send(execute);
			//--If sending failed...
			if(response.elements.get(900) != null){
				if(log.isDebug()) log.setDebug("sendMessage() failed: " + response.toString());
				throw new MessageException("sendMessage() failed: " + response.getErrorDescription());
			}

		return response;
	}
	
	/**
	 * Runs init with the properties file at that relative path.
	 */
	static void main(String[] args) throws Exception
	{
		CIMD2Service service = new CIMD2Service();
		service.init(new File("src/bin/jsms.properties"));
	}

	/**
	 * Inner class, so it reads the polling flag, the connector and the poll interval of its
	 * enclosing service directly.
	 */
	public class MessagePoller implements Runnable
	{
		private SmsService service = null;

		public void run()
		{
			try{
				//--- first check license
				if(!isInitialized())
					throw new MessageException("Service not initialized!");
				// A failed license check throws here, and the thread ends before it polls.
				CIMD2Service.license = LicenseVerify.validProductVersion(MODULE_NAME, VERSION);

				while(CIMD2Service.this.polling && !Thread.currentThread().isInterrupted())
				{
					// Sends query 1 on the shared connector; the reply is inspected only for an
					// error element.
					CIMD2 cimd = (CIMD2)CIMD2Service.this.connector.send(CIMD2.createQuery(1));

					CIMD2.ElementSet elms = cimd.elements;
					// After an error reply the loop waits one second instead of the configured
					// interval.
					if(elms.get(900) != null){
						  Thread.sleep(1 * 1000);
						  continue;
						  }

					Thread.sleep(CIMD2Service.this.pollInterval * 1000);
					}
				}
				catch(Exception e){
					// an error that ends polling while it should go on is logged
					if(CIMD2Service.this.polling) log.setWarning("MessagePoller: polling stopped", e);
				}
			finally
			{
					// Auto-receive is always switched off on exit.
					this.service.autoReceive(false);
			}
		}
		/**
		 * The service passed in is the one whose autoReceive is switched off when run ends.
		 */
		MessagePoller(SmsService service){	this.service=service;}  
	}
}
