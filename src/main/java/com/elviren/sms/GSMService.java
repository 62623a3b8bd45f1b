/*
 * Drives a GSM device through AT commands to send, read, delete and receive SMS in PDU mode. init
 * stores the PIN, PUK, init time and network-wait settings and starts the dispatcher, and only
 * then is connect allowed. connect creates a connector by reflection, probes and resets the
 * device, then runs the modem setup: PIN/PUK entry, SMS support check, network registration,
 * storage choice, NMI capability and PDU format. Reads, deletes, sends and signal queries hold the
 * shared lock object while talking to the connector, so reader threads and caller threads never
 * interleave commands. Receiving either polls unread messages on a daemon thread or, when
 * new-message indication can be switched on, consumes items the connector pushes into the shared
 * receive queue.
 */
package com.elviren.sms;

import com.elviren.conf.OptionParser;
import com.elviren.conf.ProtocolController;
import com.elviren.conf.Queue;
import com.elviren.conf.ResourceController;
import com.elviren.conf.StringController;
import com.elviren.conf.TimeOutException;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;
import com.elviren.license.License;
import com.elviren.license.LicenseVerify;
import com.elviren.sms.smart.SmartMessage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class GSMService extends AbstractSmsService implements SmsService {
	private static CategoryIntf log = Configure.getCategory("com.elviren.sms.GsmSmsService");
	private static ResourceController messages = GsmHelper.getResources();
	/**
	 * Used by createConnector when sms.gsm.connector is not configured.
	 */
	private static final String defaultConnectorClassName = "com.elviren.sms.SerialGsmConnector";

	// Configuration parameter
	public static final String CONFIG_PIN = "sms.pin";
	public static final String CONFIG_PUK = "sms.puk";
	public static final String CONFIG_GSM_CONNECTOR = "sms.gsm.connector";
	public static final String CONFIG_POLL_INTERVAL = "sms.receive.poll_interval";
	public static final String CONFIG_GSM_STORAGE = "sms.gsm.storage";
	public static final String CONFIG_GSM_NMI_MODE = "sms.gsm.nmi";


	private static final String watchdogKey = "sms.watchdog";
	private static final String watchdogIntervalKey = "sms.watchdog.interval";
	private static final String watchdogRestartKey = "sms.watchdog.restart";

	/**
	 * Time in seconds for initialization stuff (network registering etc.) 
	 */
	public static final String CONFIG_GSM_INITTIME = "sms.gsm.inittime";

	/**
	 * If set to TRUE, initialization waits until the GSM device is
	 * registered with the network.
	 */
	public static final String CONFIG_GSM_WAITFORNET = "sms.gsm.waitfornet";

	

	/**
	 * Levels above 1 turn on the stdout traces of reply and message text in getMessage and
	 * decodeReply; the shown code leaves it at 0.
	 */
	private static int debugLevel = 0;


	private static final int DEFAULT_WAIT_MS = 5000;
	/**
	 * Floor enforced by setPollInterval: a configured interval of 50 becomes 200 ms.
	 */
	private static final int MIN_POLL_INTERVAL = 200;

	/**
	 * Milliseconds the polling reader sleeps between fetches; it only changes when a positive
	 * sms.receive.poll_interval is configured.
	 */
	private int pollInterval = DEFAULT_WAIT_MS;

	/**
	 * Bounds each wait loop in initModem and the reply timeout for PIN/PUK entry, in seconds; init
	 * replaces the default of 1.
	 */
	private int initTimeSeconds = 1;

	private boolean waitForNetwork = false;

	/**
	 * Parsed from the AT+CNMI=? reply in initModem; while it is null, startReceiving falls back to
	 * polling. A failed query leaves any value from an earlier connect in place.
	 */
	private CNMI nmi = null;

	private String pin;
	private String puk;

	private Properties config = null;
	/**
	 * Memory name passed verbatim to AT+CPMS=, so it carries the quotes the device expects; a
	 * configured value or detectStorage replaces it during initModem.
	 */
	private String storage = "\"SM\"";
	/**
	 * Number of storage slots that getMessages and deleteAllMessages walk, positions 1 to
	 * storageSize; only detectStorage updates it, so a configured storage keeps the current size.
	 */
	private int storageSize = 10;

	/**
	 * Set in initModem: true unless a positive poll interval is configured, which forces polling.
	 */
	private boolean nmiSupported = false;
	/**
	 * Both reader loops run while this is false; startReceiving clears it, while stopReceiving and
	 * destroy set it.
	 */
	private boolean stopped = false;
	/**
	 * Handed to every connector in createConnector so it can push indications; MessageReader pops
	 * from it, and start/stopReceiving switch it between add and delete mode.
	 */
	private Queue receiveQueue = new Queue();
	/**
	 * Monitor that serializes each command/reply exchange with the device across caller and reader
	 * threads.
	 */
	private Object lock = new Object();

	/**
	 * Replaced on every connect and set to null by disconnect, so it is only usable between the
	 * two.
	 */
	private GsmConnector gsmConnector;

	// device info
	private String manufacturer, model, revision;

	
	/**
	 * Enables auto-connect, which startReceiving checks before opening the device on demand.
	 */
	public GSMService() {
		autoConnect(true);
	}

	public final String getServiceName(){
		return "cconnect";
	}

	/**
	 * After registering the listener, starts receiving if it is not already running. A failure to
	 * start is only logged, so the listener stays registered without receiving.
	 */
	@Override
	public synchronized void addMessageEventListener(MessageEventListener in_listener) {
		super.addMessageEventListener(in_listener);
				
		if (eventListeners.size() > 0){

			try {
				if (!isReceiving()){
					startReceiving();
					System.out.println("GsmSmsService - Started Receiving");
				}
			} catch (Exception ex){
				log.setWarning("addMessageEventListener(): Unhandled Exception.", ex);
			}
		}
	}

	/**
	 * Stops receiving once the last listener is gone; removeElement drops only the first matching
	 * entry, so a listener added twice stays registered once.
	 */
	@Override
	public synchronized void removeMessageEventListener(MessageEventListener in_listener){
		try {
			eventListeners.removeElement(in_listener);

			if (eventListeners.size() < 1 && isReceiving()){
				stopReceiving();
			}

		} catch (Exception ex){
			log.setWarning("removeMessageEventListener(): Unhandled Exception.", ex);		
		}
	}

	/**
	 * Requires init, connects first when no connection is open, then transmits; a MessageException
	 * from transmit reaches the caller.
	 */
	@Override
	public void sendMessage(Message in_msg) throws MessageException {
		checkInitialized();
		checkConnected();
		
		boolean doAutoDisconnect = false;

		if(!isConnected()) {
			log.setInfo("sendMessage(): autoConnecting...");
			connect();

			doAutoDisconnect = true;
		}
	
		try{
			transmit(in_msg);
		} finally {
			if(isConnected() && doAutoDisconnect) {
				log.setInfo("sendMessage(): autoDisconnecting...");
			}
		}
	}

	/**
	 * Reads every slot without deleting anything.
	 */
	public Vector getMessages() throws MessageException{
		return getMessages(false);
	}

	/**
	 * Reads all messages from the memory of the GSM device (SIM)
	 * @param in_deleteAfterRead if true, messages will be deleted after they have been read
	 * @return a Vector with com.elviren.sms.Message objects
	 */
	public Vector getMessages(boolean in_deleteAfterRead) throws MessageException {
		checkInitialized();
		checkConnected();

		boolean doAutoDisconnect = false;

		if(!isConnected()) {
			log.setInfo("getMessages(): autoConnecting...");
			connect();

			doAutoDisconnect = true;
		}

		Vector vct_msg = new Vector();

		// Slots are 1-based and read one at a time with AT+CMGR, so a storage size of 10 issues
		// ten commands; a failure at one slot is logged and the scan moves on.
		for(int idx=1; idx <= storageSize; ++idx) {
			try{
				Message msg = getMessage( idx, in_deleteAfterRead );
				// Empty slots come back as null and are skipped.
				if(msg != null && msg.getMessage() != null) {
					vct_msg.addElement(msg);
				}
			} catch (Exception ex){
				log.setWarning("getMessages(): Unhandled exception while fetching messages. ", ex);			
			}
		}

		// Closes the connection only if this call opened it.
		if (doAutoDisconnect) {
			log.setInfo("getMessages(): autoDisonnecting...");
			disconnect();
		}

		return vct_msg;
	}

	/**
	 * Reads the slot without deleting it.
	 */
	public Message getMessage(int in_position) throws MessageException{
		return getMessage(in_position, false);
	}

	/**
	 * Reads a message from the specified position in the memory of the device. If in_delete
	 * is set to true, the message is deleted immediately.
	 */
	 public Message getMessage(int in_position, boolean in_delete) throws MessageException {
	    checkInitialized();
	    checkConnected();
	 
	    boolean autoDisconnect = false;
		
	    if(!isConnected()) {
			log.setInfo("getMessages(int,boolean): autoConnecting...");
			connect();

			autoDisconnect = true;
		}

		Message msg = null;
		
		try{
			// Holding lock keeps another thread's command from landing between this request and
			// its reply.
			synchronized(lock){
				DefaultImpl request = new DefaultImpl("AT+CMGR=" + in_position);

				DefaultIntf reply = gsmConnector.send(request);

				CmgrResponse cmgrReply = new CmgrResponse(reply.getByteArray());

				if(cmgrReply != null && !cmgrReply.blnError) {
					String strMessage = null;

					try{

						// The reply uses ';' between lines, with the search starting at offset 2.
						// The header is the segment before the first ';', and its third
						// comma-separated field is parsed as status: for a header "a,b,c" the
						// value c is read. A reply without ';' makes substring throw, which is
						// reported as gsm.decode.error.
						int idx = cmgrReply.strResponse.indexOf(';', 2);
						StringController items = new StringController(cmgrReply.strResponse.substring(0, idx), ',');

						items.getElement();
						items.getElement();

						int status = Integer.parseInt( items.getElement() );

						// Returning here still runs the finally block below, so an auto-opened
						// connection is closed.
						if(status == 0) {
							// nothing stored at this position
							return null;
						}

						// The PDU is the text between the first and second ';': "H;PDU;OK" yields
						// "PDU", and with no second ';' the rest of the reply is kept.
						idx = cmgrReply.strResponse.indexOf(';', 2);

						strMessage = cmgrReply.strResponse.substring(idx+1);

						idx = strMessage.indexOf( ';' );

						if(idx > 0) {
							strMessage = strMessage.substring(0, idx);
						}

						if(debugLevel > 1) {
							System.out.println( "message text is " + strMessage );
						}

					} catch(Exception ex) {
						throw new MessageException( messages.getFormatted("gsm.decode.error",
							ProtocolController.formatString(cmgrReply.strResponse)), ex);
					}

					// Decodes the PDU string into a Message.
					msg = GsmHelper.parseMessage(strMessage);

					// The storage position becomes the message id, so a caller can pass it to
					// deleteMessage later.
					msg.setMessageId(in_position);
				}
			}
		} catch(MessageException ex) {
			throw ex;
		} catch(Exception ex){
			String strError = messages.getFormatted("gsm.fetch.error", in_position);

			log.setWarning(strError, ex);
			
			throw new MessageException(strError, ex); 	
		} finally {
			if(autoDisconnect) {
				log.setInfo("getMessages(int,boolean): autoDisonnecting...");
				disconnect();
			}
		}

		// Runs after lock is released; deleteMessage takes the locks itself and opens its own
		// connection if none is open.
		if (in_delete){
			deleteMessage(in_position);
		}
		
	
		if(autoDisconnect) {
			log.setInfo("getMessages(int,boolean): autoDisonnecting...");
			disconnect();
		}

		return msg;
	}

	/**
	 * Synchronized on the service and then on lock, the same order MessageReader uses. An error
	 * reply is turned into an IOException so the catch below reports every failure uniformly as
	 * gsm.delete.failure.
	 */
	public synchronized void deleteMessage(int in_position) throws MessageException{	
		checkInitialized();
		checkConnected();
	
		boolean autoDisconnect = false;
		
		if(!isConnected()) {
			log.setInfo("deleteMessage(): autoConnecting...");
			connect();

			autoDisconnect = true;
		}

		synchronized(lock){
			try{
				DefaultImpl request = new DefaultImpl("AT+CMGD=" + in_position);
				DefaultIntf reply = gsmConnector.send(request);

				Response cmgd_reply = new Response(reply.getByteArray());

				if (cmgd_reply.blnError){
					throw new IOException(messages.getFormatted("gsm.delete.error", in_position));				
				}		
			
			} catch (Exception ex) {
				log.setWarning("deleteMessage() failed", ex); 	
				throw new MessageException(messages.getFormatted("gsm.delete.failure", ex.getMessage()), ex);
			} finally {
				if(autoDisconnect) {
					log.setInfo("getMessages(int,boolean): autoDisonnecting...");
					disconnect();
				}
			}
		}
		 
	}

	/**
	 * Deletes all message from the SIM
	 */
	public synchronized void deleteAllMessages() throws MessageException{
		checkInitialized();
		checkConnected();

		boolean autoDisconnect = false;

		if(!isConnected()) {
			log.setInfo("deleteMessage(): autoConnecting...");
			connect();

			autoDisconnect = true;
		}

		for (int i=1; i <=storageSize; i++){
			try{							
				deleteMessage(i);
			} catch (Exception ex){
				log.setWarning("Unhandled exception in deleteAllMessages()", ex);
			} finally {
				if(autoDisconnect) {
					log.setInfo("getMessages(int,boolean): autoDisonnecting...");
					disconnect();
				}
			}
		}
	}

	/**
	 * Returns true, because messages can be read from the device.
	 */
	@Override
	public boolean supportReadMessage() {
		return true;
	}

	/**
	 * Returns true, because messages can be deleted from the device.
	 */
	@Override
	public boolean supportDeleteMessage() {
		return true;
	}


	/**
	 * Returns quietly if already connected. Otherwise builds a fresh connector from the init
	 * properties, identifies the device and sets up the modem. The port is closed again if either
	 * of the last two steps fails, and the connected state is set only after all of them succeed.
	 */
	@Override
	public void connect() throws MessageException {
		checkInitialized();

		if (isConnected()){
			log.setFatal("connect(): Already connected...");
			return;
	    }
    
		try{
			gsmConnector = createConnector(config);
		
			gsmConnector.connect();

		} catch (Exception ex) {
			// Connector creation or opening failures are wrapped as gsm.connect.failed with the
			// cause attached.
			throw new MessageException(messages.getFormatted("gsm.connect.failed", ex.getMessage()), ex);
		}

	
		// Identification must run before initModem because it sends ATZ and ATE0; a reset after
		// setup would discard the settings initModem makes.
		try{
			identifyDevice();
		}catch (MessageException ex){
			gsmConnector.disconnect();
			throw ex;
		}catch (Exception ex2){
			gsmConnector.disconnect();
			// Non-MessageException failures are rethrown carrying only their message text.
			throw new MessageException(ex2.getMessage());
		}
	
		try{
			initModem();
		}catch (MessageException ex){
			// The port is closed again, as after a failed identification.
			gsmConnector.disconnect();
			throw ex;
		}
	
		// isConnected stays false until here, while gsmConnector is already usable for the setup
		// commands above.
		super.connect();
	}

	/**
	 * Goes ahead even when not connected, only logging it. Receiving is stopped first, so NMI is
	 * switched off and the readers are told to stop while the connector is still open. Connector
	 * errors, including a missing connector, are only logged, and the connector reference is
	 * dropped in every case.
	 */
	@Override
	public void disconnect() throws MessageException {
		checkInitialized();

		if(!isConnected()) {
			log.setFatal("disconnect(): Not connected to device...");
		}

		if(isReceiving()) {
			stopReceiving();
		}
	
		// Disconnect
		try {
			gsmConnector.disconnect();
		} catch(Exception ex) {
			log.setFatal("Connector.disconnect() threw " + ex.getMessage());
			System.out.println(ex);
		}
	
		this.gsmConnector = null;
	
		super.disconnect();
	}

	
	/**
	 * The superclass init runs first; the properties are kept for connect, createConnector and
	 * initModem.
	 */
	@Override
	public void init(Properties props) throws MessageException {
		
		super.init(props);
		this.config = props;
        
        LicenseVerify.validateFiveUsers(props);
        license = LicenseVerify.validateLicense("cconnect", "1.2", props);
        // Hours are turned into whole days by integer division: 47 hours prints 1 day.
        System.out.println("Your trial license will expire in " + (license.getHoursLeft()/24) + " days");        
        // Shares the validated license with TPDU through its static field.
        TPDU.license = license;
		// get PIN / PUK from properties for later use
		try {
			// Values are trimmed by setPin/setPuk; an absent key leaves the earlier value in
			// place.
			String pin = props.getProperty(CONFIG_PIN);

			if(pin != null) {
				log.setInfo("init(): Setting PIN code for later use");
				this.setPin(pin);
			}

			String puk = props.getProperty(CONFIG_PUK);

			if(puk != null) {
				log.setInfo("init(): Setting PUK code for later use");
				this.setPuk(puk);
			}
			
			// initialisation time
			try{
				// An unparsable value is ignored and leaves initTimeSeconds unchanged.
				initTimeSeconds = Integer.parseInt(props.getProperty(CONFIG_GSM_INITTIME,"1"));
			} catch (Exception ex){}		
			
			log.setInfo(("init(): " + CONFIG_GSM_INITTIME + "=" + initTimeSeconds));

			String strTmp = props.getProperty(CONFIG_GSM_WAITFORNET, "false");
			// Only "true", in any case, yields true; any other text means no waiting.
			waitForNetwork = Boolean.valueOf(strTmp);

			log.setInfo(("init(): " + CONFIG_GSM_WAITFORNET + "=" + waitForNetwork));
			
		} catch(Exception ex) {
			throw new MessageException( "init() failed: " + ex.getMessage(), ex );
		}
		
		// Initialisation is marked as done only after the event dispatcher has started.
		startDispatcher();
		// Once set, connect and the other public operations pass checkInitialized.
		setInitialized(true);
	}


	/**
	 * Disconnects, which also stops receiving, then clears the queue, sets stopped and stops the
	 * dispatcher. If a step throws, the later steps are skipped and the exception is only logged.
	 */
	@Override
	public void destroy() {
		try{
			System.out.println("Port Connected: " + this.isConnected());
			this.disconnect();
			receiveQueue.clear();
			stopped = true;
			dispatcher.setRunning(false);

		} catch (Exception ex) {
			log.setWarning("Unhandled exception in destroy()", ex);
		}
	}

	/**
	 * Returns the two numbers of the +CSQ reply, e.g. "+CSQ: 17,99" becomes {17, 99}. An error
	 * reply or any failure leaves zeros, and if only the second number fails to parse the result
	 * is {17, 0}.
	 */
	public int[] getSignalQuality(){
	    int[] result = new int[2];
	 
	    Response reply = null;
	    
	    try{
			  synchronized (lock){
				  DefaultImpl request = new DefaultImpl("AT+CSQ");
				  DefaultIntf x = gsmConnector.send(request);
				  reply = new Response(x.getByteArray());
			  }

				if(!reply.blnError && reply.strResponse.startsWith("+CSQ:")) {
					// substring(5) drops the "+CSQ:" prefix; trim removes the space before the
					// first number.
					StringTokenizer st = new StringTokenizer(reply.strResponse.substring(5), ",");
		
					result[0] = Integer.parseInt( st.nextToken().trim() );
					result[1] = Integer.parseInt( st.nextToken().trim() );
				}

		} catch(Exception ex) {
			log.setWarning("getSignalQuality() failed", ex);
		}
	    
	    return result;
	  }

	/**
	 * Set by identifyDevice; null until a connect has identified the device, and unchanged if the
	 * query failed.
	 */
	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * @return whether the SIM card is unlocked.
	 */
	protected boolean probeConnection() {
		if (!isConnected()) return false;
	 
	    synchronized (lock){
	    	try{
	    		DefaultImpl request = new DefaultImpl("AT+CPIN?");
	    		DefaultIntf x = gsmConnector.send(request);
	    		  
	    		Response result = new Response(x.getByteArray());

				if (result.blnError){
					return false;
				}
    
				if (result.strResponse != null && result.strResponse.indexOf("SIM PIN") > -1){
					return false;
				}

				if (result.strResponse != null && result.strResponse.indexOf("SIM PUK") > -1){
					return false;
				}
			} catch (Exception e){
				log.setFatal("ping() failed: " + e);
				return false;
			} 

			return true;
	    }
	}

	//---- PRIVATE METHODS ---------------------------------------------------------

	/**
	 * Tests if the device is reachable  and fetches some information from the device
	 */
	private void identifyDevice() throws IOException, TimeOutException, MessageException {
		int retries = 3;
		boolean reachable = false;
		DefaultImpl request = null;
		DefaultIntf reply = null;

		// try to reach device
		for(int idx = 0; idx < retries; ++idx) {
			try{
				log.setDebug("checking device (try " + idx + ")");

				request = new DefaultImpl("AT");
				reply = gsmConnector.send(request);

				Response atReply = new Response(reply.getByteArray());

				if(!atReply.blnError) {
					reachable = true;
					break;
				}
				
			} catch (Exception ex){
				log.setFatal("Error while checking if device responds to AT command. Retrying after 200ms...");
				
				try{ 
					Thread.sleep(200);
				} catch (InterruptedException exx){}
			}
		}

		// not reached? The give up
		if(!reachable) {
			log.setFatal("checkDevice(): no reply from GSM device");
			throw new IOException("No reply from GSM device!");	 
		}

		// device reachable, reset for initialization
		request = new DefaultImpl("ATZ");
		reply = gsmConnector.send(request);

		// turn off echo
		request = new DefaultImpl("ATE0");
		reply = gsmConnector.send(request);

		Response response = null;

		// -------- ask for device info -----------
		try{
			request = new DefaultImpl("AT+CGMI");
			reply = gsmConnector.send(request);

			response = new Response(reply.getByteArray());

			if(!response.blnError) {
				this.manufacturer = response.strResponse;
			}
	    
        	log.setInfo("GSM Device Manufacturer: " + this.manufacturer);
        		
		} catch (Exception e) {/* Not supported ... */ }


		try{
			request = new DefaultImpl("AT+CGMM");
			reply = gsmConnector.send(request);

			response = new Response(reply.getByteArray());

			if(!response.blnError) {
				this.model = response.strResponse;
			}
	    
        	log.setInfo("GSM Device Model: " + this.model);
        		
		} catch (Exception e) {/* Not supported ... */ }

		try{
			request = new DefaultImpl("AT+CGMR");
			reply = gsmConnector.send(request);

			response = new Response(reply.getByteArray());

			if(!response.blnError) {
				this.revision = response.strResponse;
			}
	    
        	log.setInfo("GSM Device Revision: " + this.revision);
        		
		} catch (Exception e) {/* Not supported ... */ }

	}

	/**
	 * Runs during connect while the device is open but not yet marked connected. Every failure,
	 * including the MessageException for missing PDU support, is rewrapped below with the "Unable
	 * to initialize GSM device" prefix.
	 */
	private void initModem() throws MessageException {
		try{
			// check if PIN or PUK needs to be entered
			log.setDebug("init(): Checking if PIN/PUK has to be entered...");

			long initStarted = System.currentTimeMillis();
			Response modemReply = sendToModem("AT+CPIN?");

			// An error reply to AT+CPIN? is taken to mean no PIN or PUK is needed.
			if(!modemReply.blnError) {
				if(modemReply.strResponse != null && modemReply.strResponse.indexOf("SIM PIN") > -1) {
					log.setDebug("init(): Entering PIN code");
					DefaultImpl request = new DefaultImpl("AT+CPIN=" + this.getPin());
			  
					// The device gets initTimeSeconds*1000 ms to accept the PIN, e.g. 1000 ms with
					// the default.
					DefaultIntf reply = gsmConnector.sendRequest(request, true , initTimeSeconds * 1000);
		  
					modemReply = new Response(reply.getByteArray());

				} else if(modemReply.strResponse != null && modemReply.strResponse.indexOf("SIM PUK") > -1) {
					log.setDebug("init(): Entering PUK code");
					// The PUK form also sends the configured PIN as the new PIN.
					DefaultImpl request = new DefaultImpl("AT+CPIN=" + this.getPuk() + "," + this.getPin());
					DefaultIntf reply = gsmConnector.sendRequest(request, true, initTimeSeconds * 1000);
		  
					modemReply = new Response(reply.getByteArray());
				}

				// If neither PIN nor PUK was requested (e.g. READY), modemReply is still the
				// successful query reply and this check passes.
				if(modemReply.blnError) {
					throw new IOException("PIN / PUK rejected by Device");
				}
			} else {
				log.setDebug("init(): No PIN/PUK needed...");
			}

			// check if device supports SMS
			boolean sms = false;

			log.setDebug("init(): Checking for SMS capabilities...");

			initStarted = System.currentTimeMillis();

			// try to get SMS capability 
			while(initStarted + ( initTimeSeconds * 1000 ) > System.currentTimeMillis() ) {
				modemReply = sendToModem("AT+CSMS?");

				if(modemReply.blnError) {
					try{
						Thread.sleep(1000);
					} catch (Exception ex){}
				
				} else {
					log.setInfo("GSM device supports sending SMS");
					sms = true;
					break;
				}
			}

			if(!sms) {
				String strError = "Modem seems not to support SMS operations! Hint: Increasing the '" + CONFIG_GSM_INITTIME + "' configuration parameter (currently set to " + initTimeSeconds + " secs) might help...";

				log.setWarning( strError );

				throw new IOException( strError );
			}

			// check registering with network
			if(waitForNetwork) {
				boolean ready = false;
				
				log.setInfo("init(): Waiting for network registration...");
				
				initStarted = System.currentTimeMillis();
				
				// Same timing as the SMS check. If the device cannot be queried, the
				// UnsupportedOperationException ends the wait at once as an IOException.
				while(initStarted + ( initTimeSeconds * 1000 ) > System.currentTimeMillis() ) {
					try {
						if(isRegisteredToNetwork()) {
							ready = true;
							log.setInfo("Device registered to network");
							break;
						} else {
							log.setDebug("Device (not yet) registered to network");
							
							try{
								Thread.sleep(1000);
							} catch (Exception ex){}
						}
					} catch(UnsupportedOperationException ex) {
						throw new IOException( "The device does not support querying network registration" );
					}
				}

				if(!ready) {
					throw new IOException( "The device is not registered with the GSM network" );
				}
			}
			
			// A configured storage skips detectStorage, so storageSize keeps its current value (10
			// unless an earlier connect detected another).
			if (config.getProperty(CONFIG_GSM_STORAGE) != null){
				// storage in properties?
				storage = config.getProperty(CONFIG_GSM_STORAGE);
				
				log.setInfo("Prefered storage according to the init properties is '" + storage + "'");
			
			}else{
				// get storage from gsm device
				storage = detectStorage();
			}
			
			if(log.isInfo()) {
				log.setInfo( "Using prefered storage '" + storage + "'. (size=" + storageSize + ")");
			}

			log.setDebug("Setting prefered storage for reading and deleting messages...");
			
			modemReply = sendToModem("AT+CPMS=" + storage);

			// Failure to select storage is only logged; setup continues with whatever memory the
			// device already uses.
			if(modemReply.blnError) {
				// we are not sure if the device made the selection - we continue and hope phone is set up correctly...
				log.setFatal("Unable to set prefered storage (" + storage + "). Using phone setting.");
			}
			
		
			String pollInt;

			// NMI is assumed until a positive sms.receive.poll_interval is found. The default "0"
			// keeps NMI; "1000" selects polling every 1000 ms, "50" polling every 200 ms, and
			// unparsable text is logged and keeps NMI.
			this.nmiSupported = true; // optism :-)

			if((pollInt = config.getProperty(CONFIG_POLL_INTERVAL, "0")) != null) {
				try{
					int tmp = Integer.parseInt( pollInt );
	
					if(tmp > 0) {
						log.setInfo("Poll Intervall according to init properties: " + tmp);
						this.setPollInterval(tmp);
						this.nmiSupported = false;
					}
				} catch(Exception ex) {
					log.setWarning("Unhandled exception while setting poll interval", ex);
				}
			}

			if(nmiSupported) {
				log.setInfo("Fetching NMI capabilities");
				modemReply = sendToModem("AT+CNMI=?");

				if(!modemReply.blnError) {
					// CNMI interprets the capability reply and supplies the on and off commands
					// used by start/stopReceiving.
					this.nmi = new CNMI(modemReply.strResponse);
				} else {
					log.setFatal("Device does not support NMI!");
				}
			}
	    
			// Indications stay off during setup; startReceiving switches them on once the queue
			// and reader are ready.
			if(nmi != null) {
				log.setInfo("Turning off New Message Indication (NMI)");
				modemReply = sendToModem(nmi.getOffCommand());

				if(modemReply.blnError) {
					log.setFatal("Unable to turn off NMI...");
				}
			}

			// get and set new message indication mode to use (if supported)
			String nmiMode = config.getProperty(CONFIG_GSM_NMI_MODE);
	
			// A configured NMI mode is stored on the CNMI object as its cached command; it is
			// ignored when no CNMI is available.
			if(nmiMode != null && nmi != null ) {
				log.setInfo("NMI mode to use according to init properties: " + nmiMode);
				nmi.cachedCommand = nmiMode;
			}

			// enable PDU
			log.setInfo("Setting message format to PDU mode");

			// PDU format (mode 0) is required because sending and parsing work on PDU strings, so
			// a failure here aborts connect.
			modemReply = sendToModem( "AT+CMGF=0" );

			if(modemReply.blnError) {
				log.setWarning("GSM Device doesn't support PDU mode!");
				throw new MessageException(messages.getProperty("gsm.no.pdu"));
			}

			// more messages to be sent?
			try{
				log.setDebug("Trying to enable more messages to send (MMS) flag...");

				// Asks the device to keep the link open between consecutive sends; the reply is
				// not checked and only exceptions are logged.
				sendToModem( "AT+CMMS=2" );
			} catch (Exception ex){
				log.setFatal("Unable to set more messages to send flag (Not supported by GSM device?).");
			}
			
		} catch(Exception ex) {
			log.setWarning("Unable to initialize GSM device", ex);
			throw new MessageException("Unable to initialize GSM device: " + ex.getMessage(), ex);
		}
	}

	private int getPollInterval() {
		return this.pollInterval;
	}

	/**
	 * Clamps to MIN_POLL_INTERVAL: 50 becomes 200, while 1000 stays 1000.
	 */
	private void setPollInterval( int in_iPollInterval ) {
		if(in_iPollInterval < MIN_POLL_INTERVAL) {
			this.pollInterval = MIN_POLL_INTERVAL;
		} else {
			this.pollInterval = in_iPollInterval;
		}
	}

	/**
	 * Expects a non-null value; init only calls it when the property exists.
	 */
	private void setPin( String in_strPin ) {
		this.pin = in_strPin.trim();
	}

	private void setPuk( String in_strPuk ) {
		this.puk = in_strPuk.trim();
	}

	/**
	 * Uses the configured class name or the serial default; the aliases "IP" and "SERIAL" map to
	 * the TCP and serial connectors. The class needs a public no-argument constructor. The
	 * connector gets the full configuration and the shared receive queue. A class that is not a
	 * GsmConnector returns null, which makes connect fail with gsm.connect.failed when it calls
	 * connect on it.
	 */
	private GsmConnector createConnector(Properties in_configProps) throws Exception {
		String strConnClassName = in_configProps.getProperty(GSMService.CONFIG_GSM_CONNECTOR);

		if(strConnClassName == null) {
			strConnClassName = defaultConnectorClassName;
		}

		log.setInfo("createConnector(): connector type is " + strConnClassName);

		if("IP".equals( strConnClassName)) {
			strConnClassName = "com.elviren.sms.TcpGsmConnector";
		} else if("SERIAL".equals(strConnClassName)) {
			strConnClassName = "com.elviren.sms.SerialGsmConnector";
		}

		Class clsConnector = Class.forName(strConnClassName);
		Object objConnector = clsConnector.newInstance();

		if(objConnector instanceof GsmConnector) {
			GsmConnector connector = (GsmConnector) objConnector;

			connector.init(in_configProps);

			connector.setReceiveQueue(receiveQueue);

			return connector;
		}

		log.setFatal("createConnector(): specified connector (" + strConnClassName + ") is not a GsmConnector!");

		return null;
	}

	private String getPin() {
		return this.pin;
	}

	private String getPuk() {
		return this.puk;
	}

	/**
	 * Returns if already receiving. Under lock it auto-connects if allowed, then requires a
	 * connection and delivers stored unread messages first. It then clears stopped, reopens the
	 * queue and starts an NMI-driven or polling reader. The superclass marks receiving only after
	 * all of this.
	 */
	@Override
	public void startReceiving() throws IOException, IllegalStateException {
		if(isReceiving()) {
			log.setFatal("startReceiving(): Already in receiving mode");
			return;
		}

		synchronized(lock){
			// auto connect if necessary
			if(this.autoConnect() && !this.isConnected()) {
				try{
					log.setInfo("startReceiving(): autoConnecting to device...");

					this.connect();
					
				} catch (Exception ex){
					log.setWarning("startReceiving(): autoConnect failed", ex);
					// A connect failure reaches the caller as an IOException carrying only the
					// message text.
					throw new IOException(ex.getMessage());
				}
			}
			
			// not connected? Throw error
			if(!isConnected()) {
				throw new IllegalStateException("Device not yet connected.");
			}

			// retrieve unread messages first 
			try{
				Message[] unread = this.fetchUnreadMessages();

				// fetchUnreadMessages has already deleted these from the device, so with no
				// listeners they are not broadcast anywhere.
				if(unread != null && eventListeners.size() > 0) {
					log.setInfo( "Broadcasting " + unread.length + " unread messages to " + eventListeners.size() + " registered listeners" );

					for(int idx = 0; idx < unread.length; ++idx) {
						try {
							// Status reports are reported as STATUS_RECEIVED, and all others as
							// MESSAGE_RECEIVED.
							if (unread[idx].getType() != Message.MT_STATUS){
								logEvent(new MessageEvent(MessageEvent.MESSAGE_RECEIVED, unread[idx], this));
							}else{
								logEvent(new MessageEvent(MessageEvent.STATUS_RECEIVED, unread[idx], this));
							}
						} catch(Exception ex) {
							log.setWarning( "Exception occured while broadcasting unread message", ex );
						}
					}
				}
			} catch(Exception ex) {
				log.setWarning( "Uncaught exception while getting unread messages", ex );
			}

			// enable receiving of messages
			this.stopped = false;

			log.setDebug("Starting readerQueue...");

			// Counterpart of setDeleteMode in stopReceiving.
			this.receiveQueue.setAddMode();

			if(nmiSupported) {
				try{
					if(nmi != null) {
						String nmiCommand = nmi.getOnCommand();

						if(log.isDebug()) {
							log.setDebug("startReceiving(): Setting CNMI mode to: " + nmiCommand);
						}

						// Switches indication on; on an error reply the reader falls back to
						// polling, and the warning also notes whether CNMI reports status
						// indications as unsupported.
						Response modemReply = sendToModem( nmiCommand );

						if(modemReply.blnError) {
							// Error occured. Unable to set CNMI mode. We try to switch to polling if possible
						
							StringBuffer buf = new StringBuffer(80);
					
							buf.append("WARNING: Unable to set new message indication (");
							buf.append(nmiCommand).append(").");
	
							if(!nmi.isStatusEnabled()) {
								buf.append(" Device does not support indicating status reports!");
							}
	
							buf.append(" Falling back to POLL mode.");

							String strHint = buf.toString();

							log.setFatal( strHint );
							System.err.println(strHint);
						

							// start polling for messages	
							startPollingReader();
						
						} else {
							// NMI mode was set correctly, start MessageReader
							startMessageReader();
						}
					} else {
						// NMI capabilities unavailable, poll instead
						startPollingReader();
					}
				} catch(Exception ex) {
					String strHint = "ERROR: Unable to set correct NMI mode. Starting to receive messages in POLL mode";
					log.setWarning(strHint, ex);
					System.err.println(strHint);

					startPollingReader();
				}
			} else {
				// no new message indication use polling
				log.setInfo("Device does not support new message indication (NMI). Polling for incoming messages...");

				startPollingReader();
			}

			super.startReceiving();
		}
	}

	/**
	 * Sets stopped so both reader loops end after their current pass, puts the queue into delete
	 * mode, and turns NMI off when it was in use. An error while switching NMI off is only logged.
	 */
	@Override
	public void stopReceiving() {
		if(!isReceiving()) {
			log.setFatal("stopReceiving(): Receiving has already been stopped...");
			return;
		}

		synchronized(lock){
			
				this.stopped = true;
		
				log.setInfo("stopReceiving(): Stopping readerQueue.");
		
				this.receiveQueue.setDeleteMode();

				if(this.nmiSupported && nmi != null) {
					try{
						String offCommand = nmi.getOffCommand();
				
						log.setDebug("stopReceiving(): Disabling new message indication (" + offCommand + ")");
			
						sendToModem( offCommand );
					} catch(Exception ex) {
						log.setWarning("Unhandled exception while setting NMI mode", ex);
					}
				}
			
				super.stopReceiving();
		}
	}

    /**
     * Needs a recipient. Under lock it sends each part of a SmartMessage, or the single PDU of a
     * plain message, retrying each once. A part that fails twice aborts the rest, while earlier
     * parts have already gone out. The id is then taken from the last reply and MESSAGE_SENT is
     * fired. IOException and timeouts become MessageException with a generic text, and other
     * MessageExceptions pass through unchanged.
     */
    private void transmit(Message in_message) throws MessageException {
		try{
			//converts message and sends it to the recepient
			String recipient = in_message.getRecipient();

			if(recipient == null) {
				throw new MessageException("Recipient may not be null!");
			}

			Response result = null;

			synchronized(lock){
				if(in_message instanceof SmartMessage) {
					// We should send a smart message
					SmartMessage smsm = (SmartMessage) in_message;
		  
					Enumeration en = smsm.messages();

					while(en.hasMoreElements()) {
						SmsMessage smsPart = (SmsMessage) en.nextElement();
		    
						String pdu = GsmHelper.messageToTpdu( smsPart );
		    
						// The retry passes true so sendPdu waits 2 s between the length command
						// and the PDU.
						result = sendPdu(pdu, false);
		    
						if(result.blnError) {
							log.setFatal("sendMsg(): sending failed at first try, retring it once more");

							result = sendPdu(pdu, true);

							if(result.blnError) {
								log.setWarning("sendMsg(): re-sending failed also. Giving up!");

								throw new MessageException("Send failed: " + result.strResponse);
							}
						}
					}
				} else {
					String pdu = GsmHelper.messageToTpdu( in_message );

					System.out.println(pdu);

					// Normal Message
					result = sendPdu( pdu, false );

					if(result.blnError) {
						log.setFatal("sendMsg(): sending failed at first try, retrying it once more");

						result = sendPdu(pdu, true);

						if(result.blnError) {
							log.setWarning("sendMsg(): re-sending failed also. Giving up!");
							throw new MessageException("Send failed: " + result.strResponse);
						}
					}
				}

				// extract and set message number and timestamp
				applyMessageId(in_message, result);
		
				// The sent event fires only after every part was accepted.
				logEvent(new MessageEvent(MessageEvent.MESSAGE_SENT, in_message, this));
			}
		} catch(IOException ex) {
			log.setWarning("IOException while sending message", ex);
			throw new MessageException("Send failed!");
		} catch(TimeOutException timeout) {
			log.setWarning("TimedOutException while sending message");
			throw new MessageException("Timeout waiting for reply!");
		}
    }

    /**
     * Sends one PDU with AT+CMGS and returns the device's final reply. Callers test blnError to
     * detect failure.
     */
    private Response sendPdu( String in_pdu, boolean in_retry ) throws IOException, TimeOutException, MessageException {
		int len = (in_pdu.length() / 2) - 1;

		if(log.isDebug()) {
			log.setDebug("Sending via PDU (len: " + len + ", msg='" + in_pdu + "')");
		}

		// send len
		String message = "AT+CMGS=" + len;

		sendToModem( message );

		if(in_retry) {
			try{
				Thread.sleep(2000);
			} catch (Exception ex){}
		}
		
		// PDU is terminated with Ctrl-Z
		DefaultImpl request = new DefaultImpl(in_pdu + (char) 26);

		// Waits up to 60 s for the final reply to the submitted PDU.
		DefaultIntf reply = gsmConnector.sendRequest(request, true, 60000);

		return new Response(reply.getByteArray());
    }

    /**
     * Takes the text after ": " as a numeric id, e.g. "+CMGS: 45" becomes 45, and stamps the
     * current time. If parsing fails it logs and leaves the id and timestamp unchanged.
     */
    private void applyMessageId(Message in_message, Response in_response) {
		// try to extract message number
		if(in_response.blnError) {
			log.setFatal( "No message ID from GSM device" );
		} else {
			String messageId = in_response.strResponse;

			try{
				messageId = messageId.substring( messageId.indexOf(":") + 2 , messageId.length() );

				in_message.setMessageId(Long.parseLong(messageId));
				in_message.setTimestamp(new Date());

				if(log.isInfo()) {
					log.setInfo("setMessageId(): extracted ID =" + in_message.getMessageId());
				}
			} catch( Exception ex ) {
				log.setWarning("setMessageId(): Exception while trying to extract message id", ex);
			}
		}
    }

    /**
     * Each call starts a new thread that runs until stopped is set. It is a daemon so it never
     * keeps the JVM alive, and it runs one priority below the caller.
     */
    private void startPollingReader() {
		log.setInfo( "receiveSMS(): Starting new Receiver thread" );

		Thread t = new Thread( new MessageReaderPolling() );
		t.setPriority( Thread.currentThread().getPriority() - 1);
		t.setDaemon(true);
		t.setName("GsmSmsService-MessageReaderPolling");
		t.start();
    }

    /**
     * Takes the next item the connector pushed into the receive queue.
     */
    private Object nextQueued() throws InterruptedException {
		return receiveQueue.pop();
    }


    /**
     * Finds the first "+CM" header (or offset 2 when there is none) and takes the PDU between the
     * next ';' and the following one: "+CMT: ,24;PDU;OK" yields "PDU". With no ';' after that
     * point the whole reply goes to the parser. Returns null for a null or error reply, and also
     * when parsing fails (logged).
     */
    Message decodeReply(Response in_reply) {
		Message msg = null;

		if(in_reply != null && !in_reply.blnError) {

			if(debugLevel > 1) {
				System.out.println( "reply message is " + in_reply.strResponse );
			}

			int idx = in_reply.strResponse.indexOf("+CM");

			if(idx == -1) {
				idx = 2;    // response type unknown
			}

			idx = in_reply.strResponse.indexOf(';', idx);

			String strMessage = in_reply.strResponse.substring(idx+1);

			idx = strMessage.indexOf( ';' );

			if(idx > 0) {
				strMessage = strMessage.substring(0, idx);
			}

			if(debugLevel > 1) {
				System.out.println( "message text is " + strMessage );
			}

			try{
				msg = GsmHelper.parseMessage(strMessage);
			} catch (Exception ex){
				log.setWarning("Unhandled exception in decodeMessage()",ex);
			}

			if(debugLevel > 1) {
				System.out.println( "message from " + msg.getSender() + " text=" + msg.getMessage());
			}
		}

		return msg;
    }

    /**
     * Same thread setup as the polling reader, but this thread consumes the receive queue filled
     * through NMI.
     */
    private void startMessageReader() {
			log.setInfo("readSMS(): Starting new MessageReader()");
			
			Thread t = new Thread(new MessageReader());
			t.setDaemon(true);			
			t.setName("GsmSmsService-MessageReader");
			t.setPriority(Thread.currentThread().getPriority() - 1);
			t.start();
		
    }

	/**
	 * Sends AT+CMGL=0 under lock; the reply tokens alternate header and PDU when split on ';'.
	 * Each header with a comma and a following PDU is parsed, collected and then deleted with
	 * AT+CMGD, whose reply is not checked. Returns null instead of an empty array when nothing was
	 * read.
	 */
	private Message[] fetchUnreadMessages() throws MessageException {
		Message[] vct_result = null;
	
		Vector vct_temp = new Vector();

		synchronized(lock){
			try{
				// AT+CMGL=<stat>
				DefaultImpl request = new DefaultImpl("AT+CMGL=0");	// 0=list unread messages in PDU format
				DefaultIntf datagram = gsmConnector.send(request);
	    
				CmgrResponse reply = new CmgrResponse(datagram.getByteArray());
	  
				if(reply != null && !reply.blnError) {
					StringTokenizer st = new StringTokenizer(reply.strResponse, ";");
					String cmtiResponse;
					int idx;

					while(st.hasMoreTokens()) {
						cmtiResponse = st.nextToken();

						if(log.isDebug()) {
							log.setDebug("getUnreadMessages(): unread message ->" + ProtocolController.formatString(cmtiResponse) );
						}

						// Tokens without a comma, such as a trailing "OK", are skipped; this only
						// works because the following token is then tried as a header.
						idx = cmtiResponse.indexOf(",");

						if(idx > -1) {
							// Skips the 7-character "+CMGL: " prefix: "+CMGL: 3,0,,24" gives index
							// "3".
							String strMsgIndex = cmtiResponse.substring(7,idx).trim();

							if(log.isInfo()) {
								log.setInfo("getUnreadMessages(): receiving PDU messasge from index " + strMsgIndex);
							}
		    
							idx = cmtiResponse.indexOf(";", 2);

							String pdu = null;

							// read PDU
							if(st.hasMoreTokens()) {
								pdu = st.nextToken();

								if(log.isDebug()) {
									log.setDebug("getUnreadMessages(): PDU string is " + pdu);
								}

								Message msg;
								try{
									msg = GsmHelper.parseMessage( pdu );
								} catch (TPDU.ParseException pex) {
									// An unparsable message stays on the device, and the messages
									// read so far are still returned.
									log.setWarning("getUnreadMessages(): unable to parse message at position " + strMsgIndex, pex);
									continue;
								}
		    
								vct_temp.addElement(msg);
			    
								try{
									if(log.isInfo()) {
										log.setInfo("getUnreadMessages(): deleting message at position " + strMsgIndex);
									}

									sendToModem( "AT+CMGD=" + strMsgIndex );
				    
									// TODO handle reply
								} catch (Exception ex2) {
									log.setWarning("Unhandled exception while sending AT+CMGD", ex2);
								} 
							} else {
								// A header with no PDU after it ends the listing.
								break;
							}
						}
					}
				}
		  
			} catch (MessageException mex){
				throw mex;
			} catch (Exception ex) {
				// Failures other than MessageException, including an unparsable index, are wrapped
				// and end the whole fetch.
				throw new MessageException("getUnreadMessages() failed. " + ex.getMessage(), ex);
			}
        
			// convert into array
			if(vct_temp.size() > 0) {
				vct_result = new Message[vct_temp.size()];

				vct_temp.copyInto(vct_result);
			}
		}

		return vct_result;
    }

	/**
	 * Parses options, loads an optional properties file and initializes the service. It then
	 * either lists stored messages and exits, or sends one message, prompting on stdin for a
	 * missing recipient or text. -V and -h print and exit as soon as they are parsed.
	 */
	public static void main(String args[]) {
		Properties config = null;
		String propName = null;

		boolean readMobile = false;

		String message = null;
		String recipient = null;

		GSMService gsmService = null;
		boolean verbose = false;
		boolean autoReceive = false;
		boolean statusReport = false;

		BufferedReader in = new BufferedReader( new InputStreamReader(System.in) );

		// In the option string a letter followed by ':' takes an argument, so -c, -n and -m expect
		// a value.
		OptionParser o = new OptionParser("sms", args, "c:vVhrn:am:s");

		int option;

		// Parse C/L
		while((option = o.nextOption()) != -1) {
			switch(option) {
				case 'V':   // version
					System.out.println("SMSConnect(c) 2000-2002 by Example Corp");
					System.exit(0);
					break;

				case 'a':   // receive
					log.setInfo( "main(): startAutoReceive" );
					autoReceive = true;
					break;

				case 'c':
					propName = o.getOptionArgument();
					break;

				case 'h':   // help
					System.out.println(showUsage());
					System.exit(0);
					break;

				case 'r':   // read sms from mobile
					readMobile = true;
					break;

				case 's':   // statusReport
					statusReport = true;
					break;

				case 'n':   // number
					recipient = o.getOptionArgument();
					break;

				case 'm':   // message
					message = o.getOptionArgument();
					break;

				case 'v':   // verbose
					verbose = true;
					break;

				default :
					// Unhandled option
					System.err.println(showUsage());
					System.exit(1);
					break;
			}
		}

		if(propName != null) {
			config = new Properties();

			if(verbose) {
				System.out.println("Reading configuration...");
			}

			try{
				FileInputStream configInput = new FileInputStream(propName);

				config.load(configInput);

				configInput.close();
			} catch (Exception ex) {
				System.err.println("Error loading configuration from '" + propName + "': " + ex.getMessage());
				System.exit(1);
			}
		}

		try{
			// create new instance
			gsmService = new GSMService();
			
			if(verbose) {
				System.out.println("Initializing GSM Device...");
			}

			if(config != null) {
				gsmService.init(config);
			} else {
				// Without -c, the superclass's no-argument init supplies the configuration.
				gsmService.init();
			}
		} catch(Exception ex) {
			System.err.println("Error creating SMS Service: " + ex.getMessage());
			System.exit(1);
		}

		// add auto receive listener
		if(autoReceive) {
			log.setInfo( "main(): Adding Message Event Listener" );

			if(verbose) {
				System.out.println("Starting to receive messages...");
			}

			// Registering a listener starts receiving, which auto-connects and delivers stored
			// unread messages right away.
			gsmService.addMessageEventListener(new MessageEventListener()  {
					public void handleMessageEvent(MessageEvent me) {
						System.out.println( ">> MessageEvent: " + me.toString() + " <<" );

						if(me.getMessage() != null) {
							System.out.println( ">>   Message: " + me.getMessage() + " <<" );
						}
					}
				}
			);
		}

		// read messages if given
		if(readMobile) {
			try{
				Vector v = gsmService.getMessages(false);
				Message msg = null;

				for(Enumeration e = v.elements(); e.hasMoreElements(); ) {
					msg = (Message)e.nextElement();

					System.out.println("message " + msg.getMessageId() + " from " + msg.getSender() + " text: " + msg.getMessage());
				}

				// Listing ends the program, so -r never sends a message.
				gsmService.destroy();

				System.exit(0);
			} catch( Exception ex ) {
				System.err.println("Exception while getting stored messages: " + ex);

				System.exit(1);
			}
		}

		// get message / recipient if needed
		
		
			if(recipient == null) {
				System.out.print("Recipient: ");

				try{
					recipient = in.readLine();
				} catch (IOException ex1){}
			}

			if(message == null) {
				System.out.print("Message: ");

				try{
					message = in.readLine();
				} catch (IOException ex1){}
			}

			// readLine returns null at the end of stdin, which ends the program with exit code 1.
			if(message == null || recipient == null ) {
				System.err.println("Both number and message have to be specified!");
				System.exit(1);
			}

			// send message
			SmsMessage msg = new SmsMessage(gsmService);
			
			// Sends the message once, then pauses 5 s when autoReceive is set.
			msg.setRecipient(recipient);
			msg.setMessage(message);

			if(statusReport) {
				msg.requestStatusReport(true);
			}

			try{
				if(verbose) {
					System.out.print("Sending message to " + recipient + "...");
				}

				gsmService.sendMessage(msg);

				if(verbose) {
					System.out.print("Message Sent");
				}

				if(autoReceive) {
					System.out.println("Hit <CTRL-C> to abort...");

					// wait a moment, so the user has a chance to watch
					try{ 
						// Gives incoming events 5 s to arrive before destroy shuts down the daemon
						// reader threads.
						Thread.sleep(5000); 
					} catch (Exception ex){}
				}

			} catch(MessageException ex) {
				System.err.println("Send failed: " + ex.getMessage());
				System.exit(1);
			}
			gsmService.destroy();
	}

	private static String showUsage() {
		return
			"Usage: SMSService [-c cfg] [-aVhgrvnms] [-n number] [-m msg]\n"  +
			"  Options:\n" +
			"    -a wait for incoming messages (start receiving)\n" +
			"    -c use specified config file\n" +
			"    -V display version information\n" +
			"    -h display this help message\n" +
			"    -r read and display all messages stored on device\n" +
			"    -v verbose messages\n" +
			"    -n phone number\n" +
			"    -m message to send\n" +
			"    -s request status report";
	}

	/**
	 * Reads the first character after the first comma of the +CREG reply: "+CREG: 0,1" and "+CREG:
	 * 2,5,..." give 1 and 5, which count as registered, while any other digit does not. A reply
	 * without a comma makes the read start at "+", fail to parse, and return false. An error reply
	 * or any other failure throws UnsupportedOperationException instead.
	 */
	private boolean isRegisteredToNetwork() throws UnsupportedOperationException {
	    Response reply = null;
		
	    try{
			reply = sendToModem("AT+CREG?");
			
			if(!reply.blnError) {
				int iStatus = -99;

				try{
					String strStatus = reply.strResponse.substring( reply.strResponse.indexOf(",")+1 ).substring(0,1).trim();

					iStatus = Integer.parseInt(strStatus);

					if(iStatus == 1 || iStatus == 5) {
						return true;
					} else {
						/*
							+CREG status values

							0	not registered, ME is not currently searching a new operator to register to
							1	registered, home network
							2	not registered, but ME is currently searching a new operator to register to
							3	registration denied
							4	unknown
							5	registered, roaming
						*/

						return false;
					}
				} catch(Exception ex) {
					log.setFatal("isRegisteredToNetwork(): Unable to extract registration status from " + reply.strResponse);

					return false;
				}
			} else {
				throw new IOException();
			}
		} catch(Exception ex) {
			throw new UnsupportedOperationException("The GSM device doesn't seem to support querying the network registration");
		}
	}

	/**
	 * Takes no lock itself; callers that may run beside reader threads hold lock around it.
	 */
	private Response sendToModem(String in_strCommand) throws IOException, MessageException, TimeOutException {
		DefaultImpl request = new DefaultImpl(in_strCommand);
		DefaultIntf reply = gsmConnector.send(request);
		return new Response(reply.getByteArray());
	}

	// Gets the prefered storage location for received messages
	private String detectStorage() {
		// assume default (in the case that the device doesn't support AT+CPMS?)
		String storage = this.storage;

		try{
			Response reply = sendToModem("AT+CPMS?");

			if(!reply.blnError && reply.strResponse.startsWith("+CPMS:")) {
				StringTokenizer st = new StringTokenizer(reply.strResponse.substring( 6 ), ",");

				int nCount = st.countTokens();

				if(nCount == 9) {
					// forward to storage for received messages
					for(int idx=0; idx < 6; ++idx) {
						st.nextToken();
					}

					if(st.hasMoreTokens()) {
						storage = st.nextToken().trim();

						if(log.isDebug()) {
							log.setInfo( "prefered storage location for received messages according to AT+CPMS? is " + storage );
						}
					}

					String used = st.nextToken();

					if(st.hasMoreTokens()) {
						this.storageSize = Integer.parseInt( st.nextToken().trim() );

						if(log.isDebug()) {
							log.setInfo( "prefered storage size according to AT+CPMS? is " + this.storageSize + " (used=" + used + ")" );
						}
					}
				} else {
					log.setFatal("prepareStorage(): Unable to get storage for received messages. Using default (SM)");
					return "\"SM\"";
				}
			} else {
				log.setFatal("Unable to get prefered storage location and size from device");
			}
		} catch(Exception ex) {
			log.setWarning("Unable to get prefered storage from device", ex);
		}

		return storage;
	}
	
 
	/**
	 * Fetches unread messages, broadcasts each one and then sleeps for the poll interval, until
	 * stopped is set. An exception skips that pass's sleep, so the next fetch follows at once.
	 * Events name this reader object as their source.
	 */
	public class MessageReaderPolling implements Runnable {
      //-------------------------------------------------------------------------
      /**
       * Method implementing Runnable Interface
       * Implementation: Reads unread messages in predefined intervals
       */
      public void run() {
    	log.setInfo("MessageReaderPolling: starting...");
    	  
        while(!stopped) {
          try{
	          Message[] vct_result = GSMService.this.fetchUnreadMessages();
	          
	          if(vct_result != null) {
	            for(int idx = 0; idx < vct_result.length; ++idx) {
	              try{
	            	if (vct_result[idx].getType() != Message.MT_STATUS){
	            		logEvent(new MessageEvent(MessageEvent.MESSAGE_RECEIVED, vct_result[idx], this));
	            	} else {
	            		logEvent(new MessageEvent(MessageEvent.STATUS_RECEIVED, vct_result[idx], this));
	            	}
	                
	              } catch (Exception ex2){
	            	  log.setWarning("MessageReaderPolling: broadcast failed", ex2);
	              }
	            }
	          }
	          
	          log.setInfo("MessageReaderPolling: sleep(" + getPollInterval() + ")");
	
	          Thread.sleep(getPollInterval());
	          
          } catch (Exception ex){
        	  log.setWarning("MessageReaderPolling: Unhandled exception in run() loop", ex);
          }
        }
        log.setInfo("MessageReaderPolling: stopping...");
      }
    }
	
	  
	  
	  /**
	   * Queue items are either a Response that already carries the message, which is decoded and
	   * broadcast, or a String storage position. A position is read with AT+CMGR, broadcast and
	   * then deleted from the device. The loop ends once stopped is set and no position is
	   * pending.
	   */
	  public class MessageReader implements Runnable {
	      public void run() {
	        Object o = null;
	        Message msg = null;
	        String simLocation = null;
	        Response rsp = null;
	        CmgrResponse simResponse = null;
	       
	        log.setDebug("MessageReader starting");

	        while(!stopped ) {
				o  = null;
	        	simLocation = null;
	        	rsp = null;
	        	simResponse = null;      
	          
	            try{
	            	o = nextQueued();
	            	if(o instanceof Response) {
	            		rsp = (Response)o;
	            		
	            		// A reply that cannot be decoded yields null, and the type check below
	            		// then throws into the catch, which logs it.
	            		msg = decodeReply(rsp);	                
	            		
	            		if (msg.getType() != Message.MT_STATUS){
		            		logEvent(new MessageEvent(MessageEvent.MESSAGE_RECEIVED, msg, this));
		            	} else {
		            		logEvent(new MessageEvent(MessageEvent.STATUS_RECEIVED, msg, this));
		            	}
	            		continue;
	            		
	            	} else if(o instanceof String) {
	            		simLocation = (String)o;
	            	}
	
	            } catch (Exception ex){
					log.setWarning("MessageReader(): Unhandled exception", ex);
	            }
	
	            if(stopped && simLocation == null) { // make shure last message is read even if stopped
					break;
	            }
	
	            if(simLocation == null) {
					log.setDebug("MessageReader(): Neither message nor sim storage location received...");
				} else {
					log.setDebug("receiving sms from storage " + simLocation);
	
					// The service monitor is taken before lock, as deleteMessage and
					// removeMessageEventListener take them, so the two orders cannot deadlock.
					synchronized(GSMService.this){
					synchronized(lock){
						try{
							simResponse = null;
	            		
							DefaultImpl request = new DefaultImpl("AT+CMGR=" + simLocation);
							DefaultIntf datagram = gsmConnector.send(request);
	            		
							simResponse = new CmgrResponse(datagram.getByteArray());
	            		
							if(simResponse != null && !simResponse.blnError) {
								msg = decodeReply(simResponse);

								if(msg != null)	{
									if (msg.getType() != Message.MT_STATUS){
						        		logEvent(new MessageEvent(MessageEvent.MESSAGE_RECEIVED, msg, this));
						        	} else {
						        		logEvent(new MessageEvent(MessageEvent.STATUS_RECEIVED, msg, this));
						        	}

									try{                            
										deleteMessage(Integer.parseInt(simLocation));
									} catch (Exception ex2) {
										log.setWarning("MessageReader(): Unable to delete read message",ex2);
									}
								}
							} else {
								log.setFatal("Message at position " + simLocation + " could not be retrieved!");
							}
	            
						} catch (Exception ex){
							log.setWarning("MessageReader() exception while reading messages", ex);
						}
					}
					}
				}
	        }
	
	        log.setInfo("MessageReader stops...");
	      }
	    }

	  /**
	   * Holds the License validated by init.
	   */
	  private static License license = null;
}
