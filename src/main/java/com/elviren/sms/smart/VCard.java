/*
 * Builds the text of a vCard smart message line by line and cuts it into numbered segments for
 * sending. Each setter stores a finished property line in a field or appends one to a list, then
 * calls buildSegments. buildSegments assembles the whole card through getMessage, checks the
 * license, and splits the text into parts of up to 146 characters. The first part stays in this
 * object as its user data and segment, and each further part becomes a new VCard attached with
 * appendSegment. Once segment is set, getMessage returns only that part, so the full card is
 * produced only while segment is null: before the first setter and inside buildSegments.
 */
package com.elviren.sms.smart;

import com.elviren.license.License;
import com.elviren.license.LicenseVerify;
import com.elviren.sms.SmsService;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The class <code>VCard</code> provides support for creating vCard
 * formatted smart messages.
 */


public class VCard extends SmartMessage {
    private static final String BEGIN_LINE = "BEGIN:VCARD";
    private static final String END_LINE = "END:VCARD";
    protected static final String VERSION_LINE = "VERSION:2.1";
    protected static final String TEL_PREFIX = "TEL";
    protected static final String ADR_PREFIX = "ADR";
    protected static final String N_PREFIX = "N";
    protected static final String EMAIL_PREFIX = "EMAIL";
    protected static final String BDAY_PREFIX = "BDAY";
    protected static final String ORG_PREFIX = "ORG";
    /**
     * Indexed by CELL, PAGER, FAX and VOICE below, so those constants must keep matching the
     * positions in this array.
     */
    protected static final String[] PHONE_TYPES = { "CELL",
                                                    "PAGER",
                                                    "FAX",
                                                    "VOICE" };
    public static final int CELL = 0;
    public static final int PAGER = 1;
    public static final int FAX = 2;
    public static final int VOICE = 3;
    /**
     * Preset values for the address types used by TEL and ADR lines.
     */
    protected static final String[] ADDRESS_TYPES = { "WORK",
                                                      "HOME",
                                                      "DOM",
                                                      "INTL" };
    /**
     * Indices into ADDRESS_TYPES; addTel and addAddress look the type name up by position.
     */
    public static final int WORK = 0;
    public static final int HOME = 1;
    public static final int DOM = 2;
    public static final int INTL = 3;

    /**
     * vCard lines end in carriage return plus line feed; every stored line already carries this
     * ending, so getMessage only has to concatenate them.
     */
    private static final String NEWLINE = "\r\n";

    /**
     * Property lines are kept fully formatted, with an empty string meaning the property is left
     * out; telLines and addressLines hold one String per added line, in insertion order.
     */
    protected String  nameLine = null;
    private String name = null;
    protected Vector telLines = null;
    protected String extraLine = null;
    protected Vector addressLines = null;
    protected String orgLine = null;
    protected String birthdayLine = null;
    /**
     * Result of the last successful license lookup in isTrialLicense, kept to fall back on when
     * both lookups throw.
     */
    private License license = null;
    /** The text this part carries once the card is split into segments; null until then. */
    private String segment = null;
    /**
     * Creates a vCard object instance for an SMS service.
     */
    public VCard(SmsService smsService)
        throws IllegalArgumentException {
        // Starting every line as an empty string rather than null lets getMessage append them
        // without checks; no segments are built until a setter runs.
        super(smsService);

        nameLine = "";
        name = "";
        telLines = new Vector();
        extraLine = "";
        addressLines = new Vector();
        orgLine = "";
        birthdayLine = "";
        license = null;
    }

    public void setName (String name) {
        // A null name clears the N line and makes getName return null.
        if (name == null)
            nameLine = "";
        else
            nameLine =  new StringBuffer(N_PREFIX).append(":").append(name).append(NEWLINE).toString();
        this.name = name;
        buildSegments();
    }
    public String getName() {
    	return name;
    }
    /**
     * Appends another plain TEL line rather than replacing earlier ones; a null number is written
     * as the text null by StringBuffer.append.
     */
    public void setTel (String number) {
        String line = new StringBuffer(TEL_PREFIX).append(":").append(number).append(NEWLINE).toString();
        telLines.addElement(line);
        buildSegments();
    }

    /**
     * An addressType or phoneType outside 0 to 3 makes the array lookup throw
     * ArrayIndexOutOfBoundsException before anything is added. Example: addTel(HOME, CELL, "123")
     * adds TEL;HOME;CELL:123 followed by CRLF.
     */
    public void addTel (int addressType, int phoneType, String number) throws IllegalArgumentException {
        String line = new StringBuffer(TEL_PREFIX).append(";").append(ADDRESS_TYPES[addressType]).append(";").append(PHONE_TYPES[phoneType]).append(":").append(number).append(NEWLINE).toString();
        telLines.addElement(line);
        buildSegments();
    }

    public void setAddress (String address) {
        String line = new StringBuffer(ADR_PREFIX).append(":").append(address).append(NEWLINE).toString();
        addressLines.addElement(line);
        buildSegments();
    }

    /**
     * Same index range as addTel; for example, addAddress(WORK, "x") adds ADR;WORK:x followed by
     * CRLF.
     */
    public void addAddress (int addressType, String address) throws IllegalArgumentException {
        String line = new StringBuffer(ADR_PREFIX).append(";").append(ADDRESS_TYPES[addressType]).append(":").append(address).append(NEWLINE).toString();
        addressLines.addElement(line);
        buildSegments();
    }

