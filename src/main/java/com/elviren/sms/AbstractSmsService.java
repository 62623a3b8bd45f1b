package com.elviren.sms;

import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * abstract implementation of the global sms service interface.
 */
public abstract class AbstractSmsService implements SmsService {
    /**
     * Value is read in seconds; a missing or non-numeric value falls back to
     * DEFAULT_KEEP_ALIVE_INTERVAL.
     */
    public static final String CFG_SMS_KEEP_ALIVE_INTERVAL = "sms.keepalive.interval";
    private static final int DEFAULT_KEEP_ALIVE_INTERVAL = 60; // = 1 min.
    private static CategoryIntf log = Configure.getLogger("com.elviren.sms.AbstractSmsService");

    protected Vector eventListeners = new Vector();
    /**
     * Holds MESSAGE_RECEIVED and STATUS_RECEIVED events that arrive while receiving is off;
     * startReceiving() drains it in arrival order.
     */
    protected Vector messageQueue = new Vector();
    protected boolean autoConnectEnabled = false;
    protected boolean autoReceiveEnabled = false;
    private boolean initialized = false;
    protected boolean receiving = false;
    /**
     * Updated only by a successful isAlive(); stays 0 until the first successful probe.
     */
    protected transient long lastIsAliveTime;
    private KeepAliveThread keepAliveThread = null;
    /**
     * In seconds. A value of 0 or less means connect() starts no KeepAlive thread.
     */
    protected int keepAliveInterval;
    protected boolean connected = false;
    protected MessageEventDispather dispatcher = new MessageEventDispather();

    static {
        // Logged once per class load; properties the JVM does not define are logged as "unknown".
        String keys[] = {
            "java.version",
            "java.vendor",
            "java.class.path",
            "java.library.path",
            "os.name",
            "os.arch",
            "os.version"
        };
        log.setInfo("Examplesoft " + "$Name:  $");
        for (int i = 0; i < keys.length; i++) {
            log.setInfo(keys[i] + "=" + System.getProperty(keys[i], "unknown"));
        }
    }

    /**
     * Daemon thread that probes owner.isAlive() once per interval and calls owner.disconnect()
     * when the probe fails.
     */
    private static class KeepAliveThread extends Thread {
        private boolean running;
        private Object lock;
        private long interval;
        final AbstractSmsService owner;

        /**
         * Non-positive values are ignored, so a running thread never gets wait(0), which would
         * block until notified. The new value applies after the current wait ends.
         */
        public void setInterval(int seconds) {
            if (seconds > 0) {
                // int multiplication: values above 2147483 seconds overflow before being widened
                // to long.
                interval = seconds * 1000;
            }
        }

        /**
         * running is cleared before notify, so the woken loop skips the probe and ends.
         */
        void shutdown() {
            running = false;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void run() {
            while (running) {
                try {
                    synchronized (lock) {
                        // Also woken early by shutdown(); the running check below tells a timeout
                        // from a stop.
                        lock.wait(interval);
                    }
                    if (running) {
                        boolean result = owner.isAlive();
                        if (!result) {
                            // device/smsc not answering any requests
                            log.setFatal("GSM Device / SMSC not replying. Calling disconnect()");

                            // disconnect() shuts this thread down through shutdown(), so the loop
                            // ends after this pass.
                            owner.disconnect();
                        }
                    }
                } catch (Throwable e) {
                    // ignored
                }
            }
        }

        KeepAliveThread(AbstractSmsService owner, int interval) {
            this.owner = owner;

            running = true;
            // Used only as the monitor for wait/notify.
            lock = new Object[0];
            // Stored in milliseconds; the default 60 seconds gives 60000.
            this.interval = interval * 1000;

            setName("CustomeConnect-KeepAlive");
            // Daemon status keeps this thread from holding the JVM open.
            setDaemon(true);
            if ((this.interval) > 0) {
                if (log.isDebug()) {
                    log.setDebug("Starting KeepAlive Thread (interval: " + (this.interval) + "ms)");
                }
                // Started only for a positive interval; otherwise the thread never runs and
                // isKeepAliveActive() reports false.
                start();
            } else {
                log.setFatal("KeepAliveInterval <= 0");
            }
        }
    }

