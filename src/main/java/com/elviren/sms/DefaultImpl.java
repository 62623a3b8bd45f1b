/*
 * Wraps one modem exchange as a DefaultIntf: commands become bytes ending in a carriage return,
 * and received buffers are typed so Connector can match replies (getBoolean true) or pass on
 * notifications (false, from the message constructor).
 */
package com.elviren.sms;

class DefaultImpl implements DefaultIntf {
	private static final String strDefault  = "default";
	private static final String strNoTrans = "no_trans";
	private static final String strEqual = "=";
	private static final String strQuestion = "?";
	private static final String strColon = ":";
	private static final String strNewline = "\r\n";
		
	private boolean blnMessage = true;
	private byte[] bytMessage;
	private String strMessage = null;
	private String strMessageType = strDefault;
	
	public byte[] getByteArray(){return bytMessage;}
	public Object getObject(){return strMessageType;}	
	public boolean getBoolean(){return blnMessage;}
	
    public boolean isMessageNull(){return (strMessage!=null);}
    public String getMessage(){return strMessage;}
    
	public DefaultImpl(String command) {
	    if(command == null)
            return;
        // Ctrl-Z (0x1A) ends an SMS body, so no carriage return follows it; an empty command makes
        // charAt throw.
        if(command.charAt(command.length()-1)!= (char)0x1A)
            command+="\r";
		bytMessage = command.getBytes();		
	    strMessageType = strDefault;
	}

	public DefaultImpl(byte[] buffer) {
		this.bytMessage = buffer;
	    strMessageType = detectMessageType(new String(buffer));
	}

	public DefaultImpl(byte[] buffer, String message) {
		this.bytMessage = buffer;
	    strMessageType = detectMessageType(new String(buffer));
	    blnMessage = false;
	    strMessage = message;
	}

	/**
	 * Null or whitespace-only text is typed no_trans and anything else default; Connector uses
	 * this type as the key for pending requests.
	 */
	private String detectMessageType(String message){
	    if(message==null)
	        return strNoTrans;
	    
	    message = message.trim();
	    
	    while(message.startsWith(strNewline))
	        message = message.substring(2);
	    
	    if(message.length()>0)
	        return strDefault;
	        
	    return strNoTrans;
	}
}