    /**
     * A null organisation removes the ORG line instead of writing an empty one.
     */
    public void setOrganisation (String org) {
        if (org == null)
            orgLine = "";
        else
            orgLine = new StringBuffer(ORG_PREFIX).append(":").append(org).append(NEWLINE).toString();
        buildSegments();
    }

    /**
     * The date is written as given, without any format check; null removes the BDAY line.
     */
    public void setBirthday (String date) {
        if (date == null)
            birthdayLine = "";
        else
            birthdayLine =  new StringBuffer(BDAY_PREFIX).append(":").append(date).append(NEWLINE).toString();
        buildSegments();
    }

    /**
     * Lines come in this order: BEGIN, N, ORG, the TEL lines as added, the ADR lines as added,
     * BDAY, then END.
     */
    public String getMessage() {
        // Each part, this one too, carries its own segment to the services.
        if (segment != null) return segment;
        // Built from scratch on each call from the stored lines, so it always reflects every
        // setter called so far.
        StringBuffer userData = new StringBuffer();
        userData.append(BEGIN_LINE).append(NEWLINE);
        userData.append(nameLine);
        userData.append(orgLine);
        Enumeration list = telLines.elements();
        while (list.hasMoreElements()) {
            userData.append((String) list.nextElement());
        }
        list = addressLines.elements();
        while (list.hasMoreElements()) {
            userData.append((String) list.nextElement());
        }
        userData.append(birthdayLine);
        userData.append(END_LINE).append(NEWLINE);
        return userData.toString();
    }

   /**
    * Splits the message into concatenated segments; the first one is this
    * message, the others are appended as further VCard parts.
    */
   private void buildSegments() {
        // Clearing segment first makes getMessage assemble the full card below instead of
        // returning the previous first part; next is reset as well before this build appends its
        // parts.
        next = null;
        segment = null;
        // In trial mode the ORG line is overwritten with a fixed text on every rebuild, so a value
        // from setOrganisation does not survive.
        if(isTrialLicense())
        	orgLine = "ORG:object XP trial version"+NEWLINE ;
       String message = this.getMessage();
       // Example: a 300-character card gives 300/146 = 2 with remainder 8, so 3 segments of 146,
       // 146 and 8 characters. The card always holds at least the BEGIN and END lines, so there is
       // always at least one segment.
       char charsPerSegment = 146;
       int  noOfSegments    = message.length()/charsPerSegment ;
       if (message.length() % charsPerSegment  > 0) noOfSegments++;


       for (int i=1 ; i<= noOfSegments; i++) {
           // Indices 10 and 11 carry the total segment count and this segment's 1-based number,
           // while indices 5 to 7 stay zero and the other bytes are the same for every segment.
           // Both values are cast to byte, so counts above 127 wrap to negative bytes.
           byte[] userDataHeader    = new byte[12];
           userDataHeader[0]        = 0x0B;
           userDataHeader[1]        = 0x05;
           userDataHeader[2]        = 0x04;
           userDataHeader[3]        = 0x23;
           userDataHeader[4]        = (byte) 0xF4;
           userDataHeader[8]        = (byte) 0x03;
           userDataHeader[9]        = (byte) 0x01;
           userDataHeader[10]       = (byte) noOfSegments;
           userDataHeader[11]       = (byte) i;
           
           String newMsg ;
           // Takes the next 146 characters off the front of the remaining text; the last piece is
           // whatever is left.
           if(message.length() > charsPerSegment){
	           newMsg = message.substring(0,charsPerSegment );
	           message = message.substring(charsPerSegment);
	       }else
	       		newMsg = message;
	       	
	       	if (i==1) {
	       		// Part 1 becomes this object's own header, data and segment; getBytes uses the
	       		// platform default charset.
	       		setUserDataHeader(userDataHeader);
       			setUserData(newMsg.getBytes());
       			segment = newMsg;
	       	}else{
		        // Later parts are fresh VCard objects whose segment is set directly; their
		        // constructor does not call buildSegments, so they neither check the license nor
		        // split again.
		        VCard newSegment = new VCard(smsService);
				newSegment.setUserDataHeader(userDataHeader);
				newSegment.setUserData(newMsg.getBytes());
				newSegment.segment = newMsg;
				appendSegment(newSegment);
	       	}
       }
    }
    
    /**
     * Returns true for trial. The lookup under the service's own name is tried first, and if it
     * succeeds its license decides through getTrial. If it throws, success of the fallback lookup
     * counts as trial outright. If both throw, the license stored by an earlier call decides, and
     * with none stored the answer is trial.
     */
    private boolean isTrialLicense(){
    	try {
    			license=LicenseVerify.validProductVersion(smsService.getServiceName(),"1.2");
    	}catch(Exception e){
    			try{
    				license=LicenseVerify.validProductVersion("cconnect","1.2");
    				return true;
    			}catch(Exception ix){
    				// falls back to the previously stored license
    			}
    	}
    	
    	if (license != null)
    		return LicenseVerify.getTrial(license );
    	else 
    		return true;
    
    }
}
