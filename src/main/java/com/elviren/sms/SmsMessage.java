package com.elviren.sms;

import com.elviren.conf.ResourceController;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.util.Date;

/**
 *
 * <p>Description: A class that represents an SMS message, either an ordinary
 * text message or a binary object message.</p>
 */
public class SmsMessage extends Message {
    private static ResourceController resources = GsmHelper.getResources();
    private static CategoryIntf logger = Configure.getCategory(
            "com.elviren.sms.SmsMessage");

    //message classes, NO_CLASS means that no message class is set
    public static final short NO_CLASS = -1;
    /**
     * Class values fill the lowest two bits of the data coding scheme octet.
     */
    public static final short CLASS_0 = 0;
    public static final short CLASS_1 = 1;
    public static final short CLASS_2 = 2;
    public static final short CLASS_3 = 3;

    //alphabet flag: default alphabet
    public static final short DC_DEFAULT = 0b00000000;

    //alphabet flag: 8-bit alphabet
    public static final short DC_8BIT = 0b00000100;

    //alphabet flag: UCS2 alphabet
    public static final short DC_UCS2 = 0b00001000;

    //coding group: general group
    public static final short DC_GROUP_GENERAL = 0b00000000;

    //coding group: data coding/message handling
    public static final short DC_GROUP_DATA = 0b11110000;

    /**
     * Message-waiting groups in the upper nibble: 1100 discards the message and 1101 stores it.
     * The UCS2 store group 1110 is TPDU.GROUP_MW_STORE_UCS2.
     */
    public static final short DC_GROUP_MSG_WAITING_DISCARD = 0b11000000;
    public static final short DC_GROUP_MSG_WAITING_STORE = 0b11010000;

    /**
     * Bit 3 of the data coding scheme octet, not a boolean 0/1.
     */
    public static final short INDICATION_ACTIVE = 0b00001000;
    public static final short INDICATION_INACTIVE = 0b00000000;

    /**
     * Stored in the lowest two bits of the data coding scheme octet.
     */
    public static final short INDICATION_TYPE_VOICEMAIL = 0;
    public static final short INDICATION_TYPE_FAX = 1;
    public static final short INDICATION_TYPE_EMAIL = 2;
    public static final short INDICATION_TYPE_OTHER = 3;

    /**
     * In the general coding group, bit 5 marks compression and bit 4 marks that the class bits are
     * valid.
     */
    private static final short COMPRESSION_BIT = 0b00100000;
    private static final short MESSAGE_CLASS_PRESENT_BIT = 0b00010000;

    //data members
    protected SmsService smsService;
    /**
     * A new message is class 1 in the data coding group with the default alphabet.
     */
    private short messageClass = CLASS_1;
    private boolean statusReportRequested;
    private short alphabet = DC_DEFAULT;
    private short compressionFlags = 0;
    private short codingGroup = DC_GROUP_DATA;

    private boolean userDataHeaderPresent = false;
    private byte[] userDataHeader;
    private byte[] userData;
    private short indicationState = INDICATION_ACTIVE;
    private short indicationType = INDICATION_TYPE_OTHER;
    private Object validityPeriod;

    public SmsMessage(SmsService smsService) throws IllegalArgumentException {
        if (smsService == null) {
            throw new IllegalArgumentException("sms service may not bee null");
        }

        this.smsService = smsService;
    }

    /**
     * Leaves smsService null; StatusReportMessage is built this way.
     */
    SmsMessage() {
    }

    /**
     * Sets the message class.
     *
     * @param messageClass one of NO_CLASS, CLASS_0 ... CLASS_3
     * @throws IllegalArgumentException if the message class is out of range
     */
    public void setMessageClass(short messageClass)
            throws IllegalArgumentException {
        // Accepts -1 (NO_CLASS) through 3.
        if (NO_CLASS > messageClass || messageClass > CLASS_3) {
            throw new IllegalArgumentException("Illegal message class!");
        }

        this.messageClass = messageClass;
    }

    public short getMessageClass() {
        return messageClass;
    }

    public boolean hasMessageClass() {
        return (messageClass != NO_CLASS) ? true : false;
    }

    /**
     * Sets the alphabet of the message.
     *
     * @param alphabet one of DC_DEFAULT, DC_8BIT, DC_UCS2
     * @throws IllegalArgumentException if the alphabet is unknown
     */
    public void setAlphabet(short alphabet) throws IllegalArgumentException {
        switch (alphabet) {
            case DC_DEFAULT:
            case DC_8BIT:
            case DC_UCS2:
                break;
            default:
                throw new IllegalArgumentException("unknown alphabet");
        }

        this.alphabet = alphabet;
    }

