package com.elviren.sms;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.ResourceController;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Hashtable;

/**
 * Static helper class with utility methods for interpreting and 
 * presenting GSM data.
 * 
 */
public class GsmHelper 
{	
	/**
	 * Calling this first runs the static initialisers below, so the field is set on return.
	 */
	static ResourceController getResources(){ return resources; }
	
	private static final int defaultCode = 0x00;
	private static final String recUnreadLabel = "\"REC UNREAD\"";
	private static final String VERSION = "$Id: GsmHelper.java,v 1.1 2005/06/12 10:26:54 devuser Exp $";
	
	// prevent instantiation
	private GsmHelper() 
	{		
	}
	
	/**
	 * Fills both directions. A later call for the same key replaces the earlier entry, including
	 * the identity entries set first.
	 */
	private static void registerCharMapping( int code, char iso8859) 
	{
		Character gsmChar = new Character((char) code);
		Character isoChar = new Character(iso8859);
		gsmToIso.put(gsmChar, isoChar);
		isoToGsm.put(isoChar, gsmChar);			
	}
	
	private static ResourceController resources =
    ResourceController.getResource( "/com/elviren/sms/resource.properties" );
    
    private static int[] unusedCodes = new int[] 
    {
    	0xD1
    };

    ///////////////////////////////////////////////////
    // methods and constants for character conversion
    //
    private static Hashtable isoToGsm = new Hashtable(127, 1.0F);
    /**
     * Both tables must exist before the static block below runs, because static fields initialise
     * in source order.
     */
    private static Hashtable gsmToIso = new Hashtable(127, 1.0F);

	static{
		// identity mapping for all 7-bit characters
	    for( int i=0; i<=0x7F; i++ )
	    {
	        Character charObj = new Character( (char) i );
	        isoToGsm.put( charObj, charObj );
	        gsmToIso.put( charObj, charObj );
	    }
		
	    // FE and Greek character set
	    registerCharMapping( 0x00, '@' );
	    registerCharMapping( 0x01, '\u00a3' );
	    registerCharMapping( 0x02, '$' );
	    registerCharMapping( 0x03, '\u00a5' );
	    registerCharMapping( 0x04, '\u00e8' );
	    registerCharMapping( 0x05, '\u00e9' );
	    registerCharMapping( 0x06, '\u00f9' );
	    registerCharMapping( 0x07, '\u00ec' );
	    registerCharMapping( 0x08, '\u00f2' );
	    registerCharMapping( 0x09, '\u00c7' );
	    registerCharMapping( 0x0B, '\u00d8' );
	    registerCharMapping( 0x0C, '\u00f8' );
	    registerCharMapping( 0x0E, '\u00c5' );
	    registerCharMapping( 0x0F, '\u00e5' );
	    registerCharMapping( 0x10, '\u0394' );
	    registerCharMapping( 0x11, '\u005f' );
	    registerCharMapping( 0x12, '\u03a6' );
	    registerCharMapping( 0x13, '\u0393' );
	    registerCharMapping( 0x14, '\u039b' );
	    registerCharMapping( 0x15, '\u03a9' );
	    registerCharMapping( 0x16, '\u03a0' );
	    registerCharMapping( 0x17, '\u03a8' );
	    registerCharMapping( 0x18, '\u03a3' );
	    registerCharMapping( 0x19, '\u0398' );
	    registerCharMapping( 0x1A, '\u039e' );
	    registerCharMapping( 0x1C, '\u00c6' );
	    registerCharMapping( 0x1D, '\u00e6' );
	    registerCharMapping( 0x1E, '\u00df' );
	    registerCharMapping( 0x1F, '\u00c9' );
	    
	    // FE
	    registerCharMapping( 0x24, '\u00a4' );
	    registerCharMapping( 0x40, '\u00a1' );
	    registerCharMapping( 0x5B, '\u00c4' );
	    registerCharMapping( 0x5C, '\u00d6' );
	    registerCharMapping( 0x5D, '\u00d1' );
	    registerCharMapping( 0x5E, '\u00dc' );
	    registerCharMapping( 0x5F, '\u00a7' );
	    registerCharMapping( 0x60, '\u00bf' );
	    registerCharMapping( 0x7B, '\u00e4' );
	    registerCharMapping( 0x7C, '\u00f6' );
	    registerCharMapping( 0x7D, '\u00f1' );
	    registerCharMapping( 0x7E, '\u00fc' );
	    registerCharMapping( 0x7F, '\u00e0' );
	}
    
