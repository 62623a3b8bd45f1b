package com.elviren.sms;

import com.elviren.conf.ResourceController;

import java.util.Date;

/**
* <p><b>Message beans for SMS text messages and small multimedia messages.</b></p>
*
* <p>
* This class represents a message to be sent or received. Recipient address is always needed.
* </p>
*
* <p>Sender address is needed when sending the message.
* When receiving, it may not be returned by the devices.
* If it was not returned, recognise the sender in your application level.</p>
*/
public class Message implements Cloneable 
{
    private static ResourceController resources= GsmHelper.getResources();
    
    // Message types
  /**
   * Constant representing that the message is a text message.
   */
  public static final int MT_TEXT = 1;
  /**
   * Constant representing that the message is a binary message.
   */
  public static final int MT_BINARY = 2;
  /**
   * Constant representing that the message is a status report message.
   */
  public static final int MT_STATUS = 3;

	/**
	 * Unique message identifier.
	 */
	private String id;
	
	/** Recipient of the message */
	private String recipient;
	/** Sender of the message */	
	private String sender;
		
	/**
	 * The actual message contents.
	 */ 
	private String message;
	
	/**
	 * The actual message contents as byte array. 
	 */ 
	private byte[] bytes;
	
	
	/**
	 * Timestamp indicating at what time message was sent or received.
	 */
	private Date timestamp;

	/**
	 * Type of the message 
	 */
	private int messageType = MT_TEXT;
	

    /**
     * <p>Gets identifier of this message.</p>
     * @return Identifier of this message as long. 0 if the identifier is represented in
     * another way.
     */	
    public long getMessageId() 
	{
        // A null or non-numeric id gives 0, so it cannot be told apart from an id of 0.
        long ret = 0;
        
        if( id != null )
        {
            try 
			{
                ret = Long.parseLong( id );
            }
            catch( NumberFormatException nfe ) {
                // do nothing
            }
        }
        return ret;
	}
	
    /**
     * <p>Gets identifier of this message as a String.</p>
     * @return Identifier of this message as a String. If identifier was
     * originally a numeric value, it will be the decimal notation
     * of that number.
     */
    public String getMessageIdAsString()
    {
        return id;
    }

		
    /**
     * <p>Sets the identifier of this message.</p>
     * @param id Identifier as numeric value.
     */
    public void setMessageId( long id ) 
    {
        this.id = new StringBuffer().append( id ).toString();
    }

    /**
     * Sets the identifier of this message to the given String.
     * @param id Identifier of this message.
     */
     public void setMessageId( String id ) 
     {
        this.id = id;
     }
     
    /**
     * <p>Sets the type of this message.</p>
     * <p>MT_STATUS can only be set for 
     * a StatusReportMessage-object</p>
     * <p>Otherwise, MT_TEXT or MT_BINARY is to be used.</p>
     * @param type One of the MT_* constant values.
     */
    public void setType( int type ) 
	{
    	// MT_STATUS is accepted only on a StatusReportMessage. Any other value throws
    	// IllegalArgumentException.
    	if( !( type == MT_TEXT || 
    		type == MT_BINARY ||
    		( this instanceof StatusReportMessage && type == MT_STATUS ) ) )
		{
	        throw new IllegalArgumentException( "setType(): Illegal type specified!" );
		}
    	
        messageType = type;
    }

    /**
     * <p>Gets the type of this Message.</p>
     * @return One of MT_* constant values.
     */
    public int getType() 
	{
    	return messageType;
    }
    
	/* Public methods */
    /**
     * <p>Sets the recipient-address of this message.</p>
     * @param address Recipient address as a String.
     */	
	public void setRecipient( String address ) 
	{
		this.recipient = address;
	}
    
    /**
     * <p>Gets the recipient-address of this message.</p> 
     * <p><b>Note, that null may be returned when getting a received message!</b>
     * Always check the field before using it.</p>  
     * @return Recipient address as a String.
     */	
	public String getRecipient() {
		return recipient;
	}
    