    public short getAlphabet() {
        return alphabet;
    }

    public byte[] getUserDataHeader() {
        return userDataHeader;
    }

    public void setUserDataHeader(byte[] userDataHeader) {
        this.userDataHeader = userDataHeader;

        // A non-null array marks the header present even when it is empty.
        if (userDataHeader == null) {
            userDataHeaderPresent = false;
        }
        else {
            userDataHeaderPresent = true;
        }
    }

    public byte[] getUserData() {
        return userData;
    }

    /**
     * Set the message buffer as bytes, using 8 bit data scheme.
     *
     * @param message the bytes.
     */
    public void setMessage(byte[] message) {
        // Switching the alphabet makes getType() report 2.
        setAlphabet(DC_8BIT);
        setUserData(message);
    }

    public int getType() {
        if (super.getType() == MT_STATUS) {
            return MT_STATUS;
        }

        // Any non-default alphabet, including UCS2, counts as an object message.
        return alphabet != DC_DEFAULT ? MT_BINARY : MT_TEXT;
    }

    /**
     * Sets the message using the default data coding scheme (7 bit).
     *
     * @param message message that reads.
     */
    public void setMessage(String message) {
        setAlphabet(DC_DEFAULT);
        // Encodes with the platform default charset. A null text stores null user data.
        setUserData(message != null ? message.getBytes() : null);
    }

    /**
     * @return message.
     */
    public String getMessage() {
        try {
            // Decodes with the platform default charset whatever the alphabet. Null user data
            // makes the constructor throw, so the result is null.
            return new String(getUserData());
        }
        catch (Exception e) {
            return null;
        }
    }

    //get text which user will read
    String getTextWithFooter(boolean withFooter) {
        String msg = getMessage();

        if (msg == null) {
            return null;
        }

        if (withFooter) {
            // A 150 character text keeps its first 100 characters before the fixed footer is
            // appended.
            if (msg.length() > 100) {
                msg = msg.substring(0, 100);
            }

            msg += " this is a trial version ofExamplesoft SMS API";
        }


        return msg;
    }

    public byte[] getBytes() {
        return getUserData();
    }

    public void setUserData(byte[] userData) {
        this.userData = userData;
    }

    /**
     * Indicates whether to compress the message or not.
     *
     * @param compressed true if we compress the message.
     */
    public void setCompression(boolean compressed) {
        if (compressed) {
            compressionFlags |= COMPRESSION_BIT;
        }
        else {
            compressionFlags &= ~COMPRESSION_BIT;
        }
    }

    /**
     * @return true if compressed.
     */
    public boolean isCompressed() {
        // COMPRESSION_BIT is the only bit ever set, so any positive value means compressed.
        return (compressionFlags > 0) ? true : false;
    }

    public void setIndicationState(short indicationState)
            throws IllegalArgumentException {
        if (indicationState != INDICATION_ACTIVE &&
                indicationState != INDICATION_INACTIVE) {
            throw new IllegalArgumentException(
                    "Illegal Message Waiting Indication.");
        }

        this.indicationState = indicationState;
    }

    public short getIndicationState() {
        return indicationState;
    }

    public void setIndicationType(short indicationType)
            throws IllegalArgumentException {
        if (indicationType != INDICATION_TYPE_VOICEMAIL &&
                indicationType != INDICATION_TYPE_FAX &&
                indicationType != INDICATION_TYPE_EMAIL &&
                indicationType != INDICATION_TYPE_OTHER) {
            throw new IllegalArgumentException("Illegal indication type");
        }

        this.indicationType = indicationType;
    }

    public short getIndicationType() {
        return indicationType;
    }

    /**
     * Not checked. Only the upper nibble is compared against the group constants.
     */
    public void setCodingGroup(short codingGroup) {
        this.codingGroup = codingGroup;
    }

    public short getCodingGroup() {
        return codingGroup;
    }

    /**
     * Set the type of this message.
     *
     * @param type the message type; 2 selects an 8 bit object message with a
     * user data header, any other value a text message.
     */
    public void setType(int type) {
        // Resets the alphabet, the class and the header flag but keeps any header bytes. Type 3
        // takes the text branch, yet getType() still reports 3 through the superclass.
        if (type == MT_BINARY) {
            alphabet = DC_8BIT;
            messageClass = CLASS_1;
            userDataHeaderPresent = true;
        }
        else {
            alphabet = DC_DEFAULT;
            messageClass = CLASS_1;
            userDataHeaderPresent = false;
        }

        super.setType(type);
    }

