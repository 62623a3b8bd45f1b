package com.elviren.sms;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * A messaging service for sending and receiving SMS messages.
 * @see Message
 * @see SmsMessage
 */
public interface SmsService {
    /**
     * An interface constant is a compile-time constant, so classes compiled against it keep the
     * old text until they are recompiled. Implementations made by SmsServiceFactory need a public
     * no-argument constructor.
     */
    public static final String VERSION = "1.3";

    /**
     * Also inlined into callers at compile time, like VERSION.
     */
    public static final String MODULE_NAME = "CustomerConnect";

    /**
     * Adds a new MessageEventListener to this messaging service for receiving
     * message events.
     * @param listener the new future MessageEventListener.
     */
    void addMessageEventListener(MessageEventListener listener);

    /**
     * Removes an existing MessageEventListener from this messaging service.
     * @param listener the existing future MessageEventListener.
     */
    void removeMessageEventListener(MessageEventListener listener);

    /**
     * Sends a SMS message
     * @param msg the message to send
     * @throws MessageException if an exception occured while sending the message.
     */
    void sendMessage(Message msg) throws MessageException;


    /**
     * Gets all messages in the inbox
     * @return Vector of SmsMessage objects
     * @throws MessageException if an exception occured while retrieving the messages.
     */
    Vector getMessages() throws MessageException;
    /**
     * Same contract as getMessages(); the flag is passed on to the implementation.
     */
    Vector getMessages(boolean read) throws MessageException;
    /**
     * Gets the Message object at the index.
     * @param index index from net service
     * @return SmsMessage object
     * @throws MessageException if the service doesn't implement the ability to
     * get selected messages, or another exception occurres
     */
    Message getMessage(int index) throws MessageException;
    /**
     * Same contract as getMessage(int); the flag is passed on to the implementation.
     */
    Message getMessage(int index, boolean read) throws MessageException;
    /**
     * Removes the message indicated by <code>index</code>.
     * @param index the index of the message in the index, as specified by this
     * service.
     * @throws MessageException if an exception occurres, or the message doesn't
     * exist.
     */
    void deleteMessage(int index) throws MessageException;

    /**
     * Deletes all messages.
     * @throws MessageException
     */
    void deleteAllMessages() throws MessageException;

    /**
     * Determines if the service supports retrieving the messages directly (using
     * getMessage()), or by waiting for indivitual events.
     * @return boolean
     */
    boolean supportReadMessage();

    /**
     * Determines if this service supports deleting the messages.
     * @return boolean
     */
    boolean supportDeleteMessage();

    /**
     * Establish a connection to the service. Previous established connection will
     * be closed and a new one will be opened. During auto-connect the service will
     * try to open the connection from time to time with the last specified
     * properties.
     * @throws MessageException
     */
    void connect() throws MessageException;

    /**
     * Close connection.
     * @throws MessageException
     */
    void disconnect() throws MessageException;

    /**
     * @return whether the service is connected.
     */
    boolean isConnected();

    /**
     * @return whether the service is receiving incoming messages.
     */
    boolean isReceiving();

    /**
     * @return whether the service has been initialized.
     */
    boolean isInitialized();

    /**
     * Specifies whether to automatically connect to the SMSC when there's no
     * connection.
     * @param autoConnect a value indicating whether to automatically connect when
     * there's no connection.
     */
    void autoConnect(boolean autoConnect);

    /**
     * A value indicating whether to automatically connect to the SMSC when there's
     * no connection.
     * @return boolean a value indicating whether to automatically connect to the
     * SMSC when there's no connection.
     */
    boolean autoConnect();

    /**
     * Senses whether the gateway is still alive/connected. <BR>
     * @return boolean whether the gateway is still alive.
     */
    boolean isAlive();

    /**
     * Sets a new time interval at which a keep alive will be triggered to try
     * to stay connected.
     * @param intervalSeconds the interval between a keep alive.
     */
    void setKeepAliveInterval(int intervalSeconds);

    /**
     * A value indicating whether keep alive is active or not. Keep alive is
     * active when there's a connection, otherwise not.
     * @return a value indicating whether keep alive is active or not.
     */
    boolean isKeepAliveActive();

    /**
     * Return the current interval of keep alive actions in seconds.
     * @return int
     */
    int getKeepAliveInterval();

    /**
     * When was the last IsAlive action?
     * @return long
     */
    long getLastIsAliveTime();

    /**
     * Initilise the service with the given properties.
     * @param props the properties with all necessary information.
     * @throws MessageException
     */
    void init(Properties props) throws MessageException;

    /**
     * Initializes this service.
     * @throws MessageException
     */
    void init() throws MessageException;

    /**
     * Initilise the service with a given properties file.
     * @param propertiesFile the properties file to read data from.
     * @throws IOException when an error occurs while reading the required
     * information.
     * @throws MessageException when the properties are invalid.
     */
    void init(File propertiesFile) throws IOException, MessageException;

    /**
     * Closes a connection to the service and frees up every resource possible.
     * We call this method when the service wont be needed in the future so that
     * this MessageService can be discarded safely.
     */
    void destroy();

    /**
     * Sets a value indicating whether to automatically receive incoming messages.
     * @param autoReceive the new value.
     */
    void autoReceive(boolean autoReceive);

    /**
     * Value indicating whether to automatically receive incoming messages.
     * @return boolean to determine whether messages should be received
     * automatically or not.
     */
    boolean autoReceive();

    /**
     * Start receiving incoming messages.
     * @throws IOException
     * @throws IllegalStateException when the service isn't connected or
     * receiving is already turned on (see isReceiving).
     */
    void startReceiving() throws IOException, IllegalStateException;

    /**
     * Stop receiving incoming messages.
     */
    void stopReceiving();

    /**
     * Returns a <code>Properties</code> object used to initialize the service.
     * @return a <code>Properties</code> object used to initialize the service.
     */
    Properties getProperties();

    /**
     * Returns the name of this SMS service
     */
    String getServiceName();
}