    /**
     * <p>Gets the sender-address of a received message.</p>
     * @return Sender address as a String, if it is available. Otherwise null is returned.
     */	
	public String getSender() {
		return sender;
	}
	
    /**
     * <p>Sets the sender-address of this message.</p>
     * @param address Sender address as a String.
     */	
	public void setSender( String address ) {
		this.sender = address;
	}
    
    /**
     * <p>Gets the message of this message.</p>
     * @return Message as a String.
     */	
	public String getMessage() {
		return message;
	}
    
	/**
     * Returns the message text with the footer text included. The text is
     * cut to 120 characters before the footer is appended.
     * @return the message text with footer text included.
     */
    String getTextWithFooter( boolean isAdvIncluded ) 
	{
    	String returntext = getMessage();
    	if( isAdvIncluded ) 
		{
    		// Text is cut only when the footer is added: a 150-char text keeps 120 chars plus the
    		// footer. Without the footer the text is returned whole.
    		if( returntext.length() > 120 ) {
    			returntext = returntext.substring( 0, 120 );
    		}
    		returntext += GsmHelper.getFooter();
    	}
    	return returntext;
    }
	
	 public byte[] getBytes() 
	 {
		 // Stored bytes take precedence over the text; otherwise the text is encoded with the
		 // default charset. setMessage(String) clears the bytes, so the new text is returned.
		 return this.bytes == null ? 
              ( message == null ? null : message.getBytes() ) : this.bytes;
	 }
	/**
     * <p>Sets the message text.
     * @param msgData Message as a String.
     */	
	 public void setMessage( String msgData ) {
        this.message = msgData;
        this.bytes = null;
    }
    
    /**
     * <p>Sets the message contents with some binary data.
     * MT_BINARY type is set automatically.
     * @param message Message a byte array.
     */	
    public void setMessage( byte[] message ) 
    {
    	// Decoded with the default charset. The given array itself is stored, not a copy, and the
    	// type becomes MT_BINARY even for null.
    	this.message = message != null ? new String( message ) : null;
    	this.bytes = message;
        messageType = MT_BINARY;
    }
    
    /**
     * <p>Sets the message contents with some binary data.
     * Use this method only internally. Otherwise
     * use the setMessage( byte[] message ) method,
     * which will set the Message type automatically.
     * @param bytes Message a byte array.
     */
    void setBytes( byte[] bytes ) {
        this.bytes = bytes;
    }

	/**
	 * Gets the timestamp of this message.
	 * @return Timestamp of type Date.
	 */
	 public Date getTimestamp() {
		return timestamp;
	}
	/**
	 * Sets the timestamp of this message.
	 * @param time Timestamp as a Date object.
	 */
	 void setTimestamp( Date time ) {
		this.timestamp = time;
	}
	
	/**
	 * Creates a copy of this message. 
	 * @return A copy of this message as a java.lang.Object instance.
	 */
	public Object clone()
	{
		// The copy gets the text and a copy of the bytes, so binary data stays as it is. The Date
		// object is shared with the copy.
		Message ret = new Message();
		
		ret.setMessageId( this.getMessageIdAsString() );
		ret.setMessage( this.getMessage() );
		ret.setBytes( this.bytes != null ? this.bytes.clone() : null );
		ret.setTimestamp( this.getTimestamp() );
		
		ret.setSender( this.getSender() );
		ret.setRecipient( this.getRecipient() );
		ret.setType( this.getType() );
		
		return ret;
	}
	
	/**
	 * Returns a string represenation of this message.
	 * @return String representation that is formatted like this: messageid|sender|recipient|type|timestamp|message.
	 */
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		
		ret.append( id ).append( "|" ).append( sender );
		ret.append( "|" ).append( recipient ).append( "|" );
		// Every non-binary type, MT_STATUS included, prints as "text". Null fields print as
		// "null".
		ret.append( this.messageType != MT_BINARY ? "text" : "binary" ).append( "|" );
		ret.append( this.timestamp ).append( "|" ).append( getMessage() );
		
		return ret.toString();
	}
}
