package com.elviren.sms;

import java.util.Enumeration;
import java.util.EventObject;

/**
 * Message event objects are sent to {@link MessageEventListener} listeners.
 * 
 * MessageEvents are encapsulated within event objects of type
 * {@link MessageEvent}. From those objects it is possible to get the detailed
 * information about the event that happened. Different event types are defined
 * using the static final integer constants in MessageEvent.
 * 
 */

public class MessageEvent extends EventObject implements Cloneable 
{

	// --- Public (static) fields ---

	/** Constant representing one possible event type.
	 * This event occurs when a new SMS has been received.
	 */
	public static final int MESSAGE_RECEIVED = 1;
	
	/** Constant representing one possible event type.
	 * This event occurs when a new SMS has been sent to SMSC.
	 */
	public static final int MESSAGE_SENT = 2;
	
	/** Constant representing one possible event type.
	 * This event occurs when a device has been reset and is ready
	 * to accpet new messages for sending.
	 */
	public static final int DEVICE_READY = 3;
	
	/** Constant representing one possible event type.
	 * This event occurs when a device is not ready
	 * to accpet new messages for sending. 
	 */
	public static final int DEVICE_NOT_READY = 4;
	
	/** Constant representing one possible event type.
	 * This event occurs when a new status report has been received.
	 */
	public static final int STATUS_RECEIVED = 5;
	
	/** Constant representing one possible event type.
	 * This event occurs when a message was NOT sent to
	 * the SMSC successfully.
	 */
	public static final int MESSAGE_NOT_SENT = 6;

	/**
	 * Constant representing one possible event type.
	 * This event occurs when receiving messages is started.
	 */
	public static final int RECEIVING_STARTED = 7;

	/**
	 * Constant representing one possible event type.
	 * This event occurs when receiving messages is stopped.
	 */
	public static final int RECEIVING_STOPPED = 8;

	
	
	// --- Private fields ---
	private int type = 0;
	private Message message = null;
	private Enumeration listeners = null;
	
	
	
	// --- Constructor ---
	
	MessageEvent( int type, Message message, Object source ) {
		
		// EventObject rejects a null source with IllegalArgumentException.
		super( source );
		this.type = type;
		this.message = message;
		
	}


	// --- Public methods ---
	
	/**
	 * Returns the type of this event.
	 * The type correspons to the static fields specified in the 
	 * class MessageEvent. 
	 * 
	 * @return Type of the event is returned a integer.
	 * 
	 * @see #MESSAGE_RECEIVED
	 * @see #MESSAGE_SENT
	 * @see #DEVICE_READY
	 * @see #DEVICE_NOT_READY
	 * @see #STATUS_RECEIVED
	 * @see #MESSAGE_NOT_SENT
	 * @see #RECEIVING_STARTED
	 * @see #RECEIVING_STOPPED
	 */
	public int getType(){
		
		return type;
	
	}
	
	
	
	/**
	 * Gets the message related to the event.
	 *
	 * @return The related message object.
	 * 
	 * @see #getType()
	 */
	public Message getMessage(){
	
		return message;
		
	}
	
	
	
	/**
	 * Make a clone of this object. The message is cloned, the source
	 * object is shared.
	 * 
	 * @return A new MessageEvent object.
	 */
	public Object clone(){
		
		// Needs a non-null message. Listeners are not copied, so the clone has none until
		// setListeners is called.
		return new MessageEvent( this.type, (Message) this.message.clone(), this.source );
		
	}
	
	
	
	// --- Package private methods ---
	
	/**
	* Sets the object's internal Enumeration of listeners to whom
	* the MessageEvent object will be delivered.
	*
	* @param listeners Enumeration of listeners.
	*/
	void setListeners( Enumeration listeners ){
		
		// An Enumeration can be walked only once. After dispatch, the same event reaches no
		// listener unless a new one is set.
		this.listeners = listeners;
		
	}
	
	
	
	/**
	* Gets the object's internal Enumeration of listeners to whom
	* the MessageEvent object will be delivered.
	*
	* @return Internal Enumeration of listeners.
	*/
	Enumeration getListeners(){
		
		return listeners;
		
	}
	
	
	
	public String toString(){
		
		// Types other than the constants above print as "unknown".
		String output = "unknown";
		
		switch( getType() ){
			
			case( MESSAGE_RECEIVED ):
				output = "Message received"; break;
			case( MESSAGE_SENT ):
				output = "Message sent"; break;
			case( DEVICE_READY ):
				output = "Device ready"; break;
			case( DEVICE_NOT_READY ):
				output = "Device not ready"; break;
			case( STATUS_RECEIVED ):
				output = "Status received"; break;
			case( MESSAGE_NOT_SENT ):
				output = "Message not sent"; break;
			case( RECEIVING_STARTED ):
				output = "Receiving started"; break;
			case( RECEIVING_STOPPED ):
				output = "Receiving stopped"; break;
		}
		return output;
		
	}

}