    /**
     * Changes only the flag. The header bytes set earlier stay as they are.
     */
    public void setUserDataHeader(boolean containsUserDataHeader) {
        userDataHeaderPresent = containsUserDataHeader;
    }

    public boolean containsUserDataHeader() {
        return userDataHeaderPresent;
    }

    /**
     * Set the time this message expires, when it is not delivered to the
     * recipient.
     *
     * @param minutes the minutes from now on, 0 means no validity period.
     */
    public void setValidityPeriod(int minutes)
            throws IllegalArgumentException {
        if (minutes < 0) {
            throw new IllegalArgumentException("minutes must be >= 0");
        }

        if (minutes == 0) {
            validityPeriod = null;
        }
        else {
            // Stored as relative minutes and turned into a date only when read. A Date, by
            // contrast, is absolute.
            validityPeriod = new Integer(minutes);
        }
    }

    public void setValidityPeriod(Date validityPeriod) {
        this.validityPeriod = validityPeriod;
    }

    public boolean hasValidityPeriod() {
        return (validityPeriod != null) ? true : false;
    }

    /**
     * Get the absolute date at which this message will expire if it is not
     * delivered to the recipient.
     *
     * @return the absolute date at which this message will expire if it is not
     *         delivered to the recipient, null if irrelevant.
     */
    public Date getValidityPeriodAsDate() {
        if (validityPeriod == null) {
            return null;
        }

        if (validityPeriod instanceof Date) {
            return (Date) validityPeriod;
        }

        // Measured from the moment of the call. For example, 90 minutes gives now plus 5,400,000
        // ms. The product is computed as a long, so long periods do not overflow.
        long validityDate = System.currentTimeMillis() + (((Integer) validityPeriod).longValue() * 60 * 1000);

        return new Date(validityDate);
    }

    /**
     * Return the validity period for this message.
     *
     * @return number of minutes from now. 0 means no validity period.
     */
    public int getValidityPeriodInMinutes() {
        if (validityPeriod == null) {
            return 0;
        }

        if (validityPeriod instanceof Integer) {
            return ((Integer) validityPeriod).intValue();
        }

        // The time left in whole minutes, truncated toward zero: 150 s gives 2. It turns negative
        // once the date has passed.
        long validityPeriod = ((Date) this.validityPeriod).getTime();

        validityPeriod -= System.currentTimeMillis();

        return (int) (validityPeriod / (60 * 1000));
    }

    public void requestStatusReport(boolean status) {
        statusReportRequested = status;
    }

    public boolean requestStatusReport() {
        return statusReportRequested;
    }

    /**
     * Parse the data coding scheme bits and set
     * alphabet, class and compression accordingly.
     *
     * @param dataCodingScheme the data coding scheme byte
     */
    void decodeDataCodingScheme(short dataCodingScheme) {
        // The upper nibble selects the coding group.
        setCodingGroup((short) (dataCodingScheme & 0b11110000));

        if (codingGroup == DC_GROUP_MSG_WAITING_DISCARD ||
                codingGroup == DC_GROUP_MSG_WAITING_STORE ||
                codingGroup == TPDU.GROUP_MW_STORE_UCS2) {
            setIndicationType((short) (dataCodingScheme & 0b00000011));
            setIndicationState((short) (dataCodingScheme & 0b00001000));
            if (codingGroup == TPDU.GROUP_MW_STORE_UCS2) {
                //message waiting group with UCS2 alphabet
                setAlphabet(DC_UCS2);
            }
            else {
                setAlphabet(DC_DEFAULT);
            }
        }
        else if (codingGroup == DC_GROUP_DATA) {
            // In the data coding group, bit 2 selects 8-bit and bits 0 and 1 always set the class.
            setAlphabet((dataCodingScheme & DC_8BIT) != 0 ?
                            DC_8BIT : DC_DEFAULT);
            setMessageClass((short) (dataCodingScheme & 0b00000011));
        }
        else {
            // Any other group is read as the general layout. Without bit 4 the class keeps its
            // previous value, and alphabet bits 1100 make setAlphabet throw
            // IllegalArgumentException.
            setCompression((dataCodingScheme & COMPRESSION_BIT) != 0);

            if ((dataCodingScheme & MESSAGE_CLASS_PRESENT_BIT) != 0) {
                setMessageClass((short) (dataCodingScheme & 0b00000011));
            }

            setAlphabet((short) (dataCodingScheme & TPDU.ALPHABET_MASK));
        }
    }
}
