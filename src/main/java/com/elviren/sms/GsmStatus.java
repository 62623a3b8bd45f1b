package com.elviren.sms;

/**
 * Status class. Possible status values are defined in a parameter byte in the
 * status report PDU as follows by Etsi specification 23.040
 * 
 * <pre> 
 * (00-0F) SM transaction completed
 *  0 - SM received by recipient
 *  1 - SM forwarded by the SC to the recipient but the SC has
 *      not been able to confirm delivery
 *  2 - SM replaced by the SC	
 * 
 * (20-2F) Temporary error, SC still trying to transfer SM
 *  0 - Congestion		
 *  1 - Recipient busy	
 *  2 - No response from recipient
 *  3 - Service rejected	
 *  4 - Quality of service not available	
 *  5 - Error in recipient	
 * (40-4F) Permanent error, SC is not making any more transfer attempts
 *  0 - Remote procedure error	
 *  1 - Incompatible destination	
 *  2 - Connection rejected by recipient	
 *  3 - Not obtainable	
 *  4 - Quality of service not available	
 *  5 - No interworking available	
 *  6 - SM validity period expired	
 *  7 - SM deleted by originating SME	
 *  8 - SM Deleted by SC Administration	
 *  9 - SM does not exist	
 * (60-6F) Temporary error, SC is not making any more transfer attempts
 * (70-7F) Temporary error, SC is not making any more transfer attempts
 * </pre>
 * 
 * 
 */
public class GsmStatus implements SmsStatus 
{	
	// --- Public fields ---
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that SM is received by recipient. 
	 */
	public static final int SMS_RECEIVED_BY_RECIPIENT	        = 0x00;
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that SM is forwarded by the SC to the recipient 
	 * but the SC has not been able to confirm delivery.
	 */
	public static final int SMS_FORWARDED_TO_RECIPIENT       = 0x01;
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that SM is replaced by the SC.
	 */
	public static final int SMS_REPLACED_BY_SC    	        = 0x02;
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that temporary error occurred, SC still trying to
	 * transfer SM because of congestion.
	 */
	public static final int CONGESTION	                    = 0x20;
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that temporary error occurred, SC still trying to
	 * transfer SM because recipient was busy.
	 */
	public static final int RECIPIENT_BUSY    		        = 0x21;
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that temporary error occurred, SC still trying to
	 * transfer SM because there was no response from recipient.
	 */
	public static final int NO_RESPONSE_FROM_RECIPIENT		= 0x22;
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that temporary error occurred, SC still trying to
	 * transfer SM because service was rejected.
	 */
	public static final int SERVICE_REJECTED      		    = 0x23;
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that temporary error occurred, SC still trying to
	 * transfer SM because quality of service was not available. 
	 */
	public static final int QUALITY_NOT_AVAILABLE	        = 0x24;
	/**
	 * Constant representing one possible status value.
	 * Status value indicates that temporary error occurred, SC still trying to
	 * transfer SM because ERROR_IN_RECIPIENT
	 */
	public static final int ERROR_IN_RECIPIENT	            = 0x25;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int REMOTE_PROCEDURE_ERROR		    = 0x40;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int INCOMPATIBLE_DESTINATION		= 0x41;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int CONNECTION_REJECTED_BY_SMSC	    = 0x42;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int NOT_OPTIONABLE        		    = 0x43;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int QUALITY_OF_SERVICE_NA	        = 0x44;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int NO_INTERWORKING_AVAILABLE   	= 0x45;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int SMS_VALIDITY_EXPIRED			= 0x46;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int SMS_DELETED_BY_ORIGINATOR		= 0x47;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int SMS_DELETED_BY_SMSC_ADMIN		= 0x48;
    /**
     * Constant representing one possible status value.
     * Status value indicates that permanent error occurred, SC is not making
     * any more transfer attempts. 
     */
    public static final int SMS_NOT_EXISTS	    		    = 0x49;
	/**
     * Status value used when the status string cannot be parsed.
     */
    public static final int UNKNOWN_ERROR                   = 0x4A;
    
    
	/**
	 * Construct an instance with the given status code.
	 * 
	 * @param code status code
	 */	
	GsmStatus( int code ) 
	{
		intStatus = code;
	}
	