	/**
	 * Returns GSM-specific string from ISO-encoded string.
	 * 
	 * Conversion is done by using static {@link #isoToGsm} lookup table for characters.
	 * Characters not found on the table are converted to default character '.'.
	 * 
	 * 
	 * @param isoString ISO-encoded data, i.e. String created out of ISO byte array
	 * @return GSM-specific representation of the data.
	 */
	public static String iso2gsm( String isoString )
	{

	    if( isoString == null )
	        return null;
	    
	    StringCharacterIterator it= new StringCharacterIterator(isoString);
	    StringBuffer buf= new StringBuffer( isoString.length() );
	    
	    char c; 
	    for( c= it.first(); c != CharacterIterator.DONE; c= it.next() )
	    {
	        // 0x80 becomes the two chars ESC 'e', so the output can be longer than the input.
	        // gsm2iso turns the pair back into 0x80.
	        if( c == 0x80 )
	        {
	            buf.append( (char) 0x1B ).append( 'e' );
	        }
	        else
	        {
	            // Substitution happens before lookup, so '[' is looked up as '('. gsm2iso does not
	            // undo it: "a[b]" comes back as "a(b)".
	            switch( c ) {    
		            case 0x09: // Tab -> Space
		                c= 0x20;        
		                break;        
		            case'[':    // Convert various braces to Kannel 
		            case '{':	// compatible parentheses
		                c = '(';        
		                break;        
		            case ']':        
		            case '}':        
		                c = ')';        
		                break;
	            }
	            Character charObj= new Character( c );                  
	            if( isoToGsm.containsKey( charObj ) ) {
	                charObj= (Character) isoToGsm.get( new Character( c ) );
	            }
	            else {
	                // Any char without a table entry, e.g. one above 0x7F that was never
	                // registered, becomes '.'.
	                charObj = fallbackChar;
	            }
	            buf.append(charObj.charValue ());   
	        }
	    }
	    return buf.toString();
	}

	/**
	 * Returns ISO-encoded string from GSM-specific string.
	 * 
	 * Conversion is done by using static {@link #gsmToIso} lookup table for characters.
	 * Characters not found on the table are converted to default character '.'.
	 * 
	 * 
	 * @param gsmString: string containing GSM-encoded data
	 * @return ISO-encoded data, i.e. String created out of ISO byte array
	 */
	public static String gsm2iso( String gsmString ) 
	{
	    if( gsmString == null )
	        return null;
	    
	    StringCharacterIterator it= new StringCharacterIterator( gsmString );
	    StringBuffer buf= new StringBuffer( gsmString.length() );
	    
	    for(   char c= it.first();  c != CharacterIterator.DONE;  c= it.next() ) 
	    {
	        // ESC followed by 'e' restores 0x80. Otherwise the iterator steps back, ESC goes
	        // through the table and the next char is read normally. A trailing ESC is handled the
	        // same way.
	        if( c == 0x1B )
	        {
	            char c2= it.next();
	            if( c2 == 'e' ) // Extended char
	            {
	                buf.append( (char) 0x80 );
	                continue;
	            }
	            else // Unknown char
	                it.previous();
	        }    
	        Character charObj= new Character( c );
	        if( gsmToIso.containsKey( charObj ) ) {
	            charObj= (Character) gsmToIso.get( new Character( c ) );        
	        }
	        else  {
	            charObj = fallbackChar;
	        }
	        buf.append( charObj );
	    }
	    return buf.toString();
	}
	
    /**
	 * Returns the TPDU of the given message.
	 * 
	 * @param message: message to be sent 
	 * @return TPDU data to be sent to the modem as is
	 */
	
	static String messageToTpdu( Message message ) 
	{
		Submit submit = Submit.fromMessage(message);
		return submit.getTPDU();
	}
	
	/**
	 * Swaps consequent characters in the given string. E.g. String "12345" becomes "2143F5". 
	 * If the length of the string is odd, "F" is added to the end of the string. 
	 *
	 * @param number String containing the data to be swapped.
	 * @return The given string with consequent digits swapped.
	 */
	
	static String swapDigits( String number ) 
	{
	    if( number == null )
	        return null;
	    
	    if( number.length() % 2 != 0 )
	        number = number + "F";
	    
	    // getBytes() uses the default charset. The swap assumes one byte per char, as with hex
	    // digits.
	    byte[] numBytes = number.getBytes(); 
	    int tempLength = numBytes.length - 1;
	    StringBuffer numSwapped = new StringBuffer( tempLength + 2 );
	    // The length is even at this point, so i + 1 is always in range.
	    for( int i= 0; i < tempLength; i += 2)
	    {
	        numSwapped.append( (char) numBytes[i + 1] );    
	        numSwapped.append( (char) numBytes[i] );
	    }
	    return numSwapped.toString();
	}

	/**
	 * Decodes the given string to receiving phone number. 
	 * @param number String with encoded phone number, prefixed by its length in hex.
	 * @return Phone number as a string.
	 */

	static String decodeNumber( String number ) 
	{
		if( number == null )
			return null;
		
		// Get number length and type
		try {
			// The first two chars give the digit count in hex, e.g. "0B" is 11 digits. On any
			// failure the input is returned unchanged.
			int numberLength = Integer.parseInt( number.substring( 0, 2 ), 16 );
			number = decodeDigits( numberLength, number.substring( 2 ) );
		}
		catch( Exception e ) {
		    // do nothing
		}
		return number;
	}
	