    /**
     * returns a human readable service name.
     * @return The service's name
     */
    public abstract String getServiceName();

    /**
     * destroys the service, freeing locked resources.
     */
    public abstract void destroy();

    /**
     * {@inheritDoc}
     */
    public abstract void sendMessage(Message msg) throws MessageException;

    /**
     * creates a new instance, not init()ialized.
     */
    AbstractSmsService() {
    }

    /**
     * creates a new instance and init()ialize's from the properties found in the configFile.
     * @param configFile file containing the configuration data or null
     * @throws java.io.IOException on any IO error reading the config file
     * @throws com.elviren.sms.MessageException on any device or service error
     */
    AbstractSmsService(File configFile) throws IOException, MessageException {
        // A null, missing, directory or unreadable file raises IOException; a null file shows as
        // "null" in the message.
        if (configFile != null && configFile.isFile() && configFile.canRead()) {
            Properties props = new Properties();
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(configFile);
                props.load(inStream);
                this.init(props);
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
        } else {
            throw new IOException("Unable to read properties from file: " + configFile);
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void addMessageEventListener(MessageEventListener listener) {
        // The flag is set only through setInitialized(); init(Properties) here does not set it.
        if (!isInitialized()) {
            throw new IllegalStateException("service not initialized");
        }
        // Duplicates are ignored, so each listener receives an event once.
        if (!eventListeners.contains(listener)) {
            eventListeners.addElement(listener);
        }
    }

    /**
     * {@inheritDoc}
     * Marks the service as connected, starts the KeepAlive thread if an interval is set
     * and dispatches a connect event.
     * @throws com.elviren.sms.MessageException never thrown
     */
    public void connect() throws MessageException {
        connected = true;
        // A second connect() while a thread exists reuses it. Connect events (DEVICE_READY) are
        // never queued.
        if (keepAliveInterval > 0 && keepAliveThread == null) {
            keepAliveThread = new KeepAliveThread(this, keepAliveInterval);
        }

        logEvent(new MessageEvent(MessageEvent.DEVICE_READY, null, this));
    }

    /**
     * {@inheritDoc}
     */
    public void disconnect() throws MessageException {
        connected = false;
        KeepAliveThread old = keepAliveThread;
        // The field is cleared before shutdown so the next connect() starts a fresh thread.
        keepAliveThread = null;
        if (old != null) {
            old.shutdown();
        }

        logEvent(new MessageEvent(MessageEvent.DEVICE_NOT_READY, null, this));
    }

    /**
     * returns true if the service is connected to the carrier device or gateway.
     * Note: A return value of true does not imply that the device/gateway actually communicates
     *  with the service. Essentially it only tells whether connect() or disconnect() was the last command
     *  passed to the service.
     * @return true if the service is connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void removeMessageEventListener(MessageEventListener listener) {
        try {
            eventListeners.removeElement(listener);
        } catch (Exception e) {
            log.setWarning("removeMessageEventListener()", e);
        }
    }

    /**
     * Tests if the connection to the SMSC or the device is still alive.
     *
     * @return true if connection is alive.
     */
    public boolean isAlive() {
        log.setDebug("isAlive(): Checking if connection is still alive...");
        boolean result = probeConnection();
        if (result) {
            // Only successful probes move the timestamp, so a failing link keeps the last good
            // time.
            lastIsAliveTime = System.currentTimeMillis();
        }
        return result;
    }

    /**
     * returns true if underlying device/gateway is still up'n'running.
     * The default impl simply returns the result of isConnected()
     * @return true if the connection is considered alive
     */
    protected boolean probeConnection(){
        return isConnected();
    }


    /**
     * Interval in seconds. A positive value with no running thread takes effect only at the next
     * connect(). A non-positive value stops the current thread.
     */
    public void setKeepAliveInterval(int intervall){
        this.keepAliveInterval=intervall;
        if(keepAliveThread != null) {
            // update the running thread, or stop it if interval <= 0
            if(keepAliveInterval>0) {
                log.setDebug("Setting new intervall for current KeepAliveThread to "+intervall);
                keepAliveThread.setInterval(intervall);
            } else {
                KeepAliveThread old = keepAliveThread;
                keepAliveThread = null;
                if(old != null){
                    log.setDebug("Stopping KeepAliveThread");
                    old.shutdown();
                }
            }
        }

    }

    /**
     * returns true if a KeepAlive thread is running.
     * @return true if a KeepAlive thread is running, otherwise false
     */
    public boolean isKeepAliveActive(){
        // Thread.isAlive(), not the service's isAlive() probe.
        return keepAliveThread != null ? keepAliveThread.isAlive() : false;
    }
    
    public int getKeepAliveInterval(){
        return keepAliveInterval;         
    }

    public long getLastIsAliveTime() {
        return lastIsAliveTime;
    }

    /**
     * {@inheritDoc}
     */
    public boolean autoConnect() {
        return autoConnectEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public void autoConnect(boolean flag) {
        autoConnectEnabled = flag;
    }

    /**
     * {@inheritDoc}
     */
    public boolean autoReceive() {
        return autoReceiveEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public void autoReceive(boolean flag) {
        // The setting is kept, then receiving starts or stops.
        autoReceiveEnabled = flag;
        try {
            if (flag) {
                startReceiving();
            } else {
                stopReceiving();
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown to the caller.
            log.setFatal("autoReceive() failed: " + e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportReadMessage() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportDeleteMessage() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Vector getMessages(boolean delete) throws MessageException {
        throw new MessageException("SMS receive currently not supported!");
    }

    /**
     * {@inheritDoc}
     */
    public Message getMessage(int i) throws MessageException {
        throw new MessageException("SMS receive currently not supported!");
    }


    /**
     * {@inheritDoc}
     */
    public Message getMessage(int i, boolean delete) throws MessageException {
        throw new MessageException("SMS receive currently not supported!");
    }

    /**
     * {@inheritDoc}
     */
    public void deleteMessage(int i) throws MessageException {
        throw new MessageException("SMS delete currently not supported!");
    }

    /**
     * {@inheritDoc}
     */
    public void deleteAllMessages() throws MessageException {
        throw new MessageException("SMS delete currently not supported!");
    }

    /**
     * {@inheritDoc}
     */
    public Vector getMessages() throws MessageException {
        throw new MessageException("SMS receive currently not supported!");
    }

    /**
     * dispatches a MessageEvent to the registered MessageEventListeners, or inserts it
     * into the queue of waiting MessageEvents if receiving is disabled and the
     * MessageEvent is of type 1 or 5.
     * @param e the event to be logged and delivered to the associated listeners
     */
    protected void logEvent(MessageEvent e){
        int type = e.getType();
        // Only received messages and status reports are held back while receiving is off; every
        // other type is dispatched at once.
        if( isReceiving() || ( type != MessageEvent.MESSAGE_RECEIVED && type != MessageEvent.STATUS_RECEIVED ) ){

            if(log.isDebug()){
                log.setDebug("Dispatching event ("+e+") to all registered listeners. No. of Listeners "+eventListeners.size());
            }

            e.setListeners(eventListeners.elements());
            dispatcher.enqueue(e);
        } else { // enqueue
            if(log.isDebug()){
                log.setDebug("Adding event ("+e+") to messageQueue");
            }
            // Appended at the end, so the queue keeps arrival order.
            messageQueue.addElement(e);
        }
    }


    public void init(Properties p) throws MessageException {
        this.properties = p;
        try {
            // A missing key gives null, and parseInt then throws, which selects the default.
            this.keepAliveInterval = Integer.parseInt( p.getProperty(CFG_SMS_KEEP_ALIVE_INTERVAL) );
        } catch (Exception e){
            this.keepAliveInterval = DEFAULT_KEEP_ALIVE_INTERVAL;
        }
        log.setInfo("keepAlive interval: "+this.keepAliveInterval);

    }

    protected Properties properties;

    public Properties getProperties(){  return properties; }

    /**
     * Starts the event dispatcher. It runs once per service, however often init is called.
     */
    protected synchronized void startDispatcher() {
        if (dispatcher.getState() == Thread.State.NEW) {
            dispatcher.start();
        }
    }

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return this.initialized;
    }



    public void init() throws MessageException {
        Properties p = new Properties();
        InputStream in = null;
        // Lookup order and URL fallback are in openConfigStream(); an IOException is rethrown as
        // MessageException.
        try {
            in = openConfigStream();
            p.load(in);
        } catch (IOException e) {
            throw new MessageException("Unable to locate CustomerConnect properties ("+ e + ")");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ee) {
                // ignored
            }
        }
        init(p);
    }


    public void init(File file) throws IOException, MessageException {
        // Rejected before any stream is opened.
        if (file == null) {
            throw new IllegalArgumentException("init() called with null argument");
        }
        Properties p = new Properties();
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            p.load(inStream);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
        // The stream is already closed here; only the loaded properties are used.
        init(p);
    }
    
    private InputStream openConfigStream() throws IOException {
        // The system property cconnect.conf overrides the default name "cconnect.conf".
        String filename = System.getProperty("cconnect.conf", "cconnect.conf");
        File file = new File(filename);
        if (file.exists() && file.isFile() && file.canRead()) {
            return new FileInputStream(file);
        }
        // The user.home lookup applies only to relative names; absolute ones go straight to the
        // classpath and URL steps.
        if (!file.isAbsolute()) {
            // try to read config from user.home or cur dir.
            File homeFile = new File(System.getProperty("user.home", "."), filename);
            if (homeFile.exists() && homeFile.isFile() && homeFile.canRead()) {
                return new FileInputStream(homeFile);
            }
        }

        // try the classpath
        InputStream in = getClass().getClassLoader().getResourceAsStream(filename);
        if (in != null) {
            return in;
        }

        // resource not found, try to build a URL out of the string.
        if (filename.indexOf(':') < 0) {
            filename = "file://" + filename;
        }
        URL url = new URL(filename);

        return url.openStream();
    }

    public boolean isReceiving() {
        return this.receiving;
    }

    /**
     * enables receiving of sms via MessageEvents. MessageEvents are dispatched to registered MessageEventListeners.
     * Events queued while receiving was disabled are dispatched one by one.
     * @throws java.io.IOException never thrown in this implementation
     */
    public void startReceiving() throws IOException {
        // Must be set before draining: logEvent() re-queues received messages and status reports
        // while receiving is off, and the loop below would never empty the queue.
        this.receiving=true;

        // send "receiver started" event
        logEvent(new MessageEvent(MessageEvent.RECEIVING_STARTED,null,this));
        // dequeue all pending messages
        synchronized(messageQueue){
            if(log.isDebug()) {
                log.setDebug("Pending messages in queue: "+messageQueue.size());
            }

            // The head is dispatched before it is removed, so delivery follows arrival order.
            while(messageQueue.size() > 0){
                // dispatch first in vector
                logEvent((MessageEvent)messageQueue.elementAt(0));
                // remove it
                messageQueue.removeElementAt(0);
            }
        }
    }

    /**
     * stops dispatching incoming MessageEvents; they are queued until startReceiving() is called.
     */
    public void stopReceiving(){

        // The stop event is still dispatched, since only received messages and status reports are
        // queued.
        this.receiving=false;

        // send "receiver stopped" event
        logEvent(new MessageEvent(MessageEvent.RECEIVING_STOPPED,null,this));
    }

    /**
     * returns true if receiving is enabled.
     * @return the result of isReceiving()
     */
    protected boolean receivingActive() {
        return this.isReceiving();
    }

    /**
     * throws if the service is not initialized.
     * @throws com.elviren.sms.MessageException if the service is not initialized
     */
    protected void checkInitialized() throws MessageException {
        if (!isInitialized()) {
            throw new MessageException("Service not yet init()ialized.");
        }
    }

    /**
     * throws if the service is neither connected nor set to auto connect.
     * @throws com.elviren.sms.MessageException if the service is not connected
     */
    protected void checkConnected() throws MessageException {
        // With autoConnect enabled this passes even when disconnected.
        if (!isConnected() && !autoConnect()) {
            throw new MessageException("Service not connected to device/gateway. Make sure you call connect() first!");
        }
    }

}