	GsmStatus( String strCode )
	{
		try {
			// Parsed as decimal, not hex: "64" gives 0x40, while "40" gives 0x28, a temporary
			// error. Null or non-numeric text gives UNKNOWN_ERROR.
			intStatus = Integer.parseInt( strCode );
		}
		catch( NumberFormatException nfe ) {
			// UNKNOWN_ERROR is 0x4A, inside the permanent range, so isPermanentError() is true for
			// it.
			intStatus = UNKNOWN_ERROR;
		}	
	}
	
	/**
	 * Get the status value for this status.
	 * @return Status value.
	 */	
	public int getStatusValue() {
		return intStatus;
	}

	/* Public methods */
	/**
	 * Get the reason code for this status. This is the code returned from
	 * sms center that contains description of the status. 
	 * 
	 * @return reason code. 
	 * @see	#getStatusValue()
	 */
	public int getReasonCode() {
		// Same value as getStatusValue(), since no separate reason is stored.
		return intStatus;
	}
	
	/**
	 * Determine if the SC completed the transaction. When SC has completed 
	 * the transaction, this message is deleted from the SC queue. 
	 * The transaction may have been completed successfully (message delivered)
	 * or not (another statuses than SMS_RECEIVED_BY_RECIPIENT signal that message
	 * most likely was not delivered).
	 * @return <CODE>true</CODE> if the transaction is completed otherwise
	 * <CODE>false</CODE>.
	 */
	public boolean isTransactionCompleted() {
		
		// Codes 0x00-0x1F, and any negative value, count as completed.
		if( intStatus < 0x20 ) {
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Determine if the SC had indicated that the message was delivered. 
	 * Note: this method returns <CODE>true</CODE> if the SC had reported that
	 * message has been delivered. 
	 * This cannot be told always. 
	 * @return <CODE>true</CODE> if the message was indicated to be delivered.
	 * <CODE>false</CODE>
	 */		
	public boolean isDelivered() {
		// Equal to isTransactionCompleted(), so codes 0x01 and 0x02 also report delivered.
		return isTransactionCompleted();
	}
	
	public boolean isPermanentError() 
	{
		// Codes 0x40-0x5F.
		if( 0x3F < intStatus &&  intStatus < 0x60 ) {
			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean isTemporaryError() 
	{
		// Codes 0x20-0x3F and 0x60-0x7F. Only the first range means the SC is still retrying.
		if( ( 0x1F <  intStatus && intStatus < 0x40 )|| 
			( 0x5F < intStatus && intStatus < 0x80 ) ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	boolean isReservedError() 
	{
		// Above 0x7F none of the other range checks match.
		if( 0x7F< intStatus ) {
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * Determines whether the SC is still trying to transfer the message.
	 * @return <code>true</code> if the SC is still trying to transfer 
	 * the message, otherwise <code>false</code>
	 */
	
	public boolean stillTryingTransferMessage(){
		// Excludes the 0x60-0x7F temporary errors, where the SC has stopped trying.
		if( 0x1F<  intStatus && intStatus < 0x40 ) {
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns a text representation of the status. Status text contains
	 * information about the result of the message transfer.
	 * @return Textual status representation.
	 */

	public String toString() 
	{
		StringBuffer buffer = new StringBuffer( 100 ); 
			
		// Completed codes other than 0x00-0x02 print only the prefix, and codes above 0x7F give an
		// empty string. Status numbers print in decimal, e.g. 0x40 as 64.
		if( isTransactionCompleted() ) 
		{
			buffer.append( "Transaction completed: " );
			switch( intStatus ) 
			{
				case SMS_RECEIVED_BY_RECIPIENT:
					buffer.append( "SMS received by recipient." );
					break;
					
				case SMS_FORWARDED_TO_RECIPIENT:
					buffer.append( "SMS forwarded by the SC to the recipient." );
					break;
					
				case SMS_REPLACED_BY_SC:
					buffer.append( "SMS relaced by the SC." );
					break;
			}
		}
		else if( isPermanentError() )
			buffer.append( "Permanent error, SC is not making any more " +
			"transfer attempts. Status=" + intStatus );
			
		else if( isTemporaryError() ) 
		{
			buffer.append( "Temporary error, " );
			if( stillTryingTransferMessage() ) {
				buffer.append( "SC is trying to transfer message. " );
			}
			else {
				buffer.append( "SC is not making any more transfer attempts. " );
			}
			buffer.append( "Status=" + intStatus );
		}			
		return buffer.toString();
	}

	//  --------- Instance fields -------------------------------------------
	/** Cached status value */
	private int intStatus = 0;
}