	/**
	 * Decodes the given swapped digits to a string of numbers.
	 * 
	 * @param numberLength Number of digits in the number.
	 * @param number String containing the swapped digits.
	 * @return Decoded string represented on the swapped digits string. 
	 */

	static String decodeDigits( int numberLength, String number ) 
	{

		if( number == null )
			return null;
		number = swapDigits( number );		
		// Only odd counts drop the pad. E.g. 11 digits "1032547698F0" swap to "01234567890F" and
		// are cut to "01234567890". A count longer than the string leaves it uncut.
		if( numberLength % 2 != 0 )
		{
			try {
				number = number.substring( 0, numberLength );
			}
			catch( Exception e ) {
			}
		}
		return number;
	}

    /**
     * Parses the PDU string to Message -object.
     * 
     * @param tpduString String containing the PDU string 
     * @return Message-object containing all the information sent over the network.
     * @throws ParseException
     */	
    static Message parseMessage( String tpduString ) throws TPDU.ParseException
    {
        TPDU tpdu = TPDU.parsePDU( tpduString );
        return tpdu.convertToMessage();
    }
    
   /**
	 * Packs the given 8-bit data to 7-bit data. 
	 * 
	 * @param userData: original 8-bit data
	 * @return 7-bit data
	 */
	
	static byte[] pack7Bit( byte[] userData ) 
	{
		
		if( userData == null )
			return null;
		
		int indexSrc=0;	// Index in source array
		int indexDest=0;	// Index in destination array
		int shift=0;	// Moved bits (shift)
		// The size is ceil(7n/8): 8 chars take 7 bytes, and 10 chars take 7 + 2 = 9.
		byte[] grain = new byte[userData.length/8*7+userData.length % 8];
		shift=7;
		// Each output byte holds the rest of the current char plus the low bits of the next one.
		// After 7 bytes, shift reaches 0 and one source char is skipped because it was fully used.
		// Inputs are expected in 0..0x7F, since a set high bit would spill into the neighbour.
		// 7-shift is computed before >>.
		while( indexSrc<( userData.length-1 ) ) 
		{
			grain[indexDest++]=( byte )(( userData[indexSrc]>>7-shift )|
					(( userData[indexSrc+1]<<shift )&0xff ));
			shift--;
			if( shift<=0 )
			{
				shift=7;
				indexSrc++;
			}
			indexSrc++;
		}
		// Writes the remaining bits of the last char, if any. Empty input returns an empty array.
		if( indexSrc!=userData.length ) 
		{
			grain[indexDest]=( byte )(( userData[indexSrc]>>7-shift )&
					( byte )( 0xff>>8-shift ));
		}
		return grain;
	}
    
	/**
	 * Unpacks the 7-bit data in the given byte array to 8-bit data. 
	 * 
	 * @param userData The encoded data from the phone
	 * @param sizeAfter The size of the unpacked message in bytes
	 * @return 8-bit data
	 */
	
	static byte[] unpack7Bit( byte[] userData, int sizeAfter ) 
	{
		
		if( userData == null )
			return null;
		
		int shift=7;
		int srcIndex=0;
		int destIndex=0;
		// sizeAfter is the septet count and must cover every septet in userData, or writing past
		// grain throws.
		byte[] grain = new byte[ sizeAfter ];
		for( destIndex=0; srcIndex < userData.length; destIndex++ ) 
		{
			if( shift==7 ) {
				grain[destIndex]=( byte )( userData[srcIndex]&0x7f );
			}
			else 
			{
				// & 0xff stops sign extension before the shift, and & 0x7f keeps 7 bits.
				grain[destIndex]=
					( byte )((( ( userData[srcIndex - 1]&0xff )>>( shift+1 ))|
					(( userData[srcIndex]&0xff )<<( 6-shift+1)))&0x7f );
			}
			shift--;
			// Every eighth septet comes from the top bits of the previous byte, so srcIndex does
			// not advance for it.
			if( shift<0 )
				shift=7;
			else
				srcIndex++;
			
		}
		// When sizeAfter is a multiple of 8, the last septet is the top 7 bits of the last byte.
		// E.g. 7 bytes give septets 0-6 in the loop and septet 7 here.
		if( sizeAfter > 0 && ( sizeAfter % 8 ) == 0 ) {
			grain[destIndex] = ( byte )((( userData[ srcIndex - 1] & 0xff ) >> 1 ) & 0x7f );
		}
		return grain;
	}

    public static byte[] decodeIA5( String data ) 
    {
    	return ProtocolController.getBytes16Bit( data );
    }
    
    public static String encodeIA5( byte[] data ) {
    	return ProtocolController.getHexBytes( data );
    }
    
    private static String footer;
    
    static String getFooter()
    {
    	// Looked up on every call. A missing entry yields "", so callers can append without a null
    	// check.
    	footer = resources.getProperty( "...Powered by Elviren" );
    	if( footer == null )
    	{
    		footer = "";
    	}
    	return footer;
    }
    
    /**
     * Declared last, but only methods use it, and they run after class init has finished.
     */
    private static Character fallbackChar= new Character( '.' ); // Used for masking unrecognised characters   
}
